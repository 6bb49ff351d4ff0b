/*
 * Edits a field filter condition for the form whose number arrives in the formnumber parameter and
 * hands the condition back to the calling form. Before binding, the filter grid is bound to that
 * form and the form's runtime metadata is loaded into an instance field. After binding, the grid
 * receives that form's filter columns, along with any earlier condition and condition name passed
 * in. F7 selections opened from the grid are adjusted, and version-selection parameters are added
 * for history-model base-data fields found in the loaded metadata. On the confirm operation, the
 * condition is serialized to JSON and returned together with its name.
 */
package kd.hr.hrcs.formplugin.web.econtract;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.ext.hr.metadata.field.HisModelBasedataField;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;

public final class FieldFilterCondition extends HRDataBaseEdit implements BeforeF7SelectListener, BeforeFilterF7SelectListener {
    private static final Log LOGGER = LogFactory.getLog(FieldFilterCondition.class);
    /**
     * The runtime metadata of this form's target form, loaded in beforeBindData. judegHisModel
     * reads it.
     */
    private EntityMetadata metadata;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //字段过滤条件
        FilterGrid filterGrid = this.getView().getControl("filtergridap");
        // Registers this plugin for F7 selections opened from the filter grid.
        filterGrid.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        //字段过滤条件
        FilterGrid filterGrid = getView().getControl("filtergridap");
        String formnumber = (String) this.getView().getFormShowParameter().getCustomParam("formnumber");
        filterGrid.setEntityNumber(formnumber);
        // The id is looked up by number as a Form, and getRuntimeMetaData then reads it as Entity
        // runtime metadata.
        String idByNumber = MetadataDao.getIdByNumber(formnumber, MetaCategory.Form);
        metadata = getRuntimeMetaData(idByNumber);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if ("confirm".equals(formOperate.getOperateKey())) {
            FilterGrid filterGrid = this.getControl("filtergridap");
            FilterCondition fc = filterGrid.getFilterGridState().getFilterCondition();
            // A missing condition and a condition with no rows are both refused: the operation is
            // cancelled and a tip asks the user to configure a rule.
            if (fc == null || CollectionUtils.isEmpty(fc.getFilterRow())) {
                args.setCancel(true);
                String errorInfo = ResManager.loadKDString("请配置规则。","HRDataRuleEditPlugin_0", "hrmp-hrcs-formplugin");
                this.getView().showTipNotification(errorInfo);
            } else {
                String ruleStr = SerializationUtils.toJsonString(fc);
                if (HRStringUtils.isNotEmpty(ruleStr)) {
                    // The returned map holds the rule JSON under "rule" and the condition name, in
                    // the current locale, under "conditionname".
                    HashMap<String,Object> returnData = Maps.newHashMapWithExpectedSize(16);
                    returnData.put("rule", ruleStr);
                    OrmLocaleValue conditionname = (OrmLocaleValue) getModelVal("conditionname");
                    returnData.put("conditionname",conditionname.getLocaleValue());
                    this.getView().returnDataToParent(returnData);
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        //字段过滤条件
        FilterGrid filterGrid = this.getControl("filtergridap");
        String formnumber = (String) this.getView().getFormShowParameter().getCustomParam("formnumber");
        String ruleStr = (String) this.getView().getFormShowParameter().getCustomParam("filtercondition");
        String conditionName = (String) this.getView().getFormShowParameter().getCustomParam("conditionname");


        MainEntityType entityType = EntityMetadataCache.getDataEntityType(formnumber);
        // Filter columns are built from the entity type and passed through
        // HRPermCommonUtil.removeExtraColumn before the grid receives them.
        List<Map<String, Object>> filterColumns =  EntityTypeUtil.getInstance().getFilterColumns(entityType);
        HRPermCommonUtil.removeExtraColumn(filterColumns, entityType);
        filterGrid.setFilterColumns(filterColumns);
        // An earlier condition is restored only when its JSON is non-empty; otherwise the grid
        // starts blank.
        if(HRStringUtils.isNotEmpty(ruleStr)){
            FilterCondition fc = SerializationUtils.fromJsonString(ruleStr, FilterCondition.class);
            filterGrid.SetValue(fc);
        }
        this.getModel().setValue("conditionname", conditionName);
        this.getView().updateView("filtergridap");
    }

    /**
     * Reads entity runtime metadata by id and logs how many milliseconds the read took.
     */
    private EntityMetadata getRuntimeMetaData(String entityId) {
        long startTime = System.currentTimeMillis();
        EntityMetadata metadata = (EntityMetadata)MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        long endTime = System.currentTimeMillis();
        LOGGER.info("HisCommonFilterService.getRuntimeMetaData excute time " + (endTime - startTime));
        return metadata;
    }

    /**
     * 当过滤字段为按版本选择的历史型基础资料时，设置F7的版本相关参数。
     *
     * @param beforeFilterF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent beforeFilterF7SelectEvent) {
        String fieldName = beforeFilterF7SelectEvent.getFieldName();
        // Field names from the filter grid are dotted paths. The part before the first dot is the
        // top-level field key, so "position.name" gives "position".
        String fieldKey = fieldName.substring(0, fieldName.indexOf("."));
        boolean judegHisModel = judegHisModel(fieldKey);
        // The version parameters are set only for fields that judegHisModel accepts, while
        // isShowUsed is set to false for every field.
        if (judegHisModel) {
            beforeFilterF7SelectEvent.getCustomParams().put("selData", false);
            beforeFilterF7SelectEvent.getCustomParams().put("bsedField", null);
            beforeFilterF7SelectEvent.getCustomParams().put("isShowEffDateControl", true);
            beforeFilterF7SelectEvent.getCustomParams().put("isShowCurrentNumAndName", true);
            beforeFilterF7SelectEvent.getCustomParams().put("isShowDisableData",false);
            beforeFilterF7SelectEvent.getCustomParams().put("effDateFieldType","effDateRange");
            beforeFilterF7SelectEvent.getCustomParams().put("listFilterType","by_version");
        }
        beforeFilterF7SelectEvent.getCustomParams().put("isShowUsed",false);

    }

    /**
     * Returns true only when the loaded metadata contains a HisModelBasedataField with the given
     * key whose selData is "bdversion". Returns false when the metadata or its item list is null,
     * or when no item matches.
     */
    private boolean judegHisModel(String compareFieldName) {
        if (metadata == null) {
            return false;
        }
        List<EntityItem<?>> entityItems = metadata.getItems();
        if(entityItems==null) {
            return false;
        }

        for (EntityItem<?> entityItem : entityItems) {
            boolean isHisFieldAp = entityItem instanceof HisModelBasedataField;
            if (isHisFieldAp && HRStringUtils.equals(entityItem.getKey(), compareFieldName)) {
                HisModelBasedataField hisModelBasedataField = (HisModelBasedataField)entityItem;
                String selData = hisModelBasedataField.getSelData();
                if ("bdversion".equals(selData)) {
                    return true;
                }
            }
        }

        return false;
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // Every F7 list opened from the grid is shown in lookup mode.
        showParameter.setLookUp(true);
    }
}
