// Stand-in for the host platform: the cache of the operations' business rules
package kd.bos.servicehelper;

public class OpBizRuleSetServiceHelper {
    public static void clearCache() {
    }
}
