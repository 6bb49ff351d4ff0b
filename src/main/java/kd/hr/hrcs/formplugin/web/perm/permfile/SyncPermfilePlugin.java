/*
 * Dialog that asks for labour relation types before a permission-file sync. OK returns the
 * selected value to the parent and closes, or shows a tip when nothing is chosen; Cancel closes
 * without returning data. The field's F7 list is narrowed to enabled records with status "C".
 */
package kd.hr.hrcs.formplugin.web.perm.permfile;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 用户授权元数据同步校验用工关系类型校验
 */
@ExcludeFromJacocoGeneratedReport
public final class SyncPermfilePlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener {

    private static final Log LOGGER = LogFactory.getLog(SyncPermfilePlugin.class);

    private static final Long LABRELSTATUSPRD_ING = 1010L;

    private static final Long LABRELSTATUSPRD_END = 1020L;

    private static final String FIELD_LABORREL_TYPE = "laborreltype";

    public static final String KEY_BTN_OK = "btnok";

    public static final String KEY_BTN_CANCEL = "btncancel";

    @Override
    public void initialize() {
        super.initialize();

        this.addClickListeners(new String[]{KEY_BTN_OK, KEY_BTN_CANCEL});

        // Registered during initialize so that beforeF7Select runs whenever this field's selection
        // list opens.
        BasedataEdit mulEdit = this.getControl(FIELD_LABORREL_TYPE);
        mulEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        if (KEY_BTN_OK.equalsIgnoreCase(ctlSource.getKey())) {
            IDataModel model = this.getModel();
            Object laborrelType = model.getValue(FIELD_LABORREL_TYPE);
            // The field can hold a collection, so an empty collection counts as no selection, the
            // same as null.
            if (laborrelType == null || (laborrelType instanceof DynamicObjectCollection && ((DynamicObjectCollection) laborrelType).isEmpty())) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择用工关系类型。", "SyncPermfilePlugin_0", "hrmp-hrcs-formplugin", new Object[0]));
            } else {
                // The raw model value, a collection for a multi-select field, is what the parent's
                // close callback receives.
                this.getView().returnDataToParent(getModel().getValue(FIELD_LABORREL_TYPE));
                this.getView().close();
            }
        } else if(KEY_BTN_CANCEL.equalsIgnoreCase(ctlSource.getKey())){
            this.getView().close();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if (HRStringUtils.equals(fieldKey, FIELD_LABORREL_TYPE)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 过滤停用的和暂存的用工关系
            QFilter enableFilter = new QFilter("enable", "=", "1");
            // Both filters are added to the list, so a record must meet both conditions to appear.
            QFilter statusFilter = new QFilter("status", "=", "C");
            showParameter.getListFilterParameter().getQFilters().add(enableFilter);
            showParameter.getListFilterParameter().getQFilters().add(statusFilter);
        }
    }
}
