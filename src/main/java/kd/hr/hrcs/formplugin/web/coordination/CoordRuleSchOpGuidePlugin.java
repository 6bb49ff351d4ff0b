/*
 * Before binding, looks up the first hrcs_prompt record whose businessobject matches the entityId
 * parameter and stores its id as the showPromptId custom parameter.
 */
package kd.hr.hrcs.formplugin.web.coordination;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.constants.coordination.RuleSchConstants;

/**
 * 协作规则方案-操作引导界面插件。
 */
public final class CoordRuleSchOpGuidePlugin extends AbstractFormPlugin implements RuleSchConstants {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_prompt");
        DynamicObject[] results = serviceHelper.load(new QFilter[] {new QFilter("businessobject", "=", entityId)});
        // When nothing matches, showPromptId is never set, and only the first match is used when
        // there are several.
        if (results.length > 0) {
            this.getView().getFormShowParameter().setCustomParam("showPromptId", results[0].getLong("id"));
        }
    }
}
