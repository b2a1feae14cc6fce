/*
 * Stand-in for the host platform's permission service (not the platform's code): a user holds a
 * permission item on a form only where the data file's "permissions" section grants it, as
 * {"userId": {"formId": ["permItemId", ...]}}.
 */
package kd.bos.servicehelper.permission;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.HostData;

public class PermissionServiceHelper {

    public static boolean hasSpecificPerm(long userId, String formId, String permItemId) {
        JSONObject forms = HostData.section("permissions").getJSONObject(String.valueOf(userId));
        JSONArray items = forms != null ? forms.getJSONArray(formId) : null;
        return items != null && items.contains(permItemId);
    }
}
