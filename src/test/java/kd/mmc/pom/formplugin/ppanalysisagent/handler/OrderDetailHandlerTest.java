/*
 * Checks the orderDetail handler through HostHarness: the data it pushes is the order detail
 * service's reply, and its export builds a one-sheet workbook named after the order. Edits to the
 * service reply made through useData show the fallbacks for a missing order number or missing
 * anomalies, and that a workbook that fails to build becomes an error payload.
 */
package kd.mmc.pom.formplugin.ppanalysisagent.handler;

import static kd.mmc.pom.formplugin.ppanalysisagent.HostHarness.data;
import static kd.mmc.pom.formplugin.ppanalysisagent.HostHarness.map;
import static kd.mmc.pom.formplugin.ppanalysisagent.HostHarness.rows;
import static kd.mmc.pom.formplugin.ppanalysisagent.HostHarness.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.mmc.pom.formplugin.ppanalysisagent.HostHarness;

class OrderDetailHandlerTest {

    /**
     * The action is filled in by String.format; the order number is fixed.
     */
    private static final String REQUEST = "{\"type\":\"orderDetail\",\"action\":\"%s\",\"params\":{\"orderNo\":\"MO-2026-0001\"}}";

    private final HostHarness h = new HostHarness("orderDetail", null);

    @AfterEach
    void sampleData() {
        HostHarness.useSampleData();
    }

    @Test
    void orderDetailPushesTheServiceReply() {
        Map<String, Object> order = map(data(h.query(String.format(REQUEST, "orderDetail"))));
        assertEquals("电机总成", map(order.get("orderInfo")).get("productName"));
        // delayDays comes through as the reply's signed text, not as a number.
        assertEquals("+7", rows(order.get("processes")).get(0).get("delayDays"));
    }

    @Test
    void exportPushesTheOrderSheetNamedAfterTheOrder() throws Exception {
        JSONObject payload = h.query(String.format(REQUEST, "export"));
        // The file name is the fixed prefix, an underscore and the order number.
        assertEquals("工单进度查询_MO-2026-0001.xlsx", payload.getString("filename"));
        try (XSSFWorkbook wb = HostHarness.workbook(payload)) {
            assertEquals(1, wb.getNumberOfSheets());
            String sheet = text(wb.getSheetAt(0));
            assertTrue(sheet.contains("MO-2026-0001|P-1001|电机总成|"), sheet);
            assertTrue(sheet.contains("800|650|150|630|5|15|0|"), sheet);
            // An empty value leaves a blank cell between its neighbours, so later columns stay
            // aligned.
            assertTrue(sheet.contains("2026-11-02|2026-11-20|2026-11-03||延期1天|延期7天|"), sheet);
            assertTrue(sheet.contains("10|装配|一号装配线|已延期|2026-11-02|2026-11-15|2026-11-03||+7|"), sheet);
            assertTrue(sheet.contains("异常定位分析|\n物料因素|\n缺料|轴承 B-220 到货延迟 3 天|\n工艺与计划因素|"), sheet);
            // Anomaly groups with no entries in the reply get no heading.
            assertFalse(sheet.contains("设备因素"), sheet);
        }

        // without an order number the file is named after today, and no anomalies leave no section
        HostHarness.useData(d -> {
            JSONObject reply = d.getJSONObject("services").getJSONObject("mmc.pom.IMftOrderDetailService.query");
            reply.getJSONObject("orderInfo").remove("orderNo");
            reply.remove("anomalies");
        });
        payload = h.query(String.format(REQUEST, "export"));
        // LocalDate.now() prints in ISO form, so the fallback name carries today's date in that
        // form.
        assertEquals("工单进度查询_" + LocalDate.now() + ".xlsx", payload.getString("filename"));
        try (XSSFWorkbook wb = HostHarness.workbook(payload)) {
            assertFalse(text(wb.getSheetAt(0)).contains("异常定位分析"));
        }

        // a workbook that fails to build is reported as an error, not pushed as an empty file
        HostHarness.useData(d -> d.getJSONObject("services").getJSONObject("mmc.pom.IMftOrderDetailService.query")
                .put("timeline", null));
        payload = h.query(String.format(REQUEST, "export"));
        // A null timeline in the reply makes building fail, and the payload must then be an error
        // rather than an xlsx.
        assertEquals("error", payload.getString("type"), payload.toString());
    }
}
