/*
 * Edits a coordination data-range configuration. Its rows of entry "entryentity" are shown through
 * up to ten fixed panels rather than a grid. Panel i holds header fields and controls with the
 * suffix i+10, and it always mirrors entry row i. On load the rows are rendered into the panels,
 * and on save the panels are written back into the rows. Adding or deleting moves rows and panels
 * together, and a delete shifts later panels up. Category dropdowns are rebuilt so a category
 * chosen in one panel cannot be picked in another, and page-cache flags carry state between
 * events.
 */
package kd.hr.hrcs.formplugin.web.coordination;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.hr.ruleengine.controls.RuleCondition;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.service.coordination.EmpCoordConfigService;
import kd.hr.hrcs.common.constants.coordination.EmpCoordConfigConstants;

/**
 * 数据范围配置实体插件
 */
public final class EmpCoordConfigEditPlugin extends HRDataBaseEdit implements EmpCoordConfigConstants {
    private static final Log LOG = LogFactory.getLog(EmpCoordConfigEditPlugin.class);

    /**
     * Upper bound on panels and entry rows: addPanel refuses to add beyond it, and
     * renderPanelsFromEntry shows at most this many rows.
     */
    private static final int MAX_PANELS = 10;
    /**
     * Offset that turns a panel index into a control-key suffix, so panel 0 maps to suffix 10 and
     * panel 9 to suffix 19.
     */
    private static final int PANEL_BASE = 10;
    /**
     * Page-cache key that holds the panel index awaiting delete confirmation, stored as a decimal
     * string between the click and the confirm callback.
     */
    private static final String CACHE_DEL_ROW_INDEX = "cache_del_row_index";
    /**
     * Page-cache key set to "true" while panels are written in bulk; onChgCategoryChanged ignores
     * changes while it is set.
     */
    private static final String CACHE_IS_RENDERING  = "isRendering";
    /**
     * Page-cache key marking that renderPanelsFromEntry has completed once, or that the record is
     * new, so turning on change records does not render the panels again.
     */
    private static final String CACHE_PANELS_INITIALIZED = "panelsInitialized";

    // ==================== 控件标识 ====================

    private static String outerPanelId(int i)       { return "flexpanelap" + (i + PANEL_BASE); }
    /**
     * Filter panels use a fixed offset of 20, so panel 0 shows its rule in "flexpanelap20" while
     * its outer panel is "flexpanelap10". The two key ranges stay apart for indices 0 to 9.
     */
    private static String filterPanelId(int i)      { return "flexpanelap" + (i + 20); }
    private static String chgCategoryFieldId(int i) { return "chgcategory" + (i + PANEL_BASE); }
    private static String enableFilterFieldId(int i){ return "enablefilter" + (i + PANEL_BASE); }
    private static String ruleConditionId(int i)    { return "ruleconditionap" + (i + PANEL_BASE); }
    private static String deleteBtnId(int i)        { return "deleteentry" + (i + PANEL_BASE); }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item clicks from this toolbar reach itemClick, where "newentry" adds a panel.
        this.getView().<Toolbar>getControl("advcontoolbarap").addItemClickListener(this);
        // Every possible delete button, "deleteentry10" to "deleteentry19", gets a click listener
        // up front, including the buttons of hidden panels.
        String[] deleteKeys = new String[MAX_PANELS];
        for (int i = 0; i < MAX_PANELS; i++) {
            deleteKeys[i] = deleteBtnId(i);
        }
        addClickListeners(deleteKeys);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Rule controls get their scene before data is bound, which needs the business object
        // value already in the model; if there is none, the controls stay unconfigured.
        initAllRuleConditions();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Order matters here. Panels are filled from the loaded rows first, then the start-time
        // field is enabled or disabled, and then the start time is overwritten from the scene
        // configuration.
        renderPanelsFromEntry();
        refreshUIState();
        initTime();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //默认添加协同业务对象
        IDataModel iDataModel = this.getModel();
        // New records get one fixed coordination business object, loaded by id, as their default.
        DynamicObject defaultCoo = BusinessDataServiceHelper.loadSingle("2209721073430190080", "hrcs_coordbizobject");
        iDataModel.setValue("coordbizobject", defaultCoo);
        // A new record's entry starts empty, as its hidden panels do, so they count as rendered
        // and the panels the user then fills are not rendered over from the unsynced rows.
        this.getPageCache().put(CACHE_PANELS_INITIALIZED, Boolean.TRUE.toString());
        refreshUIState();
        initTime();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Every dropdown, visible or hidden, starts with the full category list;
        // refreshAllChgCategoryCombo then narrows those of the panels rendered on load.
        initAllChgCategoryCombo();
        refreshAllChgCategoryCombo();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Checks run in order and stop at the first match: the change-record switch, then the ten
        // filter switches, then the ten category fields.
        if ("isgeneratechgrecord".equals(propName)) {
            onGenerateChgRecordChanged();
            return;
        }
        for (int i = 0; i < MAX_PANELS; i++) {
            if (enableFilterFieldId(i).equals(propName)) {
                onEnableFilterChanged(i);
                return;
            }
        }
        // 变动类别字段任意一行改变 → 全量刷新所有行下拉去重
        for (int i = 0; i < MAX_PANELS; i++) {
            if (chgCategoryFieldId(i).equals(propName)) {
                onChgCategoryChanged();
                return;
            }
        }
    }

    private void onGenerateChgRecordChanged() {
        boolean isGenerate = Boolean.TRUE.equals(this.getModel().getValue("isgeneratechgrecord"));
        getView().setEnable(isGenerate, "chgrecordstarttime");
        // Panels are rendered here only if no render has happened yet on this page. The page cache
        // keeps the marker as the string "true".
        if (isGenerate && !Boolean.TRUE.toString().equals(this.getPageCache().get(CACHE_PANELS_INITIALIZED))) {
            renderPanelsFromEntry();
        }
    }

    private void onEnableFilterChanged(int i) {
        boolean enableFilter = Boolean.TRUE.equals(this.getModel().getValue(enableFilterFieldId(i)));
        getView().setVisible(enableFilter, filterPanelId(i));
        // Turning a filter off clears its rule control, so the rule starts empty if the filter is
        // turned on again.
        if (!enableFilter) {
            RuleCondition ruleCondition = this.getControl(ruleConditionId(i));
            if (ruleCondition != null) {
                ruleCondition.setValueAndUpdateControl("");
            }
        }
    }

    private void onChgCategoryChanged() {
        // 渲染中触发的 propertyChanged 忽略
        String isRenderingStr = this.getPageCache().get(CACHE_IS_RENDERING);
        // Without this guard, each category value written during a render or shift that raises a
        // change event would rebuild all dropdowns once per field.
        if (Boolean.TRUE.toString().equals(isRenderingStr)) {
            return;
        }
        refreshAllChgCategoryCombo();
    }

    // ==================== 操作拦截 ====================

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // Only save is intercepted. Panels are copied into the entry rows first, so both
        // validations see the values now on screen.
        if ("save".equals(operateKey)) {
            syncPanelsToEntry();
            // A true result means a rule failed and its message is already shown, so only
            // cancelling remains.
            if (validateFilterConditions()) {
                args.setCancel(true);
                return;
            }
            // The service returns null when the configuration passes, and otherwise the message
            // shown to the user.
            String errorMsg = EmpCoordConfigService.validateConfig(this.getModel().getDataEntity());
            if (errorMsg != null) {
                getView().showErrorNotification(errorMsg);
                args.setCancel(true);
            }
        }
    }

    // ==================== 点击事件 ====================

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        for (int i = 0; i < MAX_PANELS; i++) {
            if (deleteBtnId(i).equals(key)) {
                // The index is parked in the page cache because the answer arrives later, in
                // confirmCallBack, not in this call.
                this.getPageCache().put(CACHE_DEL_ROW_INDEX, String.valueOf(i));
                getView().showConfirm(
                    ResManager.loadKDString("删除当前记录后，将无法恢复，确认要删除吗？", "EmpCoordConfigEditPlugin_6", "hrmp-hrcs-formplugin"),
                    MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("callback_del_entry")
                );
                return;
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes on the delete dialog acts; a missing cached index is ignored.
        if ("callback_del_entry".equals(messageBoxClosedEvent.getCallBackId())
            && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            String rowIndexStr = this.getPageCache().get(CACHE_DEL_ROW_INDEX);
            if (rowIndexStr != null) {
                deletePanel(Integer.parseInt(rowIndexStr));
            }
        }
    }

    @Override
    public void messageBoxClosed(MessageBoxClosedEvent e) {
        super.messageBoxClosed(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        if ("newentry".equals(itemKey)) {
            addPanel();
        }
    }

    // ==================== Panel 操作 ====================

    private void addPanel() {
        // The entry row count doubles as the panel count. With three rows, the new panel is index
        // 3; it is shown before its row is created at position 3.
        int visibleCount = getVisiblePanelCount();
        if (visibleCount >= MAX_PANELS) {
            getView().showTipNotification(
                ResManager.loadKDString("最多支持配置10条数据范围。",
                    "EmpCoordConfigEditPlugin_5", "hrmp-hrcs-formplugin"));
            return;
        }
        getView().setVisible(true, outerPanelId(visibleCount));
        // A fresh panel starts with its filter area hidden and its rule control bound to the
        // current scene.
        getView().setVisible(false, filterPanelId(visibleCount));
        initRuleConditionScene(visibleCount);
        this.getModel().createNewEntryRow("entryentity");
        // Dropdowns are rebuilt so the new panel lists only categories that no other panel holds.
        refreshAllChgCategoryCombo();
    }

    private void deletePanel(int idx) {
        int visibleCount = getVisiblePanelCount();
        // Indexes at or past the row count are ignored.
        if (idx >= visibleCount) {
            return;
        }
        // The row is removed first, but visibleCount still holds the old count. Example with rows
        // 0 to 2 and idx 0: panels 1 and 2 move to 0 and 1, panel 2 is cleared and hidden, and the
        // sync then writes panels 0 and 1 into the two remaining rows with seq 1 and 2.
        this.getModel().deleteEntryRow("entryentity", idx);

        // 将idx之后的行逐一向前搬移，idx之前的行不变
        shiftPanelsDown(idx, visibleCount - 1);

        syncEntryFromPanels();
        refreshAllChgCategoryCombo();

        // The deleted row is an unsaved change, so the model stays flagged as changed.
        this.getModel().setDataChanged(true);
    }

    /**
     * 将 [fromIndex+1 .. lastIndex] 的值逐一向前搬移一位，最终将 lastIndex 位清空并隐藏
     * fromIndex 之前的面板不受影响
     */
    private void shiftPanelsDown(int fromIndex, int lastIndex) {
        // The rendering flag is raised around the copies and always reset in finally, even if a
        // copy throws.
        this.getPageCache().put(CACHE_IS_RENDERING, Boolean.TRUE.toString());
        try {
            // Copies run from low to high index, so each source is read before it is overwritten.
            // For example, fromIndex 1 and lastIndex 3 copy 2 into 1, then 3 into 2, then clear 3.
            for (int i = fromIndex; i < lastIndex; i++) {
                copyPanelValues(i + 1, i);
            }
            clearAndHidePanel(lastIndex);
        } finally {
            this.getPageCache().put(CACHE_IS_RENDERING, Boolean.FALSE.toString());
        }
    }

    /**
     * 将 srcIdx 的字段值复制到 dstIdx（含规则条件控件）
     */
    private void copyPanelValues(int srcIdx, int dstIdx) {
        this.getModel().setValue(chgCategoryFieldId(dstIdx), this.getModel().getValue(chgCategoryFieldId(srcIdx)));
        // The enable flag is copied as a strict boolean, so a null source becomes false, and the
        // filter area's visibility follows it.
        boolean enableFilter = Boolean.TRUE.equals(this.getModel().getValue(enableFilterFieldId(srcIdx)));
        this.getModel().setValue(enableFilterFieldId(dstIdx), enableFilter);
        getView().setVisible(enableFilter, filterPanelId(dstIdx));
        RuleCondition srcRc = this.getControl(ruleConditionId(srcIdx));
        RuleCondition dstRc = this.getControl(ruleConditionId(dstIdx));
        if (dstRc != null) {
            // A missing source control or a null value yields an empty rule; if the target control
            // is missing, nothing is copied.
            String condJson = srcRc != null ? srcRc.getValue() : "";
            dstRc.setValueAndUpdateControl(condJson != null ? condJson : "");
        }
    }

    /**
     * 清空并隐藏指定 panel 行
     */
    private void clearAndHidePanel(int idx) {
        getView().setVisible(false, outerPanelId(idx));
        getView().setVisible(false, filterPanelId(idx));
        // Values are set to null rather than to defaults, so the hidden panel holds nothing that a
        // later addPanel would show.
        this.getModel().setValue(chgCategoryFieldId(idx), null);
        this.getModel().setValue(enableFilterFieldId(idx), null);
        RuleCondition rc = this.getControl(ruleConditionId(idx));
        if (rc != null) {
            rc.setValueAndUpdateControl("");
        }
    }

    private void renderPanelsFromEntry() {
        // Without an entry collection nothing is rendered, and the initialized marker stays unset.
        DynamicObjectCollection entries = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        if (entries == null) {
            return;
        }
        this.getPageCache().put(CACHE_IS_RENDERING, Boolean.TRUE.toString());
        try {
            // Rows beyond the tenth are not rendered.
            int count = Math.min(entries.size(), MAX_PANELS);
            for (int i = 0; i < count; i++) {
                DynamicObject entry = entries.get(i);
                getView().setVisible(true, outerPanelId(i));
                this.getModel().setValue(chgCategoryFieldId(i), entry.getString("chgcategory"));
                boolean enableFilter = entry.getBoolean("enablefilter");
                this.getModel().setValue(enableFilterFieldId(i), enableFilter);
                getView().setVisible(enableFilter, filterPanelId(i));
                if (enableFilter) {
                    // The rule is restored only for enabled filters with a non-empty stored
                    // condition; otherwise the control keeps whatever it held.
                    String conditionJson = entry.getString("filtercondition");
                    RuleCondition ruleCondition = this.getControl(ruleConditionId(i));
                    if (ruleCondition != null && HRStringUtils.isNotEmpty(conditionJson)) {
                        ruleCondition.setValueAndUpdateControl(conditionJson);
                    }
                }
                // The scene is set after the value, for every rendered panel, whether or not its
                // filter is on.
                initRuleConditionScene(i);
            }
            // Dropdowns are narrowed while the rendering flag is still set. The marker is written
            // only when the loop completes without error.
            refreshAllChgCategoryCombo();
            // 打标
            this.getPageCache().put(CACHE_PANELS_INITIALIZED, Boolean.TRUE.toString());
        } finally {
            this.getPageCache().put(CACHE_IS_RENDERING, Boolean.FALSE.toString());
        }
    }

    private void syncPanelsToEntry() {
        int visibleCount = getVisiblePanelCount();
        for (int i = 0; i < visibleCount; i++) {
            // Panel i writes into entry row i, for each existing row.
            String chgCategory = (String) this.getModel().getValue(chgCategoryFieldId(i));
            this.getModel().setValue("chgcategory", chgCategory, i);
            boolean enableFilter = Boolean.TRUE.equals(this.getModel().getValue(enableFilterFieldId(i)));
            this.getModel().setValue("enablefilter", enableFilter, i);
            // The condition is written only for enabled filters; a disabled row keeps whatever
            // condition it already had.
            if (enableFilter) {
                RuleCondition ruleCondition = this.getControl(ruleConditionId(i));
                String conditionJson = ruleCondition != null ? ruleCondition.getValue() : "";
                this.getModel().setValue("filtercondition", conditionJson != null ? conditionJson : "", i);
            }
        }
    }

    private void syncEntryFromPanels() {
        // Performs the same copy as syncPanelsToEntry, but it runs after a delete, so count is
        // already the reduced row count and the rows are also renumbered.
        int count = getVisiblePanelCount();
        DynamicObjectCollection entries = this.getModel().getDataEntity(true)
            .getDynamicObjectCollection("entryentity");
        for (int i = 0; i < count; i++) {
            this.getModel().setValue("chgcategory", this.getModel().getValue(chgCategoryFieldId(i)), i);
            boolean enableFilter = Boolean.TRUE.equals(this.getModel().getValue(enableFilterFieldId(i)));
            this.getModel().setValue("enablefilter", enableFilter, i);
            if (enableFilter) {
                RuleCondition rc = this.getControl(ruleConditionId(i));
                String condJson = rc != null ? rc.getValue() : "";
                this.getModel().setValue("filtercondition", condJson != null ? condJson : "", i);
            }
            // Seq is rewritten from 1 upward, so the remaining rows are numbered in panel order
            // with no gaps.
            entries.get(i).set("seq", i + 1);
        }
    }

    // ==================== 变动类别去重 ====================

    private void initAllChgCategoryCombo() {
        // The category list is built once, and the same list instance is given to all ten
        // dropdowns.
        List<ComboItem> comboItems = buildChgCategoryComboItems();
        for (int i = 0; i < MAX_PANELS; i++) {
            ComboEdit comboEdit = this.getView().getControl(chgCategoryFieldId(i));
            if (comboEdit != null) {
                comboEdit.setComboItems(comboItems);
            }
        }
    }

    private void refreshAllChgCategoryCombo() {
        List<ComboItem> allItems = buildChgCategoryComboItems();
        int visibleCount = getVisiblePanelCount();

        // 收集每一行已选变动类别的编码集合（逗号分隔字符串拆分为单独编码）
        List<Set<String>> selectedSets = new ArrayList<>(visibleCount);
        for (int i = 0; i < visibleCount; i++) {
            Set<String> set = new HashSet<>();
            String val = (String) this.getModel().getValue(chgCategoryFieldId(i));
            if (HRStringUtils.isNotEmpty(val)) {
                // Stored values are comma-joined codes, so "A,B" yields the codes A and B.
                set.addAll(Arrays.asList(val.split(",")));
            }
            selectedSets.add(set);
        }

        // Each visible row hides the codes chosen in any other row but keeps its own. Example:
        // rows holding "A,B", "C" and nothing get lists without C, without A and B, and without A,
        // B and C.
        for (int i = 0; i < visibleCount; i++) {
            // 排除当前行自身已选的值：其他所有行已选值合并
            Set<String> otherSelected = new HashSet<>();
            for (int j = 0; j < visibleCount; j++) {
                if (j != i) {
                    otherSelected.addAll(selectedSets.get(j));
                }
            }
            // 构建当前行可选下拉项（过滤掉其他行已选的值）
            List<ComboItem> filtered = new ArrayList<>();
            for (ComboItem item : allItems) {
                if (!otherSelected.contains(item.getValue())) {
                    filtered.add(item);
                }
            }
            ComboEdit comboEdit = this.getView().getControl(chgCategoryFieldId(i));
            if (comboEdit != null) {
                comboEdit.setComboItems(filtered);
            }
        }
        // Hidden panels get the full list, so a panel added later starts unfiltered until the next
        // refresh.
        for (int i = visibleCount; i < MAX_PANELS; i++) {
            ComboEdit comboEdit = this.getView().getControl(chgCategoryFieldId(i));
            if (comboEdit != null) {
                comboEdit.setComboItems(allItems);
            }
        }
    }

    private List<ComboItem> buildChgCategoryComboItems() {
        List<ComboItem> items = new ArrayList<>();
        // Each change event becomes an item with its name as the label and its number as the
        // value; a null result leaves only the fixed items.
        DynamicObject[] chgEvents = EmpCoordConfigService.queryAllChgEvents();
        if (chgEvents != null) {
            for (DynamicObject event : chgEvents) {
                String number = event.getString("number");
                String name = event.getString("name");
                items.add(new ComboItem(new LocaleString(name), number));
            }
        }
        // Two fixed localized items are always appended after the queried ones, with the values
        // "9990_S" and "9980_S".
        items.add(new ComboItem(new LocaleString(
            ResManager.loadKDString("变动撤回", "EmpCoordConfigEditPlugin_3", "hrmp-hrcs-formplugin")), "9990_S"));
        items.add(new ComboItem(new LocaleString(
            ResManager.loadKDString("变动补录", "EmpCoordConfigEditPlugin_4", "hrmp-hrcs-formplugin")), "9980_S"));
        return items;
    }

    // ==================== 规则条件 ====================

    private void initAllRuleConditions() {
        DynamicObject bizObj = (DynamicObject) this.getModel().getValue("coordbizobject");
        if (bizObj == null) {
            return;
        }
        // All ten rule controls share the scene id of the chosen business object's scene, whether
        // their panels are shown or not.
        String sceneId = String.valueOf(bizObj.getLong("scene.id"));
        OperationStatus status = getView().getFormShowParameter().getStatus();
        for (int i = 0; i < MAX_PANELS; i++) {
            RuleCondition ruleCondition = this.getControl(ruleConditionId(i));
            if (ruleCondition != null) {
                ruleCondition.setScene(sceneId);
                ruleCondition.setContainTarget(false);
                // In view status the rule controls are switched to the "view" page state; other
                // statuses leave the page state untouched.
                if (OperationStatus.VIEW.equals(status)) {
                    ruleCondition.setPageState("view");
                }
            }
        }
    }

    /**
     * Returns true when a check fails, after showing one message for the first failing panel.
     * Panels with the filter off or without a control are skipped.
     */
    private boolean validateFilterConditions() {
        int visibleCount = getVisiblePanelCount();
        for (int i = 0; i < visibleCount; i++) {
            boolean enableFilter = Boolean.TRUE.equals(this.getModel().getValue(enableFilterFieldId(i)));
            if (enableFilter) {
                RuleCondition ruleCondition = this.getControl(ruleConditionId(i));
                if (ruleCondition != null) {
                    RuleValidateInfo validateInfo = ruleCondition.validate();
                    if (!validateInfo.isSuccess()) {
                        getView().showErrorNotification(
                            ResManager.loadKDString("请检查过滤条件是否填写完整。",
                                "EmpCoordConfigEditPlugin_7", "hrmp-hrcs-formplugin"));
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Used for single panels when they are added or rendered. Unlike initAllRuleConditions, it
     * sets only the scene.
     */
    private void initRuleConditionScene(int idx) {
        DynamicObject bizObj = (DynamicObject) this.getModel().getValue("coordbizobject");
        if (bizObj == null) {
            return;
        }
        RuleCondition ruleCondition = this.getControl(ruleConditionId(idx));
        if (ruleCondition == null) {
            return;
        }
        ruleCondition.setScene(String.valueOf(bizObj.getLong("scene.id")));
    }

    // ==================== 辅助方法 ====================

    private void hideAllPanels() {
        for (int i = 0; i < MAX_PANELS; i++) {
            getView().setVisible(false, outerPanelId(i));
        }
    }

    /**
     * Counts entry rows, not visible controls. addPanel, deletePanel and the sync methods all rely
     * on row i matching panel i.
     */
    private int getVisiblePanelCount() {
        DynamicObjectCollection entries =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        return entries != null ? entries.size() : 0;
    }

    private void refreshUIState() {
        // The start-time field is editable only while change records are generated; a null value
        // counts as off.
        boolean isGenerate = Boolean.TRUE.equals(this.getModel().getValue("isgeneratechgrecord"));
        getView().setEnable(isGenerate, "chgrecordstarttime");
    }

    private void initTime() {
        // Overwrites the start time with the scene configuration's latest pull date on every load
        // and new record; without a scene configuration, the field is left as it is.
        DynamicObject sceneConfig = (DynamicObject) this.getModel().getValue("sceneconf");
        if (sceneConfig != null) {
            this.getModel().setValue("chgrecordstarttime", sceneConfig.getDate("latestpulldate"));
        }
    }
}
