/*
 * Serves a custom report control for two report types, monthly production and order detail. It
 * turns the control's onQuery events into handler calls and pushes every result back to that same
 * control. preOpenForm settles the opening type, copies cached rptPageId parameters into the show
 * parameters, and records the permission outcome in permissionGranted. customEvent parses the JSON
 * request, backfills cached parameters into req.params, checks permission again for the type the
 * request uses, and hands the action to that type's handler. Handlers are built lazily, call back
 * through the public service and push helpers, and also receive the close and confirm callbacks.
 */
package kd.mmc.pom.formplugin.ppanalysisagent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.pom.common.utils.CustomControlParamUtil;
import kd.mmc.pom.formplugin.ppanalysisagent.handler.BaseHandler;
import kd.mmc.pom.formplugin.ppanalysisagent.handler.OrderDetailHandler;
import kd.mmc.pom.formplugin.ppanalysisagent.handler.ProductionHandler;

/**
 * PP生产分析报表智能代理 （月度生产分析 / 订单完工明细）共用插件
 */
public class PpAnalysisAgentPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(PpAnalysisAgentPlugin.class);
    /**
     * Every push method writes to this control; if the view has no control with this key, the
     * message is dropped without error.
     */
    private static final String CUSTOM_CONTROL_ID = "customcontrolap";

    /** 按 type 分发的处理器注册表 */
    private Map<String, BaseHandler> handlers;
    /**
     * The handlers map is null until initHandlers runs, so every path that reads it calls
     * initHandlers first; this flag makes that call build the handlers only once per plugin
     * instance.
     */
    private boolean handlersInitialized = false;
    /**
     * Starts true, so an opening type with no permission item leaves events enabled; only the
     * denied branch of preOpenForm sets it to false.
     */
    private boolean permissionGranted = true;

    private void initHandlers() {
        if (handlersInitialized) {
            return;
        }
        handlers = new HashMap<>(4);
        // Each handler gets this plugin so it can use the call helpers and the push methods; the
        // keys must match those in TYPE_TO_PERM_ITEM_ID and the type values sent by the front end.
        registerHandler("monthly", new ProductionHandler(this));
        registerHandler("orderDetail", new OrderDetailHandler(this));
        handlersInitialized = true;
    }

    /**
     * type -> permItemId
     *
     * <p>未在此映射中的 type 跳过权限校验。
     */
    private static final Map<String, String> TYPE_TO_PERM_ITEM_ID = new HashMap<>(4);
    static {
        // A type missing from this map skips both permission checks, the one in preOpenForm and
        // the one in customEvent.
        TYPE_TO_PERM_ITEM_ID.put("orderDetail", "5X+AS+ZFCTVV");
        TYPE_TO_PERM_ITEM_ID.put("monthly",     "5X+BV22IYB34");
    }

    private void registerHandler(String type, BaseHandler handler) {
        handlers.put(type, handler);
    }

    /**
     * 预打开页面：
     * 1) rptPageId 缓存参数回填
     * 2) 权限校验：按 type 对应的权限项校验当前用户对本表单的权限
     * <p>
     * 权限结果通过 permissionGranted 传递给 customEvent：
     * 若权限不足，customEvent.onQuery 跳过所有处理，不调用 handler。
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        // ===== 1) rptPageId 缓存参数加载 =====
        String type = (String) e.getFormShowParameter().getCustomParam("type");
        // The monthly default is not written back to the show parameters, so it only decides which
        // permission item is checked here; customEvent falls back to the view's type parameter
        // instead.
        if (type == null || type.isEmpty()) {
            type = "monthly";
        }
        String rptPageId = (String) e.getFormShowParameter().getCustomParam("rptPageId");
        // Cached values overwrite custom parameters of the same key, but type was read before this
        // loop, so a cached type does not change the permission check below. Exceptions from the
        // cache service are not caught here.
        if (rptPageId != null && !rptPageId.isEmpty()) {
            Map<String, Object> pageParams = loadPageIdParams(rptPageId);
            for (Map.Entry<String, Object> entry : pageParams.entrySet()) {
                e.getFormShowParameter().setCustomParam(entry.getKey(), entry.getValue());
            }
        }

        // ===== 2) 权限校验 =====
        String permItemId = TYPE_TO_PERM_ITEM_ID.get(type);
        // Returns with permissionGranted still at its default of true.
        if (permItemId == null) {
            log.warn("Unknown type: {}, skip permission check", type);
            return;
        }

        String entityNum = e.getFormShowParameter().getFormId();
        long userId = RequestContext.get().getCurrUserId();
        boolean hasPermission = PermissionServiceHelper.hasSpecificPerm(userId, entityNum, permItemId);

        if (!hasPermission) {
            log.info("Permission denied: userId={}, entityNum={}, permItemId={}",
                    userId, entityNum, permItemId);
            // With the flag false, every later onQuery returns silently, so the tip and the
            // permissionDenied push are the only feedback the user gets.
            this.permissionGranted = false;
            getView().showTipNotification(
                    ResManager.loadKDString("\u60a8\u6ca1\u6709\u67e5\u770b\u8be5\u62a5\u8868\u7684\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002","PpAnalysisAgentPlugin_0",
                            "mmc-pom-formplugin")
            );
            push("permissionDenied", "no permission for permItem: " + permItemId);
            return;
        }

        // Set explicitly so the outcome does not depend on the field's initial value.
        this.permissionGranted = true;
        log.debug("Permission granted: userId={}, permItemId={}", userId, permItemId);
    }

    /**
     * 自定义事件分发：
     * 校验 permissionGranted 后，按 type 取对应 Handler 分发 action
     */
    @Override
    public void customEvent(CustomEventArgs event) {
        super.customEvent(event);
        log.debug("customEvent triggered, eventName={}", event.getEventName());
        // Only onQuery is handled; every other event name is ignored after the superclass call.
        if (!"onQuery".equals(event.getEventName())) {
            return;
        }
        // This flag reflects the opening type only; the request may carry a different type, so the
        // permission check further down runs again for the type actually used.
        if (!permissionGranted) {
            log.debug("Skip customEvent: permission denied in preOpenForm");
            return;
        }

        initHandlers();

        try {
            // A null parse result is answered with an error push instead of a dispatch.
            JSONObject req = JSON.parseObject(event.getEventArgs());
            if (req == null) {
                push("error", "req is null");
                return;
            }
            log.debug("customEvent raw eventArgs={}", event.getEventArgs());
            log.debug("customEvent req keys={}, params={}", req.keySet(), req.get("params"));

            String type = req.getString("type");
            // action is passed to the handler unchecked, so a missing action reaches dispatch as
            // null.
            String action = req.getString("action");
            // 请求中未带 type 时，回退到 CustomControlParamUtil 读取的 customParam
            if (type == null || type.isEmpty()) {
                type = CustomControlParamUtil.getParam(getView(), "type");
            }

            // === rptPageId 缓存参数回填（rptPageId 可位于请求顶层或 params 中） ===
            String rptPageId = req.getString("rptPageId");
            // A top-level rptPageId wins; params.rptPageId is read only when the top-level one is
            // null or empty.
            if (rptPageId == null || rptPageId.isEmpty()) {
                JSONObject paramsObj = req.getJSONObject("params");
                if (paramsObj != null) {
                    rptPageId = paramsObj.getString("rptPageId");
                }
            }
            if (rptPageId != null && !rptPageId.isEmpty()) {
                mergePageIdParams(req, rptPageId);
            }

            // 按请求实际使用的 type 校验对应权限项
            String permItemId = TYPE_TO_PERM_ITEM_ID.get(type);
            if (permItemId != null) {
                String entityNum = getView().getFormShowParameter().getFormId();
                long userId = RequestContext.get().getCurrUserId();
                if (!PermissionServiceHelper.hasSpecificPerm(userId, entityNum, permItemId)) {
                    log.info("Permission denied: userId={}, entityNum={}, permItemId={}",
                            userId, entityNum, permItemId);
                    push("permissionDenied", "no permission for permItem: " + permItemId);
                    return;
                }
            }

            // 按 type 取注册好的 Handler 分发 action
            BaseHandler handler = handlers.get(type);
            if (handler != null) {
                handler.dispatch(action, req);
            } else {
                push("error", "no handler for type: " + type);
            }
        } catch (Exception ex) {
            // Any exception, including a JSON parse failure, becomes an error push carrying
            // ex.toString(), so the front end always gets a reply.
            log.error("customEvent failed", ex);
            push("error", ex.toString());
        }
    }

    /**
     * 加载 rptPageId 缓存参数
     * 调用 bd IRptPageCacheService queryCache 服务
     *
     * @return 缓存参数 Map（frptparams），查询失败或无参数时返回空 Map
     */
    private Map<String, Object> loadPageIdParams(String rptPageId) {
        // Example: a reply of {success:true, data:{frptparams:"{\"a\":1}"}} yields {a:1}; any
        // other reply shape, a false success, or an empty frptparams yields an empty map.
        Map<String, Object> queryParams = new HashMap<>(4);
        queryParams.put("agent", "progress_analysis");
        queryParams.put("rptPageId", rptPageId);
        Object result = DispatchServiceHelper.invokeBizService(
                "bd", "mpdm", "IRptPageCacheService", "queryCache",
                new Object[]{queryParams});
        if (!(result instanceof Map)) {
            return Collections.emptyMap();
        }
        Map<String, Object> resultMap = (Map<String, Object>) result;
        if (!Boolean.TRUE.equals(resultMap.get("success"))) {
            return Collections.emptyMap();
        }
        Object data = resultMap.get("data");
        if (!(data instanceof Map)) {
            return Collections.emptyMap();
        }
        Object frptparams = ((Map<?, ?>) data).get("frptparams");
        if (!(frptparams instanceof String) || ((String) frptparams).isEmpty()) {
            return Collections.emptyMap();
        }
        // frptparams holds the parameters as a JSON string, so it is parsed again into a plain
        // Map.
        return (Map<String, Object>) JSON.parseObject((String) frptparams, Map.class);
    }

    /**
     * 将 rptPageId 缓存参数合入 req.params（调用方已确保 rptPageId 非空）
     */
    private void mergePageIdParams(JSONObject req, String rptPageId) {
        try {
            // Exceptions from the lookup or the merge are logged and swallowed, so the request
            // still proceeds with only its own params.
            Map<String, Object> storedParams = loadPageIdParams(rptPageId);
            if (storedParams.isEmpty()) {
                return;
            }
            // 将缓存参数合入 req.params，已有非空值不覆盖
            JSONObject paramsObj = req.getJSONObject("params");
            if (paramsObj == null) {
                paramsObj = new JSONObject();
                req.put("params", paramsObj);
            }
            for (Map.Entry<String, Object> entry : storedParams.entrySet()) {
                Object existing = paramsObj.get(entry.getKey());
                // Example: params {orgId:"", deptId:5} and cached {orgId:[1], deptId:7, x:2} give
                // {orgId:[1], deptId:5, x:2}; null and empty strings are filled, anything else is
                // kept.
                if (existing == null || (existing instanceof String && ((String) existing).isEmpty())) {
                    paramsObj.put(entry.getKey(), entry.getValue());
                }
            }
            // The count is the size of the cached map, not the number of keys actually written.
            log.debug("mergePageIdParams: merged {} keys into req.params", storedParams.size());
        } catch (Exception ex) {
            log.warn("mergePageIdParams failed, rptPageId={}", rptPageId, ex);
        }
    }

    // =========================================================================
    // 服务调用辅助
    // =========================================================================

    /** mmc pom 服务（Map 参数） */
    public Map<String, Object> call(String svc, String method, Map<String, Object> params) {
        // The cast is unchecked, so a service returning another type fails only where the caller
        // uses the value. These helpers differ only in the target app, mmc/pom or bd/mpdm, and in
        // the declared return type.
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                "mmc", "pom", svc, method, new Object[]{params});
    }

    /** mmc pom 服务（对象参数） */
    public Map<String, Object> callObj(String svc, String method, Object params) {
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                "mmc", "pom", svc, method, new Object[]{params});
    }

    /** mmc pom 服务（List 返回） */
    public List<Map<String, Object>> callList(String svc, String method, Map<String, Object> params) {
        return (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService(
                "mmc", "pom", svc, method, new Object[]{params});
    }

    /** bd mpdm 服务 */
    public Map<String, Object> callBd(String svc, String method, Map<String, Object> params) {
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                "bd", "mpdm", svc, method, new Object[]{params});
    }

    // =========================================================================
    // 回调：转发到对应 Handler
    // =========================================================================

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // 从 customParam 读取 type
        String type = CustomControlParamUtil.getParam(getView(), "type");
        initHandlers();
        BaseHandler handler = handlers.get(type);
        if (handler != null) {
            handler.handleClosedCallBack(e);
        }
    }

    /**
     * Routed the same way as closedCallBack, via the view's type parameter.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // 从 customParam 读取 type
        String type = CustomControlParamUtil.getParam(getView(), "type");
        initHandlers();
        BaseHandler handler = handlers.get(type);
        if (handler != null) {
            handler.handleConfirmCallBack(e);
        }
    }

    // =========================================================================
    // 消息推送 Helper
    // =========================================================================

    public void push(String type, Object data) {
        JSONObject r = new JSONObject();
        r.put("type", type);
        // Example: push("error", "x") sends {type:"error", error:"x"}, while push("data", d) sends
        // {type:"data", body:{success:true, data:d, _pushId:n}}; every non-data type carries its
        // payload under error.
        if ("data".equals(type)) {
            // 成功数据通道：body 包成双层结构，_pushId 区分每次推送
            JSONObject body = new JSONObject();
            body.put("success", true);
            body.put("data", data);
            body.put("_pushId", System.nanoTime());
            r.put("body", body);
        } else {
            r.put("error", data);
        }
        CustomControl c = getView().getControl(CUSTOM_CONTROL_ID);
        if (c != null) {
            c.setData(r);
        }
    }

    /**
     * The only message without a type key; body holds the raw CSV text.
     */
    public void pushCsv(String csv) {
        JSONObject r = new JSONObject();
        r.put("body", csv);
        CustomControl c = getView().getControl(CUSTOM_CONTROL_ID);
        if (c != null) {
            c.setData(r);
        }
    }

    public void pushXlsx(byte[] xlsxBytes, String filename) {
        JSONObject r = new JSONObject();
        r.put("type", "xlsx");
        // The bytes are Base64-encoded because the payload travels as JSON text; filename is
        // passed through unchanged.
        r.put("body", Base64.getEncoder().encodeToString(xlsxBytes));
        r.put("filename", filename);
        CustomControl c = getView().getControl(CUSTOM_CONTROL_ID);
        if (c != null) {
            c.setData(r);
        }
    }
}
