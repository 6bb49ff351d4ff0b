/*
 * Backs the edit form where business objects (groups in "fieldgroupentry") and their fields (rows
 * in "fieldentry") are set up for a coordination scene. Adding a group opens an entity picker, and
 * its callback inserts a group row with a generated alias. Adding fields opens a field list built
 * from the selected entity's metadata, and the chosen rows are copied into "fieldentry". That
 * field list is cached in the page cache under the group's alias and is read again to lock cells.
 * Deleting a user group needs a confirmation and then a second "deletegroup" call, and every
 * deletion is checked against the rule-engine service for references.
 */
package kd.hr.hrcs.formplugin.web.coordination;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.ruleengine.utils.ParamsUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.common.constants.coordination.CoordBizObjConstants;

/**
 * Callback ids and the delete confirm id are also written inline as literals in the methods below,
 * so changing one of these constants alone does not change behaviour.
 */
public final class CoordBizFieldEdit extends HRDataBaseEdit implements CoordBizObjConstants, BeforeF7SelectListener, RowClickEventListener {
    private static final Log LOGGER = LogFactory.getLog(CoordBizFieldEdit.class);
    private static final String CALLBACK_KEY_BASEDATA_F7 = "entityobject_f7";
    private static final String CALLBACK_KEY_BASEDATAFIELD_F7 = "entityfield_f7";
    private static final String CALLBACK_KEY_DELETE_BASEDATA = "deletebasedata";
    /**
     * Keyed by the data entity type name, it gives the fixed alias prefix for known forms;
     * genAlias falls back to the "paramnumberpre" field for any other form.
     */
    private static final Map<String, String> prefixMap;

    static {
        prefixMap = new HashMap<>();
        prefixMap.put("hrcs_coordbizobject11", "R1");
        prefixMap.put("hrcs_coordbizobject12", "R2");
        prefixMap.put("hrcs_coordbizobject13", "R3");
        prefixMap.put("hrcs_coordbizobject14", "R4");
        prefixMap.put("hrcs_coordbizobject51", "R5");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Locks are applied before row 0 is selected, so they follow whatever group row the model
        // currently reports as current.
        setFieldEnable();
        // 选中第一行组别
        selectedGroupRow(0);
        // 修改组别名称
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("fieldgroupentry");
        // The caption is only updated when at least one group exists; otherwise "advconap1" keeps
        // its designed text.
        if (!entryEntity.isEmpty()) {
            updateName(entryEntity.get(0).getLocaleString("groupname"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // The first "deletegroup" call carries no "delete_again" variable, so it is stopped here
        // and turned into a confirmation; confirmCallBack then re-invokes it with the variable
        // set, and that second call passes through.
        if (HRStringUtils.equals(key, "deletegroup") && !op.getOption().containsVariable("delete_again")) {
            int rowIndex = getModel().getEntryCurrentRowIndex("fieldgroupentry");
            DynamicObject row = getModel().getEntryRowEntity("fieldgroupentry", rowIndex);
            // Preset groups skip the prompt and go straight on to beforeDeleteRow, which blocks
            // them with an error.
            if (!row.getBoolean("groupissyspreset")) {
                getView().showConfirm(ResManager.loadKDString("删除后，对应业务对象及字段将都被删除，是否继续？", "CoordBizFieldEdit_3", "hrmp-hrcs-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deletebasedata", this));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // Only a successful result resets the status to "A", clears the dirty flag and reacts to
        // the key; a failed "newbase" or "newprop" therefore opens no picker.
        if (null != args.getOperationResult() && args.getOperationResult().isSuccess()) {
            getModel().setValue("status", "A");
            getModel().setDataChanged(false);
            if (HRStringUtils.equals(operateKey, "newbase")) {
                openBaseData();
            } else if (HRStringUtils.equals(operateKey, "newprop")) {
                openBaseDataField();
            } else if (HRStringUtils.equals(operateKey, "save")) {
                getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            }
        }
        // Runs whether or not the delete succeeded, so the caption shows the group that is
        // selected afterwards; once the last group is gone no row is selected and the caption
        // is left as it is.
        if (HRStringUtils.equals(operateKey, "deletegroup")) {
            EntryGrid control = (EntryGrid) this.getControl("fieldgroupentry");
            int[] selectRows = control.getSelectRows();
            if (selectRows.length > 0) {
                updateName(this.getModel().getEntryRowEntity("fieldgroupentry", selectRows[0]).getLocaleString("groupname"));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The entity list is opened single-select, so only the first returned row is used to build
        // the new group.
        if (StringUtils.equals("entityobject_f7", closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
            ListSelectedRowCollection coll = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            DynamicObjectCollection collection = getModel().getEntryEntity("fieldgroupentry");
            addBaseData(coll.get(0), collection);
            EntryGrid control = (EntryGrid) this.getControl("fieldgroupentry");
            int[] selectRows = control.getSelectRows();
            updateName(this.getModel().getEntryRowEntity("fieldgroupentry", selectRows[0]).getLocaleString("groupname"));
        } else if (StringUtils.equals("entityfield_f7", closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
            ListSelectedRowCollection coll = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            addBaseDataField(coll);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        if ("deletebasedata".equals(callBackId)) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                // 二次删除
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("delete_again", "true");
                // The cached field list for the group's alias is removed before deletion, while
                // the current row still points at that group.
                removeGroupCache();
                getView().invokeOperation("deletegroup", operateOption);
            }
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);

        String entryKey = e.getEntryProp().getName();
        // Read for both entries, so any row deletion here requires the "scene" reference to be
        // filled.
        long sceneId = getModel().getDataEntity().getDynamicObject("scene").getLong("id");

        // 删除基础资料
        if ("fieldgroupentry".equals(entryKey)) {
            DynamicObject row = getModel().getEntryRowEntity(entryKey, e.getRowIndexs()[0]);

            // 系统预留无法删除
            if (row.getBoolean("groupissyspreset")) {
                this.getView().showErrorNotification(ResManager.loadKDString("系统预置业务对象，不支持删除。", "CoordBizFieldEdit_1", "hrmp-hrcs-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }

            // 判断是否被协作方案引用
            boolean isReferred = (Boolean) HRMServiceHelper.invokeHRMPService("brm", "IBRMSceneParamService",
                    "isParamReferred", new Object[]{sceneId, row.getString("alias"), "output"});
            // The service reports whether the group's alias is used as an output parameter of a
            // rule scheme in this scene; if it is, the whole row delete is cancelled.
            if (isReferred) {
                this.getView().showErrorNotification(ResManager.loadKDString("删除失败：业务对象“%s”已被协作规则方案引用。", "CoordBizFieldEdit_5",
                        "hrmp-hrcs-formplugin", new Object[]{row.getString("groupname")}));
                e.setCancel(true);
            }
        } else if ("fieldentry".equals(entryKey)) {
            Map<String, String> params = new HashMap<>(10);
            // Keys sent to the service are the current group's prefix plus the field number, e.g.
            // alias "R10", group number "emp", field "dept" gives "R10.emp.dept".
            String prefix = getPrefix();

            // A single preset field among the selected rows cancels the whole delete, and only
            // that field is named in the error.
            for (int idx : e.getRowIndexs()) {
                DynamicObject row = getModel().getEntryRowEntity(entryKey, idx);

                // 系统预置字段无法删除
                if (row.getBoolean("issyspresetfield")) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s为系统预置字段，不支持删除。", "CoordBizFieldEdit_2",
                            "hrmp-hrcs-formplugin", new Object[0]), row.getString("fieldnumber")));
                    e.setCancel(true);
                    return;
                }

                // The map sends its key set to the service and is then used to turn each returned
                // key back into a display name for the messages.
                params.put(prefix + row.getString("fieldnumber"), row.getString("fieldname"));
            }

            // 判断是否被协作方案引用
            List<String> refField = (List) HRMServiceHelper.invokeHRMPService("brm", "IBRMSceneParamService",
                    "getParamReferred", new Object[]{sceneId, new HashSet<>(params.keySet()), "output"});
            // One referenced field gives a short notification; several are listed line by line,
            // joined with CRLF, in an OK dialog. Either way nothing is deleted.
            if (!CollectionUtils.isEmpty(refField)) {
                List<String> finalMsg = new ArrayList<>(10);
                for (String field : refField) {
                    finalMsg.add(ResManager.loadKDString("删除失败：字段“%s”已被协作规则方案引用。", "CoordBizFieldEdit_6",
                            "hrmp-hrcs-formplugin", new Object[]{params.get(field)}));
                }
                if (finalMsg.size() == 1) {
                    this.getView().showErrorNotification(finalMsg.get(0));
                } else {
                    String msg = ResManager.loadKDString("操作失败", "CoordAppList_2", "hrmp-hrcs-formplugin", new Object[0]);
                    getView().showConfirm(msg, String.join("\r\n", finalMsg), MessageBoxOptions.OK, null, null);
                }
                e.setCancel(true);
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // Row indexes shift after a delete, so the per-cell locks are applied again to the
        // remaining rows.
        setFieldEnable();
    }

    /**
     * 新建分组 只能选择显示业务对象的数据
     *
     * @param row        当前取出的行
     * @param collection 业务模型
     */
    private void addBaseData(ListSelectedRow row, DynamicObjectCollection collection) {
        IDataModel model = getModel();
        model.beginInit();
        int idx;
        // If no row has group type "2", idx ends at collection.size() and the new group is
        // appended at the end.
        for (idx = 0; idx < collection.size(); idx++) {
            // 业务对象插入到第一个类型为2的分组之前
            if ("2".equals(collection.get(idx).get("grouptype")))
                break;
        }

        // genAlias runs after this insert, when the new row's alias is still empty; it counts as 0
        // and does not change the maximum.
        model.insertEntryRow("fieldgroupentry", idx);
        model.setValue("groupname", row.getName(), idx);
        model.setValue("groupnumber", row.getNumber(), idx);
        model.setValue("grouptype", "1", idx);
        model.setValue("basedata", row.getPrimaryKeyValue(), idx);
        model.setValue("alias", genAlias(), idx);
        // Values are set between beginInit and endInit so no change events fire, and updateView is
        // then needed to show the new row in the grid.
        model.endInit();
        getView().updateView("fieldgroupentry");
        selectedGroupRow(idx);
    }

    /**
     * 新建DIM属性
     *
     * @param rows 选择的行
     */
    private void addBaseDataField(ListSelectedRowCollection rows) {

        IDataModel model = getModel();
        model.beginInit();
        int idx;
        // New rows are appended after the existing ones, so row i of the selection is written at
        // index size + i.
        idx = model.getEntryEntity("fieldentry").size();

        model.batchCreateNewEntryRow("fieldentry", rows.size());
        // 基础资料缓存
        List<Map<String, String>> baseDataFieldList = getBaseDataFieldListCache();
        Map<Long, Map<String, String>> baseDataFieldMap = getBaseDataFieldMap(baseDataFieldList);

        for (int i = 0; i < rows.size(); i++) {
            // Each selected list row's primary key is looked up among the cached fields of the
            // current group, whose keys are the hash codes of the field numbers.
            Map<String, String> fieldMap = baseDataFieldMap.get(rows.get(i).getPrimaryKeyValue());
            model.setValue("fieldname", fieldMap.get("name"), idx + i);
            model.setValue("fieldnumber", fieldMap.get("number"), idx + i);
            // The metadata type is stored lower-cased with Locale.ROOT, which setFieldEnable and
            // the "targets" F7 filter compare against, e.g. "dynamicobject".
            model.setValue("fieldtype", fieldMap.get("fieldtype").toLowerCase(Locale.ROOT), idx + i);
            model.setValue("ismustinput", fieldMap.get("ismustinput"), idx + i);
        }
        model.endInit();
        setFieldEnable();
        getView().updateView("fieldentry");
    }

    /**
     * An empty field list, as for a group whose type is not "1", returns early, so no cell is
     * locked, not even "iskeepold" on preset rows.
     */
    private void setFieldEnable() {
        List<Map<String, String>> baseDataFieldList = getBaseDataFieldListCache();
        if (CollectionUtils.isEmpty(baseDataFieldList)) {
            return;
        }
        Map<Long, Map<String, String>> baseDataFieldMap = getBaseDataFieldMap(baseDataFieldList);

        // 必填设置为不可编辑
        DynamicObjectCollection fieldEntry = getModel().getEntryEntity("fieldentry");
        for (int i = 0; i < fieldEntry.size(); i++) {
            String number = fieldEntry.get(i).getString("fieldnumber");
            // The lookup key is the field number's String hash widened to long, the same value
            // stored as "id" when the list was built.
            Map<String, String> map = baseDataFieldMap.get((long) number.hashCode());
            // "ismustinput" cannot be edited when the entity metadata marks the field mandatory or
            // when the row is a system preset field.
            if ((null != map && Boolean.parseBoolean(map.get("ismustinput"))) || fieldEntry.get(i).getBoolean("issyspresetfield")) {
                this.getView().setEnable(false, i, "ismustinput");
            }

            if ("dynamicobject".equals(fieldEntry.get(i).getString("fieldtype"))) {
                this.getView().setEnable(false, i, "targets");
            }
        }

        DynamicObjectCollection fieldRows = getModel().getEntryEntity("fieldentry");

        int i = 0;
        for (DynamicObject row : fieldRows) {
            if (row.getBoolean("issyspresetfield")) {
                this.getView().setEnable(false, i, "iskeepold");
            }

            i++;
        }
    }

    /**
     * 打开实体数据
     */
    private void openBaseData() {
        // Entities are offered when their app id matches the form's "bizapp" directly or through
        // its master id, and only bill and base form models are listed.
        String appId = getModel().getDataEntity().getDynamicObject("bizapp").getString("id");
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("hbp_entityobject", false);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "entityobject_f7"));
        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("bizappid", "=", appId).or(new QFilter("bizappid.masterid", "=", appId)));
        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("modeltype", "=", "BillFormModel").or(new QFilter("modeltype", "=", "BaseFormModel")));
        // The list is shown in the "bos_listf7" selection form, and on close its selection returns
        // through "entityobject_f7".
        listShowParameter.setFormId("bos_listf7");


        // 去掉已有的实体
        List<Object> selectedIds = getSelectedBaseDataIds();
        // Entities already used by a group are filtered out, so each entity can back at most one
        // group.
        if (!CollectionUtils.isEmpty(selectedIds)) {
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", selectedIds));
        }

        getView().showForm(listShowParameter);
    }

    /**
     * 获取字段基础资料缓存
     */
    private List<Map<String, String>> getBaseDataFieldListCache() {
        // The result is either an empty list or the field list of the current group row; other
        // group rows are never read.
        List<Map<String, String>> baseDataFieldList = new ArrayList<>(100);

        DynamicObjectCollection groupEntry = getModel().getEntryEntity("fieldgroupentry");
        if (groupEntry.isEmpty()) {
            return baseDataFieldList;
        }

        int idx = getModel().getEntryCurrentRowIndex("fieldgroupentry");
        String alias = (String) getModel().getValue("alias", idx);
        String baseDataNumber = (String) getModel().getValue("groupnumber", idx);
        String type = (String) getModel().getValue("grouptype", idx);

        // 仅实体数据才需要获得字段
        if (!"1".equals(type)) {
            return baseDataFieldList;
        }

        // The page cache key is the group alias, and removeGroupCache clears the same key.
        String mapCache = this.getPageCache().get(alias);

        // 优先读取缓存
        if (StringUtils.isNotEmpty(mapCache)) {
            // An earlier build stores even an empty list as "[]", a non-empty string, so a group
            // with no fields is also read back from cache.
            baseDataFieldList = SerializationUtils.fromJsonStringToList(mapCache, Map.class);
        } else {
            // 得到当前实体可选字段
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseDataNumber);
            List<Map<String, String>> maps = ParamsUtil.initParamAndType(dataEntityType, dataEntityType.getDisplayName().getLocaleValue(), alias, "", null);
            String prefix = getPrefix();

            String excludeFields = (String) getModel().getValue("excludefields", idx);
            List<String> excludeFieldList = new ArrayList<>(10);
            if (StringUtils.isNotEmpty(excludeFields)) {
                // "excludefields" is a comma-separated list of bare field numbers, which are
                // compared after the prefix and ".id" suffix are stripped.
                excludeFieldList = Arrays.asList(excludeFields.split(","));
            }
            for (Map<String, String> fieldMap : maps) {
                Map<String, String> paramMap = new HashMap<>(4);
                String number = getNumber(fieldMap.get("number"), prefix);
                if (excludeFieldList.contains(number)) {
                    continue;
                }
                // The id is the String hash of the bare field number; list selection and cell
                // locking match rows back through this value.
                paramMap.put("id", String.valueOf(number.hashCode()));
                paramMap.put("name", fieldMap.get("text"));
                paramMap.put("number", number);
                paramMap.put("ismustinput", fieldMap.get("mustinput"));
                paramMap.put("fieldtype", fieldMap.get("type"));
                baseDataFieldList.add(paramMap);
            }

            // 如果为空存入缓存
            getPageCache().put(alias, SerializationUtils.toJsonString(baseDataFieldList));
        }

        return baseDataFieldList;
    }

    private Map<Long, Map<String, String>> getBaseDataFieldMap() {
        // 基础资料缓存
        List<Map<String, String>> baseDataFieldList = getBaseDataFieldListCache();

        // Fields whose number hash already appears in "fieldentry" are left out, so the picker
        // offers only fields not yet added.
        Map<Long, Map<String, String>> baseDataFieldMap = new HashMap<>(100);
        // 去掉已选择的维度
        List<Object> selectedIds = getSelectedDimIds();
        for (Map<String, String> fieldMap : baseDataFieldList) {
            // The id is parsed back to an Integer so that it equals the boxed Integer hash codes
            // returned by getSelectedDimIds.
            if (!selectedIds.contains(Integer.parseInt(fieldMap.get("id")))) {
                baseDataFieldMap.put(Long.parseLong(fieldMap.get("id")), fieldMap);
            }
        }
        LOGGER.info("baseDataFieldMap:{}", baseDataFieldMap);

        return baseDataFieldMap;
    }

    private Map<Long, Map<String, String>> getBaseDataFieldMap(List<Map<String, String>> baseDataFieldList) {
        // Keys are the parsed ids; when two entries share an id the later one is kept.
        return baseDataFieldList.stream().collect(Collectors.toMap(map -> Long.parseLong(map.get("id")), map -> map, (oldValue, newValue) -> newValue));
    }

    /**
     * 打开字段清单
     */
    private void openBaseDataField() {
        // Opened as a multi-select list, with the remaining fields passed as JSON in the
        // "baseDataFieldMap" custom parameter.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hrcs_coordbizfieldlist", true, 0, true);
        showParameter.setCustomParam("baseDataFieldMap", SerializationUtils.toJsonString(getBaseDataFieldMap()));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "entityfield_f7"));
        this.getView().showForm(showParameter);
    }

    /**
     * 取得实体的ID编码
     */
    private List<Object> getSelectedBaseDataIds() {
        DynamicObjectCollection displayRows = this.getModel().getEntryEntity("fieldgroupentry");
        List<Object> selectIds = new ArrayList<>(displayRows.size());

        for (DynamicObject row : displayRows) {
            // Group rows with no "basedata" reference are skipped and add no id.
            if (row != null && null != row.getDynamicObject("basedata")) {
                selectIds.add(row.getDynamicObject("basedata").get("id"));
            }
        }

        return selectIds;
    }

    /**
     * 取得维度的ID
     */
    private List<Object> getSelectedDimIds() {
        DynamicObjectCollection displayRows = this.getModel().getEntryEntity("fieldentry");
        List<Object> selectIds = new ArrayList<>(displayRows.size());

        for (DynamicObject row : displayRows) {
            if (row != null) {
                // Hash codes of the field numbers, matching the "id" values of the cached field
                // maps.
                selectIds.add(row.getString("fieldnumber").hashCode());
            }
        }

        return selectIds;
    }

    /**
     * 生成一个不重复的英文字母+序号
     */
    private String genAlias() {
        // An unknown form name with an empty "paramnumberpre" raises a business exception, which
        // aborts adding the group.
        String name = getModel().getDataEntity().getDataEntityType().getName();
        String prefix = prefixMap.get(name);
        if (StringUtils.isEmpty(prefix)) {
            // 其他场景取参数编码前缀
            prefix = (String) getModel().getValue("paramnumberpre");
            if (StringUtils.isEmpty(prefix)) {
                throw new KDBizException(ResManager.loadKDString("%s非系统预留档案，无法同步规则引擎场景参数。", "CoordBizFieldEdit_4",
                        "hrmp-hrcs-formplugin", new Object[]{name}));
            }
        }

        DynamicObjectCollection displayRows = getModel().getEntryEntity("fieldgroupentry");
        if (displayRows.isEmpty()) {
            return prefix + "0";
        }
        // Everything after the first two characters of an alias is read as base 32; aliases of two
        // characters or fewer, or empty ones, count as 0.
        List<Integer> numberList = displayRows.stream().map(row -> {
            if (StringUtils.isNotEmpty(row.getString("alias")) && row.getString("alias").length() > 2) {
                return Integer.parseInt(row.getString("alias").substring(2), 32);
            }
            return 0;
        }).collect(Collectors.toList());
        // Example: with aliases "R10" and "R1a" the numbers are 0 and 10, the maximum plus one is
        // 11, and with prefix "R1" the new alias is "R1b".
        return prefix + Integer.toString(numberList.stream().max(Comparator.comparingLong(o -> o)).get() + 1, 32);

    }

    /**
     * 获取字段前缀
     */
    private String getPrefix() {
        int idx = getModel().getEntryCurrentRowIndex("fieldgroupentry");
        String alias = (String) getModel().getValue("alias", idx);
        String baseDataNumber = (String) getModel().getValue("groupnumber", idx);

        // Example: alias "R10" and group number "emp" give "R10.emp.", the prefix of full
        // parameter paths and of the keys sent to the reference service.
        return alias + "." + baseDataNumber + ".";
    }

    private String getNumber(String numberPath, String prefix) {
        // Example: path "R10.emp.dept.id" with prefix "R10.emp." gives "dept.id", and the trailing
        // ".id" is then cut to give "dept".
        String number = numberPath.replaceFirst(prefix, "");
        return number.endsWith(".id") ? number.substring(0, number.length() - 3) : number;
    }

    @Override
    public void registerListener(EventObject object) {
        super.registerListener(object);
        BasedataEdit targetEdit = this.getView().getControl("targets");
        // The F7 listener filters the "targets" lookup, and the row click listener switches field
        // editing per group type.
        targetEdit.addBeforeF7SelectListener(this);
        EntryGrid fieldGroupEntry = this.getView().getControl("fieldgroupentry");
        fieldGroupEntry.addRowClickListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        // Offered targets are limited to function-type targets of this scene and coordination app
        // whose return type equals the row's field type.
        if (HRStringUtils.equals(fieldKey, "targets")) {
            // 设置过滤条件
            List<QFilter> customQFilters = evt.getCustomQFilters();
            // 类型
            DynamicObject dy = getModel().getEntryRowEntity("fieldentry", evt.getRow());
            // 场景
            long sceneId = getModel().getDataEntity().getDynamicObject("scene").getLong("id");
            String appId = getModel().getDataEntity().getDynamicObject("coordapp").getString("id");

            customQFilters.add(new QFilter("scene", "=", sceneId));
            customQFilters.add(new QFilter("bizapp", "=", appId));
            customQFilters.add(new QFilter("returntype", "=", dy.getString("fieldtype")));
            customQFilters.add(new QFilter("targettypegroup", "=", "function"));
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        DynamicObject dy = getModel().getEntryRowEntity("fieldgroupentry", evt.getRow());

        // Group type "1" marks an entity-backed business object; only those show the field
        // toolbar.
        if ("1".equals(dy.getString("grouptype"))) {
            // 只有业务对象能够新增业务字段
            this.getView().setVisible(true, "fieldtoolbarap");
            // 允许匹配
            DynamicObjectCollection fieldEntry = getModel().getEntryEntity("fieldentry");
            for (int i = 0; i < fieldEntry.size(); i++) {
                // "targets" is enabled on every row first, and setFieldEnable then locks it again
                // on "dynamicobject" rows.
                this.getView().setEnable(true, i, "targets");
            }
            setFieldEnable();
        } else {
            // 禁止新增业务字段
            this.getView().setVisible(false, "fieldtoolbarap");
            // 禁止编辑
            DynamicObjectCollection fieldEntry = getModel().getEntryEntity("fieldentry");
            // For other group types, required and target cells are locked on every row and
            // "iskeepold" only on preset rows, the same rule setFieldEnable applies.
            for (int i = 0; i < fieldEntry.size(); i++) {
                this.getView().setEnable(false, i, "ismustinput", "targets");
            }
            DynamicObjectCollection fieldRows = getModel().getEntryEntity("fieldentry");

            int i = 0;
            for (DynamicObject row : fieldRows) {
                if (row.getBoolean("issyspresetfield")) {
                    this.getView().setEnable(false, i, "iskeepold");
                }

                i++;
            }
        }
        updateName(dy.getLocaleString("groupname"));
    }

    private void selectedGroupRow(int i) {
        // 选中指定行
        EntryGrid entryGrid = (EntryGrid) this.getControl("fieldgroupentry");
        int[] rows = {i};
        // The single row i is selected and also made the focused row.
        entryGrid.selectRows(rows, i);
    }

    /**
     * 修改组别名称
     */
    private void updateName(ILocaleString disName) {
        Map<String, Object> name = new HashMap<>();
        name.put("text", disName);
        // The group name is set as the "text" metadata of the "advconap1" container, so that
        // panel's title shows the selected group.
        this.getView().updateControlMetadata("advconap1", name);
    }

    private void removeGroupCache() {
        int idx = getModel().getEntryCurrentRowIndex("fieldgroupentry");
        String alias = (String) getModel().getValue("alias", idx);
        this.getPageCache().remove(alias);
        // saveChanges writes the removal to the page cache, so a later build for this alias starts
        // again from metadata.
        this.getPageCache().saveChanges();
    }
}
