/*
 * Creates provider service implementations by reflection from a registry map of interface names to
 * implementation class names; the app info is used only in the error message.
 */
package kd.hr.hrcs.bussiness.service.esign.factory;

import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.hr.hrcs.bussiness.service.esign.api.CorporateSealQuery;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;

/**
 * 按服务商的服务类注册（接口 -> 插件类）创建电子签服务实现。
 */
public class BaseESignSrvFactory {
    private final ESignAppInfo info;
    private final Map<String, String> interfaceToPlugin;

    public BaseESignSrvFactory(ESignAppInfo info, Map<String, String> interfaceToPlugin) {
        this.info = info;
        this.interfaceToPlugin = interfaceToPlugin;
    }

    /** The registered implementation of CorporateSealQuery (by full or simple interface name), or null. */
    public CorporateSealQuery getCorporateSealQuery() {
        // The fully qualified interface name is looked up first and the simple name only when that
        // key is absent, so a registry keyed either way works.
        String cls = interfaceToPlugin.get(CorporateSealQuery.class.getName());
        if (cls == null) {
            cls = interfaceToPlugin.get(CorporateSealQuery.class.getSimpleName());
        }
        // A blank registration counts as not registered and yields null rather than an error.
        if (cls == null || cls.trim().isEmpty()) {
            return null;
        }
        try {
            // The class needs an accessible no-argument constructor; reflection failures, or a
            // class that does not implement the interface, become a KDBizException naming the
            // class and app.
            return (CorporateSealQuery) Class.forName(cls.trim()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new KDBizException("cannot create " + cls + " for app " + info.getAppId());
        }
    }
}
