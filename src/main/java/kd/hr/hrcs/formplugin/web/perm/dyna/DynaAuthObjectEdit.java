/*
 * Edit plugin for a dynamic-permission authorization object whose source code decides which fields
 * are shown. afterBindData and propertyChanged both route the source value through
 * applyFieldVisibility. When the source is bill data, they also fill the user-field dropdown from
 * the chosen business object's metadata through resetFieldComboItems. registerListener hooks
 * beforeF7Select on entitytype, which limits the selector to bill-form models. The dropdown only
 * ever offers properties that are base-data references to bos_user.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @Description 动态权限授权对象
 */
public final class DynaAuthObjectEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    private static final String FIELD_ENTITYTYPE = "entitytype";
    private static final String FIELD_USERFIELD = "userfield";
    private static final String FIELD_AUTHOBJECTSRC = "authobjectsrc";
    private static final String FIELD_MSERVICEAPP = "mserviceapp";
    private static final String FIELD_MSERVICECLASS = "mserviceclass";

    /**
     * Source codes: "1" is change information, "2" is bill data and "3" is a microservice, as the
     * branches of applyFieldVisibility show.
     */
    private static final String AUTHOBJECTSRC_CHANGE = "1";
    private static final String AUTHOBJECTSRC_BILL = "2";
    private static final String AUTHOBJECTSRC_MSERVICE = "3";
    /**
     * Base entity id that marks a property as a user reference eligible for the user-field
     * dropdown.
     */
    private static final String ENTITY_BOS_USER = "bos_user";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // 注册关联业务对象的F7事件
        BasedataEdit assignActionBd = this.getControl(FIELD_ENTITYTYPE);
        assignActionBd.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The source is read after binding, so visibility matches the stored record when an
        // existing object is opened.
        String authObjSrc = (String) getModelVal(FIELD_AUTHOBJECTSRC);
        applyFieldVisibility(authObjSrc);
        // 如果是单据数据对象的情况，需要初始化用户标识字段的下拉备选项
        if (AUTHOBJECTSRC_BILL.equals(authObjSrc)) {
            DynamicObject entityTypeDyo = (DynamicObject) getModelVal(FIELD_ENTITYTYPE);
            // With no business object chosen yet, the dropdown keeps whatever items it already
            // has.
            if (entityTypeDyo != null) {
                String entityNumber = entityTypeDyo.getString("number");
                resetFieldComboItems(entityNumber);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String chgProp = args.getProperty().getName();
        if (FIELD_AUTHOBJECTSRC.equals(chgProp)) {
            // 如果是授权对象来源有改变
            ChangeData changeSet = args.getChangeSet()[0];
            String newSrc = (String) changeSet.getNewValue();
            // Only visibility changes here; values already entered in fields that become hidden
            // stay in the model.
            applyFieldVisibility(newSrc);
        } else if (FIELD_ENTITYTYPE.equals(chgProp)) {
            // 如果是业务对象有改变
            ChangeData changeSet = args.getChangeSet()[0];
            Object newValue = changeSet.getNewValue();
            // A cleared business object arrives as a non-DynamicObject value, and the dropdown is
            // then emptied.
            if (newValue instanceof DynamicObject) {
                DynamicObject entityTypeDyo = (DynamicObject) newValue;
                String entityNumber = entityTypeDyo.getString("number");
                resetFieldComboItems(entityNumber);
            } else {
                ((ComboEdit) this.getControl(FIELD_USERFIELD)).setComboItems(new ArrayList<ComboItem>());
            }
        }
    }

    /**
     * 根据授权对象来源，控制业务对象、用户标识字段及微服务相关字段的可见性
     *
     * @param authObjSrc 授权对象来源
     */
    private void applyFieldVisibility(String authObjSrc) {
        // Null or any unknown source falls into the final branch and shows all four fields.
        if (AUTHOBJECTSRC_CHANGE.equals(authObjSrc)) {
            // 如果是变更信息时，全部隐藏
            getView().setVisible(false, FIELD_ENTITYTYPE, FIELD_USERFIELD, FIELD_MSERVICEAPP, FIELD_MSERVICECLASS);
        } else if (AUTHOBJECTSRC_BILL.equals(authObjSrc)) {
            getView().setVisible(false, FIELD_MSERVICEAPP, FIELD_MSERVICECLASS);
            getView().setVisible(true, FIELD_ENTITYTYPE, FIELD_USERFIELD);
        } else if (AUTHOBJECTSRC_MSERVICE.equals(authObjSrc)) {
            getView().setVisible(true, FIELD_MSERVICEAPP, FIELD_MSERVICECLASS);
            getView().setVisible(false, FIELD_ENTITYTYPE, FIELD_USERFIELD);
        } else {
            // 如果不满足以上情况，先全部可见，让操作员选择
            getView().setVisible(true, FIELD_ENTITYTYPE, FIELD_USERFIELD, FIELD_MSERVICEAPP, FIELD_MSERVICECLASS);
        }
    }

    /**
     * 根据业务对象实体根元数据，重置用户标识字段的下拉项备选数据
     * 只处理基础资料属性，并且基资料的实体编码为用户时
     *
     * @param entityNumber 实体编码
     */
    private void resetFieldComboItems(final String entityNumber) {
        // Only the top-level properties of the main entity are scanned. For example, an entity
        // with base-data properties creator (to bos_user) and org (to another entity) yields one
        // item, with creator's display name as caption and "creator" as value.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        List<ComboItem> comboItemList = new ArrayList<>(10);
        for (IDataEntityProperty property : properties) {
            if (!(property instanceof BasedataProp)) {
                continue;
            }
            BasedataProp basedataProp = (BasedataProp) property;
            String baseEntityId = basedataProp.getBaseEntityId();
            if (ENTITY_BOS_USER.equals(baseEntityId)) {
                comboItemList.add(new ComboItem(property.getDisplayName(), property.getName()));
            }
        }
        ComboEdit comboEdit = (ComboEdit) this.getControl(FIELD_USERFIELD);
        // The new items replace the old list, so choices from a previously selected business
        // object disappear.
        comboEdit.setComboItems(comboItemList);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propertyName = evt.getProperty().getName();
        if (HRStringUtils.equals(FIELD_ENTITYTYPE, propertyName)) {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            // 只能选择单据类型的业务对象
            showParameter.getListFilterParameter().setFilter(new QFilter("modeltype", "=", "BillFormModel"));
        }
    }
}
