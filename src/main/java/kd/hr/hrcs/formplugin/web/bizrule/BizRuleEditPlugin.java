/*
 * Edit form for a business rule. It limits the rule library lookup to the chosen entity, hides
 * some entities from the entity lookup, fills the operation drop-down from the chosen entity's
 * operations and copies the library's field into the rule. The displayed operation field
 * applyoperationshow is filled from applyoperation after binding. setShowFieldNoChanged clears
 * change flags after that copy and before closing, so the form does not report edits the user
 * never made. On close, the parent list view is sent the form's actions so its display updates.
 */
package kd.hr.hrcs.formplugin.web.bizrule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class BizRuleEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);

        // Registering this plugin on both lookups routes the opening of each through
        // beforeF7Select.
        BasedataEdit libEdit = this.getView().getControl("bizrulelibrary");
        libEdit.addBeforeF7SelectListener(this);

        BasedataEdit entityEdit = this.getView().getControl("entity");
        entityEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Builds the combo items before the stored operation is copied into the display field.
        initFieldVal();
        this.getModel().setValue("applyoperationshow", this.getModel().getValue("applyoperation"));
        setShowFieldNoChanged("applyoperationshow");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if (StringUtils.equals(propertyName, "entity")) {
            // Changing the entity clears the library, because the library lookup only offers
            // libraries of the current entity; the operation list is then rebuilt for the new
            // entity.
            this.getModel().setValue("bizrulelibrary", null);
            initFieldVal();
        } else if(StringUtils.equals(propertyName, "bizrulelibrary")){
            Object bizrulelibrary = this.getModel().getValue("bizrulelibrary");
            // Clearing the library also clears field; otherwise the library's field value is
            // copied over.
            if (Objects.isNull(bizrulelibrary)) {
                this.getModel().setValue("field", null);
                return;
            }
            this.getModel().setValue("field", ((DynamicObject)bizrulelibrary).get("field"));
        }
    }

    private void initFieldVal() {
        // The operation field is made mandatory even when no entity is chosen; the combo items are
        // only rebuilt when one is.
        setMustInputOfOperation();
        DynamicObject entity = (DynamicObject)this.getModel().getValue("entity");
        if(entity == null){
            return;
        }
        ComboEdit operationEdit = this.getControl("applyoperationshow");
        operationEdit.setComboItems(initComboFieldVal(entity.getString("number")));
        if(this.getModel().getValue("bizrulelibrary") != null){
            this.getModel().setValue("field", ((DynamicObject)this.getModel().getValue("bizrulelibrary")).getString("field"));
        }
    }

    /**
     * Lists the entity's entity-level operations, skipping keys that end in andnew. Each caption
     * is the name in the current language plus the key, so name Save and key save give Save(save);
     * a name missing in that language is taken from another language, and with no name at all the
     * key stands for it. With no operations the list is empty.
     */
    private List<ComboItem> initComboFieldVal(String entityNumber) {
        List<ComboItem> comboItemList = new ArrayList<>();
        List<Map<String, Object>> operateList = EntityMetadataCache.getDataEntityOperate(entityNumber);
        if (operateList != null && operateList.size() != 0) {
            operateList.stream().forEach((map) -> {
                String operateKey = (String)map.get("key");
                String opTypeId = (String)map.get("type");
                if (OperationTypeCache.isEntityOperation(opTypeId) && !operateKey.endsWith("andnew")) {
                    ComboItem comboItem = new ComboItem();
                    comboItem.setCaption(new LocaleString(new StringBuffer(Objects.toString(LocaleString.fromMap((LinkedHashMap)map.get("name")).getLocaleValue(), operateKey)).append("(").append(operateKey).append(")").toString()));
                    comboItem.setValue(operateKey);
                    comboItemList.add(comboItem);
                }
            });
            return comboItemList;
        } else {
            return comboItemList;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();

        if ("bizrulelibrary".equals(key)) {
            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            DynamicObject entity = (DynamicObject)this.getModel().getValue("entity");
            // The library lookup offers only libraries whose entity number matches the current
            // entity.
            showParameter.getListFilterParameter().setFilter(new QFilter("entity.number", "=", entity == null ? "": entity.getString("number")));
        } else if("entity".equals(key)){
            List<String> numberList = new ArrayList<>(10);
            // Collects every design entity number whose fmasterid differs from a single space, to
            // exclude those entities from the lookup; the try block closes the data set.
            try (DataSet dataSet = DB.queryDataSet("InterQueryMeta", DBRoute.of("sys.meta"),
                    "select fnumber from t_meta_entitydesign where fmasterid != ' '")){
                while (dataSet.hasNext()){
                    numberList.add(dataSet.next().getString("fnumber"));
                }
            }
            // With no such numbers the entity lookup is left unfiltered.
            if (numberList.size()>0) {
                ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(new QFilter("number", "not in", numberList));
            }
        }
    }

    private void setMustInputOfOperation(){
        ComboEdit operationEdit = this.getControl("applyoperationshow");
        operationEdit.setMustInput(true);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Clears the change flags of the stored operation and of field before the form decides
        // whether to prompt.
        setShowFieldNoChanged("applyoperation");

        // 在关掉弹框时更新列表的显示字段
        IFormView parentView = this.getView().getParentView();
        // Only a list parent is sent the form actions; any other parent gets nothing.
        if (parentView instanceof ListView) {
            this.getView().sendFormAction(parentView);
        }
    }

    /**
     * Clears the business-change flag of the named property, and always of field, located by their
     * ordinals in the entity type; both properties must exist in that type.
     */
    private void setShowFieldNoChanged(String field){
        DataEntityState entityState = this.getModel().getDataEntity().getDataEntityState();
        DataEntityPropertyCollection props = this.getModel().getDataEntityType().getProperties();

        //如果不调用这个，则【业务规则方案】列名下会产生连锁反应，改变了【应用操作】的值，【业务规则方案】也被识别为
        //页面发生了变化，从而导致关闭弹框时，弹出提示窗
        entityState.setBizChanged(props.get(field).getOrdinal(), false);

        //切换【业务实体】后，【单据字段】发生变化，系统也会识别为【单据字段】发生变化，此时也需要设置为无变化
        entityState.setBizChanged(props.get("field").getOrdinal(), false);
    }
}
