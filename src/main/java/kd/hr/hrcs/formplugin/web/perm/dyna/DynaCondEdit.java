/*
 * Edit plugin for dynamic-permission conditions that keeps visible and mandatory fields consistent
 * with three choices: application scope, parser type and application object type. New records
 * start with the application object and microservice fields hidden and the custom parser class
 * mandatory. Loaded or copied records rebuild the layout from stored values through
 * initApplyScope, changeParserType and changeApplyType. User edits reach the same helpers
 * through propertyChanged, except that scope changes use changeApplyScope. setMustInput picks the
 * control class by membership in three field sets, and saving adds the "DYNA_COND_" prefix to the
 * number when it is missing.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import com.google.common.collect.ImmutableSet;

import java.util.EventObject;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

@ExcludeFromJacocoGeneratedReport
public final class DynaCondEdit extends HRDataBaseEdit implements BeforeF7SelectListener {


    /**
     * Every saved number is forced to start with this prefix in beforeDoOperation.
     */
    private static final String NUMBER_PRXFIX = "DYNA_COND_";

    private static final String F_APPLYSCOPE = "applyscope";
    private static final String F_APPLYTYPE = "applytype";
    private static final String F_APPLYBDTYPE = "applybdtype";
    private static final String F_APPLYTEAMCLS = "applyteamcls";

    private static final String F_PARSERTYPE = "parsertype";
    private static final String F_PARSERCLASS = "parserclass";
    private static final String F_MSERVICEAPP = "mserviceapp";
    private static final String F_MSERVICECLASS = "mserviceclass";

    /**
     * Scope code that requires an explicit application object; every other scope value hides those
     * fields.
     */
    private static final String V_APPLYSCOPE_ASSIGN = "2";

    /**
     * Parser type code for a microservice parser; every other value, null included, is handled as
     * a custom parser class.
     */
    private static final String V_PARSERTYPE_MSERVICE = "2";

    private static final String V_APPLYTYPE_ORGTEAM = "orgteam";


    private static final String V_APPLYTYPE_BASEDATA = "basedata";


    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // 注册关联业务对象的F7事件
        BasedataEdit entitytypeBD = (BasedataEdit) this.getView().getControl(F_APPLYBDTYPE);
        // Only applybdtype gets the F7 filter; the other base-data fields are not hooked.
        entitytypeBD.addBeforeF7SelectListener(this);

    }

    @Override
    public void afterCreateNewData(final EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        // 新增初始化，隐藏和清空
        IFormView view = this.getView();
        // Matches the layout that changeParserType gives for any non-microservice type:
        // microservice fields hidden and, below, parserclass mandatory.
        view.setVisible(Boolean.FALSE, F_APPLYTYPE, F_APPLYBDTYPE, F_APPLYTEAMCLS, F_MSERVICEAPP, F_MSERVICECLASS);
        setModelNullVal(F_APPLYTYPE);

        // 默认值，填写自定义解析器，必录项
        setMustInput(true, F_PARSERCLASS);
    }

    @Override
    public void afterLoadData(final EventObject eventObject) {
        super.afterLoadData(eventObject);

        IFormView view = this.getView();
        // Order matters. Scope runs first and may write applytype, and changeApplyType runs last
        // on the stored applytype, hiding and clearing whichever of applybdtype or applyteamcls
        // does not match. When scope is not "2", applytype ends up cleared and changeApplyType
        // changes nothing.
        initApplyScope(view, this.getModel().getDataEntity().getString(F_APPLYSCOPE));
        changeParserType(view, this.getModel().getDataEntity().getString(F_PARSERTYPE));
        changeApplyType(view, this.getModel().getDataEntity().getString(F_APPLYTYPE));
    }

    @Override
    public void afterBindData(final EventObject evt) {
        super.afterBindData(evt);
        // 补偿逻辑，查看、编辑时
        boolean isUpd = this.getModel().getDataEntity().getDataEntityState().getFromDatabase(); // 查看编辑时
        if (isUpd) {
            DataEntityState dataEntityState = this.getModel().getDataEntity().getDataEntityState();
            dataEntityState.setDirty(false);
            dataEntityState.setBizChanged(false);
        }
    }

    @Override
    public void afterCopyData(final EventObject e) {
        super.afterCopyData(e);

        // 初始化界面
        IFormView view = this.getView();
        // Same layout rebuild as afterLoadData; the copy is not from the database, so
        // afterBindData leaves its dirty state alone.
        initApplyScope(view, this.getModel().getDataEntity().getString(F_APPLYSCOPE));
        changeParserType(view, this.getModel().getDataEntity().getString(F_PARSERTYPE));
        changeApplyType(view, this.getModel().getDataEntity().getString(F_APPLYTYPE));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if ("save".equalsIgnoreCase(operateKey)) {
            boolean isAddNew = OperationStatus.ADDNEW == getView().getFormShowParameter().getStatus();
            String number = this.getModel().getDataEntity().getString("number");
            // Example: number "ABC" is saved as "DYNA_COND_ABC", while "DYNA_COND_ABC" stays
            // unchanged.
            if (!number.startsWith(NUMBER_PRXFIX)) {
                this.getView().getModel().setValue("number", NUMBER_PRXFIX.concat(number));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);

        IFormView view = this.getView();
        String propertyName = args.getProperty().getName();
        if (F_APPLYSCOPE.equals(propertyName)
                || F_PARSERTYPE.equals(propertyName)
                || F_APPLYTYPE.equals(propertyName)) {
            ChangeData[] changeSet = args.getChangeSet();
            // Only the first change is read, and all three watched fields hold string codes.
            String newValue = (String) changeSet[0].getNewValue();
            switch (propertyName) {
                case F_APPLYSCOPE:
                    // A user's scope change uses changeApplyScope, which always defaults the
                    // object type to basedata, unlike initApplyScope, which keeps a stored
                    // orgteam.
                    changeApplyScope(view, newValue);
                    break;
                case F_PARSERTYPE:
                    changeParserType(view, newValue);
                    break;
                case F_APPLYTYPE:
                    changeApplyType(view, newValue);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 切换应用对象类型
     * @param view 界面视图
     * @param newValue 应用对象类型
     */
    private void changeApplyType(final IFormView view, final String newValue) {
        // Values other than orgteam and basedata change nothing, so a cleared type leaves both
        // detail fields as they are.
        if (V_APPLYTYPE_ORGTEAM.equals(newValue)) {
            // 组织团队类型，团队必录，显示团队，清空基础资料
            view.setVisible(Boolean.TRUE, F_APPLYTEAMCLS);
            setMustInput(true, F_APPLYTEAMCLS);
            view.setVisible(Boolean.FALSE, F_APPLYBDTYPE);
            setMustInput(false, F_APPLYBDTYPE);

            setModelNullVal(F_APPLYBDTYPE);
        } else if (V_APPLYTYPE_BASEDATA.equals(newValue)) {
            // 基础资料类型，基础资料必录，显示基础资料，清空团队
            view.setVisible(Boolean.TRUE, F_APPLYBDTYPE);
            setMustInput(true, F_APPLYBDTYPE);
            view.setVisible(Boolean.FALSE, F_APPLYTEAMCLS);
            setMustInput(false, F_APPLYTEAMCLS);

            setModelNullVal(F_APPLYTEAMCLS);
        }
    }

    /**
     * 切换解析器类型
     * @param view 界面视图
     * @param newValue 解析器类型
     */
    private void changeParserType(IFormView view, String newValue) {
        // Switching type clears the fields of the other parser type, so a saved record never
        // carries both a custom class and microservice settings.
        if (V_PARSERTYPE_MSERVICE.equals(newValue)) {
            // 微服务类型，微服务依赖、微服务类必录，显示微服务依赖类，清空自定义解析类
            view.setVisible(Boolean.TRUE, F_MSERVICEAPP, F_MSERVICECLASS);
            setMustInput(true, F_MSERVICEAPP, F_MSERVICECLASS);
            view.setVisible(Boolean.FALSE, F_PARSERCLASS);
            setMustInput(false, F_PARSERCLASS);

            setModelNullVal(F_PARSERCLASS);
        } else {
            // 自定义类型，自定义类必录，显示自定义解析类，清空微服务依赖、微服务类
            view.setVisible(Boolean.TRUE, F_PARSERCLASS);
            setMustInput(true, F_PARSERCLASS);
            view.setVisible(Boolean.FALSE, F_MSERVICEAPP, F_MSERVICECLASS);
            setMustInput(false, F_MSERVICEAPP, F_MSERVICECLASS);

            setModelNullVal(F_MSERVICEAPP);
            setModelNullVal(F_MSERVICECLASS);
        }
    }

    /**
     * 切换应用范围
     * @param view 界面视图
     * @param newApplyScope 应用范围
     */
    private void changeApplyScope(IFormView view, String newApplyScope) {
        // Shows the type and base-data fields and presets basedata; applyteamcls visibility is not
        // changed here.
        if (V_APPLYSCOPE_ASSIGN.equals(newApplyScope)) {
            // 指定应用范围，应用对象必录，显示应用对象，默认基础数据类型
            view.setVisible(Boolean.TRUE, F_APPLYTYPE, F_APPLYBDTYPE);
            setMustInput(true, F_APPLYTYPE, F_APPLYBDTYPE);
            setModelVal(F_APPLYTYPE, V_APPLYTYPE_BASEDATA);

        } else {
            // 默认应用对象，不需要应用对象，默认不显示应用对象，清空应用对象
            view.setVisible(Boolean.FALSE, F_APPLYTYPE, F_APPLYBDTYPE, F_APPLYTEAMCLS);
            setMustInput(false, F_APPLYTYPE, F_APPLYBDTYPE, F_APPLYTEAMCLS);

            setModelNullVal(F_APPLYTYPE);
            setModelNullVal(F_APPLYBDTYPE);
            setModelNullVal(F_APPLYTEAMCLS);
        }
    }

    /**
     * 切换应用范围(加载或复制数据时，按已有的应用对象类型初始化)
     *
     * @param view          界面视图
     * @param newApplyScope 应用范围
     */
    private void initApplyScope(IFormView view, String newApplyScope) {
        // Unlike changeApplyScope, this keeps a stored orgteam type and shows the team field
        // instead of the base-data one.
        if (V_APPLYSCOPE_ASSIGN.equals(newApplyScope)) {
            // 指定应用范围，应用对象必录，显示应用对象
            if (V_APPLYTYPE_ORGTEAM.equals(this.getModel().getDataEntity().getString(F_APPLYTYPE))) {
                // 原数据选择的是组织团队
                view.setVisible(Boolean.TRUE, F_APPLYTYPE, F_APPLYTEAMCLS);
                setMustInput(true, F_APPLYTYPE, F_APPLYTEAMCLS);

                setModelVal(F_APPLYTYPE, V_APPLYTYPE_ORGTEAM);
            } else {
                view.setVisible(Boolean.TRUE, F_APPLYTYPE, F_APPLYBDTYPE);
                setMustInput(true, F_APPLYTYPE, F_APPLYBDTYPE);

                setModelVal(F_APPLYTYPE, V_APPLYTYPE_BASEDATA);
            }

        } else {
            // 默认应用对象，不需要应用对象，默认不显示应用对象，清空应用对象
            view.setVisible(Boolean.FALSE, F_APPLYTYPE, F_APPLYBDTYPE, F_APPLYTEAMCLS);
            setMustInput(false, F_APPLYTYPE, F_APPLYBDTYPE, F_APPLYTEAMCLS);

            setModelNullVal(F_APPLYTYPE);
            setModelNullVal(F_APPLYBDTYPE);
            setModelNullVal(F_APPLYTEAMCLS);
        }
    }


    /**
     * setMustInput casts controls by these sets, and a field missing from all three is silently
     * skipped, so a new field must be listed under its control type.
     */
    private static final Set<String> TEXT_FIELDS = ImmutableSet.<String>builder()
            .add(F_PARSERCLASS)
            .add(F_MSERVICECLASS)
            .build();
    private static final Set<String> BASEDATA_FIELDS = ImmutableSet.<String>builder()
            .add(F_APPLYBDTYPE)
            .add(F_APPLYTEAMCLS)
            .add(F_MSERVICEAPP)
            .build();
    private static final Set<String> COMBO_FIELDS = ImmutableSet.<String>builder()
            .add(F_APPLYTYPE)
            .build();

    /**
     * 字段必录
     *
     * @param isMustInput 必录
     * @param fieldIds    字段id
     */
    private void setMustInput(final boolean isMustInput, final String... fieldIds) {
        // Fields are handled one by one, so a call mixing control types, such as mserviceapp with
        // mserviceclass, works.
        for (String fieldId : fieldIds) {
            if (TEXT_FIELDS.contains(fieldId)) {
                TextEdit control = (TextEdit) this.getControl(fieldId);
                control.setMustInput(isMustInput);
            } else if (BASEDATA_FIELDS.contains(fieldId)) {
                BasedataEdit control = (BasedataEdit) this.getControl(fieldId);
                control.setMustInput(isMustInput);
            } else if (COMBO_FIELDS.contains(fieldId)) {
                ComboEdit control = (ComboEdit) this.getControl(fieldId);
                control.setMustInput(isMustInput);
            }

        }
    }

    /**
     * 数据过滤
     *
     * @param evt F7选择事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propertyName = evt.getProperty().getName();
        if (F_APPLYBDTYPE.equals(propertyName)) {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            // Restricts the application base-data type selector to entities whose model type is
            // BaseFormModel.
            showParameter.getListFilterParameter().setFilter(new QFilter("modeltype", "=", "BaseFormModel"));
        }
    }

}
