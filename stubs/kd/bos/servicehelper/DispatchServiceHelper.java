/*
 * Stand-in for the host platform's service dispatch (not the platform's code). The back-end
 * business services are part of the host ERP and are not rebuilt: each call is answered with the
 * reply that the data file's "services" section holds under "app.cloud.service.method", and a
 * service it does not hold throws, as an unknown service would.
 */
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSONObject;

import host.HostData;

public class DispatchServiceHelper {

    public static Object invokeBizService(String appId, String cloudId, String serviceName,
                                          String methodName, Object... args) {
        String key = appId + "." + cloudId + "." + serviceName + "." + methodName;
        JSONObject services = HostData.section("services");
        if (!services.containsKey(key)) {
            throw new IllegalStateException("unknown service: " + key);
        }
        return services.get(key);
    }
}
