/*
 * Routes production-analysis requests from the agent plugin to backend component services and
 * reshapes their results for the page. dispatch normalizes the request parameters once and then
 * runs one action. The "production" action runs wrapProduction, which combines a summary, a paged
 * detail list, a paged order-progress timeline and chart series into one map; each later section
 * has its own guard, so a failed query leaves empty defaults. Detail and timeline rows are renamed
 * in place from service keys to page keys, and percent or numeric strings become numbers. Export
 * reuses wrapProduction with a full detail page and renders two Apache POI sheets whose styles are
 * built once per workbook, while name resolution turns comma-separated IDs into one display name
 * per dimension.
 */
package kd.mmc.pom.formplugin.ppanalysisagent.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pom.formplugin.ppanalysisagent.PpAnalysisAgentPlugin;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 生产执行域请求处理：接收筛选参数，调用后端组件服务，整理结果后回传前端。
 *
 * 支持的 action：
 *   - production       → 生产进度数据（KPI卡片+明细+甘特+图表）查询
 *   - reworkRate       → 分页明细数据查询
 *   - chartAggregation → 生产进度图表数据
 *   - entryDetail      → 分录明细查询（按 calcMode 过滤字段）
 *   - gantt            → 甘特图工单进度查询
 *   - export           → Excel 导出（生产进度数据 + 甘特图数据）
 *   - resolveNames     → 按 ID 解析维度名称
 */
public class ProductionHandler extends BaseHandler {

    private static final Log log = LogFactory.getLog(ProductionHandler.class);

    // 多语言资源所属项目
    private static final String SRC = "mmc-pom-formplugin";

    // ---- 字段名映射常量 ----
    private static final String[][] DETAIL_NAME_MAP = {
        {"planQty",       "planned"},
        {"completedQty",  "completed"},
        {"wipQty",        "inProgress"},
        {"qualifiedQty",  "qualified"},
        {"scrapQty",      "scrapped"},
        {"reworkQty",     "reworked"},
        {"repairQty",     "repaired"},
        {"dept",          "department"},
        {"material",      "productName"},
        {"materialNum",   "productCode"},
        {"oprDesc",       "processDesc"},
    };
    /**
     * Rate keys that normalizeDetailData converts from percent strings to numbers; they are looked
     * up after the renaming step, so they must be the page-side names.
     */
    private static final String[] DETAIL_RATE_FIELDS = {
        "yieldRate", "reworkRate", "qualifiedRate", "scrapRate",
        "onTimeStartRate", "onTimeFinishRate"
    };
    /**
     * Quantity keys converted to numbers; most are renamed targets of DETAIL_NAME_MAP (planQty
     * becomes planned, wipQty becomes inProgress), so the renaming must run first or these lookups
     * find nothing.
     */
    private static final String[] DETAIL_QTY_FIELDS = {
        "planned", "completed", "inProgress", "qualified", "scrapped",
        "reworked", "repaired", "unfinishedQty", "oprPlanQty"
    };

    // ---- Excel 布局常量 ----
    private static final int[] KPI_COLS       = {0, 2, 4, 6, 8};     // 5列 KPI
    /**
     * Column indexes of the four sub-metric label and value cells on the overview sheet; unlike
     * the KPI cells, these cells are not merged.
     */
    private static final int[] SUB_POSITIONS  = {0, 2, 4, 6};        // 4列子级指标
    /**
     * Widths in characters for the nine timeline columns; buildGanttSheet multiplies each by 256
     * because POI column widths are measured in 1/256 of a character.
     */
    private static final int[] GANTT_COL_WIDTHS = {12, 18, 16, 14, 14, 14, 14, 14, 16}; // 9列
    /**
     * Start columns of the three delay KPI cells on the timeline sheet, one per item of the
     * localized three-label list.
     */
    private static final int[] GANTT_KPI_COL_POS = {0, 3, 6};        // 3列KPI

    public ProductionHandler(PpAnalysisAgentPlugin plugin) {
        super(plugin);
    }

    /**
     * Parameters are parsed and normalized once before the switch, so every action sees the same
     * map. Any exception from parsing, a service call or result shaping is caught below and
     * reported through pushError with the exception's toString, so the client receives either data
     * or an error.
     */
    @Override
    public void dispatch(String action, JSONObject req) {
        log.debug("ProductionHandler.dispatch action={}", action);
        try {
            Map<String, Object> params = normalizeFilterParams(parseParams(req));

            log.debug("dispatch params: calcMode={}, reworkRateCalc={}, intentReworkRate={}, intentOnTimeFinish={}, dateFrom={}, dateTo={}, org={}",
                    params.get("calcMode"), params.get("reworkRateCalc"),
                    params.get("intentReworkRate"), params.get("intentOnTimeFinish"),
                    params.get("dateFrom"), params.get("dateTo"), params.get("org"));

            // Action names must match exactly, including case; anything else goes to the default
            // branch and produces an "unknown action" error rather than an exception.
            switch (action) {
                case "production":
                    push("data", wrapProduction(
                            call("IMftOrderProgressAnalysisService", "analyze", params),
                            params));
                    break;
                case "reworkRate":
                    push("data", call("IManufReworkRateService", "queryPaged", params));
                    break;
                case "chartAggregation":
                    push("data", callList("IManufReworkRateService", "queryChartAggregation", params));
                    break;
                case "entryDetail": {
                    log.debug("entryDetail called, calcMode={}, entryIds={}",
                            params.get("calcMode"), params.get("entryIds"));
                    // entryDetail rows get the same key renaming and number conversion as the
                    // paged details before filtering, so the hidden-field names used below are
                    // page-side keys such as department and processDesc.
                    List<Map<String, Object>> entryDetails = normalizeDetailData(
                            callList("IManufReworkRateService", "queryEntryDetail", params));
                    // 字段过滤：按 calcMode 和分组维度移除被隐藏的字段
                    String calcMode = (String) params.getOrDefault("calcMode", "byOrder");
                    // A missing calcMode counts as byOrder, which is the mode that hides the most
                    // columns.
                    filterEntryDetailFields(entryDetails, calcMode, params);
                    log.debug("entryDetail result size={}", entryDetails.size());
                    push("data", entryDetails);
                    break;
                }
                case "gantt":
                    push("data", call("IMftOrderGanttAnalysisService", "analyze", params));
                    break;
                case "export":
                    // Export pushes a file itself through pushXlsx instead of a "data" payload.
                    handleExport(params);
                    break;
                case "resolveNames":
                    handleResolveNames(params);
                    break;
                default:
                    pushError("unknown action: " + action);
            }
        } catch (Exception ex) {
            log.error("dispatch failed, action={}", action, ex);
            pushError(ex.toString());
        }
    }

    // ================================================================
    //  数据封装
    // ================================================================

    /**
     * 封装生产进度响应：将大盘汇总 + 明细分页 + 甘特图 + 图表数据 合并为单层结构。
     * 明细分页参数从 normalizeFilterParams 后的 params 中读取。
     */
    private Map<String, Object> wrapProduction(Object raw, Map<String, Object> params) {
        // Each section writes its own keys into result. Sections 3 to 5 have their own try blocks,
        // so a failure there logs a warning and leaves empty lists or zeros instead of failing the
        // whole response. The intent block and the summary have no guard, so an error in them
        // reaches the handler in dispatch.
        Map<String, Object> result = new HashMap<String, Object>();

        // ========== 0. calcMode 原始值直接透传给前端 ==========
        // 默认值 "byOrder"
        result.put("calcMode", params.getOrDefault("calcMode", "byOrder"));

        // ========== 1. 添加意图澄清信息（从 normalize 后的 params 读取） ==========
        Map<String, Object> intentClarification = new HashMap<String, Object>(8);
        // The defaults fill in any intent field the request left out, so the page always receives
        // both calculation choices. onTimeFinishCalc is read from the intentOnTimeFinish
        // parameter, not from a parameter with its own name.
        intentClarification.put("reworkRateCalc",
                params.getOrDefault("reworkRateCalc", "byWorkOrder"));
        intentClarification.put("onTimeFinishCalc",
                params.getOrDefault("intentOnTimeFinish", "byOrder"));

        // 组织名称解析：params.org → 后端查询 → intentClarification.orgName
        Map<String, Object> codesForResolve = new HashMap<String, Object>(2);
        // The org value is wrapped under the "org" key so resolveNameForDimension can read it the
        // same way as a resolveNames request. With several comma-separated IDs only the first
        // non-empty name found is kept, and when nothing resolves, orgName is absent.
        codesForResolve.put("org", params.get("org"));
        Map<String, String> resolvedNames = new HashMap<String, String>(2);
        resolveNameForDimension(codesForResolve, "org", "bos_org", resolvedNames);
        if (resolvedNames.containsKey("org")) {
            intentClarification.put("orgName", resolvedNames.get("org"));
        }
        // 组织编码回传前端
        intentClarification.put("org", params.get("org"));
        // 日期范围回传前端显示用
        intentClarification.put("dateFrom", params.getOrDefault("dateFrom", ""));
        intentClarification.put("dateTo", params.getOrDefault("dateTo", ""));
        result.put("intentClarification", intentClarification);

        // 1. 大盘汇总 KPI + 卡片数据
        //    后端字段名转为前端期望的字段名
        Map<String, Object> summary = raw instanceof Map
                ? new HashMap<String, Object>((Map<String, Object>) raw) : new HashMap<String, Object>();
        // The service map was copied into a fresh HashMap, so the renames here do not touch the
        // service's own map. A key whose value is null disappears instead of being renamed (see
        // mapKey).
        mapKey(summary, "plannedQty", "plannedQuantity");
        mapKey(summary, "completedQty", "completedQuantity");
        mapKey(summary, "wipQty", "inProgressQuantity");      // 后端 wipQty (在制品) → 前端 inProgressQuantity (未完工)
        mapKey(summary, "reworkQty", "reworkQuantity");
        mapKey(summary, "pickingQty", "pickingQuantity");
        result.put("summary", summary);

        // 2. 甘特图逾期统计默认值
        result.put("overdueSummary", new HashMap<String, Object>());

        // 3. 明细分页数据（明细端独立分页，与甘特图解耦）
        try {
            // Details are paged separately from the timeline: detailsPage and detailsPageSize
            // become pageNo and pageSize, defaulting to 1 and 20, which lets export request
            // everything by presetting those two keys. For example, "50" parses to 50, while "abc"
            // falls back to 20.
            Map<String, Object> pagedParams = normalizeFilterParams(params);
            pagedParams.put("pageNo", toInt(params.get("detailsPage"), 1));
            pagedParams.put("pageSize", toInt(params.get("detailsPageSize"), 20));
            Map<String, Object> paged = call("IManufReworkRateService", "queryPaged", pagedParams);
            // When the service map has no "data" entry, or holds a non-list there,
            // normalizeDetailData returns an empty list, so details is never null.
            Object rawDetails = paged.getOrDefault("data", new ArrayList<Object>());
            result.put("details", normalizeDetailData(rawDetails));
            result.put("detailsTotal", paged.getOrDefault("total", 0));
        } catch (Exception e) {
            log.warn("Detail query failed", e);
            result.put("details", new ArrayList<Object>());
            result.put("detailsTotal", 0);
        }

        // 4. 甘特图工单进度
        try {
            // The timeline query gets its own copy of params, so its pageNo and pageSize never
            // overwrite the values used for details. ganttPage and ganttPageSize default to 1 and
            // 20.
            Map<String, Object> ganttParams = new HashMap<String, Object>(params);
            ganttParams.put("pageNo", toInt(params.get("ganttPage"), 1));
            ganttParams.put("pageSize", toInt(params.get("ganttPageSize"), 20));
            Map<String, Object> gantt = call("IMftOrderGanttAnalysisService", "analyze", ganttParams);
            result.put("ganttData", normalizeGanttData(gantt.getOrDefault("ganttData", new ArrayList<Object>())));
            // 从服务端汇总数据中提取卡片和总数
            Map<String, Object> cards = (Map<String, Object>) gantt.getOrDefault("cards", new HashMap<String, Object>());
            // The cards are copied before delayRate is renamed to overdueRate and delayedOrders to
            // overdueCount, the keys buildGanttSheet reads. If this block fails, overdueSummary
            // stays the empty map set earlier, and the export shows zero delays.
            Map<String, Object> overdue = new HashMap<String, Object>(cards);
            // 服务端 key 映射为甘特图 KPI 卡片使用的 key
            mapKey(overdue, "delayRate", "overdueRate");
            mapKey(overdue, "delayedOrders", "overdueCount");
            // ganttTotal 供甘特图分页使用（与 details 明细总数分离）
            overdue.put("ganttTotal", gantt.getOrDefault("ganttTotal", 0));
            result.put("overdueSummary", overdue);
        } catch (Exception e) {
            log.warn("Gantt query failed", e);
            // On failure only ganttData is reset; overdueSummary keeps the empty default from step
            // 2.
            result.put("ganttData", new ArrayList<Object>());
        }

        // 5. 生产进度图表数据
        try {
            // The chart aggregation uses the same filter normalization as the details. chartParams
            // is also passed on because buildChartData picks its label dimensions from calcMode.
            Map<String, Object> chartParams = normalizeFilterParams(params);
            List<Map<String, Object>> agg = callList("IManufReworkRateService", "queryChartAggregation", chartParams);
            result.put("chartData", buildChartData(agg, chartParams));
        } catch (Exception e) {
            log.warn("Chart query failed", e);
            // emptyChartData keeps every series key present with an empty list, so readers of
            // chartData never meet a missing key.
            result.put("chartData", emptyChartData());
        }

        return result;
    }

    /** 构建图表数据（从 List<Map> 聚合结果转换为前端期望的数组结构） */
    private Map<String, Object> buildChartData(List<Map<String, Object>> agg,
                                                Map<String, Object> params) {
        // Starts from the empty structure, so a null or empty aggregation returns the same keys
        // with empty lists. Each aggregated row adds exactly one entry to every list, which keeps
        // all series index-aligned with barLabels.
        Map<String, Object> chart = emptyChartData();
        if (agg == null || agg.isEmpty()) {
            return chart;
        }
        // 根据 calcMode 解析分组维度（标签由分组维度值组成）
        String calcMode = (String) params.getOrDefault("calcMode", "byOrder");
        List<String> groupDimensions = getGroupDimensions(params, calcMode);

        // 调试：记录第一行数据实际字段名及组织/部门/车间值
        if (!agg.isEmpty()) {
            Map<String, Object> first = agg.get(0);
            log.debug("buildChartData: calcMode={}, dimensions={}, firstRowKeys={}, org={}, dept={}, workshop={}",
                    calcMode, groupDimensions, first.keySet(),
                    first.get("org"), first.get("dept"), first.get("workshop"));
        }

        int size = agg.size();
        List<String> barLabels = new ArrayList<String>(size);
        List<Number> planned = new ArrayList<Number>(size);
        List<Number> completed = new ArrayList<Number>(size);
        List<Number> inProgress = new ArrayList<Number>(size);
        List<Number> yieldRateTrend = new ArrayList<Number>(size);
        List<Number> reworkRateTrend = new ArrayList<Number>(size);

        // Example under byOrder: the row {org:"A", dept:"D1", planQty:"120", completedQty:90,
        // wipQty:null, yieldRate:"75%"} gives the label "A / D1" and the values 120.0, 90, 0 and
        // 75.0. Rates stay on a 0–100 scale because only the percent sign is stripped.
        for (Map<String, Object> row : agg) {
            barLabels.add(buildLabel(row, groupDimensions));
            planned.add(toNumberValue(row.get("planQty")));
            completed.add(toNumberValue(row.get("completedQty")));
            inProgress.add(toNumberValue(row.get("wipQty")));
            yieldRateTrend.add(toNumberValue(row.get("yieldRate")));
            reworkRateTrend.add(toNumberValue(row.get("reworkRate")));
        }
        chart.put("barLabels", barLabels);
        // Bar and line charts share the same label list object, so both axes always have the same
        // categories.
        chart.put("lineLabels", barLabels);
        chart.put("planned", planned);
        chart.put("completed", completed);
        chart.put("inProgress", inProgress);
        chart.put("yieldRateTrend", yieldRateTrend);
        chart.put("reworkRateTrend", reworkRateTrend);

        return chart;
    }

    /**
     * Creates fresh lists on every call, so a caller may fill them without affecting any other
     * response.
     */
    private Map<String, Object> emptyChartData() {
        Map<String, Object> chart = new HashMap<String, Object>();
        chart.put("barLabels", new ArrayList<String>());
        chart.put("lineLabels", new ArrayList<String>());
        chart.put("planned", new ArrayList<Number>());
        chart.put("completed", new ArrayList<Number>());
        chart.put("inProgress", new ArrayList<Number>());
        chart.put("yieldRateTrend", new ArrayList<Number>());
        chart.put("reworkRateTrend", new ArrayList<Number>());
        return chart;
    }

    /** 根据 calcMode 返回分组维度列表 */
    private List<String> getGroupDimensions(Map<String, Object> params, String calcMode) {
        // The result depends only on calcMode, compared without regard to case: "byProcess" gives
        // org then workshop, and any other value, null included, gives org then department. This
        // order is also the order of the parts in chart labels.
        List<String> defaults = new ArrayList<String>();
        if ("byProcess".equalsIgnoreCase(calcMode)) {
            // 按工序：组织 + 生产车间
            Collections.addAll(defaults, "org", "workshop");
        } else {
            // 按整单：组织 + 生产部门
            Collections.addAll(defaults, "org", "department");
        }
        return defaults;
    }

    /** 构建标签：各维度值以 " / " 连接 */
    private String buildLabel(Map<String, Object> row, List<String> dimensions) {
        // dimension name → row field name
        Map<String, String> dimToField = new HashMap<String, String>();
        // Dimension names map to keys of the raw aggregation rows. These rows keep backend names
        // such as dept and oprDesc because chart rows are never renamed. A dimension missing from
        // this table is used as the row key unchanged.
        dimToField.put("org", "org");
        dimToField.put("department", "dept");
        dimToField.put("workshop", "workshop");
        dimToField.put("workCenter", "workCenter");
        dimToField.put("material", "material");
        dimToField.put("processDesc", "oprDesc");

        List<String> parts = new ArrayList<String>();
        for (String dim : dimensions) {
            String field = dimToField.getOrDefault(dim, dim);
            Object v = row.get(field);
            parts.add(v != null ? v.toString() : "");
        }
        // A missing value adds an empty part, so org "A" with no dept yields "A / ".
        return String.join(" / ", parts);
    }

    /** 安全转换为 Number */
    private Number toNumberValue(Object v) {
        // Never throws and never returns null. Null, blank or unparseable input becomes integer 0,
        // and Number values pass through unchanged. Strings lose "%" before parsing, so "12.5%"
        // becomes 12.5 and "n/a" becomes 0.
        if (v == null) return 0;
        if (v instanceof Number) return (Number) v;
        String s = v.toString().replace("%", "").trim();
        if (s.isEmpty()) return 0;
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 工具方法：将 Map 中的 from 键重命名为 to（仅当 from 存在且值非空时写入 to）
     */
    private void mapKey(Map<String, Object> m, String from, String to) {
        // The source key is removed even when its value is null, so a null source drops the key
        // entirely, while a non-null value overwrites any existing target key. For example,
        // {wipQty: 5} becomes {inProgressQuantity: 5}, and {wipQty: null} becomes {}.
        if (m.containsKey(from)) {
            Object v = m.remove(from);
            if (v != null) m.put(to, v);
        }
    }

    /**
     * 归一化明细字段名：后端字段名 → 前端列 key。
     */
    private List<Map<String, Object>> normalizeDetailData(Object rawDetails) {
        // Rows are changed in place and the same list is returned, so the caller's list shows the
        // renamed keys. Any non-list input, null included, yields a new empty list. Renaming must
        // come before number conversion because the quantity keys converted below are the renamed
        // targets.
        if (!(rawDetails instanceof List)) return new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> list = (List<Map<String, Object>>) rawDetails;
        for (Map<String, Object> row : list) {
            // Each pair is [service key, page key]. A pair whose service key is absent or null
            // leaves the row as it is, and a present value overwrites a page key the row already
            // holds.
            for (String[] nm : DETAIL_NAME_MAP) {
                Object v = row.remove(nm[0]);
                if (v != null) row.put(nm[1], v);
            }

            // 将后端返回的百分比字符串转为数字
            for (String f : DETAIL_RATE_FIELDS) {
                // Strings that cannot be parsed keep their original value; see toNumber.
                toNumber(row, f);
            }

            // 将数量字段从 String 转为 Number
            for (String f : DETAIL_QTY_FIELDS) {
                toNumber(row, f);
            }

            // 规范化 entryIds：确保每条记录的 entryIds 为统一的 List<String> 类型
            Object entryIdsObj = row.get("entryIds");
            // Only list values are rewritten. Each ID becomes its string form and null IDs become
            // empty strings, so [101, null] becomes ["101", ""]. entryIds of any other type stay
            // untouched.
            if (entryIdsObj instanceof List) {
                List<?> rawIds = (List<?>) entryIdsObj;
                List<String> strIds = new ArrayList<String>(rawIds.size());
                for (Object id : rawIds) {
                    strIds.add(id != null ? id.toString() : "");
                }
                row.put("entryIds", strIds);
            }
        }
        return list;
    }

    /** 按 calcMode 区分的隐藏字段集合 */
    // 按整单模式：强制隐藏工序字段
    private static final Set<String> BY_ORDER_ALWAYS_HIDDEN = new HashSet<String>(Arrays.asList(
        "oprCode", "processDesc", "oprSeq", "oprStatus",
        "oprPlanQty", "oprPlanStart", "oprPlanEnd", "oprActualStart", "oprActualEnd",
        "techProductCode", "techProductName",
        "workshop", "workshopNum"  // 按整单：生产车间不显示（用生产部门）
    ));
    // 按工序模式：隐藏生产部门字段（用生产车间）
    private static final Set<String> BY_PROCESS_HIDDEN_FIELDS = new HashSet<String>(Arrays.asList(
        "department", "deptNum"
    ));

    /**
     * 过滤 entryDetail 返回字段：按 calcMode 和分组维度移除被隐藏的字段。
     *
     * 按整单模式：强制隐藏工序字段 BY_ORDER_ALWAYS_HIDDEN + 按 groupDimensions 隐藏 workCenter
     * 按工序模式：隐藏 department/deptNum
     */
    private void filterEntryDetailFields(List<Map<String, Object>> details, String calcMode, Map<String, Object> params) {
        // byProcess, matched without regard to case, uses the static set directly, which is only
        // read here. Other modes copy the order set, so adding the line fields never grows the
        // constant across requests.
        Set<String> hiddenFields;
        if ("byProcess".equalsIgnoreCase(calcMode)) {
            hiddenFields = BY_PROCESS_HIDDEN_FIELDS;
        } else {
            // 按整单：始终隐藏工序字段 + 按 groupDimensions 隐藏 workCenter
            hiddenFields = new HashSet<String>(BY_ORDER_ALWAYS_HIDDEN);
            // 从 params 读取 groupDimensions，判断是否包含工作中心分组维度
            Object rawDims = params.get("groupDimensions");
            List<String> dims = null;
            // groupDimensions may arrive as a list or as a comma-separated string. The string is
            // split without trimming, so "org,workCenter" keeps the line columns but "org,
            // workCenter" does not. Absence or any other type counts as having no line dimension.
            if (rawDims instanceof List) {
                dims = (List<String>) rawDims;
            } else if (rawDims instanceof String) {
                dims = Arrays.asList(((String) rawDims).split(","));
            }
            if (dims == null || !dims.contains("workCenter")) {
                hiddenFields.add("workCenter");
                hiddenFields.add("workCenterNum");
            }
        }
        // Removal applies to every row; removing a key a row does not have changes nothing.
        for (Map<String, Object> row : details) {
            for (String field : hiddenFields) {
                row.remove(field);
            }
        }
        log.debug("filterEntryDetailFields: calcMode={}, hiddenFields={}", calcMode, hiddenFields);
    }

    /** 将 Map 中指定字段从 String 转为 Number（去掉 % 后解析） */
    private void toNumber(Map<String, Object> m, String key) {
        // Unlike toNumberValue, this leaves the value as it is when it is blank or unparseable,
        // logging a warning in the second case, so one column can mix numbers and strings. A
        // successful parse always stores a Double: "98.5%" becomes 98.5, while "1,200" stays a
        // string.
        Object v = m.get(key);
        if (v == null) return;
        // 已经是 Number 类型，无需转换
        if (v instanceof Number) return;
        try {
            String s = v.toString().replace("%", "").trim();
            if (s.isEmpty()) return;   // 空串不转换，保留原状态
            double d = Double.parseDouble(s);
            m.put(key, d);
        } catch (NumberFormatException e) {
            // 无法解析的字符串保留原状态，不做强制转换
            log.warn("Number parse failed: key={}, value={}", key, v, e);
        }
    }

    /**
     * 归一化甘特图字段名：后端字段名 → 前端字段名。
     */
    private List<Map<String, Object>> normalizeGanttData(Object raw) {
        // Same in-place renaming as the detail rows, with a local table and no number conversion,
        // so dates and day counts keep whatever types the service returned. delayDays, productName
        // and workCenter are not renamed, and the export reads them under those names.
        if (!(raw instanceof List)) return new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> list = (List<Map<String, Object>>) raw;
        String[][] nameMap = {
            {"orderNumber",        "orderNo"},
            {"orderStatus",        "status"},
            {"planStartDate",      "plannedStart"},
            {"planEndDate",        "plannedFinish"},
            {"actualStartDate",    "actualStart"},
            {"actualEndDate",      "actualFinish"},
            {"dayCountDisplay",    "daysInfo"},
        };
        for (Map<String, Object> row : list) {
            for (String[] nm : nameMap) {
                Object v = row.remove(nm[0]);
                if (v != null) row.put(nm[1], v);
            }
        }
        return list;
    }

    /**
     * Numbers are truncated with intValue, and strings are trimmed and parsed as integers;
     * anything else gives def. So 2.9 gives 2, " 5 " gives 5, and "5.0" gives def.
     */
    private int toInt(Object v, int def) {
        if (v == null) return def;
        if (v instanceof Number) return ((Number) v).intValue();
        try { return Integer.parseInt(v.toString().trim()); } catch (NumberFormatException e) { return def; }
    }

    // ================================================================
    //  导出
    // ================================================================

    private void handleExport(Map<String, Object> params) {
        // 明细固定取全量数据
        params.put("detailsPage", 1);
        // Both keys are written into the shared params map before wrapProduction reads them, so
        // the detail section asks for page 1 with a page size of 999999 in a single query. The
        // timeline section still uses its own paging keys.
        params.put("detailsPageSize", 999999);

        // 获取生产进度总览数据（含 details）
        Map<String, Object> prod = this.wrapProduction(
                call("IMftOrderProgressAnalysisService", "analyze", params), params);

        // 文件名：生产进度总览_yyyy-MM-dd.xlsx
        String dateTo = (String) params.getOrDefault("dateTo", LocalDate.now().toString());
        // The file name comes from a localized pattern with positional arguments: the localized
        // title first, then dateTo, or today's ISO date in yyyy-MM-dd form when dateTo is absent.
        String filename = String.format(ResManager.loadKDString("%1$s_%2$s.xlsx",
            "ProductionHandler_47", SRC),
            ResManager.loadKDString("生产进度总览", "ProductionHandler_0", SRC), dateTo);

        // buildXlsx throws on failure, so dispatch pushes the error instead of a file.
        byte[] xlsxBytes = buildXlsx(prod, params);
        pushXlsx(xlsxBytes, filename);
    }

    /**
     * 按维度批量解析 ID 对应的名称。
     * 组织 org → bos_org, 产线 workCenter → mpdm_workcentre,
     * 生产部门 department → bos_org, 生产车间 workshop → mpdm_workshopsetup。
     */
    private void handleResolveNames(Map<String, Object> params) {
        // codes may be a JSON object string or a map; anything else resolves nothing. Failures are
        // only logged, and the response always carries success true with whatever names were
        // found, keyed by dimension. department uses the same organization entity as org.
        Map<String, String> names = new HashMap<String, String>(4);
        try {
            Object codesObj = params.get("codes");
            Map<String, Object> codes;
            if (codesObj instanceof String) {
                codes = JSON.parseObject((String) codesObj, Map.class);
            } else if (codesObj instanceof Map) {
                codes = (Map<String, Object>) codesObj;
            } else {
                codes = new HashMap<String, Object>(0);
            }

            // 组织 → bos_org
            resolveNameForDimension(codes, "org", "bos_org", names);
            // 产线 → mpdm_workcentre
            resolveNameForDimension(codes, "workCenter", "mpdm_workcentre", names);
            // 生产部门 → bos_org
            resolveNameForDimension(codes, "department", "bos_org", names);
            // 生产车间 → mpdm_workshopsetup
            resolveNameForDimension(codes, "workshop", "mpdm_workshopsetup", names);

            log.debug("resolveNames result: {}", names);
        } catch (Exception e) {
            log.warn("resolveNames failed", e);
        }

        Map<String, Object> result = new HashMap<String, Object>(2);
        result.put("success", true);
        result.put("names", names);
        push("data", result);
    }

    /**
     * 根据维度key和实体表，批量查ID名称，取第一个非空名称写入 names map。
     */
    private void resolveNameForDimension(Map<String, Object> codes,
            String dimKey, String entityName, Map<String, String> names) {
        // Takes one ID or a comma-separated list. Blank parts are skipped, and non-numeric parts
        // are logged and ignored, so "101, x,,102" queries IDs 101 and 102. With no valid ID, no
        // query runs and names gets no entry for this dimension.
        Object val = codes.get(dimKey);
        if (val == null) {
            return;
        }
        String valStr = val.toString().trim();
        if (valStr.isEmpty()) {
            return;
        }
        Set<Long> ids = new HashSet<Long>(4);
        for (String part : valStr.split(",")) {
            part = part.trim();
            if (part.isEmpty()) {
                continue;
            }
            try {
                ids.add(Long.parseLong(part));
            } catch (NumberFormatException e) {
                log.warn("resolveNameForDimension: {} value {} is not a valid ID", dimKey, part);
            }
        }
        if (ids.isEmpty()) {
            return;
        }
        // Try-with-resources closes the DataSet. Only the first row with a non-empty name is
        // written, so when several IDs match, one name stands for the whole dimension. A query
        // failure is logged and leaves names unchanged.
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "ProductionHandler-resolve-" + dimKey,
                entityName, "id, name",
                new QFilter[]{new QFilter("id", "in", ids)}, null)) {
            for (Row row : ds) {
                String name = row.getString("name");
                if (name != null && !name.isEmpty()) {
                    names.put(dimKey, name);
                    break;
                }
            }
        } catch (Exception e) {
            log.warn("resolveNameForDimension failed: dimKey={}, entityName={}", dimKey, entityName, e);
        }
    }

    /** 构建 xlsx 字节数组（含生产进度总览 + 计划vs实际进度对比 两个 Sheet）。 */
    private byte[] buildXlsx(Map<String, Object> prod, Map<String, Object> params) {
        // SXSSFWorkbook streams rows on top of an XSSFWorkbook. Styles are created once and shared
        // by both sheets, because each created style is stored in the workbook. The production
        // sheet is created first, so it becomes the first tab.
        SXSSFWorkbook wb = new SXSSFWorkbook(new XSSFWorkbook());
        try {
            Map<String, CellStyle> styles = createStyles(wb);
            buildProductionSheet(wb, styles, prod, params);
            buildGanttSheet(wb, styles, prod, params);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            wb.write(out);
            return out.toByteArray();
        } catch (Exception e) {
            // Any failure while building or writing the workbook reaches dispatch, which reports it
            // to the client.
            log.error("buildXlsx failed", e);
            throw new IllegalStateException(e);
        } finally {
            // dispose deletes the temporary files SXSSF uses for flushed rows. Because it runs in
            // finally, cleanup happens on both success and failure, and cleanup errors are only
            // logged.
            try { wb.dispose(); wb.close(); } catch (Exception ex) { log.warn("Workbook cleanup failed", ex); }
        }
    }

    /**
     * The keys in this map are the names the sheet builders look up, so a name missing here gives
     * a null style for that cell. Every color argument is a six-digit hex string for hexColor.
     */
    private Map<String, CellStyle> createStyles(SXSSFWorkbook wb) {
        Map<String, CellStyle> s = new HashMap<String, CellStyle>(16);
        s.put("title",        mkFontStyle(wb, 16, true,  "1F4E79", HorizontalAlignment.CENTER));
        s.put("subtitle",     mkFontStyle(wb, 10, false, "5B9BD5", HorizontalAlignment.CENTER));
        s.put("section",      mkFontStyle(wb, 12, true,  "1F4E79", HorizontalAlignment.LEFT));
        s.put("kpiLabel",     mkFillStyle(wb, 10, true,  "404040", "F2F7FB", HorizontalAlignment.CENTER));
        s.put("kpiValue",     mkFontStyle(wb, 18, true,  "1F4E79", HorizontalAlignment.CENTER));
        s.put("kpiSub",       mkFontStyle(wb,  9, false, "808080", HorizontalAlignment.CENTER));
        s.put("filter",       mkFontStyle(wb, 10, true,  "2563EB", HorizontalAlignment.LEFT));
        s.put("data",         mkDataStyle(wb, false));
        s.put("dataNum",      mkDataStyle(wb, true));
        s.put("total",        mkTotalStyle(wb));
        s.put("header",       mkHeaderStyle(wb));
        s.put("thinBorder",   mkBorderStyle(wb));
        s.put("redBold",      mkFontStyle(wb, 10, true,  "E74C3C", HorizontalAlignment.LEFT));
        s.put("greenBold",    mkFontStyle(wb, 10, true,  "27AE60", HorizontalAlignment.LEFT));
        s.put("orangeBold",   mkFontStyle(wb, 10, true,  "F39C12", HorizontalAlignment.LEFT));
        return s;
    }

    /**
     * Each call creates a new font and a new style. The font is cast to XSSFFont because only that
     * type accepts an XSSFColor. Wrapping and vertical centering apply to every style built on
     * this helper, including titles and KPI cells.
     */
    private CellStyle mkFontStyle(SXSSFWorkbook wb, int size, boolean bold, String rgb, HorizontalAlignment h) {
        CellStyle cs = wb.createCellStyle();
        XSSFFont f = (XSSFFont) wb.createFont();
        f.setFontName("Microsoft YaHei");
        f.setFontHeightInPoints((short) size);
        f.setBold(bold);
        f.setColor(hexColor(rgb));
        cs.setFont(f);
        cs.setAlignment(h);
        cs.setVerticalAlignment(VerticalAlignment.CENTER);
        cs.setWrapText(true);
        return cs;
    }

    /**
     * Builds on mkFontStyle and adds a foreground fill; the fill color only shows because the
     * pattern is set to SOLID_FOREGROUND.
     */
    private CellStyle mkFillStyle(SXSSFWorkbook wb, int size, boolean bold, String fontRgb, String fillRgb, HorizontalAlignment h) {
        XSSFCellStyle cs = (XSSFCellStyle) mkFontStyle(wb, size, bold, fontRgb, h);
        cs.setFillForegroundColor(hexColor(fillRgb));
        cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        return cs;
    }

    /**
     * numeric chooses right alignment for dataNum and left alignment for data. Both get thin
     * borders with the same color on all four sides.
     */
    private CellStyle mkDataStyle(SXSSFWorkbook wb, boolean numeric) {
        XSSFCellStyle cs = (XSSFCellStyle) wb.createCellStyle();
        Font f = wb.createFont();
        f.setFontName("Microsoft YaHei");
        f.setFontHeightInPoints((short) 10);
        cs.setFont(f);
        cs.setAlignment(numeric ? HorizontalAlignment.RIGHT : HorizontalAlignment.LEFT);
        cs.setVerticalAlignment(VerticalAlignment.CENTER);
        cs.setBorderTop(BorderStyle.THIN); cs.setBorderBottom(BorderStyle.THIN);
        cs.setBorderLeft(BorderStyle.THIN); cs.setBorderRight(BorderStyle.THIN);
        cs.setTopBorderColor(hexColor("D0D0D0")); cs.setBottomBorderColor(hexColor("D0D0D0"));
        cs.setLeftBorderColor(hexColor("D0D0D0")); cs.setRightBorderColor(hexColor("D0D0D0"));
        return cs;
    }

    /**
     * Starts from the text data style, keeping its borders and left alignment, then swaps in a
     * bold font and adds a solid fill.
     */
    private CellStyle mkTotalStyle(SXSSFWorkbook wb) {
        XSSFCellStyle cs = (XSSFCellStyle) mkDataStyle(wb, false);
        XSSFFont f = (XSSFFont) wb.createFont();
        f.setFontName("Microsoft YaHei"); f.setFontHeightInPoints((short) 10); f.setBold(true);
        cs.setFont(f);
        cs.setFillForegroundColor(hexColor("EEF3FA"));
        cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        return cs;
    }

    /**
     * Header cells get bold text, centering in both directions, wrapping, a solid fill and the
     * same thin borders as data cells.
     */
    private CellStyle mkHeaderStyle(SXSSFWorkbook wb) {
        XSSFCellStyle cs = (XSSFCellStyle) wb.createCellStyle();
        XSSFFont f = (XSSFFont) wb.createFont();
        f.setFontName("Microsoft YaHei"); f.setFontHeightInPoints((short) 10); f.setBold(true);
        f.setColor(hexColor("FFFFFF"));
        cs.setFont(f);
        cs.setFillForegroundColor(hexColor("4472C4"));
        cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cs.setAlignment(HorizontalAlignment.CENTER);
        cs.setVerticalAlignment(VerticalAlignment.CENTER);
        cs.setWrapText(true);
        cs.setBorderTop(BorderStyle.THIN); cs.setBorderBottom(BorderStyle.THIN);
        cs.setBorderLeft(BorderStyle.THIN); cs.setBorderRight(BorderStyle.THIN);
        cs.setTopBorderColor(hexColor("D0D0D0")); cs.setBottomBorderColor(hexColor("D0D0D0"));
        cs.setLeftBorderColor(hexColor("D0D0D0")); cs.setRightBorderColor(hexColor("D0D0D0"));
        return cs;
    }

    /**
     * Borders only, with no font or alignment; used for the blank placeholder column of the chart
     * table.
     */
    private CellStyle mkBorderStyle(SXSSFWorkbook wb) {
        XSSFCellStyle cs = (XSSFCellStyle) wb.createCellStyle();
        cs.setBorderTop(BorderStyle.THIN); cs.setBorderBottom(BorderStyle.THIN);
        cs.setBorderLeft(BorderStyle.THIN); cs.setBorderRight(BorderStyle.THIN);
        cs.setTopBorderColor(hexColor("D0D0D0")); cs.setBottomBorderColor(hexColor("D0D0D0"));
        cs.setLeftBorderColor(hexColor("D0D0D0")); cs.setRightBorderColor(hexColor("D0D0D0"));
        return cs;
    }

    /** 合并单元格并写入值+样式。 */
    private void writeMergedCell(Sheet ws, int row, int colStart, int colEnd, String value, CellStyle style) {
        // A merge is added only when colEnd is greater than colStart, because POI rejects a merged
        // region of a single cell. The row is created here, so each call needs a row index not yet
        // created. The value goes in the leftmost cell, which is the cell a merged region
        // displays.
        if (colEnd > colStart) {
            ws.addMergedRegion(new CellRangeAddress(row, row, colStart, colEnd));
        }
        Cell cell = ws.createRow(row).createCell(colStart);
        cell.setCellValue(new XSSFRichTextString(value));
        cell.setCellStyle(style);
    }

    /** 在 Row 上写入单个单元格。 */
    private void writeCell(org.apache.poi.ss.usermodel.Row row, int col, Object value, CellStyle style) {
        // Numbers are stored as numeric cells through doubleValue, so integers become doubles.
        // Everything else becomes text, and null is written as an empty string.
        Cell cell = row.createCell(col);
        if (value instanceof Number) {
            cell.setCellValue(((Number) value).doubleValue());
        } else {
            cell.setCellValue(new XSSFRichTextString(value != null ? value.toString() : ""));
        }
        cell.setCellStyle(style);
    }

    /**
     * r always holds the next free row index and only grows, which matches SXSSF writing rows in
     * ascending order; a blank separator row is just a skipped index. The order is title,
     * subtitle, filter line, KPI labels and values, sub-metric labels and values, detail table
     * with its total row, then the chart table.
     */
    private void buildProductionSheet(SXSSFWorkbook wb, Map<String, CellStyle> styles, Map<String, Object> prod, Map<String, Object> params) {
        SXSSFSheet sheet = wb.createSheet(ResManager.loadKDString("生产进度总览", "ProductionHandler_0", SRC));
        String dateTo = (String) params.getOrDefault("dateTo", "");
        String dateFrom = (String) params.getOrDefault("dateFrom", "");
        String calcMode = (String) params.getOrDefault("calcMode", "byOrder");
        // maxCol 10 makes the merged title rows span 11 columns, 0 to 10. The starting width of
        // 3584 units equals 14 characters per column, and the detail table later resets the widths
        // of its own columns.
        int maxCol = 10;

        // 列宽（11列等宽）
        for (int i = 0; i <= maxCol; i++) sheet.setColumnWidth(i, 3584);

        int r = 0;

        // ---- 标题区 ----
        writeMergedCell(sheet, r++, 0, maxCol, ResManager.loadKDString("生产进度总览", "ProductionHandler_0", SRC), styles.get("title"));
        // Only an exact "byProcess" selects the process label here, while getGroupDimensions
        // ignores case; any other value shows the product label.
        String calcLabel = "byProcess".equals(calcMode) ? ResManager.loadKDString("工序", "ProductionHandler_3", SRC) : ResManager.loadKDString("产品", "ProductionHandler_4", SRC);
        writeMergedCell(sheet, r++, 0, maxCol,
                String.format(ResManager.loadKDString("%1$s: %2$s    %3$s: %4$s", "ProductionHandler_48", SRC),
                ResManager.loadKDString("报告日期", "ProductionHandler_29", SRC), dateTo, ResManager.loadKDString("统计维度", "ProductionHandler_30", SRC), calcLabel),
                styles.get("subtitle"));
        r++; // 空行

        // ---- 筛选条件行 ----
        String org = (String) params.getOrDefault("org", ResManager.loadKDString("全部", "ProductionHandler_2", SRC));
        // When org holds several comma-separated IDs, only the first is shown, as the parameter
        // value itself and not a resolved name. Without org, the localized word for "all" is used.
        if (org.contains(",")) org = org.split(",")[0];
        // The pattern uses positional arguments %1$s to %10$s, so a translation can reorder them.
        // The completion-rate basis is always printed with the whole-order label.
        String filterText = String.format(
                ResManager.loadKDString("%1$s  【%2$s】%3$s ~ %4$s  【%5$s】%6$s  【%7$s】%8$s  【%9$s】%10$s", "ProductionHandler_49", SRC),
                ResManager.loadKDString("筛选条件", "ProductionHandler_1a", SRC),
                ResManager.loadKDString("数据范围", "ProductionHandler_34", SRC), dateFrom, dateTo,
                ResManager.loadKDString("生产组织", "ProductionHandler_8", SRC), org,
                ResManager.loadKDString("完工率", "ProductionHandler_46", SRC), ResManager.loadKDString("按整单", "ProductionHandler_5", SRC),
                ResManager.loadKDString("统计口径", "ProductionHandler_35", SRC), calcLabel);
        writeMergedCell(sheet, r++, 0, maxCol, filterText, styles.get("filter"));
        r++; // 空行

        // ---- KPI 指标卡片区 ----
        Map<String, Object> summary = (Map<String, Object>) prod.getOrDefault("summary", new HashMap<String, Object>());
        // The labels come from one localized comma-separated string, so a translation must keep
        // four items. The loop also stops at four even though KPI_COLS has five positions.
        String[] kpiLabels = ResManager.loadKDString("生产良率,准时开工率,准时完工率,制造返工率", "ProductionHandler_6", SRC).split(",");
        // KPI 标签行
        org.apache.poi.ss.usermodel.Row kpiLabelRow = sheet.createRow(r++);
        for (int i = 0; i < 4 && i < kpiLabels.length; i++) {
            // Each label fills a merged pair of columns starting at KPI_COLS[i]: 0–1, 2–3, 4–5 and
            // 6–7. r - 1 is the row just created, because r was already advanced.
            sheet.addMergedRegion(new CellRangeAddress(r - 1, r - 1, KPI_COLS[i], KPI_COLS[i] + 1));
            Cell cell = kpiLabelRow.createCell(KPI_COLS[i]);
            cell.setCellValue(new XSSFRichTextString(kpiLabels[i]));
            cell.setCellStyle(styles.get("kpiLabel"));
        }
        // KPI 数值行 — 按原值文本写入，缺失时为 "0.00%"
        String yrStr = summary.get("yieldRate") != null ? summary.get("yieldRate").toString() : "0.00%";
        String otsStr = summary.get("onTimeStartRate") != null ? summary.get("onTimeStartRate").toString() : "0.00%";
        String otfStr = summary.get("onTimeFinishRate") != null ? summary.get("onTimeFinishRate").toString() : "0.00%";
        String rrStr = summary.get("reworkRate") != null ? summary.get("reworkRate").toString() : "0.00%";
        String[] kpiValues = { yrStr, otsStr, otfStr, rrStr };
        org.apache.poi.ss.usermodel.Row kpiValueRow = sheet.createRow(r++);
        for (int i = 0; i < kpiValues.length; i++) {
            // The value row reuses the label row's merged pairs, so each value sits under its
            // label. kpiValues has four items, so KPI_COLS[4] is never reached.
            sheet.addMergedRegion(new CellRangeAddress(r - 1, r - 1, KPI_COLS[i], KPI_COLS[i] + 1));
            Cell cell = kpiValueRow.createCell(KPI_COLS[i]);
            cell.setCellValue(new XSSFRichTextString(kpiValues[i]));
            cell.setCellStyle(styles.get("kpiValue"));
        }

        // ---- 子级指标 ----
        String[] subLabels = ResManager.loadKDString("计划数量,完工数量,未完工数量,返工数量", "ProductionHandler_53", SRC).split(",");
        // These read the renamed summary keys produced by mapKey in wrapProduction. A missing key
        // shows 0, and all four are written as text in the plain data style.
        Object[] subValues = {
                summary.getOrDefault("plannedQuantity", 0),
                summary.getOrDefault("completedQuantity", 0),
                summary.getOrDefault("inProgressQuantity", 0),
                summary.getOrDefault("reworkQuantity", 0)
        };
        org.apache.poi.ss.usermodel.Row subLabelRow = sheet.createRow(r++);
        // The localized list must hold exactly four items to line up with SUB_POSITIONS and
        // subValues.
        for (int i = 0; i < subLabels.length; i++) {
            Cell cell = subLabelRow.createCell(SUB_POSITIONS[i]);
            cell.setCellValue(new XSSFRichTextString(subLabels[i]));
            cell.setCellStyle(styles.get("kpiSub"));
        }
        org.apache.poi.ss.usermodel.Row subValueRow = sheet.createRow(r++);
        for (int i = 0; i < subValues.length; i++) {
            Cell cell = subValueRow.createCell(SUB_POSITIONS[i]);
            cell.setCellValue(new XSSFRichTextString(subValues[i] != null ? subValues[i].toString() : "0"));
            cell.setCellStyle(styles.get("data"));
        }
        r++; // 空行

        // ---- 生产执行明细表 ----
        writeMergedCell(sheet, r++, 0, maxCol, ResManager.loadKDString("生产执行明细", "ProductionHandler_31", SRC), styles.get("section"));

        // exportFields is a comma-separated list of page-side detail keys; it sets both the column
        // order and which values are read. When absent or empty, the sixteen-key default applies.
        // Entries are not trimmed.
        String ef = (String) params.get("exportFields");
        List<String> fields = (ef != null && !ef.isEmpty()) ? Arrays.asList(ef.split(","))
                : Arrays.asList("organization","workshop","productCode","productName","processDesc","planned","completed","inProgress","qualified","scrapped","reworked","repaired","yieldRate","reworkRate","onTimeStartRate","onTimeFinishRate");

        // 按字段类型设置差异化列宽
        for (int i = 0; i < fields.size(); i++) {
            // Widths in characters: 16 for organization-type columns, 14 for any key ending in
            // "Rate", and 12 otherwise, times 256 for POI units. These replace the earlier
            // 14-character widths of the first fields.size() columns, which also changes the look
            // of the title and KPI rows above.
            String f = fields.get(i);
            int w = 12; // 默认数量列 12 字符
            if ("organization".equals(f) || "department".equals(f) || "workshop".equals(f) || "workCenter".equals(f)) {
                w = 16;
            } else if (f.endsWith("Rate")) {
                w = 14;
            }
            sheet.setColumnWidth(i, w * 256);
        }

        org.apache.poi.ss.usermodel.Row headerRow = sheet.createRow(r);
        // freezeRow records the header row, so the freeze pane set at the end keeps it and
        // everything above it in view while scrolling.
        int freezeRow = r;
        for (int i = 0; i < fields.size(); i++) {
            writeCell(headerRow, i, fieldLabel(fields.get(i)), styles.get("header"));
        }
        r++;

        List<Map<String, Object>> details = (List<Map<String, Object>>) prod.getOrDefault("details", new ArrayList<Map<String, Object>>());
        for (Map<String, Object> row : details) {
            org.apache.poi.ss.usermodel.Row dataRow = sheet.createRow(r);
            for (int i = 0; i < fields.size(); i++) {
                Object v = row.get(fields.get(i));
                // The style follows each value's type, so converted numbers align right and
                // leftover strings align left within the same column. A missing key becomes an
                // empty text cell.
                CellStyle cs = (v instanceof Number) ? styles.get("dataNum") : styles.get("data");
                writeCell(dataRow, i, v != null ? v : "", cs);
            }
            r++;
        }

        // The localized total label goes in the first cell, and every column of the row gets the
        // total style. r += 2 then leaves one blank row before the chart section.
        org.apache.poi.ss.usermodel.Row totalRow = sheet.createRow(r);
        for (int i = 0; i < fields.size(); i++) {
            Cell cell = totalRow.createCell(i);
            cell.setCellStyle(styles.get("total"));
            if (i == 0) cell.setCellValue(new XSSFRichTextString(ResManager.loadKDString("合计", "ProductionHandler_33", SRC)));
        }
        r += 2;

        // ---- 生产执行分析图 ----
        writeMergedCell(sheet, r++, 0, maxCol, ResManager.loadKDString("生产执行分析图", "ProductionHandler_32", SRC), styles.get("section"));
        writeMergedCell(sheet, r++, 0, maxCol, ResManager.loadKDString("左图：计划/完工/未完工数量 | 右图：生产良率/目标值", "ProductionHandler_37", SRC), styles.get("kpiSub"));
        r++; // 空行

        // 图表数据以表格形式输出
        // chartData: { barLabels, planned, completed, inProgress, yieldRateTrend, reworkRateTrend }
        Map<String, Object> chartData = (Map<String, Object>) prod.getOrDefault("chartData", new HashMap<String, Object>());
        // These series come from buildChartData, or from emptyChartData when the chart query
        // failed; an absent series defaults to an empty list.
        List<String> barLabels = (List<String>) chartData.getOrDefault("barLabels", new ArrayList<String>());
        List<Number> plannedList = (List<Number>) chartData.getOrDefault("planned", new ArrayList<Number>());
        List<Number> completedList = (List<Number>) chartData.getOrDefault("completed", new ArrayList<Number>());
        List<Number> wipList = (List<Number>) chartData.getOrDefault("inProgress", new ArrayList<Number>());
        List<Number> yieldList = (List<Number>) chartData.getOrDefault("yieldRateTrend", new ArrayList<Number>());
        List<Number> reworkList = (List<Number>) chartData.getOrDefault("reworkRateTrend", new ArrayList<Number>());

        // With no labels, the whole chart table, header included, is skipped.
        if (!barLabels.isEmpty()) {
            // 表头 — 生产组织|计划数量|完工数量|未完工数量|(空列)|生产良率|制造返工率
            org.apache.poi.ss.usermodel.Row chartHeader = sheet.createRow(r);
            // The limit of -1 keeps every item, empty ones included, so the header always has the
            // localized list's full width with a blank cell over the placeholder column.
            String[] chHeaders = ResManager.loadKDString("生产组织,计划数量,完工数量,未完工数量,,生产良率,制造返工率", "ProductionHandler_54", SRC).split(",", -1);
            for (int i = 0; i < chHeaders.length; i++) {
                writeCell(chartHeader, i, chHeaders[i], styles.get("header"));
            }
            r++;

            // 数据行
            for (int i = 0; i < barLabels.size(); i++) {
                org.apache.poi.ss.usermodel.Row dataRow = sheet.createRow(r);
                writeCell(dataRow, 0, barLabels.get(i), styles.get("data"));
                // A series shorter than barLabels yields 0 at the missing positions instead of
                // failing.
                writeCell(dataRow, 1, i < plannedList.size() ? plannedList.get(i) : 0, styles.get("dataNum"));
                writeCell(dataRow, 2, i < completedList.size() ? completedList.get(i) : 0, styles.get("dataNum"));
                writeCell(dataRow, 3, i < wipList.size() ? wipList.get(i) : 0, styles.get("dataNum"));
                writeCell(dataRow, 4, "", styles.get("thinBorder")); // 占位列
                // 生产良率列、制造返工率列：yieldRateTrend / reworkRateTrend（0–100）
                double yieldRate = i < yieldList.size() && yieldList.get(i) != null ? yieldList.get(i).doubleValue() : 0.0;
                double reworkRate = i < reworkList.size() && reworkList.get(i) != null ? reworkList.get(i).doubleValue() : 0.0;
                // Example: 96.92 gives "96.9%". The rates are written as text, although the cells
                // use the numeric style.
                writeCell(dataRow, 5, String.format("%.1f%%", yieldRate), styles.get("dataNum"));
                writeCell(dataRow, 6, String.format("%.1f%%", reworkRate), styles.get("dataNum"));
                r++;
            }
        }

        // Freezing at freezeRow + 1 keeps every row through the detail header fixed; no columns
        // are frozen.
        sheet.createFreezePane(0, freezeRow + 1);
    }

    /**
     * Uses the same top-down row cursor as the overview sheet, over nine columns. The merged title
     * and filter rows span columns 0 to 8 to match GANTT_COL_WIDTHS.
     */
    private void buildGanttSheet(SXSSFWorkbook wb, Map<String, CellStyle> styles, Map<String, Object> prod, Map<String, Object> params) {
        SXSSFSheet sheet = wb.createSheet(ResManager.loadKDString("计划vs实际进度对比", "ProductionHandler_28", SRC));
        String dateTo = (String) params.getOrDefault("dateTo", "");

        // 列宽（9列，按 GANTT_COL_WIDTHS）
        for (int i = 0; i < GANTT_COL_WIDTHS.length; i++) {
            sheet.setColumnWidth(i, GANTT_COL_WIDTHS[i] * 256);
        }

        int r = 0;

        // ---- 标题区 ----
        writeMergedCell(sheet, r++, 0, 8, ResManager.loadKDString("计划vs实际进度对比", "ProductionHandler_28", SRC), styles.get("title"));
        writeMergedCell(sheet, r++, 0, 8, String.format(ResManager.loadKDString("%1$s: %2$s", "ProductionHandler_50", SRC),
                ResManager.loadKDString("报告日期", "ProductionHandler_29", SRC), dateTo), styles.get("subtitle"));
        r++;

        // ---- 筛选条件行 ----
        String dateFrom = (String) params.getOrDefault("dateFrom", "");
        String org = (String) params.getOrDefault("org", ResManager.loadKDString("全部", "ProductionHandler_2", SRC));
        if (org.contains(",")) org = org.split(",")[0];
        writeMergedCell(sheet, r++, 0, 8,
                String.format(ResManager.loadKDString("%1$s  【%2$s】%3$s ~ %4$s  【%5$s】%6$s", "ProductionHandler_51", SRC),
                        ResManager.loadKDString("筛选条件", "ProductionHandler_1a", SRC),
                        ResManager.loadKDString("数据范围", "ProductionHandler_34", SRC), dateFrom, dateTo,
                        ResManager.loadKDString("生产组织", "ProductionHandler_8", SRC), org),
                styles.get("filter"));
        r++;

        // ---- KPI 卡片 ----
        Map<String, Object> overdue = (Map<String, Object>) prod.getOrDefault("overdueSummary", new HashMap<String, Object>());
        Object ganttTotal = overdue.getOrDefault("ganttTotal", 0);
        int totalOrders = ganttTotal instanceof Number ? ((Number) ganttTotal).intValue() : 0;
        int overdueCount = overdue.get("overdueCount") instanceof Number ? ((Number) overdue.get("overdueCount")).intValue() : 0;
        // The delay rate is recomputed from overdueCount and ganttTotal instead of using the
        // service's overdueRate; 3 of 40 orders gives "7.5%". A zero or missing total gives
        // "0.0%", and a non-numeric count is treated as 0.
        String delayRate = totalOrders > 0 ? String.format("%.1f%%", (double) overdueCount / totalOrders * 100) : "0.0%";

        // KPI 标签行 — 延期率|延期工单数|平均延期天数
        org.apache.poi.ss.usermodel.Row kpiLabelRow = sheet.createRow(r++);
        // The localized list must hold three items to line up with GANTT_KPI_COL_POS; these KPI
        // cells are not merged.
        String[] kpiLabels = ResManager.loadKDString("延期率,延期工单数,平均延期天数", "ProductionHandler_55", SRC).split(",");
        for (int i = 0; i < kpiLabels.length; i++) {
            Cell cell = kpiLabelRow.createCell(GANTT_KPI_COL_POS[i]);
            cell.setCellValue(new XSSFRichTextString(kpiLabels[i]));
            cell.setCellStyle(styles.get("kpiLabel"));
        }
        // KPI 数值行
        org.apache.poi.ss.usermodel.Row kpiValueRow = sheet.createRow(r++);
        // avgDelayDays is passed through %s into the localized day pattern as whatever type the
        // service sent, and defaults to the string "0".
        String[] kpiVals = { delayRate, String.valueOf(overdueCount),
                String.format(ResManager.loadKDString("%s天", "ProductionHandler_52", SRC), overdue.getOrDefault("avgDelayDays", "0")) };
        for (int i = 0; i < kpiVals.length; i++) {
            Cell cell = kpiValueRow.createCell(GANTT_KPI_COL_POS[i]);
            cell.setCellValue(new XSSFRichTextString(kpiVals[i]));
            cell.setCellStyle(styles.get("kpiValue"));
        }
        r++;

        // ---- 工单进度明细表 ----
        writeMergedCell(sheet, r++, 0, 8, ResManager.loadKDString("工单进度明细表", "ProductionHandler_42", SRC), styles.get("section"));
        // The header order sets the column order of each data row below: status, order number,
        // product, delay, the four dates, then the line.
        String[] ganttHeaders = ResManager.loadKDString("工单状态,工单编号,产品名称,延期天数,计划开工,实际开工,计划完工,实际完工,产线", "ProductionHandler_56", SRC).split(",");
        org.apache.poi.ss.usermodel.Row headerRow = sheet.createRow(r);
        int freezeRow = r;
        for (int i = 0; i < ganttHeaders.length; i++) {
            writeCell(headerRow, i, ganttHeaders[i], styles.get("header"));
        }
        r++;

        // These rows are the single timeline page fetched in wrapProduction with ganttPage and
        // ganttPageSize (1 and 20 unless the request set them), while ganttTotal is the service's
        // overall count. So the KPI cells and the table can cover different numbers of orders.
        List<Map<String, Object>> ganttData = (List<Map<String, Object>>) prod.getOrDefault("ganttData", new ArrayList<Map<String, Object>>());
        for (Map<String, Object> item : ganttData) {
            org.apache.poi.ss.usermodel.Row dataRow = sheet.createRow(r);
            // 状态列着色
            String status = str(item, "status");
            CellStyle statusStyle = styles.get("data");
            // Status text is tested against localized words in order: delayed first, then
            // completed, then in process. A status that contains several of them takes the first
            // match, and any other status uses the plain data style.
            if (status.contains(ResManager.loadKDString("延期", "ProductionHandler_43", SRC))) statusStyle = styles.get("redBold");
            else if (status.contains(ResManager.loadKDString("完工", "ProductionHandler_44", SRC))) statusStyle = styles.get("greenBold");
            else if (status.contains(ResManager.loadKDString("在制", "ProductionHandler_45", SRC))) statusStyle = styles.get("orangeBold");
            writeCell(dataRow, 0, status, statusStyle);
            writeCell(dataRow, 1, str(item, "orderNo"), styles.get("data"));
            writeCell(dataRow, 2, str(item, "productName"), styles.get("data"));
            // 延期天数着色
            Object delayDays = item.get("delayDays");
            int delay = delayDays instanceof Number ? ((Number) delayDays).intValue() : 0;
            // Example: delayDays 7 shows "+7" in the redBold style, 3 shows "+3" in orangeBold,
            // and 0, a negative or a non-numeric value shows "0" in greenBold. Fractional days are
            // truncated by intValue.
            String delayStr = delay > 0 ? "+" + delay : "0";
            CellStyle delayStyle = delay >= 5 ? styles.get("redBold") : delay >= 1 ? styles.get("orangeBold") : styles.get("greenBold");
            writeCell(dataRow, 3, delayStr, delayStyle);
            writeCell(dataRow, 4, str(item, "plannedStart"), styles.get("data"));
            writeCell(dataRow, 5, str(item, "actualStart"), styles.get("data"));
            writeCell(dataRow, 6, str(item, "plannedFinish"), styles.get("data"));
            writeCell(dataRow, 7, str(item, "actualFinish"), styles.get("data"));
            // workCenter is read under its service name because normalizeGanttData does not rename
            // it.
            writeCell(dataRow, 8, str(item, "workCenter"), styles.get("data"));
            r++;
        }

        sheet.createFreezePane(0, freezeRow + 1);
    }

    /** 字段 key → 中文列名。 */
    private String fieldLabel(String f) {
        // Keys are the page-side detail keys. An unknown key, including any taken from
        // exportFields, becomes its own header text unchanged.
        switch (f) {
            case "organization":   return ResManager.loadKDString("生产组织", "ProductionHandler_8", SRC);
            case "department":     return ResManager.loadKDString("生产部门", "ProductionHandler_9", SRC);
            case "workshop":       return ResManager.loadKDString("生产车间", "ProductionHandler_10", SRC);
            case "workCenter":     return ResManager.loadKDString("产线", "ProductionHandler_11", SRC);
            case "productCode":    return ResManager.loadKDString("产品编码", "ProductionHandler_12", SRC);
            case "productName":    return ResManager.loadKDString("产品名称", "ProductionHandler_13", SRC);
            case "processDesc":    return ResManager.loadKDString("工序", "ProductionHandler_14", SRC);
            case "planned":        return ResManager.loadKDString("计划数量", "ProductionHandler_15", SRC);
            case "completed":      return ResManager.loadKDString("完工数量", "ProductionHandler_16", SRC);
            case "inProgress":     return ResManager.loadKDString("未完工数量", "ProductionHandler_17", SRC);
            case "qualified":      return ResManager.loadKDString("合格数量", "ProductionHandler_18", SRC);
            case "scrapped":       return ResManager.loadKDString("报废数量", "ProductionHandler_19", SRC);
            case "reworked":       return ResManager.loadKDString("返工数量", "ProductionHandler_20", SRC);
            case "repaired":       return ResManager.loadKDString("返修数量", "ProductionHandler_21", SRC);
            case "yieldRate":      return ResManager.loadKDString("生产良率", "ProductionHandler_22", SRC);
            case "reworkRate":     return ResManager.loadKDString("制造返工率", "ProductionHandler_23", SRC);
            case "qualifiedRate":  return ResManager.loadKDString("合格率", "ProductionHandler_24", SRC);
            case "scrapRate":      return ResManager.loadKDString("报废率", "ProductionHandler_25", SRC);
            case "onTimeStartRate": return ResManager.loadKDString("准时开工率", "ProductionHandler_26", SRC);
            case "onTimeFinishRate": return ResManager.loadKDString("准时完工率", "ProductionHandler_27", SRC);
            default:               return f;
        }
    }

    /** Hex 颜色解析，格式 "RRGGBB"。 */
    private static XSSFColor hexColor(String rgb) {
        // Expects exactly six hex digits; shorter input throws. Each pair of digits is parsed in
        // base 16 and narrowed to a Java byte, so values above 7F become negative bytes. The null
        // map argument means no indexed color map is used.
        byte[] bytes = new byte[3];
        bytes[0] = (byte) Integer.parseInt(rgb.substring(0, 2), 16);
        bytes[1] = (byte) Integer.parseInt(rgb.substring(2, 4), 16);
        bytes[2] = (byte) Integer.parseInt(rgb.substring(4, 6), 16);
        return new XSSFColor(bytes, null);
    }

    /**
     * Null-safe toString used for the timeline cells; a missing key or null value gives an empty
     * string.
     */
    private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v != null ? v.toString() : "";
    }

    /** 安全转换为 double（用于百分比字符串等）。 */
    private double toDouble(Object v) {
        // Same parsing rules as toNumberValue but always returns a primitive double: "12.5%" gives
        // 12.5, and unparseable input gives 0.0.
        if (v == null) return 0;
        if (v instanceof Number) return ((Number) v).doubleValue();
        try {
            return Double.parseDouble(v.toString().replace("%", "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
