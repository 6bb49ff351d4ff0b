// Stand-in for the host platform: application parameters, from the param command of the console
package kd.bos.servicehelper.parameter;

import java.util.Map;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        return host.Params.of(param.getAppId(), param.getOrgId() == null ? 0L : param.getOrgId());
    }

    public static Map<String, Object> loadAppParameterByOrgFromCache(AppParam param) {
        return loadAppParameterFromCache(param);
    }

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        return loadAppParameterFromCache(param).get(key);
    }

    /**
     * viewType is ignored, and a null organisation reads the console's values stored under 0.
     */
    public static Object getAppParameter(String appId, String viewType, Long orgId, String key) {
        return host.Params.of(appId, orgId == null ? 0L : orgId).get(key);
    }
}
