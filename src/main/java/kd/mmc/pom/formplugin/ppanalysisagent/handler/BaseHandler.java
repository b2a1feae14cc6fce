/*
 * Base for the sub-panel handlers: each handler keeps the PpAnalysisAgentPlugin it was built with,
 * and every service call and push goes back through that plugin. Handlers hold no channel of their
 * own. A subclass implements dispatch for its actions, usually starting with parseParams and then
 * normalizeFilterParams. It may also override the two callback hooks, which do nothing by default.
 */
package kd.mmc.pom.formplugin.ppanalysisagent.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.LogFactory;
import kd.mmc.pom.formplugin.ppanalysisagent.PpAnalysisAgentPlugin;
import kd.mmc.pom.formplugin.ppanalysisagent.common.FilterParamHelper;

/**
 * 子面板 handler 基类。
 * 提供 call/callObj/callList/callBd 快捷调用、push 推送、parseParams 参数提取。
 */
public abstract class BaseHandler {

    /**
     * Set once in the constructor; every call and push wrapper below hands its arguments to this
     * plugin unchanged.
     */
    protected PpAnalysisAgentPlugin plugin;

    public BaseHandler(PpAnalysisAgentPlugin plugin) {
        this.plugin = plugin;
    }

    // ---- 快捷调用封装 ----

    protected Map<String, Object> call(String svc, String method, Map<String, Object> params) {
        return plugin.call(svc, method, params);
    }

    protected Map<String, Object> callObj(String svc, String method, Object params) {
        return plugin.callObj(svc, method, params);
    }

    protected List<Map<String, Object>> callList(String svc, String method, Map<String, Object> params) {
        return plugin.callList(svc, method, params);
    }

    protected Map<String, Object> callBd(String svc, String method, Map<String, Object> params) {
        return plugin.callBd(svc, method, params);
    }

    // ---- 推送封装 ----

    protected void push(String type, Object data) {
        plugin.push(type, data);
    }

    protected void pushCsv(String csv) {
        plugin.pushCsv(csv);
    }

    protected void pushXlsx(byte[] xlsxBytes, String filename) {
        plugin.pushXlsx(xlsxBytes, filename);
    }

    /**
     * Errors travel on the same push channel as results, tagged with type "error", so the receiver
     * tells them apart only by that type.
     */
    protected void pushError(String msg) {
        plugin.push("error", msg);
    }

    // ---- 参数标准化 ----

    /** 通过 FilterParamHelper 标准化筛选参数 */
    protected Map<String, Object> normalizeFilterParams(Map<String, Object> params) {
        return FilterParamHelper.normalize(params);
    }

    /** 从请求提取 params map */
    protected Map<String, Object> parseParams(JSONObject req) {
        // A request with no params object yields an empty map, not null, so callers can read keys
        // without a null check.
        JSONObject p = req.getJSONObject("params");
        // Only top-level keys are copied into this new map; nested values are put in as they are,
        // not copied.
        Map<String, Object> raw = new HashMap<String, Object>();
        if (p != null) {
            for (String k : p.keySet()) {
                raw.put(k, p.get(k));
            }
        }
        LogFactory.getLog(BaseHandler.class).debug(
                "parseParams: req keys={}, params keys={}, entryIds={}",
                req.keySet(), p != null ? p.keySet() : "null", raw.get("entryIds"));
        return raw;
    }

    // ---- 抽象方法 ----

    /** 各子 handler 实现 dispatch 逻辑 */
    public abstract void dispatch(String action, JSONObject req);

    /** 处理 closedCallBack（由 handler 自行决定是否覆写） */
    public void handleClosedCallBack(ClosedCallBackEvent event) {
        // 默认空实现，子 handler 按需覆写
    }

    /** 处理 confirmCallBack */
    public void handleConfirmCallBack(MessageBoxClosedEvent event) {
        // 默认空实现，子 handler 按需覆写
    }
}
