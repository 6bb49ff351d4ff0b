/*
 * Enumerates form-plugin resource IDs, each constant's resId being simply its own name.
 */
package kd.hr.hrcs.formplugin.common;

/**
 * 表单插件的多语言资源ID。
 */
public enum HrcsFormpluginRes {
    ESignAppCfgEdit_1, ESignAppCfgEdit_2, ESignAppCfgEdit_3, ESignSPMgrEdit_1;

    public String resId() {
        return name();
    }
}
