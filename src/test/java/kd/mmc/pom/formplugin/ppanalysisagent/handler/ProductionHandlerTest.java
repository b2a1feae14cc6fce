/*
 * Checks each monthly action of the production handler through HostHarness against the sample
 * data: production merges summary, details, gantt, overdue figures, chart data and intent into one
 * payload, while reworkRate, chartAggregation, entryDetail, gantt, export and resolveNames push
 * single results. The last test removes three services to show that a failing section leaves its
 * empty default while the rest of production is still filled.
 */
package kd.mmc.pom.formplugin.ppanalysisagent.handler;

import static kd.mmc.pom.formplugin.ppanalysisagent.HostHarness.map;
import static kd.mmc.pom.formplugin.ppanalysisagent.HostHarness.rows;
import static kd.mmc.pom.formplugin.ppanalysisagent.HostHarness.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.mmc.pom.formplugin.ppanalysisagent.HostHarness;

class ProductionHandlerTest {

    /**
     * Filter sent as params by most tests; its dateTo also names the export file.
     */
    private static final String FILTER =
            "{\"org\":\"100001\",\"dateFrom\":\"2026-11-01\",\"dateTo\":\"2026-11-30\"}";

    private final HostHarness h = new HostHarness("monthly", null);

    @AfterEach
    void sampleData() {
        HostHarness.useSampleData();
    }

    @Test
    void productionCombinesEverySection() {
        Map<String, Object> p = map(h.monthly("production", FILTER));
        Map<String, Object> summary = map(p.get("summary"));
        assertEquals(1200, summary.get("plannedQuantity"));
        assertEquals(250, summary.get("inProgressQuantity"));
        // Summary uses inProgressQuantity, and no wipQty key may appear alongside it.
        assertFalse(summary.containsKey("wipQty"));

        Map<String, Object> detail = rows(p.get("details")).get(0);
        // Quantities in details are doubles, so 800 arrives as 800.0, and yieldRate keeps two
        // decimals.
        assertEquals(800.0, detail.get("planned"));
        assertEquals(96.92, detail.get("yieldRate"));
        assertEquals("电机总成", detail.get("productName"));
        assertEquals("一车间部", detail.get("department"));
        assertEquals(List.of("500001", "500002"), detail.get("entryIds"));
        // A missing repaired value on the second row is pushed as an empty string.
        assertEquals("", rows(p.get("details")).get(1).get("repaired"));
        assertEquals(2, p.get("detailsTotal"));

        Map<String, Object> order = rows(p.get("ganttData")).get(0);
        assertEquals("MO-2026-0001", order.get("orderNo"));
        assertEquals("已延期", order.get("status"));
        Map<String, Object> overdue = map(p.get("overdueSummary"));
        assertEquals(3, overdue.get("overdueCount"));
        // overdueRate is overdueCount over ganttTotal: 3 / 40 = 0.075, shown as 7.50% with two
        // decimals.
        assertEquals("7.50%", overdue.get("overdueRate"));
        assertEquals(40, overdue.get("ganttTotal"));

        Map<String, Object> chart = map(p.get("chartData"));
        // By default bars are labelled with the org name and department name joined by " / ", and
        // each series follows that bar order.
        assertEquals(List.of("华东制造中心 / 一车间部", "华东制造中心 / 二车间部"), chart.get("barLabels"));
        assertEquals(List.of(800.0, 400.0), chart.get("planned"));
        assertEquals(List.of(150, 0), chart.get("inProgress"));
        Map<String, Object> byProcess = map(map(h.monthly("production", "{\"reworkRateCalc\":\"byProcess\"}"))
                .get("chartData"));
        // With reworkRateCalc byProcess the second part of each label is the workshop instead of
        // the department.
        assertEquals(List.of("华东制造中心 / 总装车间", "华东制造中心 / 机加车间"), byProcess.get("barLabels"));

        Map<String, Object> intent = map(p.get("intentClarification"));
        assertEquals("华东制造中心", intent.get("orgName"));
        assertEquals("byQuantity", intent.get("onTimeFinishCalc"));
        // calcMode also appears at the top level of the production payload, byOrder by default.
        assertEquals("byOrder", p.get("calcMode"));
    }

    @Test
    void reworkRatePushesThePagedReply() {
        Map<String, Object> paged = map(h.monthly("reworkRate", FILTER));
        assertEquals(2, paged.get("total"));
        // Paged rows keep planQty as the reply's text.
        assertEquals("800", rows(paged.get("data")).get(0).get("planQty"));
    }

    @Test
    void chartAggregationPushesTheAggregation() {
        List<Map<String, Object>> agg = rows(h.monthly("chartAggregation", FILTER));
        assertEquals(2, agg.size());
        // The aggregation is a list with two entries for this filter; the second names the second
        // department.
        assertEquals("二车间部", agg.get(1).get("dept"));
    }

    @Test
    void entryDetailRenamesConvertsAndHidesFieldsByCalcMode() {
        // entryIds as bracketed text is parsed like any other id filter before the lookup.
        Map<String, Object> byOrder = rows(h.monthly("entryDetail", "{\"entryIds\":\"[500001]\"}")).get(0);
        assertEquals(800.0, byOrder.get("planned"));
        assertEquals("一车间部", byOrder.get("department"));
        // In byOrder mode with no workCenter grouping, the process and work-centre fields are
        // dropped.
        for (String hidden : List.of("processDesc", "oprSeq", "workshop", "workCenter", "workCenterNum")) {
            assertFalse(byOrder.containsKey(hidden), hidden);
        }

        Map<String, Object> byLine = rows(h.monthly("entryDetail",
                "{\"groupDimensions\":[\"org\",\"workCenter\"]}")).get(0);
        assertEquals("一号装配线", byLine.get("workCenter"));
        assertFalse(byLine.containsKey("processDesc"));

        // byProcess mode swaps the field set: process and workshop are shown, department fields
        // hidden.
        Map<String, Object> byProcess = rows(h.monthly("entryDetail", "{\"calcMode\":\"byProcess\"}")).get(0);
        assertEquals("装配", byProcess.get("processDesc"));
        assertEquals("总装车间", byProcess.get("workshop"));
        assertFalse(byProcess.containsKey("department"));
        assertFalse(byProcess.containsKey("deptNum"));
    }

    @Test
    void ganttPushesTheTimelineReply() {
        Map<String, Object> gantt = map(h.monthly("gantt", FILTER));
        assertEquals(40, gantt.get("ganttTotal"));
        // gantt rows use orderNumber, while ganttData inside production uses orderNo.
        assertEquals("MO-2026-0002", rows(gantt.get("ganttData")).get(1).get("orderNumber"));
    }

    @Test
    void exportPushesTheTwoSheetWorkbook() throws Exception {
        JSONObject payload = h.query("{\"type\":\"monthly\",\"action\":\"export\",\"params\":" + FILTER + "}");
        // The file name is the fixed prefix, an underscore and the filter's dateTo.
        assertEquals("生产进度总览_2026-11-30.xlsx", payload.getString("filename"));
        try (XSSFWorkbook wb = HostHarness.workbook(payload)) {
            assertEquals(2, wb.getNumberOfSheets());
            assertEquals("生产进度总览", wb.getSheetName(0));
            assertEquals("计划vs实际进度对比", wb.getSheetName(1));
            String overview = text(wb.getSheetAt(0));
            // The overview sheet prints rates with two decimals and quantities as doubles.
            assertTrue(overview.contains("95.20%|"), overview);
            assertTrue(overview.contains("华东制造中心|总装车间|P-1001|电机总成|装配|800.0|650.0|"), overview);
            // Chart rows print their rates with one decimal.
            assertTrue(overview.contains("华东制造中心 / 一车间部|800.0|650.0|150.0||96.9%|2.3%|"), overview);
            String timeline = text(wb.getSheetAt(1));
            // The timeline sheet shows the overdue rate with one decimal, 7.5% for the 3 of 40
            // orders.
            assertTrue(timeline.contains("7.5%|3|4.5天|"), timeline);
            assertTrue(timeline.contains("已延期|MO-2026-0001|电机总成|+7|2026-11-02|2026-11-03|2026-11-20||一号装配线|"),
                    timeline);
        }

        // a workbook that fails to build is reported as an error, not pushed as an empty file
        payload = h.query("{\"type\":\"monthly\",\"action\":\"export\",\"params\":{\"org\":100001}}");
        assertEquals("error", payload.getString("type"), payload.toString());
    }

    @Test
    void resolveNamesLooksUpEachDimension() {
        // codes is itself JSON text with one entry per dimension; the org value mixes a
        // non-numeric token with a code, and workCenter is a bare number.
        Map<String, Object> result = map(h.monthly("resolveNames",
                "{\"codes\":\"{\\\"org\\\":\\\"x, 100001\\\",\\\"workCenter\\\":200001,"
                        + "\\\"department\\\":\\\"100002\\\",\\\"workshop\\\":\\\"300001\\\"}\"}"));
        // Every dimension resolves to its name; the non-numeric org token does not stop the org
        // lookup.
        assertEquals(Map.of("org", "华东制造中心", "workCenter", "一号装配线", "department", "一车间部",
                "workshop", "总装车间"), result.get("names"));
        assertEquals(true, result.get("success"));
    }

    @Test
    void failingSectionsLeaveTheirDefaultsAndTheRestOfProduction() throws Exception {
        HostHarness.useData(d -> {
            JSONObject services = d.getJSONObject("services");
            services.remove("mmc.pom.IManufReworkRateService.queryPaged");
            services.remove("mmc.pom.IMftOrderGanttAnalysisService.analyze");
            services.remove("mmc.pom.IManufReworkRateService.queryChartAggregation");
        });
        // The rework rows, gantt and chart aggregation services are gone, yet production still
        // pushes data.
        Map<String, Object> p = map(h.monthly("production", FILTER));
        // Details fall back to an empty list with total 0, gantt and overdue to empty values, and
        // chart series to empty lists.
        assertEquals(List.of(), p.get("details"));
        assertEquals(0, p.get("detailsTotal"));
        assertEquals(List.of(), p.get("ganttData"));
        assertEquals(Map.of(), p.get("overdueSummary"));
        assertEquals(List.of(), map(p.get("chartData")).get("barLabels"));
        assertEquals(List.of(), map(p.get("chartData")).get("reworkRateTrend"));
        // Summary and intent still carry their sample values.
        assertEquals(1200, map(p.get("summary")).get("plannedQuantity"));
        assertEquals("华东制造中心", map(p.get("intentClarification")).get("orgName"));
    }
}
