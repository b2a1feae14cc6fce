/*
 * Checks FilterParamHelper.normalize, which returns a new map with calcMode and intent defaults
 * added and filter ids turned into lists of longs under their Id keys, leaving the map it was
 * given unchanged.
 */
package kd.mmc.pom.formplugin.ppanalysisagent.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FilterParamHelperTest {

    @Test
    void calcModeAndIntentDefaults() {
        // An empty map gets calcMode byOrder, the on-time intent byQuantity and the rework intent
        // byOrder.
        Map<String, Object> byOrder = FilterParamHelper.normalize(new HashMap<>());
        assertEquals("byOrder", byOrder.get("calcMode"));
        assertEquals("byQuantity", byOrder.get("intentOnTimeFinish"));
        assertEquals("byOrder", byOrder.get("intentReworkRate"));

        // Upper-case BYPROCESS still matches, and it sets calcMode and both intents to byProcess.
        Map<String, Object> byProcess = FilterParamHelper.normalize(new HashMap<>(Map.of("reworkRateCalc", "BYPROCESS")));
        assertEquals("byProcess", byProcess.get("calcMode"));
        assertEquals("byProcess", byProcess.get("intentOnTimeFinish"));
        assertEquals("byProcess", byProcess.get("intentReworkRate"));

        Map<String, Object> given = new HashMap<>(Map.of("calcMode", "byOrder", "reworkRateCalc", "byProcess",
                "onTimeFinishCalc", "byTime"));
        given.put("intentReworkRate", null);
        // A given calcMode wins over reworkRateCalc, onTimeFinishCalc byTime is copied to its
        // intent, and a key present with null stays null rather than being defaulted.
        Map<String, Object> kept = FilterParamHelper.normalize(given);
        assertEquals("byOrder", kept.get("calcMode"));
        assertEquals("byTime", kept.get("intentOnTimeFinish"));
        assertNull(kept.get("intentReworkRate"));
        // The result is a separate map: the input gains no intent key.
        assertFalse(given.containsKey("intentOnTimeFinish"));
    }

    @Test
    void idListForms() {
        Map<String, Object> params = new HashMap<>();
        params.put("org", 7);
        params.put("workCenter", Arrays.asList(1, " 2 ", null, "x", 3.9));
        params.put("department", "4, ,5,y");
        params.put("workshop", "[6]");
        params.put("entryIds", "[\"100292\", 100293, z]");
        // Each id form traced: the int 7 gives [7]; the list drops null and x, trims " 2 " and
        // truncates 3.9 to 3; the comma text skips the blank and y; the bracketed workshop text
        // yields no workshopId; entryIds text keeps the quoted and bare numbers under its own key.
        Map<String, Object> m = FilterParamHelper.normalize(params);
        assertEquals(List.of(7L), m.get("orgId"));
        assertEquals(List.of(1L, 2L, 3L), m.get("workCenterId"));
        assertEquals(List.of(4L, 5L), m.get("deptId"));
        assertFalse(m.containsKey("workshopId"));
        assertEquals(List.of(100292L, 100293L), m.get("entryIds"));
        // The caller's raw entryIds string is left in place.
        assertEquals("[\"100292\", 100293, z]", params.get("entryIds"));

        Map<String, Object> unparsed = new HashMap<>(Map.of("orgId", "given", "org", 1, "entryIds", "[]"));
        Map<String, Object> u = FilterParamHelper.normalize(unparsed);
        // An orgId already present is kept as is, even a non-numeric one, rather than rebuilt from
        // org.
        assertEquals("given", u.get("orgId"));
        // When parsing finds no ids, entryIds keeps its original value; a lone number becomes a
        // one-element list, and unparseable text stays as given.
        assertEquals("[]", u.get("entryIds"));
        assertEquals(List.of(9L), FilterParamHelper.normalize(new HashMap<>(Map.of("entryIds", 9))).get("entryIds"));
        assertEquals("x", FilterParamHelper.normalize(new HashMap<>(Map.of("entryIds", "x"))).get("entryIds"));
    }
}
