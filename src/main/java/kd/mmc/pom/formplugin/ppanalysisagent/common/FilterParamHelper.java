/*
 * Normalizes filter parameters in a fixed order: calcMode is settled first, because the defaults
 * for intentOnTimeFinish and intentReworkRate depend on it. Next org, workCenter, department and
 * workshop are converted into new lists under orgId, workCenterId, deptId and workshopId. Last,
 * entryIds is rewritten under its own key. Both converters skip items that do not parse, logging a
 * warning, and leave the map unchanged when nothing parses.
 */
package kd.mmc.pom.formplugin.ppanalysisagent.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 筛选参数标准化 Helper
 * 将前端筛选控件的原始值转换为标准格式：
 * 1) ID 类筛选值 List&lt;Long&gt; 化（单ID / List / JSON数组字符串 / CSV）
 * 2) 根据 calcMode / reworkRateCalc / onTimeFinishCalc 生成口径键：calcMode / intentOnTimeFinish / intentReworkRate
 * <p>
 * 其余参数原样透传，不做处理。
 * 返回新 Map，不修改原 Map。
 */
public class FilterParamHelper {

    private static final Log log = LogFactory.getLog(FilterParamHelper.class);

    /**
     * 标准化筛选参数
     *
     * @param params 前端传入的原始参数
     * @return 标准化后的参数 Map（新 Map，不修改原 Map）
     */
    public static Map<String, Object> normalize(Map<String, Object> params) {
        log.debug("FilterParamHelper.normalize input: keys={}, entryIds={}, entryIds.class={}",
                params.keySet(), params.get("entryIds"),
                params.get("entryIds") != null ? params.get("entryIds").getClass().getName() : "null");
        // Only the entries are copied and values are shared, but the converters only put new lists
        // and never change an existing value, so the caller's map stays as it was.
        Map<String, Object> m = new HashMap<String, Object>(params);

        // ---- 口径归一（默认 byOrder）----
        // calcMode 为空时由 reworkRateCalc 推断：byProcess 或 byOrder
        String calcMode = (String) m.get("calcMode");
        // Example: with no calcMode and reworkRateCalc "BYPROCESS", the case-insensitive match
        // gives byProcess; any other value, including null, gives byOrder.
        if (calcMode == null || calcMode.isEmpty()) {
            String reworkRateCalc = (String) m.get("reworkRateCalc");
            calcMode = "byProcess".equalsIgnoreCase(reworkRateCalc) ? "byProcess" : "byOrder";
        }
        m.put("calcMode", calcMode);

        // containsKey means a key that is present with a null value is kept as it is.
        if (!m.containsKey("intentOnTimeFinish")) {
            String onTimeFinishCalc = (String) m.get("onTimeFinishCalc");
            // Example: calcMode byProcess with no onTimeFinishCalc gives byProcess, byOrder gives
            // byQuantity; a non-empty onTimeFinishCalc is used as given, without checking it.
            String defaultOnTimeFinish = "byProcess".equalsIgnoreCase(calcMode) ? "byProcess" : "byQuantity";
            m.put("intentOnTimeFinish",
                    onTimeFinishCalc != null && !onTimeFinishCalc.isEmpty() ? onTimeFinishCalc : defaultOnTimeFinish);
        }
        if (!m.containsKey("intentReworkRate")) {
            m.put("intentReworkRate", "byProcess".equalsIgnoreCase(calcMode) ? "byProcess" : "byOrder");
        }

        // ---- 控件取值形态归一（单ID / List / CSV）----
        convertStringIdToList(m, "org", "orgId");
        convertStringIdToList(m, "workCenter", "workCenterId");
        convertStringIdToList(m, "department", "deptId");
        convertStringIdToList(m, "workshop", "workshopId");
        // entryIds 的非 List 取值（数字或 "[id1,id2]" 形式的字符串）解析为 List<Long>
        ensureLongList(m, "entryIds");

        log.debug("FilterParamHelper.normalize output: keys={}, entryIds={}, entryIds.class={}",
                m.keySet(), m.get("entryIds"),
                m.get("entryIds") != null ? m.get("entryIds").getClass().getName() : "null");
        return m;
    }

    /**
     * 非 List 的 ID 值 -> List<Long> 转换：
     * - null 或 List: 不处理
     * - Number: 转为单元素 List
     * - 其他（String）：支持 [1,2,3] / ["1","2"] / 1,2 形式的解析
     * - 解析后若 List 非空，放回 key；否则 key 保持原值
     */
    private static void ensureLongList(Map<String, Object> m, String key) {
        Object v = m.get(key);
        // An existing List is kept as it is, even if its elements are strings.
        if (v == null || v instanceof List) {
            return;
        }
        List<Long> ids = new ArrayList<Long>();
        if (v instanceof Number) {
            ids.add(((Number) v).longValue());
        } else {
            String s = v.toString().trim();
            // 支持 JSON 数组格式："["100292","100293"]" 或 [100292,100293]
            if (s.startsWith("[")) {
                // Example: "[\"100292\", 100293]" loses its brackets, splits into two parts, and
                // the quoted part is unwrapped, giving [100292, 100293]; "[]" trims to empty and
                // leaves the value unchanged.
                s = s.substring(1);
            }
            if (s.endsWith("]")) {
                s = s.substring(0, s.length() - 1);
            }
            s = s.trim();
            if (s.isEmpty()) {
                return;
            }
            for (String part : s.split(",")) {
                part = part.trim();
                // Quotes are removed only when present at both ends; a part like "12 fails to
                // parse and is skipped with a warning.
                if (part.startsWith("\"") && part.endsWith("\"")) {
                    part = part.substring(1, part.length() - 1);
                }
                if (part.isEmpty()) {
                    continue;
                }
                try {
                    ids.add(Long.parseLong(part));
                } catch (NumberFormatException e) {
                    log.warn("ID parse failed for {}: {}", key, part, e);
                }
            }
        }
        // If every part failed, the original non-list value stays under the key.
        if (!ids.isEmpty()) {
            m.put(key, ids);
        }
    }

    /**
     * 将 fromKey 下的值转换为 toKey 下的 List<Long>
     * 若 toKey 已存在则不覆盖；fromKey 不存在或值为 null 则不处理。
     * 解析失败的元素记录告警后忽略。
     */
    private static void convertStringIdToList(Map<String, Object> m, String fromKey, String toKey) {
        // A toKey already present always wins, even if its value is null.
        if (m.containsKey(toKey)) {
            return;
        }
        Object v = m.get(fromKey);
        if (v == null) {
            return;
        }
        List<Long> ids = new ArrayList<Long>();
        // Number items go through longValue, which drops any fraction, for example 3.9 becomes 3;
        // other items are parsed from their trimmed text.
        if (v instanceof List) {
            for (Object item : (List<?>) v) {
                if (item == null) {
                    continue;
                }
                if (item instanceof Number) {
                    ids.add(((Number) item).longValue());
                } else {
                    try {
                        ids.add(Long.parseLong(item.toString().trim()));
                    } catch (NumberFormatException e) {
                        log.warn("ID parse failed: {}", item, e);
                    }
                }
            }
        } else if (v instanceof Number) {
            ids.add(((Number) v).longValue());
        } else {
            // Unlike ensureLongList, brackets and quotes are not stripped here, so "[1,2]" parses
            // neither part and toKey is not set.
            String s = v.toString().trim();
            if (s.isEmpty()) {
                return;
            }
            for (String part : s.split(",")) {
                part = part.trim();
                if (part.isEmpty()) {
                    continue;
                }
                try {
                    ids.add(Long.parseLong(part));
                } catch (NumberFormatException e) {
                    log.warn("ID parse failed: {}", part, e);
                }
            }
        }
        if (!ids.isEmpty()) {
            m.put(toKey, ids);
        }
    }
}
