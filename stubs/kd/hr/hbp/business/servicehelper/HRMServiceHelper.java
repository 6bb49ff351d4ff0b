// Stand-in for the host platform: the HR framework's call of a service of an HR app by name (see host.Services)
package kd.hr.hbp.business.servicehelper;

public class HRMServiceHelper {
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        return host.Services.invoke(appId, serviceName, methodName, args);
    }
}
