/*
 * Role edit form plugin for field permissions. Before binding, it switches to tab tabpageap4 when
 * a roleName custom parameter is present, and it loads the role's field permissions. When the
 * data-property picker closes with callback id CallBackId_bdPropKey, each selected property is
 * appended as a new row of entryentity_bddatarule1, and properties already present are skipped.
 * getFieldPermInfoFromData reads the role's hrcs_rolefield record for one app and entity and turns
 * its fieldpermentry rows into FieldPermModel objects. Every step takes the role id from the
 * roleId custom parameter.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.container.Tab;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.md.FieldPermModel;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;

public final class RoleDataRuleFieldPermEdit extends AssignedFunctionTreePlugin {
    private static final Log LOG = LogFactory.getLog(RoleDataRuleFieldPermEdit.class);
    private static final String BD_ENTITY = "bdentity";
    private static final String BD_DATA_RULE = "bddatarule";
    /**
     * Action id that closedCallBack matches to route the picker result into
     * refreshDataRulePropKeyByF7.
     */
    private static final String CALLBACK_ID_BD_PROPKEY = "CallBackId_bdPropKey";
    private static final String BD_PROPKEY = "bdpropkey";
    private static final String BD_PROPNAME = "bdpropname";
    private static final String IS_BAN_READ = "isbanread";
    private static final String IS_BAN_WRITE = "isbanwrite";
    /** 字段授权分录 */
    private static final String FIELD_PERM_ENTRY = "fieldpermentry";
    /** 用户角色字段权限实体 */
    private static final String ROLE_FIELD_ENTITY = "hrcs_rolefield";
    private static final String APP = "app";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // 快速新增时传入焦点行的实体编码
        ((BasedataEdit) getControl(BD_DATA_RULE)).addBeforeQuickAddNewListener(event -> new BdDataRuleBeforeQuickAddListener(
            (String) getModel().getValue(BD_ENTITY, getModel().getEntryCurrentRowIndex("entryentity_bddatarule1"))).beforeQuickAddNew(event));
    }

    @Override
    public void beforeBindData(final EventObject event) {
        super.beforeBindData(event);
        // 授权项跳转到相应页签
        if (getView().getFormShowParameter().getCustomParams().containsKey("roleName")){
            final Tab tabap = getView().getControl("tabap");
            tabap.activeTab("tabpageap4");
        }
        // 授权字段
        RoleServiceHelper.loadRoleFieldPerm(getView(), getRoleId());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // The base class handles the callback first; only the matching action id is processed
        // here, and other ids are ignored.
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // 字段授权页签-》数据属性F7回调
        if (Objects.equals(CALLBACK_ID_BD_PROPKEY, actionId)) {
            refreshDataRulePropKeyByF7(evt);
        }
    }

    /**
     * 点击【数据属性】新增加行且赋值
     * @param evt 事件信息
     */
    private void refreshDataRulePropKeyByF7(ClosedCallBackEvent evt) {
        ListSelectedRowCollection returnData = (ListSelectedRowCollection)evt.getReturnData();
        IDataModel model = getModel();
        // A null return leaves the entry and the view unchanged.
        if (returnData == null) {
            return;
        }
        for (ListSelectedRow row : returnData) {
            boolean isSelected = false;
            // 拼装数据的主键（业务对象属性key||业务对象属性name||业务对象实体num）
            String longStrId = row.getPrimaryKeyValue().toString();
            int splitIndex = longStrId.indexOf("||");
            // 业务对象属性key
            String bdPropKey = longStrId.substring(0, splitIndex);
            String bdPropName = longStrId.substring(splitIndex + 2);
            splitIndex = bdPropName.indexOf("||");
            // 业务对象实体num
            String propEntNum = bdPropName.substring(splitIndex + 2);
            // 业务对象属性name
            bdPropName = bdPropName.substring(0, splitIndex);
            // The entry is read again for each selected row, so a property added earlier in the
            // same loop also counts as a duplicate.
            DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity_bddatarule1");
            // 判断是否已经存在相同字段的分录行
            for (DynamicObject dyObject : entryEntity) {
                // Duplicates are detected by property key only; name and entity are not compared.
                if (bdPropKey.equals(dyObject.getString(BD_PROPKEY))) {
                    isSelected = true;
                    break;
                }
            }
            if (isSelected) {
                continue;
            }
            // 分录行赋值
            model.beginInit();
            // 在末尾新增一行
            int curIndex = getModel().createNewEntryRow("entryentity_bddatarule1");
            model.setValue(BD_PROPKEY, bdPropKey, curIndex);
            model.setValue(BD_PROPNAME, bdPropName, curIndex);
            model.setValue(BD_ENTITY, propEntNum, curIndex);
            model.setValue(BD_DATA_RULE, null, curIndex);
            model.endInit();
        }
        // The view is refreshed once after all rows are added, including when every selection was
        // a duplicate.
        getView().updateView("entryentity_bddatarule1");
    }


    /**
     * 获取角色id
     * @return 角色id
     */
    private String getRoleId() {
        // Returns null when roleId is absent; unlike the member grid, there is no fallback here.
        return (String)getView().getFormShowParameter().getCustomParam("roleId");
    }

    @Override
    protected UserRoleFieldPermInfo getFieldPermInfoFromData(String appId, String entityNum) {
        String roleId = getRoleId();
        UserRoleFieldPermInfo userRoleFieldPermInfo = new UserRoleFieldPermInfo();
        final HRBaseServiceHelper roleFieldHelper = new HRBaseServiceHelper(ROLE_FIELD_ENTITY);
        // The role, entity type and app together select the record, and queryOne returns a single
        // record.
        final QFilter qFilter = new QFilter("role", "=", roleId).and(new QFilter("entitytype", "=", entityNum))
            .and(new QFilter(APP, "=", appId));
        final DynamicObject roleFieldDy = roleFieldHelper.queryOne(
            "id, fieldpermentry, fieldpermentry.fieldname, fieldpermentry.isbanread, fieldpermentry.isbanwrite",
            new QFilter[] {qFilter});
        if (Objects.isNull(roleFieldDy)) {
            // With no matching record, the result is an empty info object with no id and an empty
            // model list.
            return userRoleFieldPermInfo;
        }
        // Maps field keys to display names; a field missing from the map gets a null name.
        final Map<String, String> fieldMap = RoleServiceHelper.getEntityFieldMap(entityNum);
        userRoleFieldPermInfo.setId(roleFieldDy.getLong("id"));
        List<FieldPermModel> fieldPermModelList = userRoleFieldPermInfo.getFieldPermModelList();
        DynamicObjectCollection roleFieldEntry = roleFieldDy.getDynamicObjectCollection("fieldpermentry");
        for (DynamicObject userFieldRow : roleFieldEntry) {
            final FieldPermModel fieldPermModel = new FieldPermModel();
            // 用户角色字段权限分录id
            fieldPermModel.setEntryId(userFieldRow.get("id"));
            // 授权对象id
            fieldPermModel.setRoleFieldId(roleId);
            // 字段标识
            String fieldName = userFieldRow.getString("fieldname");
            fieldPermModel.setFiledNum(fieldName);
            // 实体对象
            fieldPermModel.setEntityNum(entityNum);
            // 字段名称
            fieldPermModel.setFiledName(fieldMap.get(fieldName));
            // 屏蔽读
            fieldPermModel.setIsBanRead(userFieldRow.getString(IS_BAN_READ));
            // 屏蔽写
            fieldPermModel.setIsBanWrite(userFieldRow.getString(IS_BAN_WRITE));
            // One model is added per fieldpermentry row, in the order the rows were read.
            fieldPermModelList.add(fieldPermModel);
        }
        return userRoleFieldPermInfo;
    }

}
