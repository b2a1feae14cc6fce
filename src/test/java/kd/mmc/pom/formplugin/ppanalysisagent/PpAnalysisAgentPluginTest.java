/*
 * Drives the plugin through HostHarness to check what opening the form and routing onQuery
 * requests push back: cached report parameters copied at opening, the permission check made for
 * the opening type and again for each request's type, handler choice by the request's type or the
 * form's, and the error payloads that failures become. Tests that call useData point the shared
 * data file at an edited copy, and the AfterEach step clears that system property so the next test
 * reads the sample again.
 */
package kd.mmc.pom.formplugin.ppanalysisagent;

import static kd.mmc.pom.formplugin.ppanalysisagent.HostHarness.data;
import static kd.mmc.pom.formplugin.ppanalysisagent.HostHarness.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PpAnalysisAgentPluginTest {

    @AfterEach
    void sampleData() {
        HostHarness.useSampleData();
    }

    @Test
    void openingCopiesCachedParametersAndChecksThePermissionOfTheOpeningType() throws Exception {
        HostHarness granted = new HostHarness("monthly", "RPT-0001");
        // The host sets only type and rptPageId, so org and dateTo in the show parameter show that
        // opening with page RPT-0001 filled them from the cache.
        assertEquals("100001", granted.host.getFormShowParameter().getCustomParam("org"));
        assertEquals("2026-11-30", granted.host.getFormShowParameter().getCustomParam("dateTo"));
        // A granted opening pushes no payload and shows no tip.
        assertTrue(granted.payloads.isEmpty());
        assertTrue(granted.host.getTips().isEmpty());

        // only the orderDetail item is granted: opening as monthly is denied
        HostHarness.useData(d -> d.getJSONObject("permissions").getJSONObject("10001")
                .put("pom_ppanalysisagent", new JSONArray(List.of("5X+AS+ZFCTVV"))));
        // Opened with no type at all; the denial names the same item as the monthly request in the
        // next test, so an untyped opening is checked as monthly.
        HostHarness denied = new HostHarness(null, null);
        // A denial gives exactly one tip and one permissionDenied payload that names the missing
        // item.
        assertEquals(1, denied.host.getTips().size());
        assertEquals(1, denied.payloads.size());
        assertEquals("permissionDenied", denied.payloads.get(0).getString("type"));
        assertEquals("no permission for permItem: 5X+BV22IYB34", denied.payloads.get(0).getString("error"));
        // After a denied opening even an orderDetail request pushes nothing, so the denial blocks
        // later queries.
        assertNull(denied.query("{\"type\":\"orderDetail\",\"action\":\"orderDetail\"}"));
    }

    @Test
    void routingPicksTheHandlerFillsParamsFromTheCacheAndChecksTheRequestType() throws Exception {
        HostHarness h = new HostHarness("orderDetail", null);
        // no type in the request: the form's type parameter picks the handler
        Map<String, Object> order = map(data(h.query("{\"action\":\"orderDetail\"}")));
        assertEquals("MO-2026-0001", map(order.get("orderInfo")).get("orderNo"));

        // the request's own type wins; rptPageId in params fills only the empty values
        Map<String, Object> production = map(h.monthly("production",
                "{\"rptPageId\":\"RPT-0001\",\"org\":\"\",\"dateTo\":\"2026-12-31\"}"));
        Map<String, Object> intent = map(production.get("intentClarification"));
        // org was sent empty and dateFrom not at all, so both come from the cached page; dateTo
        // was sent and keeps the request's value over the cached one.
        assertEquals("100001", intent.get("org"));
        assertEquals("2026-11-01", intent.get("dateFrom"));
        assertEquals("2026-12-31", intent.get("dateTo"));

        // a top-level rptPageId fills a request with no params
        intent = map(map(data(h.query("{\"type\":\"monthly\",\"action\":\"production\",\"rptPageId\":\"R\"}")))
                .get("intentClarification"));
        // With no params object at all, dateTo still comes back filled.
        assertEquals("2026-11-30", intent.get("dateTo"));

        // the permission is checked for the type the request uses
        HostHarness.useData(d -> d.getJSONObject("permissions").getJSONObject("10001")
                .put("pom_ppanalysisagent", new JSONArray(List.of("5X+AS+ZFCTVV"))));
        // This harness opened as orderDetail before the permissions changed; the data file is read
        // anew on each call, so the edit applies at once and the monthly request is denied.
        JSONObject denied = h.query("{\"type\":\"monthly\",\"action\":\"gantt\"}");
        assertEquals("permissionDenied", denied.getString("type"));
        assertEquals("no permission for permItem: 5X+BV22IYB34", denied.getString("error"));
    }

    @Test
    void failuresBecomeErrorPayloads() throws Exception {
        HostHarness h = new HostHarness("monthly", null);
        assertError("unknown action: forecast", h.query("{\"type\":\"monthly\",\"action\":\"forecast\"}"));
        assertError("unknown action: forecast", h.query("{\"type\":\"orderDetail\",\"action\":\"forecast\"}"));
        // An unknown action gets the same message under either type, while an unknown type gets
        // its own message.
        assertError("no handler for type: weekly", h.query("{\"type\":\"weekly\",\"action\":\"production\"}"));
        // An empty request is reported as null rather than as a parse failure.
        assertError("req is null", h.query(""));
        JSONObject notJson = h.query("production please");
        assertEquals("error", notJson.getString("type"));
        // Text that is not JSON surfaces the parser's JSONException in the error text.
        assertTrue(notJson.getString("error").contains("JSONException"), notJson.toString());

        HostHarness.useData(d -> d.getJSONObject("services").remove("mmc.pom.IMftOrderDetailService.query"));
        // A failing service call reports the exception's class name before its message, unlike the
        // bare messages of the routing errors above.
        assertError("java.lang.IllegalStateException: unknown service: mmc.pom.IMftOrderDetailService.query",
                h.query("{\"type\":\"orderDetail\",\"action\":\"orderDetail\"}"));
    }

    /**
     * Checks both the error type and the exact message text.
     */
    private static void assertError(String message, JSONObject payload) {
        assertEquals("error", payload.getString("type"));
        assertEquals(message, payload.getString("error"));
    }
}
