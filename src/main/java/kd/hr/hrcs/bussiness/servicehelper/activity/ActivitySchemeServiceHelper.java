package kd.hr.hrcs.bussiness.servicehelper.activity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 活动方案服务
 */
public final class ActivitySchemeServiceHelper {
    /** The activity schemes: number, version, islatest, sequence; entry actschemeentry with sub-entry actinfo. */
    public static final String ENTITY_ACTIVITY_SCHEME = "hrcs_activityscheme";

    private ActivitySchemeServiceHelper() {
    }

    /**
     * Loads the scheme of that number and version, keeping only the actinfo rows of that activity (and the
     * entry rows that still hold one); null when there is no such scheme.
     */
    public static DynamicObject getByNumberAndVersionAndActivityId(String selectProps, String number,
        String version, long activityId) {
        DynamicObject scheme = new HRBaseServiceHelper(ENTITY_ACTIVITY_SCHEME).queryOne(selectProps,
            new QFilter[] {new QFilter("number", "=", number), new QFilter("version", "=", version)});
        if (scheme == null) {
            return null;
        }
        DynamicObjectCollection entries = scheme.getDynamicObjectCollection("actschemeentry");
        entries.removeIf(entry -> {
            DynamicObjectCollection actInfos = entry.getDynamicObjectCollection("actinfo");
            actInfos.removeIf(info -> DynamicObject.toLong(pk(info.get("activity"))) != activityId);
            return actInfos.isEmpty();
        });
        return scheme;
    }

    private static Object pk(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
