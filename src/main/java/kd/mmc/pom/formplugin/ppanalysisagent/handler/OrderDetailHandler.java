/*
 * Serves the work-order progress panel: for either action it parses and normalizes the request
 * filter and queries IMftOrderDetailService once. It then either pushes the result map as "data"
 * or renders it into a single-sheet XLSX and pushes the bytes with a file name. The result is read
 * by key: orderInfo, quantities and timeline are flat maps, and processes is a list of maps.
 * anomalies maps material, equipment and process to lists of category/description maps, and absent
 * parts fall back to empty containers. The sheet is written top-down with one running row index,
 * and cell styles are built once per workbook and looked up by name.
 */
package kd.mmc.pom.formplugin.ppanalysisagent.handler;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.pom.formplugin.ppanalysisagent.PpAnalysisAgentPlugin;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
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
 * 工单进度查询 handler。
 * 处理 orderDetail / export 两个 action。
 */
public class OrderDetailHandler extends BaseHandler {

    private static final Log log = LogFactory.getLog(OrderDetailHandler.class);

    /**
     * Value keys for the quantity row, in column order; they must line up one-to-one with the
     * seven labels split from OrderDetailHandler_2.
     */
    private static final String[] KPI_KEYS = {"planned", "completed", "inProgress", "qualified",
            "scrapped", "reworked", "repaired"};

    /**
     * Must match the six timeline labels of OrderDetailHandler_3 in count and order, since both
     * are written by index.
     */
    private static final String[] TIMELINE_KEYS = {"plannedStart", "plannedFinish",
            "actualStart", "actualFinish", "startDelayLabel", "finishDelayLabel"};

    /**
     * Must match the nine process labels of OrderDetailHandler_4; the merged title cells span
     * these same nine columns.
     */
    private static final String[] PROCESS_KEYS = {"seq", "oprDesc", "workCenter", "statusLabel",
            "plannedStart", "plannedFinish", "actualStart", "actualFinish", "delayDays"};

    public OrderDetailHandler(PpAnalysisAgentPlugin plugin) {
        super(plugin);
    }

    @Override
    public void dispatch(String action, JSONObject req) {
        try {
            // Parsing, the service call and the export all run inside this try, so any Exception
            // is logged and sent back through pushError instead of leaving dispatch.
            Map<String, Object> params = normalizeFilterParams(parseParams(req));
            switch (action) {
                case "orderDetail" -> push("data", call("IMftOrderDetailService", "query", params));
                case "export" -> handleExport(params);
                // An unrecognised action is reported to the client as an error push rather than
                // thrown.
                default -> pushError("unknown action: " + action);
            }
        } catch (Exception ex) {
            log.error("dispatch failed, action={}", action, ex);
            pushError(ex.toString());
        }
    }

    private void handleExport(Map<String, Object> params) {
        Map<String, Object> data = call("IMftOrderDetailService", "query", params);
        // A missing orderInfo becomes an empty map, so str yields "" and the file name uses the
        // date instead.
        Map<String, Object> orderInfo = (Map<String, Object>) data.getOrDefault("orderInfo",
                new HashMap<String, Object>());
        String orderNo = str(orderInfo, "orderNo");
        // The localized pattern puts the title first and the order number second, so order MO-001
        // gives "<title>_MO-001.xlsx". With no order number, today's date from LocalDate.now() in
        // yyyy-MM-dd form takes its place.
        String filename = String.format(
                ResManager.loadKDString("%1$s_%2$s.xlsx", "OrderDetailHandler_10", "mmc-pom-formplugin"),
                ResManager.loadKDString("工单进度查询", "OrderDetailHandler_0", "mmc-pom-formplugin"),
                orderNo.isEmpty() ? LocalDate.now().toString() : orderNo);
        // When writing fails, buildXlsx throws, and dispatch pushes the error instead of a file.
        byte[] xlsxBytes = buildXlsx(data);
        pushXlsx(xlsxBytes, filename);
    }

    /**
     * 构建工单进度导出 XLSX。
     * 包含：标题、单据信息、生产数量、时间节点、工序进度表、异常定位分析。
     * 若无异常数据，不写入异常定位分析部分。
     */
    private byte[] buildXlsx(Map<String, Object> data) {
        // The streaming workbook flushes older rows to temporary files, so memory stays bounded
        // for long process lists; the finally block's dispose removes those files.
        SXSSFWorkbook wb = new SXSSFWorkbook(new XSSFWorkbook());
        try {
            // Each createCellStyle call adds a style to the workbook, so styles are made once here
            // and reused by name for every cell.
            Map<String, CellStyle> styles = createStyles(wb);
            SXSSFSheet sheet = wb.createSheet(ResManager.loadKDString("工单进度查询", "OrderDetailHandler_0", "mmc-pom-formplugin"));

            int maxCol = 8; // A-I (9 columns for processes)
            for (int i = 0; i <= maxCol; i++) {
                sheet.setColumnWidth(i, 3584); // ~14 wide
            }

            // Each written row post-increments this index, and each section adds one more for a
            // blank spacer. With the fixed sections the process header lands on row 12: title 0,
            // blank 1, info 2-3, blank 4, quantities 5-6, blank 7, timeline 8-9, blank 10, section
            // title 11.
            int r = 0;

            // --- 标题 ---
            writeMergedCell(sheet, r++, 0, maxCol,
                    ResManager.loadKDString("工单进度查询", "OrderDetailHandler_0", "mmc-pom-formplugin"), styles.get("title"));
            r++; // blank

            // --- 单据信息 ---
            Map<String, Object> orderInfo = (Map<String, Object>) data.getOrDefault("orderInfo",
                    new HashMap<String, Object>());
            // Labels come from one comma-separated localized string while the data cells are
            // written at fixed indexes, so a translation that changes the label count shifts
            // headers against values.
            String[] infoLabels = ResManager.loadKDString("工单编号,产品编码,产品名称", "OrderDetailHandler_1", "mmc-pom-formplugin").split(",");
            Row infoHeader = sheet.createRow(r++);
            for (int i = 0; i < infoLabels.length; i++) {
                writeCell(infoHeader, i, infoLabels[i], styles.get("header"));
            }
            Row infoData = sheet.createRow(r++);
            writeCell(infoData, 0, str(orderInfo, "orderNo"), styles.get("data"));
            writeCell(infoData, 1, str(orderInfo, "productCode"), styles.get("data"));
            writeCell(infoData, 2, str(orderInfo, "productName"), styles.get("data"));
            r++; // blank

            // --- 生产数量 ---
            Map<String, Object> quantities = (Map<String, Object>) data.getOrDefault("quantities",
                    new HashMap<String, Object>());
            String[] kpiLabels = ResManager.loadKDString("计划数量,完工数量,在制数量,合格数量,报废数量,返工数量,返修数量", "OrderDetailHandler_2", "mmc-pom-formplugin").split(",");
            Row kpiHeader = sheet.createRow(r++);
            for (int i = 0; i < kpiLabels.length; i++) {
                writeCell(kpiHeader, i, kpiLabels[i], styles.get("header"));
            }
            Row kpiData = sheet.createRow(r++);
            for (int i = 0; i < KPI_KEYS.length; i++) {
                // num turns a missing quantity into "0" rather than a blank cell; the value is
                // still written as text.
                writeCell(kpiData, i, num(quantities, KPI_KEYS[i]), styles.get("dataNum"));
            }
            r++; // blank

            // --- 时间节点 ---
            Map<String, Object> timeline = (Map<String, Object>) data.getOrDefault("timeline",
                    new HashMap<String, Object>());
            String[] tlLabels = ResManager.loadKDString("计划开工,计划完工,实际开工,实际完工,开工延期,完工延期", "OrderDetailHandler_3", "mmc-pom-formplugin").split(",");
            Row tlHeader = sheet.createRow(r++);
            for (int i = 0; i < tlLabels.length; i++) {
                writeCell(tlHeader, i, tlLabels[i], styles.get("header"));
            }
            Row tlData = sheet.createRow(r++);
            for (int i = 0; i < TIMELINE_KEYS.length; i++) {
                // Missing timeline entries become empty cells.
                writeCell(tlData, i, str(timeline, TIMELINE_KEYS[i]), styles.get("data"));
            }
            r++; // blank

            // --- 工序进度表 ---
            writeMergedCell(sheet, r++, 0, maxCol,
                    ResManager.loadKDString("工序进度表", "OrderDetailHandler_9", "mmc-pom-formplugin"), styles.get("section"));
            List<Map<String, Object>> processes = (List<Map<String, Object>>)
                    data.getOrDefault("processes", new ArrayList<Map<String, Object>>());
            String[] procLabels = ResManager.loadKDString("工序号,工序,工作中心,工序状态,计划开工,计划完工,实际开工,实际完工,延期天数", "OrderDetailHandler_4", "mmc-pom-formplugin").split(",");
            Row procHeader = sheet.createRow(r);
            // Kept so the freeze pane is placed on the row just below this header. In the row-12
            // example the split falls at row 13, keeping everything up to the header visible while
            // the process rows scroll.
            int freezeRow = r;
            for (int i = 0; i < procLabels.length; i++) {
                writeCell(procHeader, i, procLabels[i], styles.get("header"));
            }
            r++;
            // An empty process list leaves only the header row in this section.
            for (Map<String, Object> proc : processes) {
                Row dataRow = sheet.createRow(r);
                for (int i = 0; i < PROCESS_KEYS.length; i++) {
                    // Every column starts with the plain data style; only the status and delay
                    // columns replace it below.
                    CellStyle cs = styles.get("data");
                    // The checks run in order, so a status containing both the delay word and the
                    // completion word gets redBold. A status matching none of them keeps the plain
                    // data style.
                    if ("statusLabel".equals(PROCESS_KEYS[i])) {
                        String status = str(proc, PROCESS_KEYS[i]);
                        if (status.contains(ResManager.loadKDString("延期", "ProductionHandler_43", "mmc-pom-formplugin"))) cs = styles.get("redBold");
                        else if (status.contains(ResManager.loadKDString("完工", "ProductionHandler_44", "mmc-pom-formplugin"))) cs = styles.get("greenBold");
                        else if (status.contains(ResManager.loadKDString("在制", "ProductionHandler_45", "mmc-pom-formplugin"))) cs = styles.get("orangeBold");
                    }
                    if ("delayDays".equals(PROCESS_KEYS[i])) {
                        int delay = 0;
                        // A leading plus sign is stripped before parsing, so "+3" becomes 3; empty
                        // or non-numeric text leaves delay at 0.
                        try { delay = Integer.parseInt(str(proc, PROCESS_KEYS[i]).replace("+", "")); } catch (NumberFormatException ignored) { }
                        // The delay column always gets a colour style: 5 days or more is redBold,
                        // 1 to 4 is orangeBold, and 0, negatives and unparsable text are
                        // greenBold. For example, "+7" is redBold and "-2" is greenBold.
                        if (delay >= 5) cs = styles.get("redBold");
                        else if (delay >= 1) cs = styles.get("orangeBold");
                        else cs = styles.get("greenBold");
                    }
                    // The cell shows the raw text, including any plus sign; only the styling used
                    // the parsed number.
                    writeCell(dataRow, i, str(proc, PROCESS_KEYS[i]), cs);
                }
                r++;
            }

            // --- 异常定位分析（仅有数据时写入） ---
            Map<String, Object> anomalies = (Map<String, Object>) data.get("anomalies");
            if (anomalies != null && !anomalies.isEmpty()) {
                r++; // blank
                writeMergedCell(sheet, r++, 0, maxCol,
                        ResManager.loadKDString("异常定位分析", "OrderDetailHandler_5", "mmc-pom-formplugin"), styles.get("section"));
                // Each call returns the next free row; a category with no items writes nothing and
                // leaves r unchanged.
                r = appendAnomalySection(sheet, r, anomalies, "material",
                        ResManager.loadKDString("物料因素", "OrderDetailHandler_6", "mmc-pom-formplugin"), styles);
                r = appendAnomalySection(sheet, r, anomalies, "equipment",
                        ResManager.loadKDString("设备因素", "OrderDetailHandler_7", "mmc-pom-formplugin"), styles);
                r = appendAnomalySection(sheet, r, anomalies, "process",
                        ResManager.loadKDString("工艺与计划因素", "OrderDetailHandler_8", "mmc-pom-formplugin"), styles);
            }

            // Freeze panes
            sheet.createFreezePane(0, freezeRow + 1);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Writing gathers the flushed rows into the final package, and the bytes are returned
            // only after a complete write.
            wb.write(out);
            return out.toByteArray();
        } catch (Exception e) {
            log.error("buildXlsx failed", e);
            // The failure reaches dispatch, which reports it to the client.
            throw new IllegalStateException(e);
        } finally {
            // dispose deletes the streaming temporary files before close; a cleanup failure is
            // only logged and never replaces the returned bytes.
            try { wb.dispose(); wb.close(); } catch (Exception ignored) {
                log.warn("Workbook cleanup failed", ignored);
            }
        }
    }

    // ---- Style factory ----

    private Map<String, CellStyle> createStyles(SXSSFWorkbook wb) {
        // These keys are the only style names buildXlsx and appendAnomalySection look up, so a new
        // key must be added here before it is used.
        Map<String, CellStyle> s = new HashMap<>(16);
        s.put("title", mkFontStyle(wb, 16, true, "1F4E79", HorizontalAlignment.CENTER));
        s.put("section", mkFontStyle(wb, 12, true, "1F4E79", HorizontalAlignment.LEFT));
        s.put("header", mkHeaderStyle(wb));
        s.put("data", mkDataStyle(wb, false));
        s.put("dataNum", mkDataStyle(wb, true));
        s.put("redBold", mkFontStyle(wb, 10, true, "E74C3C", HorizontalAlignment.LEFT));
        s.put("greenBold", mkFontStyle(wb, 10, true, "27AE60", HorizontalAlignment.LEFT));
        s.put("orangeBold", mkFontStyle(wb, 10, true, "F39C12", HorizontalAlignment.LEFT));
        return s;
    }

    private CellStyle mkFontStyle(SXSSFWorkbook wb, int size, boolean bold,
                                   String rgb, HorizontalAlignment h) {
        // Unlike the data and header styles, this one has no borders or fill, so title, section
        // and status cells differ only by font, colour and wrapping.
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
     * numeric changes only the alignment to the right; the cell content is still text from
     * writeCell.
     */
    private CellStyle mkDataStyle(SXSSFWorkbook wb, boolean numeric) {
        XSSFCellStyle cs = (XSSFCellStyle) wb.createCellStyle();
        Font f = wb.createFont();
        f.setFontName("Microsoft YaHei");
        f.setFontHeightInPoints((short) 10);
        cs.setFont(f);
        cs.setAlignment(numeric ? HorizontalAlignment.RIGHT : HorizontalAlignment.LEFT);
        cs.setVerticalAlignment(VerticalAlignment.CENTER);
        cs.setBorderTop(BorderStyle.THIN);
        cs.setBorderBottom(BorderStyle.THIN);
        cs.setBorderLeft(BorderStyle.THIN);
        cs.setBorderRight(BorderStyle.THIN);
        cs.setTopBorderColor(hexColor("D0D0D0"));
        cs.setBottomBorderColor(hexColor("D0D0D0"));
        cs.setLeftBorderColor(hexColor("D0D0D0"));
        cs.setRightBorderColor(hexColor("D0D0D0"));
        return cs;
    }

    private CellStyle mkHeaderStyle(SXSSFWorkbook wb) {
        XSSFCellStyle cs = (XSSFCellStyle) wb.createCellStyle();
        XSSFFont f = (XSSFFont) wb.createFont();
        f.setFontName("Microsoft YaHei");
        f.setFontHeightInPoints((short) 10);
        f.setBold(true);
        f.setColor(hexColor("FFFFFF"));
        cs.setFont(f);
        // The fill colour shows only because the pattern is set to SOLID_FOREGROUND on the next
        // line.
        cs.setFillForegroundColor(hexColor("4472C4"));
        cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cs.setAlignment(HorizontalAlignment.CENTER);
        cs.setVerticalAlignment(VerticalAlignment.CENTER);
        cs.setWrapText(true);
        cs.setBorderTop(BorderStyle.THIN);
        cs.setBorderBottom(BorderStyle.THIN);
        cs.setBorderLeft(BorderStyle.THIN);
        cs.setBorderRight(BorderStyle.THIN);
        cs.setTopBorderColor(hexColor("D0D0D0"));
        cs.setBottomBorderColor(hexColor("D0D0D0"));
        cs.setLeftBorderColor(hexColor("D0D0D0"));
        cs.setRightBorderColor(hexColor("D0D0D0"));
        return cs;
    }

    // ---- POI helpers ----

    private static XSSFColor hexColor(String rgb) {
        // Expects exactly six hex digits with no leading '#'. Each pair becomes one signed byte
        // that keeps its bit pattern, so "D0" parses to 208 and is stored as -48.
        byte[] bytes = new byte[3];
        bytes[0] = (byte) Integer.parseInt(rgb.substring(0, 2), 16);
        bytes[1] = (byte) Integer.parseInt(rgb.substring(2, 4), 16);
        bytes[2] = (byte) Integer.parseInt(rgb.substring(4, 6), 16);
        // The null second argument supplies no indexed colour map, so the colour is kept purely as
        // RGB bytes.
        return new XSSFColor(bytes, null);
    }

    private void writeMergedCell(Sheet ws, int row, int colStart, int colEnd,
                                  String value, CellStyle style) {
        // Only ranges wider than one column are registered as merged regions; the value always
        // goes into colStart.
        if (colEnd > colStart) {
            ws.addMergedRegion(new CellRangeAddress(row, row, colStart, colEnd));
        }
        // Creates the row at this index, so callers pass a fresh index each time, as every call
        // here does with r++.
        Cell cell = ws.createRow(row).createCell(colStart);
        cell.setCellValue(new XSSFRichTextString(value));
        cell.setCellStyle(style);
    }

    private void writeCell(Row row, int col, Object value, CellStyle style) {
        Cell cell = row.createCell(col);
        // Every value, numbers included, is stored as a rich-text string cell, and null becomes an
        // empty string.
        cell.setCellValue(new XSSFRichTextString(value != null ? value.toString() : ""));
        cell.setCellStyle(style);
    }

    /** 写入单个异常定位分节，返回下一行号 */
    private int appendAnomalySection(Sheet ws, int r, Map<String, Object> anomalies,
                                     String key, String label, Map<String, CellStyle> styles) {
        // A missing key, a non-list value or an empty list writes no label and returns the row
        // index unchanged.
        Object section = anomalies.get(key);
        if (!(section instanceof List) || ((List<?>) section).isEmpty()) {
            return r;
        }
        // The category label spans columns A to D, narrower than the nine-column section titles.
        writeMergedCell(ws, r++, 0, 3, label, styles.get("section"));
        for (Object item : (List<?>) section) {
            // Entries that are not maps are skipped without using up a row.
            if (item instanceof Map) {
                Map<String, Object> m = (Map<String, Object>) item;
                Row row = ws.createRow(r++);
                writeCell(row, 0, str(m, "category"), styles.get("data"));
                writeCell(row, 1, str(m, "description"), styles.get("data"));
            }
        }
        return r;
    }

    // ---- Utility ----
    private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        // A missing or null value becomes an empty string, giving a blank cell rather than the
        // text "null".
        return v != null ? v.toString() : "";
    }

    private static String num(Map<String, Object> m, String key) {
        Object v = m.get(key);
        // Same as str except a missing value becomes "0", used for quantities.
        return v != null ? v.toString() : "0";
    }
}
