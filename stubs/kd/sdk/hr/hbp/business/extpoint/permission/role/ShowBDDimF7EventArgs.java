// Stand-in for the host platform: arguments of the base data dimension lookup extension
package kd.sdk.hr.hbp.business.extpoint.permission.role;

import kd.bos.form.field.events.BeforeF7SelectEvent;

public class ShowBDDimF7EventArgs {
    private String currentHRbuCaFunc;
    private BeforeF7SelectEvent evt;
    private String dimId;

    public String getCurrentHRbuCaFunc() {
        return currentHRbuCaFunc;
    }

    public void setCurrentHRbuCaFunc(String currentHRbuCaFunc) {
        this.currentHRbuCaFunc = currentHRbuCaFunc;
    }

    public BeforeF7SelectEvent getEvt() {
        return evt;
    }

    public void setEvt(BeforeF7SelectEvent evt) {
        this.evt = evt;
    }

    public String getDimId() {
        return dimId;
    }

    public void setDimId(String dimId) {
        this.dimId = dimId;
    }
}
