/*
 * Drives a popup that edits the values of one data-permission dimension of a role and hands the
 * chosen values back to the page that opened it. The caller's custom parameters (controlMap,
 * originalKey, entityNumber, dimensionGroup, currentHRbuCaFunc, mainPageId, dynamicConditionIds,
 * viewStatus) decide the show type: list, tree, teamblock or checkbox. getEntityType and
 * loadCustomControlMetas add the matching properties and controls, onGetControl binds them, and
 * beforeBindData loads the current values from the main page's cached RoleDataPermModel. New
 * choices arrive through afterF7Select, closedCallBack or propertyChanged and are kept in the page
 * cache. getReturnData builds the result rows from that cache, either for the parent on OK or for
 * the helper on a vector click.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRPermServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermDBServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.DynamicControlHelper;
import kd.hr.hrcs.bussiness.util.PermCheckUtil;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;
import kd.sdk.hr.hbp.business.extpoint.permission.role.IRoleDimF7CustomFilterExtPlugin;
import kd.sdk.hr.hbp.business.extpoint.permission.role.ShowBDDimF7EventArgs;
import kd.sdk.hr.hbp.business.extpoint.permission.role.ShowEnumDimListEventArgs;
import kd.sdk.hr.hbp.business.extpoint.permission.role.ShowUnlimitedEventArgs;

/**
 * @Description 动态值多选插件
 */
@ExcludeFromJacocoGeneratedReport
public final class DimValueSelectorPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener, AfterF7SelectListener, IRoleDimF7CustomFilterExtPlugin {

    private static final Log LOGGER = LogFactory.getLog(DimValueSelectorPlugin.class);

    /**
     * Page-cache key for the JSON of the latest F7 or tree-page selection; while it is absent,
     * getReturnData falls back to the values loaded when the form opened.
     */
    private static final String RETURN_DATA = "returnData";
    /**
     * Page-cache key for a JSON list of {id, name} maps, one per ticked enum checkbox; initData
     * seeds it and propertyChanged keeps it current.
     */
    private static final String CHECKBOX_DATA = "checkBoxData";
    /**
     * Name of the runtime multi-basedata property, of its item type and of its field control;
     * onGetControl, afterF7Select and beforeF7Select all match on this key.
     */
    private static final String KEY_BASE_DATA = "basedataid";
    /**
     * Page-cache keys for the snapshot of fixed values and the comma-joined dynamic-condition ids
     * taken by initData; the tree and teamblock branches write the same keys as string literals.
     */
    private static final String KEY_COMMON_ORIGINAL_VALUE = "commonOriginalValue";
    private static final String KEY_DYNAMIC_ORIGINAL_VALUE = "dynamicOriginalValue";
    /**
     * Keys of the flex panels: htmldim holds the html summary that list and checkbox forms hide,
     * and otherdim receives the controls built in loadCustomControlMetas.
     */
    private static final String KEY_HTML_DIM_FLEX = "htmldim";
    private static final String KEY_OTHER_DIM_FLEX = "otherdim";
    /**
     * The entryentity item type of this entity gives the shape of every returned value row, and
     * its number is one of the action ids closedCallBack accepts.
     */
    private static final String DIM_VALUE_ENTITY_NUMBER = "hrcs_permotlazytreef7";

    /**
     * Adds the runtime properties that the dynamic controls bind to. Each controlMap entry whose
     * controlType is checkBoxField becomes a boolean property named after its key and ignored by
     * the database. An entry shown as list whose entity matches the entityNumber parameter becomes
     * the multi-basedata property basedataid. Properties are registered on a clone of the original
     * type. When controlMap is empty, the method returns before any new type is set, and the form
     * keeps its original entity type.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs evt) {


        MainEntityType oldMainType = evt.getOriginalEntityType();
        // Filled from the clone below; the clone, not the original type, is what the event
        // receives.
        MainEntityType newMainType;

        try {
            // clone declares CloneNotSupportedException, which is rewrapped as a KDException so
            // the event handler throws no checked exception.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("HRDataRuleBatchSetting", exp.getMessage()));
        }

        // Keyed by control key; each value is a flat map of strings such as dimShowType,
        // controlType, entityNumber and displayvalue.
        Map<String, Map<String, String>> controlMap = (Map<String, Map<String, String>>) this.getView().getFormShowParameter().getCustomParam("controlMap");
        if (CollectionUtils.isEmpty(controlMap)) {
            return;
        }
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");

        for (Map.Entry<String, Map<String, String>> control : controlMap.entrySet()) {
            String controlKey = control.getKey();
            Map<String, String> controlInfo = control.getValue();
            String showType = controlInfo.get("dimShowType");
            String controlType = controlInfo.get("controlType");
            String dimEntityNumber = controlInfo.get("entityNumber");
            if (HRStringUtils.equals("checkBoxField", controlType)) {
                String displayValue = controlInfo.get("displayvalue");
                BooleanProp booleanProp = new BooleanProp();
                booleanProp.setName(controlKey);
                booleanProp.setDbIgnore(true);
                booleanProp.setDisplayName(new LocaleString(displayValue));
                newMainType.registerSimpleProperty(booleanProp);
            } else if (HRStringUtils.equals(showType, "list") && HRStringUtils.isNotEmpty(entityNumber)
                    && HRStringUtils.equals(dimEntityNumber, entityNumber)) {
                // The item type mirrors a multi-basedata entry: pkid, the basedata reference
                // fbasedataid (displayed and searched by name), and its id column fbasedataid_id.
                MulBasedataProp mulBasedataProp = new MulBasedataProp();
                IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(dimEntityNumber);
                DynamicObjectType itemType = new DynamicObjectType(KEY_BASE_DATA);
                BasedataProp basedataProp = new BasedataProp();
                basedataProp.setComplexType(dataEntityType);
                basedataProp.setName("fbasedataid");
                basedataProp.setDisplayProp("name");
                basedataProp.setEditSearchProp("name");

                PKFieldProp fbasedataIdProp;
                PKFieldProp pkIdProp;
                // The id columns follow the dimension entity's primary key type. A LongProp key
                // gives LongProp columns and any other key gives VarcharProp columns, so the ids
                // set in initData must use the same type.
                if (dataEntityType.getPrimaryKey() instanceof LongProp) {
                    fbasedataIdProp = new LongProp();
                    pkIdProp = new LongProp();
                } else {
                    fbasedataIdProp = new VarcharProp();
                    pkIdProp = new VarcharProp();
                }

                fbasedataIdProp.setName("fbasedataid_id");
                pkIdProp.setName("pkid");
                itemType.addProperty(pkIdProp);
                itemType.addProperty(basedataProp);
                itemType.addProperty(fbasedataIdProp);

                mulBasedataProp.setItemType(itemType);
                mulBasedataProp.setBaseEntityId(dimEntityNumber);
                mulBasedataProp.setName(KEY_BASE_DATA);
                newMainType.registerCollectionProperty(mulBasedataProp);
            }
            // Runs on every iteration with the same clone, so the outcome equals a single call
            // after the loop.
            evt.setNewEntityType(newMainType);
        }

    }

    /**
     * Registers the click listeners for the team-block vector and the OK button, both of which are
     * handled in click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("customteamblockvectorap", "btnok");
    }

    /**
     * Supplies runtime control objects for the properties added in getEntityType, which have no
     * design-time control. basedataid gets a MulBasedataEdit with this plugin as its before and
     * after F7 listener, so that beforeF7Select and afterF7Select fire. Keys starting with cbx,
     * the checkbox properties, get a plain FieldEdit. Any other key keeps the control chosen by
     * the base class.
     */
    @Override
    public void onGetControl(OnGetControlArgs evt) {
        super.onGetControl(evt);
        String evtKey = evt.getKey();
        // basedataid is the only multi-basedata field, so it is the only control that receives F7
        // listeners.
        if (evtKey.equals(KEY_BASE_DATA)) {
            MulBasedataEdit mulBasedataEdit = new MulBasedataEdit();
            mulBasedataEdit.setKey(evtKey);
            mulBasedataEdit.setView(this.getView());
            mulBasedataEdit.addBeforeF7SelectListener(this);
            mulBasedataEdit.addAfterF7SelectListener(this);
            evt.setControl(mulBasedataEdit);
        } else if (evtKey.startsWith("cbx")) {
            FieldEdit fieldEdit = new FieldEdit();
            fieldEdit.setKey(evtKey);
            fieldEdit.setView(this.getView());
            evt.setControl(fieldEdit);
        }

    }

    /**
     * Builds control metadata for the dimension named by originalKey. List dimensions get a
     * multi-select F7 field on the entityNumber entity, with no title and no fuzzy query, that
     * fires update events. Checkbox dimensions get checkbox fields built by DynamicControlHelper
     * from the queried hrcs_dimension record. Only the items of the temporary panel are attached,
     * as children of the existing otherdim container; tree and teamblock add an empty item list.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        String originalKey = (String) ((FormShowParameter) args.getSource()).getCustomParam("originalKey");
        Map<String, Object> controlMap = (Map<String, Object>) ((FormShowParameter) args.getSource()).getCustomParam("controlMap");
        // originalKey must be a key of controlMap; its entry supplies dimShowType and, for
        // checkboxes, the function, the group and the dimension id.
        Map<String, String> dimMap = (Map) controlMap.get(originalKey);
        String entityNumber = (String) ((FormShowParameter) args.getSource()).getCustomParam("entityNumber");
        String dimShowType = dimMap.get("dimShowType");
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey("flexKey");
        if (HRStringUtils.equals("list", dimShowType)) {
            MulBasedataField baseDataEdit = new MulBasedataField();
            baseDataEdit.setId(KEY_BASE_DATA);
            baseDataEdit.setKey(KEY_BASE_DATA);
            baseDataEdit.setOpenFuzzyQuery(false);
            baseDataEdit.setBaseEntityId(entityNumber);
            FieldAp baseDataFieldAp = new FieldAp();
            baseDataFieldAp.setId(KEY_BASE_DATA);
            baseDataFieldAp.setKey(KEY_BASE_DATA);
            baseDataFieldAp.setFireUpdEvt(true);
            baseDataFieldAp.setShowTitle(false);
            baseDataFieldAp.setF7MultipleSelect(true);
            baseDataFieldAp.setField(baseDataEdit);
            // Fixed width of 490px with no right margin, so the field fills the popup row.
            baseDataFieldAp.setWidth(new LocaleString("490px"));
            Margin margin = new Margin();
            margin.setRight("0px");
            Style style = new Style();
            style.setMargin(margin);
            baseDataFieldAp.setStyle(style);
            flexPanelAp.getItems().add(baseDataFieldAp);
        } else if (HRStringUtils.equals("checkbox", dimShowType)) {
            String currentHRbuCaFunc = dimMap.get("currentHRbuCaFunc");
            String dimensionGroup = dimMap.get("dimensionGroup");
            String dimId = dimMap.get("dimId");
            // dimId must be a numeric string, because Long.parseLong throws otherwise.
            DynamicObject dimension = new HRBaseServiceHelper("hrcs_dimension").queryOne(Long.parseLong(dimId));

            // The same controlMap instance is passed to the helper and then stored back into the
            // show parameter, which getEntityType, afterBindData and propertyChanged later read.
            DynamicControlHelper.addCheckBoxField(currentHRbuCaFunc, dimension, flexPanelAp, controlMap, dimensionGroup, new HashMap<>());
            ((FormShowParameter) args.getSource()).setCustomParam("controlMap", controlMap);
        }

        // Only the panel's items are wrapped, under id otherdim, so they are merged into that
        // existing container instead of added as a new panel.
        Map<String, Object> mapHeadMap = new HashMap<>();
        mapHeadMap.put("id", KEY_OTHER_DIM_FLEX);
        mapHeadMap.put("items", flexPanelAp.createControl().get("items"));
        args.getItems().add(mapHeadMap);
    }

    /**
     * List and checkbox forms hide the htmldim panel, because their values are edited in the
     * otherdim controls; checkbox forms also give otherdim 20px top padding and a 66px minimum
     * height through updated control metadata.
     */
    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Map<String, Map<String, String>> controlMap = (Map<String, Map<String, String>>) customParams.get("controlMap");
        String originalKey = (String) this.getView().getFormShowParameter().getCustomParam("originalKey");
        String dimShowType = controlMap.get(originalKey).get("dimShowType");
        // Tree and teamblock forms keep htmldim visible, because initData draws their values there
        // as html.
        if (HRStringUtils.equals("list", dimShowType) || HRStringUtils.equals("checkbox", dimShowType)) {
            this.getView().setVisible(false, KEY_HTML_DIM_FLEX);
            this.getView().updateView(KEY_HTML_DIM_FLEX);
        }
        if (HRStringUtils.equals("checkbox", dimShowType)) {
            Map<String, Object> map = new HashMap<>();
            Map<String, Object> styleMap = new HashMap<>();
            Map<String, Object> paddingMap = new HashMap<>();
            paddingMap.put("t", "20px");
            styleMap.put("p", paddingMap);
            map.put("s", styleMap);
            map.put("minheight", new LocaleString("66px"));
            this.getView().updateControlMetadata(KEY_OTHER_DIM_FLEX, map);
        }
    }

    /**
     * Fills the captions and the initial values before the data is bound.
     */
    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        this.initTips();
        this.initData();
    }

    /**
     * Puts the form caption into two localized tips: the label text, and the caption of the
     * dynacond multi-combo.
     */
    private void initTips() {
        // 提示信息
        String caption = getView().getFormShowParameter().getCaption();
        String tips1 = String.format(ResManager.loadKDString("请选择%1$s范围", "DimValueSelectorPlugin_2", "hrmp-hrcs-formplugin", new Object[0]), caption);
        String tips2 = String.format(ResManager.loadKDString("请选择用户相关的“%1$s”范围", "DimValueSelectorPlugin_3", "hrmp-hrcs-formplugin", new Object[0]), caption);
        ((Label) this.getControl("labelap")).setText(tips1);
        ((MulComboEdit) this.getControl("dynacond")).setCaption(new LocaleString(tips2));
    }

    /**
     * Loads the current values of the edited dimension into the form. Condition choices come from
     * enabled hrcs_dynacond rows whose ids appear in dynamicConditionIds. Values come from the
     * RoleDataPermModel that PermPageCacheUtil reads from the main page: the group named by
     * dimensionGroup, then the DimModel whose dimId equals the fourth '#'-separated part of
     * originalKey. Entries with valueType 2 are dynamic conditions and go to dynacond as
     * comma-joined ids. The other entries are fixed values, shown according to the show type and
     * snapshotted in the page cache.
     */
    private void initData() {
        // A '#'-separated id list; for example, "11#12" becomes [11, 12]. The value must be
        // non-null and every part numeric, because split and Long.parseLong run without checks.
        String dynamicConditionIds = (String) this.getView().getFormShowParameter().getCustomParam("dynamicConditionIds");
        LOGGER.info("Got dynamic condition ids: {}.", dynamicConditionIds);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynacond");
        // Each combo item pairs an enabled condition's name with its id as the value, ordered by
        // condition number.
        List<ComboItem> comboItems = Arrays.stream(serviceHelper.query("id,name", new QFilter[]{
                new QFilter("id", QCP.in, Arrays.stream(dynamicConditionIds.split("#")).map(Long::parseLong).collect(Collectors.toList())),
                new QFilter("enable", QCP.equals, "1")
        }, "number asc")).map(item -> new ComboItem(new LocaleString(item.getString("name")), item.getString("id"))).collect(Collectors.toList());
        MulComboEdit combo = (MulComboEdit) this.getView().getControl("dynacond");
        combo.setComboItems(comboItems);

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Map<String, Map<String, String>> controlMap = (Map<String, Map<String, String>>) customParams.get("controlMap");
        String mainPageId = (String) customParams.get("mainPageId");
        String currentHRbuCaFunc = (String) customParams.get("currentHRbuCaFunc");
        // mainPageId identifies the opening page, whose page cache holds the role's permission
        // data being edited.
        IFormView formView = this.getView().getView(mainPageId);
        PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(formView, false);
        // The RoleDataPermModel of the current function as cached on the main page; the dimension
        // group looked up below must exist in it.
        RoleDataPermModel roleDataPermModel = pageCacheUtil.getDataPerm(currentHRbuCaFunc);
        String originalKey = (String) this.getView().getFormShowParameter().getCustomParam("originalKey");
        String dimShowType = controlMap.get(originalKey).get("dimShowType");
        String groupId = (String) customParams.get("dimensionGroup");
        Map<String, DimGrpModel> dimGroupMap = roleDataPermModel.getDimGroupMap();
        DimGrpModel dimGrpModel = dimGroupMap.get(groupId);
        TreeMap<String, DimModel> dimMap = dimGrpModel.getDimMap();
        // True only when viewStatus is "0"; a missing viewStatus defaults to "1", so
        // writeHtmlControl then draws the read-only frame.
        boolean isEnable = HRStringUtils.equals("0", (String) customParams.getOrDefault("viewStatus", "1"));
        LOGGER.info("Got originalKey: {}, dimShowType: {}, dimMap: {}.", originalKey, dimShowType, dimMap);
        if (HRStringUtils.equals("list", dimShowType)) {
            // 基础资料维度
            String dimId = originalKey.split("#")[3];
            // Any DimModel with a matching dimId is taken; when none matches, the dimension has no
            // values and an empty map is used.
            Map<String, Map<String, Object>> dimValues = dimMap.values().stream().filter(it -> dimId.equals(it.getDimId())).findAny().map(DimModel::getDimValues).orElseGet(HashMap::new);
            // Keeps fixed values that have a non-empty id, keyed by id; on a duplicate id, the
            // first entry wins.
            Map<String, Map<String, Object>> commonDataMap = dimValues.values().stream().filter(dimValue -> HRStringUtils.isNotEmpty(dimValue.get("id")) && !HRStringUtils.equals("2", dimValue.get("valueType"))).collect(Collectors.toMap(it -> it.get("id").toString(), it -> it, (oldValue, newValue) -> oldValue));
            String dimEntityNum = ((MulBasedataProp) this.getModel().getProperty(KEY_BASE_DATA)).getBaseEntityId();
            IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(dimEntityNum);
            // Ids are converted to the key type chosen in getEntityType; for example, keys "100"
            // and "200" become Long[]{100, 200} for a long primary key.
            if (dataEntityType.getPrimaryKey() instanceof LongProp) {
                this.getModel().setValue(KEY_BASE_DATA, commonDataMap.keySet().stream().map(Long::parseLong).toArray(Long[]::new));
            } else {
                this.getModel().setValue(KEY_BASE_DATA, commonDataMap.keySet().toArray(new String[0]));
            }
            this.getView().updateView(KEY_BASE_DATA);
            // Joins the condition ids of valueType 2 entries with commas, so 5 and 7 give "5,7",
            // and no entries give an empty string; getReturnData splits this string back into
            // rows.
            String dynamicConditionId = (String) dimValues.values().stream().filter(dimValue -> HRStringUtils.equals("2", dimValue.get("valueType"))).map(dimValue -> dimValue.get("dynamicCondition")).reduce((acc, item) -> acc + "," + item).orElse("");
            this.getModel().setValue("dynacond", dynamicConditionId);
            // Snapshot that getReturnData uses when the user closes without making a new F7
            // selection.
            this.getPageCache().put(KEY_COMMON_ORIGINAL_VALUE, SerializationUtils.toJsonString(commonDataMap));
            this.getPageCache().put(KEY_DYNAMIC_ORIGINAL_VALUE, dynamicConditionId);
        } else if (HRStringUtils.equals("tree", dimShowType)) {
            // 树形页面
            String dimId = originalKey.split("#")[3];
            // Tree dimensions show their values as html; only entries whose valueType is exactly
            // "1" are drawn, and they keep their original map keys.
            Map<String, Map<String, Object>> dimValues = dimMap.values().stream().filter((it) -> dimId.equals(it.getDimId())).findAny().map(DimModel::getDimValues).orElseGet(HashMap::new);
            Map<String, Map<String, Object>> commonDimValues = dimValues.entrySet().stream().filter((it) -> HRStringUtils.equals("1", (String) ((Map) it.getValue()).get("valueType"))).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldValue, newValue) -> {
                return oldValue;
            }));
            this.writeHtmlControl(commonDimValues, isEnable);
            String dynamicConditionId = (String) dimValues.values().stream().filter((dimValue) -> {
                return HRStringUtils.equals("2", dimValue.get("valueType"));
            }).map((dimValue) -> {
                return dimValue.get("dynamicCondition");
            }).reduce((acc, item) -> {
                return acc + "," + item;
            }).orElse("");
            this.getModel().setValue("dynacond", dynamicConditionId);
            // Like the list branch, this snapshot holds only the fixed entries drawn above; the
            // condition entries go back through dynacond.
            this.getPageCache().put("commonOriginalValue", SerializationUtils.toJsonString(commonDimValues));
            this.getPageCache().put("dynamicOriginalValue", dynamicConditionId);
        } else if (HRStringUtils.equals("teamblock", dimShowType)) {
            // Team-block keys carry the struct project as the fifth '#'-separated part of
            // originalKey, after the dimension id.
            String dimId = originalKey.split("#")[3];
            String structProject = originalKey.split("#")[4];
            Map<String, Map<String, Object>> dimValues = dimMap.values().stream().filter((it) -> dimId.equals(it.getDimId())).findAny().map(DimModel::getDimValues).orElseGet(HashMap::new);
            // Keeps only the fixed values of this struct project. structProject may be stored as a
            // map with an id or as a plain string, so both forms are compared; for example, {id:
            // 88} and "88" both match project 88.
            Map<String, Map<String, Object>> commonDataMap = dimValues.values().stream().filter((dimValue) -> !HRStringUtils.equals("2", dimValue.get("valueType"))).filter((dimValue) -> {
                Object tempStructProject = dimValue.get("structProject");
                if (tempStructProject instanceof Map) {
                    return HRStringUtils.equals(structProject, ((Map<?, ?>) tempStructProject).get("id").toString());
                } else {
                    return HRStringUtils.equals(structProject, dimValue.get("structProject"));
                }
            }).collect(Collectors.toMap((it) -> {
                return it.get("id").toString();
            }, (it) -> {
                return it;
            }, (oldValue, newValue) -> {
                return oldValue;
            }));
            // Team-block values are drawn as html the same way as tree values, keyed by id.
            this.writeHtmlControl(commonDataMap, isEnable);
            // Condition ids are collected only from valueType 2 entries that belong to the same
            // struct project.
            String dynamicConditionId = (String) dimValues.values().stream().filter((dimValue) -> {
                return HRStringUtils.equals("2", dimValue.get("valueType"));
            }).filter((dimValue) -> {
                Object tempStructProject = dimValue.get("structProject");
                if (tempStructProject instanceof Map) {
                    return HRStringUtils.equals(structProject, ((Map<?, ?>) tempStructProject).get("id").toString());
                } else {
                    return HRStringUtils.equals(structProject, dimValue.get("structProject"));
                }
            }).map((dimValue) -> {
                return dimValue.get("dynamicCondition");
            }).reduce((acc, item) -> {
                return acc + "," + item;
            }).orElse("");
            this.getModel().setValue("dynacond", dynamicConditionId);
            this.getPageCache().put("commonOriginalValue", SerializationUtils.toJsonString(commonDataMap));
            this.getPageCache().put("dynamicOriginalValue", dynamicConditionId);
        } else if (HRStringUtils.equals("checkbox", dimShowType)) {
            // Checkbox dimensions map each enum value to a cbx boolean property created in
            // getEntityType.
            String dimId = originalKey.split("#")[3];
            Map<String, Map<String, Object>> dimValues = dimMap.values().stream().filter((item) -> dimId.equals(item.getDimId())).findAny().map(DimModel::getDimValues).orElseGet(HashMap::new);
            // The assigned dimension info holds two parallel lists, enumList and enumIdList; index
            // i pairs an enum value with its id, so both lists must have the same length.
            Map<String, Map<String, Object>> dimInfoMap = pageCacheUtil.getAssignedDimInfo();
            Map<String, Object> dimInfo = dimInfoMap.get(dimId);
            List<String> enumList = (List<String>) dimInfo.get("enumList");
            List<Long> enumIdList = (List<Long>) dimInfo.get("enumIdList");
            List<Map<String, String>> checkboxData = new ArrayList<>();

            for (int index = 0; index < enumList.size(); ++index) {
                String enumVal = enumList.get(index);
                long enumId = enumIdList.get(index);
                Map<String, Object> result = dimValues.get(enumVal);
                // Rebuilds the property key; for example, enum id 3, function f, group g and
                // dimension 9 give "cbx3#f#g#9". Only keys present in controlMap are set on the
                // model.
                String checkBoxId = "cbx" + enumId + "#" + currentHRbuCaFunc + "#" + groupId + "#" + dimId;
                // An enum counts as selected when the dimension's values hold a non-empty entry
                // under that enum value.
                boolean notEmpty = !CollectionUtils.isEmpty(result);
                boolean hasCheckBoxControl = controlMap.containsKey(checkBoxId);
                if (hasCheckBoxControl) {
                    this.getModel().setValue(checkBoxId, notEmpty);
                    this.getView().updateView(checkBoxId);
                }

                if (notEmpty) {
                    Map<String, String> checkboxItem = new HashMap<>();
                    checkboxItem.put("id", enumVal);
                    checkboxItem.put("name", (String) result.get("name"));
                    checkboxData.add(checkboxItem);
                }
            }

            // Seeds checkBoxData with the selected enums, so getReturnData returns them even when
            // nothing is changed; this branch writes no commonOriginalValue.
            this.getPageCache().put("checkBoxData", SerializationUtils.toJsonString(checkboxData));
            String dynamicConditionId = (String) dimValues.values().stream().filter((dimValue) -> HRStringUtils.equals("2", dimValue.get("valueType"))).map((dimValue) -> dimValue.get("dynamicCondition")).reduce((acc, item) -> acc + "," + item).orElse("");
            this.getModel().setValue("dynacond", dynamicConditionId);
        }

    }

    /**
     * A click on a vector runs the helper action chosen by the prefix of originalKey (customvector
     * or customteamblock), passing the current selection as converted by getCheckedValue. The OK
     * button returns the data and closes the form.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Vector) {
            String originalKey = (String) this.getView().getFormShowParameter().getCustomParam("originalKey");
            if (originalKey.startsWith("customvector")) {
                DynamicControlHelper.doCustomVectorAction(originalKey, this.getCheckedValue(), this.getView(), this);
            } else if (originalKey.startsWith("customteamblock")) {
                DynamicControlHelper.doCustomTeamBlockAction(originalKey, this.getCheckedValue(), this.getView(), this);
            }
        } else if (evt.getSource() instanceof Button) {
            String sourceId = ((Button) evt.getSource()).getKey();
            if (sourceId.equals("btnok")) {
                this.closeView();
            }
        }
    }

    /**
     * The data is handed to the parent before the view is closed.
     */
    private void closeView() {
        this.getView().returnDataToParent(this.getReturnData());
        this.getView().close();
    }

    /**
     * Builds the result for the parent: controlId, dimensionNumber, dimId, htmlControlKey,
     * entityNumber, and a collection of rows of the hrcs_permotlazytreef7 entry type. Condition
     * rows (valtype 2) come first, one per non-empty id in dynacond, so "5,,7" yields two rows.
     * Fixed rows (valtype 1) are then taken from the opening snapshot, from checkBoxData, or from
     * the last selection stored in returnData.
     */
    private Map<String, Object> getReturnData() {
        String originalKey = (String) this.getView().getFormShowParameter().getCustomParam("originalKey");
        Map<String, Object> controlMap = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("controlMap");

        Map<String, String> tempMap = (Map<String, String>) controlMap.get(originalKey);
        String dimShowType = tempMap.get("dimShowType");
        Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(3);
        returnData.put("controlId", originalKey);
        returnData.put("dimensionNumber", tempMap.get("dimensionNumber"));
        returnData.put("dimId", tempMap.get("dimId"));
        returnData.put("htmlControlKey", tempMap.get("htmlControlKey"));
        returnData.put("entityNumber", tempMap.get("entityNumber"));

        // Row type shared with closedCallBack, afterF7Select and getCommonOriginalValue, so rows
        // from every source can be mixed in one collection.
        IDataEntityType dataEntityType = ((EntryProp) (EntityMetadataCache.getDataEntityType("hrcs_permotlazytreef7")).getProperty("entryentity")).getItemType();
        DynamicObjectCollection collection = new DynamicObjectCollection();
        String dynaCondId = (String) this.getModel().getValue("dynacond");
        if (HRStringUtils.isNotEmpty(dynaCondId)) {
            for (String id : dynaCondId.split(",")) {
                if (HRStringUtils.isNotEmpty(id)) {
                    DynamicObject dynaItem = (DynamicObject) dataEntityType.createInstance();
                    dynaItem.set("valtype", "2");
                    dynaItem.set("dynacond", id);
                    collection.add(dynaItem);
                }
            }
        }

        // For list, tree and teamblock forms, a missing returnData means no new selection was
        // made; checkbox forms always read checkBoxData.
        if (!HRStringUtils.equals("checkbox", dimShowType) && null == this.getPageCache().get("returnData")) {
            // 1.未重新选择时使用原始值
            collection.addAll(this.getCommonOriginalValue(dataEntityType));
        } else if (HRStringUtils.equals("checkbox", dimShowType)) {
            // 2.选择框类型
            String checkboxDataStr = this.getPageCache().get("checkBoxData");
            if (HRStringUtils.isNotEmpty(checkboxDataStr)) {
                // Each {id, name} map becomes a valtype 1 row; an empty cache string adds no rows.
                List<Map<String, String>> checkboxData = SerializationUtils.fromJsonString(checkboxDataStr, List.class);
                collection.addAll(checkboxData.stream().map((checkboxItem) -> {
                    DynamicObject dynaItem = (DynamicObject) dataEntityType.createInstance();
                    dynaItem.set("valtype", "1");
                    dynaItem.set("id", checkboxItem.get("id"));
                    dynaItem.set("name", checkboxItem.get("name"));
                    return dynaItem;
                }).collect(Collectors.toList()));
            }
        } else {
            // 3.使用重新选择的值
            Map<String, Object> tempReturnData = SerializationUtils.fromJsonString(this.getPageCache().get("returnData"), Map.class);
            // The list of serialized rows stored by afterF7Select or closedCallBack; a missing
            // list adds nothing.
            List<String> commonItems = (List<String>) tempReturnData.get("collection");
            if (null != commonItems) {
                DataEntitySerializer.deserializerFromListString(collection, dataEntityType, commonItems.toArray(new String[0]));
            }
        }

        returnData.put("collection", collection);
        return returnData;
    }

    /**
     * Turns the current return data into a RoleDataPermModel with one group, keyed by the
     * dimensionGroup parameter, holding one DimModel keyed by dimension number with limit "0".
     * Team-block controls key values as id#structProject; for example, htmlControlKey
     * "customhtmlteamblock#a#b#c#88" with id "42" gives "42#88". Other controls key by id alone
     * with structProject "0". On a duplicate key the first row wins, and htmlControlKey must be
     * present in the control's entry.
     */
    private RoleDataPermModel getCheckedValue() {
        Map<String, Object> returnData = this.getReturnData();
        String htmlControlKey = (String) returnData.get("htmlControlKey");
        boolean isTeamBlock = htmlControlKey.startsWith("customhtmlteamblock");
        // For a team block, the struct project is the fifth '#'-separated part of the html control
        // key.
        String structProjectId = isTeamBlock ? htmlControlKey.split("#")[4] : "0";
        DynamicObjectCollection items = (DynamicObjectCollection) returnData.get("collection");

        Map<String, Map<String, Object>> dimValues = items.stream().collect(Collectors.toMap((it) -> {
            return isTeamBlock ? it.getString("id") + "#" + structProjectId : it.getString("id");
        }, (it) -> {
            Map<String, Object> valueMap = Maps.newHashMapWithExpectedSize(2);
            valueMap.put("id", it.getString("id"));
            valueMap.put("name", it.getString("name"));
            valueMap.put("valueType", it.getString("valtype"));
            valueMap.put("dynamicCondition", it.getString("dynacond"));
            valueMap.put("includeSub", it.getBoolean("includesub"));
            valueMap.put("otClassify", structProjectId);
            valueMap.put("currentotclassify", String.valueOf(it.getLong("currentotclassifyid")));
            valueMap.put("structProject", structProjectId);
            valueMap.put("currentstructproject", String.valueOf(it.getLong("currentstructprojectid")));
            return valueMap;
        }, (oldValue, newValue) -> {
            return oldValue;
        }));
        DimModel dimModel = new DimModel();
        dimModel.setDimId((String) returnData.get("dimId"));
        dimModel.setDimNumber((String) returnData.get("dimensionNumber"));
        dimModel.setLimit("0");
        dimModel.setDimValues(dimValues);
        TreeMap<String, DimModel> dimMap = new TreeMap<>();
        dimMap.put((String) returnData.get("dimensionNumber"), dimModel);
        DimGrpModel grpModel = new DimGrpModel();
        grpModel.setDimMap(dimMap);

        Map<String, DimGrpModel> dimGroupMap = new HashMap<>();
        dimGroupMap.put(((String) this.getView().getFormShowParameter().getCustomParam("dimensionGroup")), grpModel);
        RoleDataPermModel permModel = new RoleDataPermModel();
        permModel.setDimGroupMap(dimGroupMap);
        return permModel;
    }

    /**
     * Takes the results of the tree F7 pages, identified by action id hrcs_permotlazytreef7 or
     * hrcs_permcommontreef7. The html summary is redrawn from the returned rows. Rows from any
     * entity other than hrcs_permotlazytreef7 are copied into that entry type as valtype 1, with
     * zero current ids and their includesub flag. The collection is then serialized and the whole
     * returned map is stored as returnData. A null result leaves the cache unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (HRStringUtils.equals(DIM_VALUE_ENTITY_NUMBER, actionId) || HRStringUtils.equals("hrcs_permcommontreef7", actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            LOGGER.info("Got returnData: {}.", closedCallBackEvent.getReturnData());
            if (null != returnData) {
                IDataEntityType dataEntityType = ((EntryProp) (EntityMetadataCache.getDataEntityType(DIM_VALUE_ENTITY_NUMBER)).getProperty("entryentity")).getItemType();
                DynamicObjectCollection collection = (DynamicObjectCollection) returnData.get("collection");
                Map<String, Map<String, Object>> dataMap = Maps.newHashMapWithExpectedSize(collection.size());
                String controlKey = (String) returnData.get("htmlControlKey");
                this.writeHtmlControl4CloseCallback(controlKey, collection, dataMap);

                String treeListEntityId = "";

                try {
                    // The root entity type names the page the rows came from; when it cannot be
                    // read, the treeListEntityId entry of the returned map is used instead.
                    treeListEntityId = collection.getRootEntityType().getName();
                } catch (Exception e) {
                    LOGGER.error("Got error when get treeListEntityId.", e);
                    treeListEntityId = (String) returnData.get("treeListEntityId");
                }

                if (!HRStringUtils.equals(DIM_VALUE_ENTITY_NUMBER, treeListEntityId)) {
                    List<DynamicObject> items = collection.stream().map((it) -> {
                        DynamicObject item = (DynamicObject) dataEntityType.createInstance();
                        item.set("valtype", "1");
                        item.set("id", it.getString("id"));
                        item.set("name", it.getString("name"));
                        item.set("currentotclassifyid", 0L);
                        item.set("currentstructprojectid", 0L);
                        item.set("includesub", it.getBoolean("includesub"));
                        return item;
                    }).collect(Collectors.toList());
                    collection = new DynamicObjectCollection();
                    collection.addAll(items);
                }

                // Serialized rows survive the JSON page cache and are restored with
                // deserializerFromListString in getReturnData.
                returnData.put("collection", DataEntitySerializer.serializerToListString(dataEntityType, collection, new DataEntitySerializerOption()));
                this.getPageCache().put("returnData", SerializationUtils.toJsonString(returnData));
            }
        }
    }

    /**
     * Restricts the F7 list of the basedataid field before it opens, according to the entity.
     * bos_org receives the dimension's hrbu.id as orgFuncId. haos_adminorghrf7 receives a struct
     * project list and, for users whose group level is outside 0 to 2, an org filter.
     * hbss_empgroup is filtered by currentHRbuCaFunc. Other entities may be limited to the
     * functions the user administers. Afterwards, extension plugins can add their own filters.
     */
    @ExcludeFromJacocoGeneratedReport
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        String currentHRbuCaFunc = (String) this.getView().getFormShowParameter().getCustomParam("currentHRbuCaFunc");
        if (fieldKey.equals(KEY_BASE_DATA) && evt.getSource() instanceof MulBasedataEdit) {
            // System switch; when it is false, the base-data and control-function branches below
            // add no range filter.
            boolean adminScopeSwitch = PermCheckUtil.getSysParamLimitAssignDimRange();
            ((ListShowParameter) evt.getFormShowParameter()).setShowUsed(false);
            String entityNumber = ((MulBasedataProp) ((MulBasedataEdit) evt.getSource()).getProperty()).getBaseEntityId();
            // The entity number comes from the runtime property, which getEntityType set to the
            // dimension's entity.
            if ("bos_org".equalsIgnoreCase(entityNumber)) {
                String originalKey = (String) getView().getFormShowParameter().getCustomParam("originalKey");
                Map<String, Object> controlMap = (Map<String, Object>) getView().getFormShowParameter().getCustomParam("controlMap");
                Map<String, String> dimMap = (Map<String, String>) controlMap.get(originalKey);
                Long dimensionId = Long.parseLong(dimMap.get("dimId"));
                HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dimension");
                // orgFuncId is set only when the dimension record is found.
                Optional.ofNullable(helper.queryOne("hrbu.id", dimensionId)).ifPresent(item -> evt.getFormShowParameter().setCustomParam("orgFuncId", item.getString("hrbu.id")));
            } else if ("haos_adminorghrf7".equals(entityNumber)) {
                // A single-element struct project list; it is passed to the list page as JSON and
                // used in both queries below.
                long structProjectId = 1010L;
                List<Long> structProjects = Lists.newArrayList(structProjectId);
                evt.getFormShowParameter().setCustomParam("struct_project_ids", SerializationUtils.toJsonString(structProjects));
                long level = HRPermServiceHelper.getUserGroupMinLevel();
                // Here negative levels and levels above 2 are filtered; levels 0 to 2 see the list
                // unfiltered.
                if (level < 0L || level > 2L) {
                    Set<Long> nodeIds = new HashSet(HRPermServiceHelper.getAdminGroupOrgTeams(structProjects));
                    // ORs one prefix condition per long number of the orgs in the user's admin
                    // group teams; for example, "001002" gives structlongnumber like "001002%".
                    // With no orgs, the filter becomes 1!=1 and matches nothing.
                    QFilter structLongNumberFilter = (QFilter) Arrays.stream(PermDBServiceHelper.adminOrgStructDBService.query("structlongnumber", new QFilter[]{new QFilter("adminorg.id", QCP.in, nodeIds), new QFilter("structproject.id", QCP.equals, structProjectId), HRPermCommonUtil.buildCurDataQFilter()})).map((it) -> new QFilter("structlongnumber", QCP.like, it.getString("structlongnumber") + "%")).reduce((acc, item) -> {
                        return acc.or(item);
                    }).orElseGet(() -> QFilter.of("1!=1"));
                    // Resolves the prefix filter to admin org ids in the same project, limited by
                    // the current-data filter, and restricts the F7 rows to those ids.
                    Set<Long> newNodeIds = Arrays.stream(PermDBServiceHelper.adminOrgStructDBService.query("adminorg.id", new QFilter[]{structLongNumberFilter, new QFilter("structproject.id", QCP.equals, structProjectId), HRPermCommonUtil.buildCurDataQFilter()})).map((it) -> it.getLong("adminorg.id")).collect(Collectors.toSet());
                    evt.getCustomQFilters().add(new QFilter("id", QCP.in, newNodeIds));
                    LOGGER.info("Got haos_adminorghrf7 filter params with nodeIds:[{}], newNodeIds:[{}].", nodeIds, newNodeIds);
                }
            } else if ("hbss_empgroup".equalsIgnoreCase(entityNumber)) {
                ListShowParameter lsp = (ListShowParameter) evt.getFormShowParameter();
                // currentHRbuCaFunc must be numeric, because Long.valueOf throws otherwise.
                QFilter filter = new QFilter("bussinessfield.controlfuntype", QCP.in, Long.valueOf(currentHRbuCaFunc));
                lsp.getListFilterParameter().getQFilters().add(filter);
            } else {
                long level = HRPermServiceHelper.getUserGroupMinLevel();
                // Only level -1 or a level above 2 is restricted here; other negative levels are
                // not, unlike in the haos_adminorghrf7 branch.
                boolean auth = -1L == level || level > 2L;
                List<Long> adminGroupFunList = new ArrayList<>(10);
                if (auth) {
                    MainEntityType mainEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
                    LOGGER.info("Got permission control type control function: {}, dimension: {}, data dimension: {}.", mainEntityType.getPermissionControlType().isControlFunction(), mainEntityType.getPermissionControlType().getDimension(), mainEntityType.getPermissionControlType().getDataDimension());
                    String mainEntityInheritPath = mainEntityType.getInheritPath();
                    LOGGER.info("Got inherit path: {} with entity: {}.", mainEntityInheritPath, entityNumber);
                    HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_entitymeta");
                    // The inheritance path is a comma-separated list of entity meta ids, resolved
                    // to entity numbers so the base-org template can be detected.
                    QFilter entityQFilter = new QFilter("id", QCP.in, Arrays.stream(mainEntityInheritPath.split(",")).collect(Collectors.toList()));
                    DynamicObject[] dys = helper.queryOriginalArray("number", new QFilter[]{entityQFilter});
                    Set<String> entityNumbers = Arrays.stream(dys).map((dy) -> dy.getString("number")).collect(Collectors.toSet());
                    LOGGER.info("Got parent entity numbers: {} with entity: {}.", entityNumbers, entityNumber);
                    // Entities inheriting bos_baseorgtpl are limited by BaseDataServiceHelper's
                    // filter for the admin group functions of the main org's org function. A null
                    // filter, a missing org function or a missing main org each add 1 != 1, so the
                    // list is empty.
                    if (entityNumbers.contains("bos_baseorgtpl")) {
                        // 基础资料业务单元控制
                        LOGGER.info("Enter control base data.");
                        if (adminScopeSwitch) {
                            String property = mainEntityType.getMainOrg();
                            if (HRStringUtils.isNotEmpty(property)) {
                                // A missing org function becomes "0", which is treated as having
                                // no function.
                                long buFunc = Long.parseLong((String) Optional.ofNullable(((OrgProp) mainEntityType.getProperty(property)).getOrgFunc()).orElse("0"));
                                if (0L != buFunc) {
                                    adminGroupFunList = HRPermServiceHelper.getAdminGroupFunc(buFunc);
                                    QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter(entityNumber, adminGroupFunList, true);
                                    if (null == qFilter) {
                                        LOGGER.info("Base data filter is null.");
                                        evt.getCustomQFilters().add(QFilter.of(" 1 != 1"));
                                    } else {
                                        LOGGER.info("Base data filter is not null.");
                                        evt.getCustomQFilters().add(qFilter);
                                    }
                                } else {
                                    LOGGER.info("Main org's[{}] org func is null.", property);
                                    evt.getCustomQFilters().add(QFilter.of(" 1 != 1"));
                                }
                            } else {
                                LOGGER.info("Main org is null with entity:{}.", entityNumber);
                                evt.getCustomQFilters().add(QFilter.of(" 1 != 1"));
                            }
                        } else {
                            LOGGER.info("Skip base data permission control with adminScopeSwitch false.");
                        }
                    } else if (mainEntityType.getPermissionControlType().isControlFunction()) {
                        // 通用单据控制
                        if (adminScopeSwitch) {
                            String property = mainEntityType.getMainOrg();
                            LOGGER.info("Got main org:{}.", property);
                            // Without a main org, a DIM_ORG-controlled entity uses its data
                            // dimension field instead; if both are empty, no filter is added.
                            if (HRStringUtils.isEmpty(property) && HRStringUtils.equals("DIM_ORG", mainEntityType.getPermissionControlType().getDimension())) {
                                property = mainEntityType.getPermissionControlType().getDataDimensionField();
                            }
                            if (HRStringUtils.isNotEmpty(property)) {
                                // The org property is cast to OrgProp without a check, so it must
                                // be an org field.
                                long buFunc = Long.parseLong((String) Optional.ofNullable(((OrgProp) mainEntityType.getProperty(property)).getOrgFunc()).orElse("0"));
                                adminGroupFunList = HRPermServiceHelper.getAdminGroupFunc(buFunc);
                                if (null == adminGroupFunList || adminGroupFunList.isEmpty()) {
                                    LOGGER.info("Got empty adminGroupFunList.");
                                    evt.getCustomQFilters().add(QFilter.of(" 1 != 1"));
                                } else {
                                    // Limits the org property to the administered functions; a
                                    // null or empty function list adds 1 != 1 instead.
                                    evt.getCustomQFilters().add(new QFilter(property, QCP.in, adminGroupFunList));
                                }
                            }
                        } else {
                            LOGGER.info("Skip bu dim permission control with adminScopeSwitch false.");
                        }
                    } else {
                        LOGGER.info("{} permission control type is not control function.", entityNumber);
                    }
                }

                LOGGER.info("Got admin group fun list:{}.", adminGroupFunList);
            }

            LOGGER.info("Got custom filters:{}.", evt.getCustomQFilters());
            // The dimension id is the fourth '#'-separated part of originalKey, as in initData.
            String dimId = ((String) this.getView().getFormShowParameter().getCustomParam("originalKey")).split("#")[3];
            // Extension plugins for the named extension point run through callAfter with the
            // event, the function and the dimension id, so they can change the filters just built.
            HRPluginProxy<IRoleDimF7CustomFilterExtPlugin> proxy = new HRPluginProxy(this, IRoleDimF7CustomFilterExtPlugin.class, "kd.hr.hrcs.formplugin.web.perm.role.component.CustomCtrlPlugin#beforeF7Select", null);
            ShowBDDimF7EventArgs eventArgs = new ShowBDDimF7EventArgs();
            eventArgs.setCurrentHRbuCaFunc(currentHRbuCaFunc);
            eventArgs.setEvt(evt);
            eventArgs.setDimId(dimId);
            proxy.callAfter((plugin) -> {
                plugin.beforeShowBDDimF7(eventArgs);
                return null;
            });
            LOGGER.info("Got last custom filters:{}.", evt.getCustomQFilters());
        }
    }

    /**
     * Turns the rows chosen in the basedataid F7 into valtype 1 rows with includesub false and
     * zero current ids, and stores them serialized as returnData, replacing any earlier selection.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent event) {
        Object element = event.getSource();
        if (element instanceof MulBasedataEdit && HRStringUtils.equals(KEY_BASE_DATA, ((MulBasedataEdit) element).getKey())) {
            DynamicObjectCollection collection = new DynamicObjectCollection();
            IDataEntityType dataEntityType = ((EntryProp) (EntityMetadataCache.getDataEntityType("hrcs_permotlazytreef7")).getProperty("entryentity")).getItemType();
            List<DynamicObject> items = event.getListSelectedRowCollection().stream().map((it) -> {
                DynamicObject item = (DynamicObject) dataEntityType.createInstance();
                item.set("valtype", "1");
                // The primary key is stored as a string, whatever its original type.
                item.set("id", it.getPrimaryKeyValue().toString());
                item.set("name", it.getName());
                item.set("currentotclassifyid", 0L);
                item.set("currentstructprojectid", 0L);
                item.set("includesub", false);
                return item;
            }).collect(Collectors.toList());
            collection.addAll(items);
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("collection", DataEntitySerializer.serializerToListString(dataEntityType, collection, new DataEntitySerializerOption()));
            // Same JSON layout that closedCallBack writes, so getReturnData reads both sources the
            // same way.
            this.getPageCache().put(RETURN_DATA, SerializationUtils.toJsonString(returnData));
        }
    }

    /**
     * Keeps checkBoxData in step with the cbx checkboxes; properties absent from controlMap are
     * only logged. Ticking a box adds an {id, name} map taken from the control's value and
     * displayvalue, and clearing it removes every item with that id.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        String property = evt.getProperty().getName();
        Map<String, Map<String, Object>> controlMap = (Map<String, Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam("controlMap");
        Map<String, Object> control = (Map<String, Object>) controlMap.get(property);
        if (Objects.isNull(control)) {
            LOGGER.info("Can not get control[{}].", property);
        } else {
            if (property.startsWith("cbx")) {
                Boolean checkboxValue = (Boolean) this.getView().getModel().getValue(property);
                String checkboxId = (String) control.get("value");
                String checkboxName = (String) control.get("displayvalue");
                List<Map<String, String>> checkBoxItems;
                String checkBoxDataStr = this.getPageCache().get("checkBoxData");
                // An empty cache starts as "[]", so the list can always be parsed and changed.
                if (HRStringUtils.isEmpty(checkBoxDataStr)) {
                    this.getPageCache().put("checkBoxData", SerializationUtils.toJsonString(new ArrayList<>()));
                    checkBoxDataStr = this.getPageCache().get("checkBoxData");
                }

                checkBoxItems = SerializationUtils.fromJsonString(checkBoxDataStr, List.class);
                if (checkboxValue) {
                    Map<String, String> item = new HashMap<>();
                    item.put("id", checkboxId);
                    item.put("name", checkboxName);
                    checkBoxItems.add(item);
                } else {
                    // Removes by id, so an enum added more than once is cleared in a single step.
                    checkBoxItems.removeIf((checkBoxItem) -> HRStringUtils.equals(checkboxId, (String) checkBoxItem.get("id")));
                }

                this.getPageCache().put("checkBoxData", SerializationUtils.toJsonString(checkBoxItems));
            }

        }
    }

    /**
     * Redraws the html summary from rows returned by a tree page. Each name is HTML-escaped and
     * followed by the include-children text when includesub is set, then by a full-width
     * semicolon, in both the content and the title tooltip. It also fills dataMap with id, name,
     * includeSub and, for team-block controls, the struct project from the fifth '#' part of
     * htmlControlKey. A null or empty collection gives an empty frame.
     */
    @ExcludeFromJacocoGeneratedReport
    private void writeHtmlControl4CloseCallback(String htmlControlKey, DynamicObjectCollection collection, Map<String, Map<String, Object>> dataMap) {
        String includeChildrenText = ResManager.loadKDString("（包含下级）", "DimValueSelectorPlugin_1", "hrmp-hrcs-formplugin", new Object[0]);
        StringBuilder title = new StringBuilder();
        StringBuilder sb = new StringBuilder();
        sb.append("<div class=\"item\">");
        if (null != collection && !collection.isEmpty()) {
            for (DynamicObject dynamicObject : collection) {
                Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(2);
                String orgName = dynamicObject.getString("name");
                String orgId = dynamicObject.getString("id");
                // includesub is tested for presence first, because rows from other entities may
                // lack the property.
                boolean containIncludeSubKey = dynamicObject.containsProperty("includesub");
                boolean include = containIncludeSubKey && dynamicObject.getBoolean("includesub");
                // 构造html内容
                sb.append("<div class=\"itemtext\">").append(escapeHtml(orgName)).append(include ? includeChildrenText : "").append("</div>");
                title.append(escapeHtml(orgName)).append(include ? includeChildrenText : "");
                if (dynamicObject.getBoolean("includeSub")) {
                    tempMap.put("includeSub", Boolean.TRUE);
                } else {
                    tempMap.put("includeSub", Boolean.FALSE);
                }

                if (htmlControlKey.startsWith("customhtmlteamblock")) {
                    tempMap.put("otClassify", htmlControlKey.split("#")[4]);
                    tempMap.put("currentotclassify", String.valueOf(dynamicObject.getLong("currentotclassifyid")));
                    tempMap.put("structProject", htmlControlKey.split("#")[4]);
                    tempMap.put("currentstructproject", String.valueOf(dynamicObject.getLong("currentstructprojectid")));
                }
                // 构造值集合
                sb.append('；');
                title.append('；');
                tempMap.put("id", orgId);
                tempMap.put("name", orgName);
                Object struct = tempMap.get("structProject");
                if (Objects.nonNull(struct)) {
                    // For example, id "42" in a team-block control with project "88" is stored
                    // under "42#88"; without a project, it is stored under "42".
                    dataMap.put(orgId + "#" + struct, tempMap);
                } else {
                    dataMap.put(orgId, tempMap);
                }
            }
        }

        sb.append("</div>");
        // The tooltip repeats the visible text without markup; for example, names A and B give the
        // title "A；B；".
        String htmlContent = String.format("<div class=\"hrcs_datapermcontainer\" title=\"%s\">%s</div>", title, sb);
        Html html = (Html) this.getControl("htmlap");
        html.setConent(htmlContent);
    }

    /**
     * Draws the opening values as html in the same format as writeHtmlControl4CloseCallback,
     * skipping empty keys. Entries with valueType 2 and a condition id show the hrcs_dynacond
     * name, or "-" when it is not found, and never the include-children text; one query runs per
     * such entry. A missing valueType counts as "1" and a missing includeSub as false. When
     * isEnable is false, the container gets the readonly class.
     */
    private void writeHtmlControl(Map<String, Map<String, Object>> dataMap, Boolean isEnable) {
        String includeChildrenText = ResManager.loadKDString("（包含下级）", "DimValueSelectorPlugin_1", "hrmp-hrcs-formplugin", new Object[0]);
        StringBuilder title = new StringBuilder();
        StringBuilder sb = new StringBuilder();
        sb.append("<div class=\"item\">");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynacond");
        for (Map.Entry<String, Map<String, Object>> dataEntry : dataMap.entrySet()) {
            String key = dataEntry.getKey();
            if (HRStringUtils.isEmpty(key)) {
                continue;
            }

            Map<String, Object> orgInfo = dataEntry.getValue();
            String orgName = (String) orgInfo.get("name");
            boolean isDynaCondition = false;
            if (HRStringUtils.equals("2", (String) dataEntry.getValue().getOrDefault("valueType", "1"))) {
                String dynaConditionId = (String) dataEntry.getValue().get("dynamicCondition");
                if (HRStringUtils.isNotEmpty(dynaConditionId)) {
                    orgName = (String) Optional.ofNullable(serviceHelper.queryOne(dynaConditionId)).map((it) -> it.getString("name")).orElse("-");
                    isDynaCondition = true;
                }
            }

            // includeSub must be a Boolean when present, because it is cast directly.
            boolean include = (Boolean) orgInfo.getOrDefault("includeSub", false);
            // 构造显示内容
            sb.append("<div class=\"itemtext\">").append(escapeHtml(orgName)).append(include && !isDynaCondition ? includeChildrenText : "").append("</div>");
            title.append(escapeHtml(orgName)).append(include && !isDynaCondition ? includeChildrenText : "");

            // 构造title
            sb.append('；');
            title.append('；');
        }

        sb.append("</div>");
        String htmlFrame = isEnable ? "<div class=\"hrcs_datapermcontainer\" title=\"%s\">%s</div>" : "<div class=\"hrcs_datapermcontainer readonly\" title=\"%s\">%s</div>";
        String htmlContent = String.format(htmlFrame, title, sb);
        Html html = (Html) this.getControl("htmlap");
        html.setConent(htmlContent);
    }

    // 名称写入html内容和title属性前进行转义
    private static String escapeHtml(String text) {
        // Null passes through, and StringBuilder.append then writes "null". & is replaced first so
        // that the entities added by later replacements are not escaped again; for example, '<'
        // becomes "&lt;", not "&amp;lt;".
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Rebuilds rows from the commonOriginalValue snapshot written by initData, all marked valtype
     * 1, copying id, name, current classify, current project and includeSub; with no snapshot, it
     * returns an empty list.
     */
    private List<DynamicObject> getCommonOriginalValue(IDataEntityType dataEntityType) {
        String commonOriginalValueStr = this.getPageCache().get("commonOriginalValue");
        if (HRStringUtils.isNotEmpty(commonOriginalValueStr)) {
            // Keys of the snapshot are not used; each value map carries its own id.
            Map<String, Map<String, String>> commonDataMap = SerializationUtils.fromJsonString(commonOriginalValueStr, Map.class);
            return commonDataMap.values().stream().map((it) -> {
                DynamicObject item = (DynamicObject) dataEntityType.createInstance();
                item.set("valtype", "1");
                item.set("id", it.get("id"));
                item.set("name", it.get("name"));
                item.set("currentotclassifyid", it.get("currentotclassify"));
                item.set("currentstructprojectid", it.get("currentstructproject"));
                item.set("includesub", it.get("includeSub"));
                return item;
            }).collect(Collectors.toList());
        } else {
            return new ArrayList<>();
        }
    }


    /**
     * Empty hook of IRoleDimF7CustomFilterExtPlugin; this instance is handed to HRPluginProxy in
     * beforeF7Select, and the filtering is left to the extension plugins called through the proxy.
     */
    @Override
    public void beforeShowBDDimF7(ShowBDDimF7EventArgs eventArgs) {

    }

    public void beforeShowEnumDimList(ShowEnumDimListEventArgs eventArgs) {

    }

    /**
     * Does nothing; no method of this class calls the unlimited-checkbox hook.
     */
    @Override
    public void beforeShowUnlimitedCheckBox(ShowUnlimitedEventArgs eventArgs) {

    }
}
