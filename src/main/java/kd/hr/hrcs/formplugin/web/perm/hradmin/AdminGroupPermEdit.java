/*
 * Edits an HR admin group's permission ranges: organisation-structure range rows (orgentry),
 * business-unit category rows (buentry) and a business-unit tree, and keeps an application-wide
 * lock map that links open child groups to an open parent. Opening runs getLock,
 * afterCreateNewData and afterBindData, which read the group id, parent id and level from the show
 * parameters, fill the entries and record the open group in the lock map. Tabs load lazily, and
 * page-cache flags record what has been loaded or changed. A save goes in steps: beforeItemClick
 * runs the extension beforeSave checks and sets a skip flag, beforeDoOperation cancels the
 * platform save and may ask for confirmation, and afterConfirm dispatches onSave, which calls
 * save. Closing releases the mutex and clears the caches, asking first when anything changed.
 */
package kd.hr.hrcs.formplugin.web.perm.hradmin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.plugin.AdminGroupPermPlugin;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.helper.PermAdminLogHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.bussiness.service.perm.hradmin.AdminGroupService;
import kd.hr.hrcs.bussiness.service.perm.hradmin.HRAdminGroupService;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermDBServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.hradmin.HRAdminGroupPermHelper;
import kd.hr.hrcs.common.constants.perm.HRAdminConstant;
import kd.sdk.hr.hbp.business.extpoint.permission.hradmi.AdminGroupPermSubEventArgs;
import kd.sdk.hr.hbp.business.extpoint.permission.hradmi.IAdminGroupPermSubExtPlugin;

/**
 * The form also implements IAdminGroupPermSubExtPlugin, so its own beforeSave, onSave and
 * afterSave are the hooks that the HRPluginProxy calls in beforeItemClick and afterConfirm are
 * written against.
 */
public final class AdminGroupPermEdit extends HRDataBaseEdit implements HRAdminConstant, TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener,
    BeforeF7SelectListener, TabSelectListener, IAdminGroupPermSubExtPlugin {
	
	private static final Log logger = LogFactory.getLog(AdminGroupPermPlugin.class);
	
    private static final String FIELD_ORG_NAME = "orgname";

    private static final String FIELD_BU_TYPE = "butype";

    private static final String FIELD_BU_CLASS = "buclass";

    /**
     * Page-cache key for a JSON list of category ids that count as assigned. updateBUEntry writes
     * it and checkBuEntryEmpty reads it under the same literal.
     */
    private static final String ALL_ASSIGNED_HR_BUCA = "allAssignedHRBuCa";

    /**
     * While this flag is absent or "true", initDataAuthRange rebuilds buentry from scratch. The
     * first draw sets it to "false", so later calls leave the user's category edits alone.
     */
    private static final String BU_REDRAWN = "bu_redrawn";

    /**
     * save writes "EDIT" under this key after a success, and getPageStatus then reports EDIT
     * whatever status the form was opened with.
     */
    private static final String CACHE_KEY_PAGE_STATUS = "PAGE_STATUS";

    private static final String PAGE_STATUS_EDIT = "EDIT";

    /**
     * Set once the organisation tab has been filled. tabSelected skips refilling it, and
     * dataRequiredVerify uses it to choose between checking the on-screen entry and querying
     * stored ranges.
     */
    private static final String TAB_ORG_LOADED = "tabOrgLoaded";

    private static final Log LOGGER = LogFactory.getLog(AdminGroupPermEdit.class);

    private static final String KEY_ADMINORG = "adminorg";

    /**
     * Numeric group id read from the data entity, as opposed to the string "adminGroupId" custom
     * parameter that the lock and tree code reads.
     */
    private static final String KEY_USERGROUP = "usergroup.id";

    private static final String KEY_NUMBER = "usergroup.number";

    /**
     * beforeItemClick sets this when the save button is pressed, and beforeDoOperation cancels
     * bos_perm_save while it reads "true". saveSys removes it before invoking bos_perm_save
     * itself, so that second call is not cancelled.
     */
    private static final String SKIP_SYS_SAVE_OP = "SKIP_SYS_SAVE_OP";

    /**
     * Created in initialize with this form and LOGGER. All tree, F7 and business-unit range work
     * is delegated to it, so it must exist before any event handler below runs.
     */
    private AdminGroupService adminGroupService;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_addapp", "btn_delapp");
    }

    @Override
    public void initialize() {
        super.initialize();
        adminGroupService = new AdminGroupService(this, LOGGER);
        adminGroupService.initialize();
    }

    /**
     * 分组编辑互斥锁
     */
    private void getLock(){
        // A VIEW status here means the caller already opened the group read-only, so no lock is
        // attempted and only a tip is shown.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        //如果分组不在本人的管控范围里面，互斥锁无法锁定，只能以查看方式打开
        if (Objects.nonNull(status) && OperationStatus.VIEW.equals(status)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前分组不在您的管控范围内，以查看方式打开。", "AdminGroupPermEdit_13", "hrmp-hrcs-formplugin", new Object[0]));
            return;
        }
        // The group id stays a string here because the lock helpers take it as the locked data
        // key.
        Map<String,Object> customParams=this.getView().getFormShowParameter().getCustomParams();
        String adminGroupId=(String) customParams.get("adminGroupId");
        //查找是谁在操作该数据
        DynamicObject[] dynamicObjects = RoleMemberAssignServiceHelper.mutexDataLockUser(adminGroupId, "hrcs_admingroupdetail", "groupassignperm");
        String name = "";
        // When no current holder is found, the name stays empty and the lock message is formatted
        // with an empty name.
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            name = dynamicObjects[0].getString("user.name");
        }
        //判断互斥锁是否锁住，如果锁住，无法编辑界面只能查看
        boolean require = RoleServiceHelper.handleLock(adminGroupId, "hrcs_admingroupdetail", this.getView(), "groupassignperm", ResManager.loadKDString("%s正在编辑该记录，以查看方式打开。", "AdminGroupPermEdit_6", "hrmp-hrcs-formplugin", new Object[]{name}));
        // handleLock returns false when the lock is held elsewhere, having shown the message. The
        // form then drops to VIEW, which also stops beforeClosed and confirmCallBack from
        // releasing a lock this form never took.
        if (!require) {
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The lock runs first so the view status is settled before any data is filled in.
        this.getLock();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String adminGroupStr = (String) customParams.get("adminGroupId");
        String adminGroupParentIdStr = (String) customParams.get("adminGroupParentId");
        String levelStr = (String) customParams.get("level");
        // The caller must pass adminGroupId, adminGroupParentId and level as numeric strings. A
        // non-numeric value fails here with NumberFormatException.
        long adminGroupId = Long.parseLong(adminGroupStr);
        long level = Long.parseLong(levelStr);
        // Values set inside this beginInit/endInit pair are loaded as initial data rather than as
        // user edits.
        getModel().beginInit();
        // A parent id of "0" means there is no parent group, so parentgroupid is left empty.
        if (!adminGroupParentIdStr.equals("0")) {
            getModel().setValue("parentgroupid", Long.valueOf(adminGroupParentIdStr));
        }
        getModel().setValue("level", Long.valueOf(level));
        getModel().endInit();
        //不设置这个字段，会检测到字段被修改，提示用户是否要保存
        getModel().setDataChanged(false);
        // Level 1 always uses parent "0" for the cached info and the range lookups below, even
        // when a parent id was passed.
        if (level == 1L) {
            adminGroupParentIdStr = "0";
        }
        // Cached as "id_parent_level" for tabSelected to split on "_". For example, group 101
        // under 55 at level 4 gives "101_55_4".
        getPageCache().put("current_group_info", adminGroupStr + '_' + adminGroupParentIdStr + '_' + level);
        long adminGroupParentId = Long.parseLong(adminGroupParentIdStr);
        initDataAuthRange(adminGroupParentId, adminGroupId, level);
        // Marking the tab loaded here means a later tabSelected on the organisation tab only
        // refreshes the category flags.
        getPageCache().put(TAB_ORG_LOADED, "true");
    }

    private void initDataAuthRange(long adminGroupParentId, long adminGroupId, long level) {
        String defaultDataRange = getPageCache().get("defaultDataRange");
        // On the first call for levels 1 and 2, the range panel is hidden and the tip form is
        // shown in its place, with no entries built. The defaultDataRange flag lets a later call
        // for those levels fall through to the code below.
        if (level < 3 && StringUtils.isEmpty(defaultDataRange)) {
            getView().setVisible(Boolean.FALSE, "flexpanelap32");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey("flexpanelap41");
            showParameter.setFormId("hrcs_admingrouptip");
            getView().showForm(showParameter);
            getPageCache().put("defaultDataRange", "true");
            return;
        }
        setOrgRange(adminGroupParentId, adminGroupId, level);
        String buRedrawn = getPageCache().get(BU_REDRAWN);
        // The rebuild is skipped only when the flag holds something other than "true", which after
        // the first draw is "false".
        if (buRedrawn != null && !HRStringUtils.equals("true", buRedrawn)) {
            return;
        }
        Map<String, List<Object>> buRangeMap = adminGroupService.queryBuRange(adminGroupId);
        Map<String, Map<String, Object>> allHrBuCaMap = adminGroupService.hrAdminGroupPermHelper.getAllHrBuCaMap();
        //三级及以上分组显示全部分类，否则取父级分组的分类
        List<String> toDrawHRBuCa;
        // Levels up to 3 are offered every known category. Deeper levels only get the categories
        // that appear in the parent group's range, so a child cannot widen its parent.
        if (level <= 3) {
            toDrawHRBuCa = Lists.newArrayList(allHrBuCaMap.keySet());
        } else {
            Map<String, List<Object>> parentBuRangeMap = adminGroupService.queryBuRange(adminGroupParentId);
            toDrawHRBuCa = Lists.newArrayList(parentBuRangeMap.keySet());
        }
        // Keys missing from allHrBuCaMap are dropped, and the rest are sorted as strings so that
        // row index i always matches toDrawHRBuCa.get(i) in the loop.
        toDrawHRBuCa = toDrawHRBuCa.stream().filter(it -> allHrBuCaMap.get(it) != null)
            .sorted().collect(Collectors.toList());
        //已分配的分类标记为1，否则为0
        Set<String> allAssignedHRBuCa = adminGroupService.buildAssignedHRBUCaCache(adminGroupParentId, adminGroupId, level);
        getModel().beginInit();
        // Old rows are removed so the new rows occupy indexes 0 to n-1, which the setValue calls
        // below address directly.
        getModel().deleteEntryData("buentry");
        for (int index = 0; index < toDrawHRBuCa.size(); ++index) {
            String buId = toDrawHRBuCa.get(index);
            getModel().createNewEntryRow("buentry");
            getModel().setValue(FIELD_BU_TYPE, buId, index);
            // Stored ranges are filled only from level 3 down. Null entries are filtered out, so a
            // category with only nulls gets an empty range.
            if (level >= 3 && buRangeMap.get(buId) != null) {
                Object[] objects = buRangeMap.get(buId).stream().filter(Objects::nonNull).toArray();
                getModel().setValue("bucarange", objects, index);
            }
            getModel().setValue(FIELD_BU_CLASS, allAssignedHRBuCa.contains(buId) ? "1" : "0", index);
        }
        getPageCache().put(BU_REDRAWN, "false");
        getModel().endInit();
        // Resetting the changed flag keeps the redraw from counting as a user change.
        getModel().setDataChanged(false);
        getView().updateView("buentry");
    }

    private void setOrgRange(long adminGroupParentId, long adminGroupId, long level) {
        // Organisation ranges exist only from level 3 down, so levels 1 and 2 never get orgentry
        // rows.
        if (level < 3L) {
            return;
        }
        String orgChange = getPageCache().get("org_change");
        // Once the user has touched orgrange, the entry is not rebuilt, which keeps the unsaved
        // edits.
        if (orgChange != null && HRStringUtils.equals("true", orgChange)) {
            return;
        }
        String parentOrgIdsStr = getPageCache().get("parentOrgIds");
        Map<Long, List<Long>> parentOrgMap = Maps.newHashMapWithExpectedSize(16);
        // Parent ranges are queried only when no JSON copy is cached, and are then stored as
        // structure id mapped to the list of org ids.
        if (null == parentOrgIdsStr) {
            //先查找出来父级分组的组织管控范围
            DynamicObject[] dynamicObjects = HRAdminGroupPermHelper.queryDataRange(adminGroupParentId);
            for (DynamicObject dynamicObject : dynamicObjects) {
                long structId = dynamicObject.getLong("struct.id");
                long adminOrgId = dynamicObject.getLong("adminorg.id");
                // Rows are grouped by structure. For example, rows (s1,a), (s1,b), (s2,c) give s1
                // -> [a, b] and s2 -> [c].
                List<Long> orgIdList = parentOrgMap.getOrDefault(structId, Lists.newArrayListWithExpectedSize(dynamicObjects.length));
                orgIdList.add(adminOrgId);
                parentOrgMap.put(structId, orgIdList);
            }
            getPageCache().put("parentOrgIds", SerializationUtils.toJsonString(parentOrgMap));
        }
        String adminOrgIdsStr = getPageCache().get("orignAdminOrgIds");
        // "orignAdminOrgIds" = "true" marks that orgentry was built for this page. save passes it
        // on, and removeOriginDataCache clears it on close.
        if (!Boolean.TRUE.toString().equals(adminOrgIdsStr)) {
            List<DynamicObject> orgStructList = getOrgStructList();
            //加载当前分组的数据范围
            DynamicObject[] dynamicObjects = HRAdminGroupPermHelper.queryDataRange(adminGroupId);
            // The group's own stored ranges are grouped by structure id so each structure row
            // below can pick up its own list.
            Map<Long, List<DynamicObject>> orgGroup = Arrays.stream(dynamicObjects)
                .collect(Collectors.groupingBy(dyn -> dyn.getLong("struct.id")));
            DynamicObjectCollection dynamicObjectCollection = getModel().getDataEntity(true)
                .getDynamicObjectCollection("orgentry");
            getModel().beginInit();
            for (DynamicObject dynamicObject : orgStructList) {
                long structId = dynamicObject.getLong("id");
                List<DynamicObject> orgList = orgGroup.get(structId);
                List<Long> parOrgIdList = parentOrgMap.get(structId);
                //四级及以下分组，当前分组与父级分组都没有组织管控范围时，不显示该组织架构
                if (!CollectionUtils.isEmpty(orgList) || level <= 3L || !CollectionUtils.isEmpty(parOrgIdList)) {
                    DynamicObject row = dynamicObjectCollection.addNew();
                    if (!CollectionUtils.isEmpty(orgList)) {
                        // The first orgrange value keeps only rows that have an adminorg, but it
                        // is overwritten below by the id list built from every row.
                        String orgIds = orgList.stream().filter(it -> null != it.get(KEY_ADMINORG))
                                .map(it -> it.getString("adminorg.id"))
                                .collect(Collectors.joining(";"));
                        row.set("orgrange", orgIds);
                    }
                    row.set("struct", dynamicObject);
                    if (!CollectionUtils.isEmpty(orgList)) {
                        List<Long> orgIds = orgList.stream().map(it -> it.getLong("adminorg.id")).collect(Collectors.toList());
                        // Names come only from non-deleted orgs, so orgname can list fewer entries
                        // than the ids in orgrange.
                        DynamicObjectCollection orgTeams = PermDBServiceHelper.adminOrgDetailDBService.queryOriginalCollection("name", new QFilter[]{
                                new QFilter("id", "in", orgIds),
                                new QFilter("isdeleted", "=", "0")
                        });
                        String orgTeamNames = orgTeams.stream().map(it -> it.getString("name")).collect(Collectors.joining(";"));
                        row.set("orgname", orgTeamNames);
                        // Ids are stored ";"-joined without a trailing separator, for example 11
                        // and 12 give "11;12".
                        String orgIdStr = orgIds.stream().map(it -> String.valueOf(it)).collect(Collectors.joining(";"));
                        row.set("orgrange", orgIdStr);
                    }
                }
            }
            getModel().endInit();
            getPageCache().put("orignAdminOrgIds", Boolean.TRUE.toString());
            getView().updateView("orgentry");
        }
        getModel().setDataChanged(false);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Users flagged as special open the form with no further check.
        String showFormSpecial = (String) e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
        if ("true".equals(showFormSpecial)) {
            return;
        }
        String unableShowInfo = (String) e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
        // Any non-empty unable-info message cancels the opening and is shown to the user.
        if (StringUtils.isNotEmpty(unableShowInfo)) {
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
            return;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        HashMap<String, Object> map = new HashMap<>();
        // Switches orgentry columns to the preset resize mode through a control metadata update.
        map.put("columnResizeMode", "preset");
        getView().updateControlMetadata("orgentry", map);
		// 单组织模式下，不显示业务单元范围页签
		if (PermFormCommonUtil.isSingleOrg()) {
			IFormView view = this.getView();
			view.setVisible(Boolean.FALSE, "tabpage_bizunitrange");
		}
        //加载互斥锁缓存
        loadLockCache();
    }

    @Override
    public void click(EventObject evt) {
        // Both the group id and the level come from the data entity, so they reflect what
        // afterCreateNewData loaded.
        long adminGroupId = getModel().getDataEntity().getLong(KEY_USERGROUP);
        long level = getModel().getDataEntity().getLong("level");
        Control c = (Control) evt.getSource();
        String ctrlKey = c.getKey();
        switch (ctrlKey) {
            case "btn_addorghr":
                // The "11" code passed here is the same one used by every tree call in this form.
                adminGroupService.addOrg(adminGroupId, level, "11");
                break;
            case "btn_deleteorghr":
                adminGroupService.removeSelOrg(adminGroupId, level, "11");
                break;
            case "orgname":
                adminGroupService.showOrgF7();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterSave(AdminGroupPermSubEventArgs eventArgs) {

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if ("btn_save".equals(itemKey)) {
            // The flag makes beforeDoOperation cancel the bos_perm_save that the button starts, so
            // the save goes through the extension flow instead.
            getPageCache().put(SKIP_SYS_SAVE_OP, Boolean.TRUE.toString());
            // Clears the outcome of any previous save attempt before the new checks run.
            getView().getPageCache().put("saveValidateFlag",null);
            //通过扩展插件执行保存前校验
            AdminGroupPermSubEventArgs eventArgs = new AdminGroupPermSubEventArgs();
            eventArgs.setModel(getModel());
            eventArgs.setView(getView());
            HRPluginProxy<IAdminGroupPermSubExtPlugin> proxy = new HRPluginProxy<>(this, IAdminGroupPermSubExtPlugin.class,
                "kd.hr.hrcs.formplugin.web.perm.hradmin.AdminGroupPermEdit#itemClick", null);
            // callAfter collects one Boolean per plugin, namely the isSuccess each plugin left on
            // the shared args after its beforeSave.
            List<Boolean> results = proxy.callAfter(plugin -> {
                plugin.beforeSave(eventArgs);
                return eventArgs.isSuccess();
            });
            // An empty result list, or any null or false result, cancels the click, so nothing is
            // saved unless at least one plugin reported success.
            if (CollectionUtils.isEmpty(results) || results.stream().anyMatch(rs -> rs == null || Boolean.FALSE.equals(rs))) {
                evt.setCancel(true);
            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // Only the platform permission save is intercepted. Other operations pass through
        // untouched.
        if ("bos_perm_save".equals(operateKey)) {
            String isSkip = getPageCache().get(SKIP_SYS_SAVE_OP);
            if (Boolean.TRUE.toString().equals(isSkip)) {
                args.setCancel(true);
                DynamicObject dataEntity = getModel().getDataEntity(true);
                // When confirm shows a dialog, the save resumes in confirmCallBack under
                // "confirmSaveHR". Otherwise it continues straight away.
                boolean confirm = confirm(dataEntity);
                if (!confirm) {
                	afterConfirm();
                }
            }
        }
    }

    @Override
    public void beforeSave(AdminGroupPermSubEventArgs subEventArgs) {
        IDataModel model = subEventArgs.getModel();
        IFormView view = subEventArgs.getView();
        DynamicObject dataEntity = model.getDataEntity(true);
        // Short-circuit order means isLock, and its tip, is reached only when the required data is
        // complete.
        if (!dataRequiredVerify(dataEntity) || isLock()) {
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            // A failed check still writes an operation log entry marked unsuccessful, carrying the
            // isAddNew flag, the group number and the app id.
            HRAdminGroupService.writeOpLog(false, getPageCache().get("isAddNew"), ((DynamicObject) getModel()
                .getValue("usergroup")).getString("number"), formShowParameter.getAppId());
            // "false" in saveValidateFlag records the failed check.
            view.getPageCache().put("saveValidateFlag", Boolean.FALSE.toString());
            subEventArgs.setSuccess(false);
        } else {
            subEventArgs.setSuccess(true);
        }
    }

    @Override
    public void onSave(AdminGroupPermSubEventArgs subEventArgs) {
        IFormView view = subEventArgs.getView();
        // saveValidateFlag receives "true" or "false" from save, so the outcome can be read after
        // the plugin call returns.
        boolean isSuccess = save();
        view.getPageCache().put("saveValidateFlag", String.valueOf(isSuccess));
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void beforeClosed(BeforeClosedEvent e) {
        IDataModel model = getModel();
        // dataChangedHR is set by propertyChanged for orgrange, bucarange, name and description,
        // and cleared by removeCache after a successful save.
        boolean ifChanged = StringUtils.isNotEmpty(getPageCache().get("dataChangedHR"));
        if (ifChanged) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("beforeCloseConfirm", this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "AdminGroupPermEdit_23", "hrmp-hrcs-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "AdminGroupPermEdit_24", "hrmp-hrcs-formplugin", new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？如果不保存，将丢失这些更改。", "AdminGroupPermEdit_25", "hrmp-hrcs-formplugin", new Object[0]);
            // The close is cancelled here. If the user picks Yes in the dialog, confirmCallBack
            // closes the form itself.
            getView().showConfirm(msg, model.getChangeDesc(), options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            e.setCancel(true);
        } else {
            //没有修改直接关闭时，编辑状态下释放互斥锁
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            String adminGroupStr = (String) customParams.get("adminGroupId");
            // The mutex is released only in EDIT status, because a VIEW opening never acquired it.
            if (getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                MutexHelper.release("perm_useradmingroup", "groupassignperm", adminGroupStr);
            }
            // Clears the baseline page-cache entries and removes this group from the shared lock
            // map.
            removeCacheByClose();
        }
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        if ("beforeCloseConfirm".equals(callBackId)) {
            if (event.getResult() == MessageBoxResult.Yes) {
                // Closes the client form directly, because the original close was cancelled in
                // beforeClosed.
                PermFormCommonUtil.closeClientForm(getView());
                Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
                String adminGroupStr = (String) customParams.get("adminGroupId");
                if (getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                    MutexHelper.release("perm_useradmingroup", "groupassignperm", adminGroupStr);
                }
                removeCacheByClose();
            }
        } else if ("confirmSaveHR".equals(callBackId)) {
        	if (event.getResult() == MessageBoxResult.Yes) {
        		// The user accepted saving with empty ranges, so the extension onSave step runs.
        		afterConfirm();
        	}
        }
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent event) {
        // Check handling for both org trees is left to the service.
        adminGroupService.treeNodeCheck(event);
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String adminGroupIdStr = (String) customParams.get("adminGroupId");
        String adminGroupParentIdStr = (String) customParams.get("adminGroupParentId");
        //根分组，查询树形父级的ID
        if ("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equalsIgnoreCase(adminGroupParentIdStr)) {
            adminGroupParentIdStr = "0";
        }
        Long adminGroupId = Long.parseLong(adminGroupIdStr);
        TreeView tv = (TreeView) e.getSource();
        String nodeId = (String) e.getNodeId();
        switch (tv.getKey()) {
            case "orgtreehr":
                // The left tree lists what the parent group may grant, so its children are queried
                // with the parent id rather than the group's own.
                adminGroupId = Long.parseLong(adminGroupParentIdStr);
                // 点击节点展开查询数据 最上层业务单元不需要加上当前分组id
                String topBizTree = getPageCache().get("11_superHR");
                // Once "11_superHR" is cached, expansion queries with group id 0 instead of the
                // parent id.
                if (StringUtils.isNotEmpty(topBizTree)) {
                    adminGroupService.commonQueryTreeNodeChildren(tv, nodeId, "11", 0L, "orgTreeLeftRootHR",
                            true, "orgTreeLeftNodeIdsHR");
                    break;
                }
                adminGroupService.commonQueryTreeNodeChildren(tv, nodeId, "11", adminGroupId, "orgTreeLeftRootHR",
                        true, "orgTreeLeftNodeIdsHR");
                break;
            case "selectedorgtreehr":
                // The right tree shows what this group already has, so it is queried with the
                // group's own id.
                adminGroupService.commonQueryTreeNodeChildren(tv, nodeId, "11", adminGroupId, "orgTreeRightRootHR",
                        false, "orgTreeRightNodeIdsHR");
                break;
            default:
                break;
        }
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        adminGroupService.beforeF7Select(beforeF7SelectEvent);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // current_group_info must have been cached by afterCreateNewData. The split relies on the
        // "id_parent_level" format.
        String currentGroupInfo = getPageCache().get("current_group_info");
        String[] info = currentGroupInfo.split("_");
        long adminGroupId = Long.parseLong(info[0]);
        long adminGroupParentId = Long.parseLong(info[1]);
        long level = Long.parseLong(info[2]);
        if ("tabpage_bizunitrange".equals(tabKey)) {
            String treeLoaded = getPageCache().get("tree_bizunit_loadedHR");
            // The business-unit tab is built once per page: the unit map first, then the left tree
            // from the parent's scope, then the right tree of this group's selection.
            if (StringUtils.isNotEmpty(treeLoaded)) {
                return;
            }
            adminGroupService.initBizUnitMap();
            adminGroupService.initUnitTree("11", adminGroupParentId, level, true);
            adminGroupService.buildSelectedOrgTree(adminGroupId, "11", level);
            getPageCache().put("tree_bizunit_loadedHR", "true");
        } else if ("tabpage_adminorgrange".equals(tabKey)) {
            // Category flags are refreshed on every visit, before the loaded check, so changes
            // made on other tabs show up here.
            updateBUEntry(adminGroupParentId, adminGroupId, level);
            String tabOrgLoaded = getPageCache().get(TAB_ORG_LOADED);
            if (StringUtils.isNotEmpty(tabOrgLoaded)) {
                return;
            }
            initDataAuthRange(adminGroupParentId, adminGroupId, level);
            getPageCache().put(TAB_ORG_LOADED, "true");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        String name = evt.getProperty().getName();
        if (HRStringUtils.equals(name, "orgrange")) {
            // org_change stops setOrgRange from rebuilding over the edit and tells the save
            // operation that org ranges changed.
            getPageCache().put("org_change", "true");
            getPageCache().put("dataChangedHR", "true");
        } else if (HRStringUtils.equals(name, "bucarange")) {
            // bu_change tells save to replace the orignBuData baseline after a successful save.
            getPageCache().put("bu_change", "true");
            getPageCache().put("dataChangedHR", "true");
        } else if (HRStringUtils.equals(name, "name") || HRStringUtils.equals(name, "description")) {
            getPageCache().put("dataChangedHR", "true");
        } else if (HRStringUtils.equals("orgname", name)) {
            String newValue = (String) evt.getChangeSet()[0].getNewValue();
            // Clearing the displayed names also clears the current row's id list, keeping the two
            // columns in step.
            if (HRStringUtils.isEmpty(newValue)) {
                int index = getModel().getEntryCurrentRowIndex("orgentry");
                getModel().setValue("orgrange", "", index);
            }
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private boolean save() {
        // The platform permission save runs first. The admin-group detail save below happens only
        // when it succeeds.
        boolean isSuccess = saveSys();
        if (isSuccess) {
            IPageCache pageCache = getPageCache();
            DynamicObject dataEntity = getModel().getDataEntity();
            long adminGroupId = dataEntity.getLong("usergroup.id");
            String langStr = RequestContext.get().getLang().name();
            Map<String, String> saveVarMap = Maps.newHashMapWithExpectedSize(32);
            //启用权限日志时，记录保存前的数据
            if (PermCommonUtil.isEnablePermLog()) {
                String preData = PermAdminLogHelper.adminGroupPermSaveImage(adminGroupId, langStr, false, null);
                saveVarMap.put("preData", preData);
                saveVarMap.put("appId", getView().getFormShowParameter().getAppId());
                saveVarMap.put("formNum", getModel().getDataEntityType().getName());
            }
            saveVarMap.put("isAddNew", getView().getPageCache().get("isAddNew"));
            String orgChange = pageCache.get("org_change");
            saveVarMap.put("org_change", orgChange);
            saveVarMap.put("orignAdminOrgIds", pageCache.get("orignAdminOrgIds"));
            String biz_change = pageCache.get("biz_changeHR");
            saveVarMap.put("biz_changeHR", biz_change);
            saveVarMap.put("biz_add_idsHR", pageCache.get("biz_add_idsHR"));
            saveVarMap.put("biz_del_idsHR", pageCache.get("biz_del_idsHR"));
            // Some keys carry the group id. For group 101 they are "101_BizDatasHR" and
            // "orignBuData101".
            saveVarMap.put(adminGroupId + "_BizDatasHR", pageCache.get(adminGroupId + "_BizDatasHR"));
            String buRangeChange = pageCache.get("bu_change");
            saveVarMap.put("bu_change", buRangeChange);
            saveVarMap.put("orignBuData" + adminGroupId, pageCache.get("orignBuData" + adminGroupId));
            OperateOption operateOption = OperateOption.create();
            // The whole map travels as JSON in the "saveVar" variable of the
            // hrcs_admin_group_detail save, so any key added here must also be read on the
            // operation side.
            operateOption.setVariableValue("saveVar", SerializationUtils.toJsonString(saveVarMap));
            operateOption.setVariableValue("tag_of_view", Boolean.TRUE.toString());
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", 
            		"hrcs_admin_group_detail", new DynamicObject[] { 
            				getModel().getDataEntity(true)}, operateOption);
            if (operationResult.isSuccess()) {
                // The operation reports back through custom data, including whether org ranges
                // changed and the new business-unit baseline.
                Map<String, String> returnMap = operationResult.getCustomData();
                long level = dataEntity.getLong("level");
                if (!HRStringUtils.isEmpty(returnMap.get("org_change"))) {
                    pageCache.remove("org_change");
                }
                if (!HRStringUtils.isEmpty("orgTreeRightRootHR")) {
                    pageCache.remove("orgTreeRightRootHR");
                    pageCache.remove(adminGroupId + "_current_BizDatasHR");
                    adminGroupService.buildSelectedOrgTree(adminGroupId, "11", level);
                }
                if (!HRStringUtils.isEmpty("bu_change")) {
                    pageCache.remove("bu_change");
                    // The returned baseline replaces the old one, so the next save compares
                    // against what was just stored.
                    pageCache.put("orignBuData" + adminGroupId, returnMap.get("orignBuData" + adminGroupId));
                }
                getView().getPageCache().remove("isAddNew");
                // Flushes the page cache before the lock map and the remaining flags are updated.
                getView().getPageCache().saveChanges();
                //保存成功后，对已打开的子级分组加锁
                lockSonSave();
                // Clears the change flags, so closing right after a successful save brings up no
                // discard prompt.
                removeCache();
                // From now on getPageStatus reports EDIT for this page.
                getView().getPageCache().put("PAGE_STATUS", "EDIT");
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AdminGroupPermEdit_29", "hrmp-hrcs-formplugin", new Object[0]), Integer.valueOf(2000));
                return true;
            } 
            // The operation's message is shown and false goes back to onSave, which stores "false"
            // in saveValidateFlag.
            getView().showErrorNotification(operationResult.getMessage());
            return false;
        }

        return false;
    }

    private boolean dataRequiredVerify(DynamicObject dataEntity) {
        long level = (Long) getModel().getValue("level");
        // Groups at levels 1 and 2 carry no range requirements and always pass.
        if (level <= 2) {
            return true;
        } else {
            IPageCache pageCache = getPageCache();
            String tabOrgLoaded = pageCache.get(TAB_ORG_LOADED);
            // Both the archive/business-unit check and the organisation check must pass. The org
            // check reads the entry only when the org tab was loaded.
            return checkNullForEdit(dataEntity, pageCache) && checkOrgEntry(!HRStringUtils.isEmpty(tabOrgLoaded));
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private boolean checkNullForEdit(DynamicObject dataEntity, IPageCache pageCache) {
        List<String> tipList = Lists.newArrayListWithExpectedSize(16);
        long adminGroupId = dataEntity.getLong("usergroup.id");
        String treeLoaded = getPageCache().get("tree_bizunit_loadedHR");
        // If the business-unit tab was never opened, the stored hrcs_admingroupfile rows decide.
        // Otherwise the cached right-tree root must have at least one child.
        if (HRStringUtils.isEmpty(treeLoaded)) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_admingroupfile");
            DynamicObject[] ids = serviceHelper.query("id", new QFilter[]{
                    new QFilter("admingroup.id", "=", adminGroupId)
            });
            if (ids.length <= 0) {
                tipList.add(ResManager.loadKDString("“HR权限档案范围”", "AdminGroupPermEdit_11", "hrmp-hrcs-formplugin", new Object[0]));
            }
        } else {
            String permRootNodeStr = pageCache.get("orgTreeRightRootHR");
            if (StringUtils.isNotEmpty(permRootNodeStr)) {
                TreeNode rootNode = SerializationUtils.fromJsonString(permRootNodeStr, TreeNode.class);
                List<TreeNode> children = rootNode.getChildren();
                if (children == null || children.size() <= 0) {
                    tipList.add(ResManager.loadKDString("“HR权限档案范围”", "AdminGroupPermEdit_11", "hrmp-hrcs-formplugin", new Object[0]));
                }
            } else {
                tipList.add(ResManager.loadKDString("“HR权限档案范围”", "AdminGroupPermEdit_11", "hrmp-hrcs-formplugin", new Object[0]));
            }
        }
        if (!tipList.isEmpty()) {
            // Missing items are joined with a localised separator and wrapped into a single
            // sentence that replaces the list.
            String msg = String.join(ResManager.loadKDString("、", "AdminGroupPermEdit_10", "hrmp-hrcs-formplugin", new Object[0]), tipList);
            tipList.clear();
            tipList.add(ResManager.loadKDString("%s没有分配数据，请完善。", "AdminGroupPermEdit_12", "hrmp-hrcs-formplugin", new Object[]{msg}));
        }
        // Category problems are appended after the archive message, and both are shown in one tip.
        boolean masterEmpty = checkBuEntryEmpty(dataEntity);
        if (masterEmpty) {
            tipList.add(ResManager.loadKDString("“HR数据授权范围”的默认分类的职能类型组织必须设置范围。", "AdminGroupPermEdit_41", "hrmp-hrcs-formplugin", new Object[0]));
        }
        if (!tipList.isEmpty()) {
            getView().showTipNotification(String.join("", tipList));
            return false;
        }
        return true;
    }

    private boolean checkBuEntryEmpty(DynamicObject dataEntity) {
        String allAssignedHRBuCaStr = getPageCache().get("allAssignedHRBuCa");
        // Returns false, so it never blocks, when the assigned-category list was never cached, as
        // happens when updateBUEntry has not run.
        if (HRStringUtils.isEmpty(allAssignedHRBuCaStr)) {
            return false;
        }
        List<String> allAssignedHRBuCa = SerializationUtils.fromJsonString(allAssignedHRBuCaStr, List.class);
        DynamicObjectCollection buColl = dataEntity.getDynamicObjectCollection("buentry");
        // Returns true when any row whose category is in the assigned list has an empty bucarange.
        return buColl.stream().filter(it -> allAssignedHRBuCa.contains(it.getString("butype.id")))
            .anyMatch(it -> org.apache.commons.collections.CollectionUtils.isEmpty(it.getDynamicObjectCollection("bucarange")));
    }

    private OperationStatus getPageStatus() {
        String pageStatus = getView().getPageCache().get(CACHE_KEY_PAGE_STATUS);
        // The "EDIT" value written by save overrides the status the form was opened with.
        if (HRStringUtils.equals(pageStatus, PAGE_STATUS_EDIT)) {
            return OperationStatus.EDIT;
        }
        return getView().getFormShowParameter().getStatus();
    }

    @ExcludeFromJacocoGeneratedReport
    private void removeCache() {
        IPageCache pageCache = getView().getPageCache();
        pageCache.batchRemove(Arrays.asList("dataChangedHR",
                "biz_changeHR", "biz_add_idsHR", "biz_del_idsHR",
                "bu_change", "org_change"));
        // Besides the change flags, every permission cache held by HRPermCacheMgr is cleared.
        HRPermCacheMgr.clearAllCache();
    }

    private void removeOriginDataCache(long adminGroupId) {
        IPageCache pageCache = getView().getPageCache();
        // These are the baselines that setOrgRange and save rely on, so they are dropped only when
        // the form closes.
        pageCache.batchRemove(Arrays.asList("parentOrgIds", "orignAdminOrgIds", "orignBuData" + adminGroupId));
    }
    
    //返回true代表非空
    private boolean checkOrgEntry(boolean tabOrgLoaded) {
    	DynamicObject dataEntity = getModel().getDataEntity(true);
    	int count = 0;
    	// With the tab loaded, the on-screen rows are checked. Otherwise the stored ranges are
    	// compared against the structures in the same two classifications.
    	if(tabOrgLoaded) {
    		DynamicObjectCollection orgEntry = dataEntity.getDynamicObjectCollection("orgentry");
    		boolean hasValue = false;
     	   for (DynamicObject dynamicObject : orgEntry) {
     		   long otclassifyId = dynamicObject.getLong("struct.otclassify.id");
     		   // Only structures of classification 1010 or 1020 are counted, and at least one of
     		   // them must have a range. For example, three such rows that are all empty fail with
     		   // count 3.
     		   if(otclassifyId == 1010 || otclassifyId == 1020) {
     			   String orgRangeStr = dynamicObject.getString("orgrange");
     			   if(HRStringUtils.isNotEmpty(orgRangeStr)) {
     				   hasValue = true;
     			   }
     			   count += 1;
     		   }
     	   }
     	   if(!hasValue) {
     		   this.getView().showTipNotification(ResManager.loadKDString("“HR数据授权范围”中前%s个组织架构范围需设置任意一个组织架构的范围值。", "AdminGroupPermEdit_36", "hrmp-hrcs-formplugin", new Object[] { count }));
     		   return false;
     	   }
    	}else {
    		long adminGroupId = dataEntity.getLong(KEY_USERGROUP);
    		//分配范围
    		DynamicObject[] ranges = HRAdminGroupPermHelper.queryDataRange(adminGroupId);
    		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structproject");
    		Long[] orgClassifys = {1010L, 1020L};
    		DynamicObject[] structResults = serviceHelper.loadDynamicObjectArray(new QFilter[] {
    				   new QFilter("otclassify.id", "in", orgClassifys)  
    				  });
    		Map<Long, List<DynamicObject>> orgGroup = Arrays.stream(ranges)
                    .collect(Collectors.groupingBy(ra -> ra.getLong("struct.id")));
    		boolean hasValue = false;
    		for (DynamicObject structResult : structResults) {
				List<DynamicObject> orgRange = orgGroup.get(structResult.getLong("id"));
				if(!CollectionUtils.isEmpty(orgRange)) {
					hasValue = true;
				}
				count += 1;
			}
    		// Having no matching structures at all also fails, with a count of 0.
    		if(!hasValue) {
      		   this.getView().showTipNotification(ResManager.loadKDString("“HR数据授权范围”中前%s个组织架构范围需设置任意一个组织架构的范围值。", "AdminGroupPermEdit_36", "hrmp-hrcs-formplugin", new Object[] { count }));
      		   return false;
      	   }
    	}
    	return true;
    }

    //false不需要二次确认
    private boolean confirm(DynamicObject dynamicObject) {
        long level = (Long) getModel().getValue("level");
        // Levels 1 and 2 have no range entries, so no confirmation is ever needed.
        if (level <= 2) {
            return false;
        }
        DynamicObjectCollection buColl = dynamicObject.getDynamicObjectCollection("buentry");
        DynamicObjectCollection orgColl = dynamicObject.getDynamicObjectCollection("orgentry");
        // A single empty org row or category row is enough to ask for confirmation.
        boolean orgEmpty = orgColl.stream().anyMatch(it -> HRStringUtils.isEmpty(it.getString("orgrange")));
        boolean buEmpty = buColl.stream().anyMatch(it -> org.apache.commons.collections.CollectionUtils.isEmpty(it.getDynamicObjectCollection("bucarange")));
        if (orgEmpty || buEmpty) {
            getView().showConfirm(ResManager.loadKDString("“HR数据授权范围”页签中，存在未设置范围的组织架构或职能类型组织，确定保存吗？",
                "AdminGroupPermEdit_37", "hrmp-hrcs-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirmSaveHR"));
            return true;
        }
        return false;
    }

    @ExcludeFromJacocoGeneratedReport
	private void afterConfirm() {
    	HRPluginProxy<IAdminGroupPermSubExtPlugin> proxy = new HRPluginProxy<>(this, IAdminGroupPermSubExtPlugin.class,"kd.hr.hrcs.formplugin.web.perm.hradmin.AdminGroupPermEdit#itemClick", null);
		
		// Model and view go to the plugins through the args, matching what onSave reads.
		AdminGroupPermSubEventArgs eventArgs = new AdminGroupPermSubEventArgs(getModel(), getView());

		// The return value is ignored. The result of the save is left in saveValidateFlag by
		// onSave.
		proxy.callAfter(plugin -> {
			plugin.onSave(eventArgs);
			return null;
		});
	}
    
    private List<DynamicObject> getOrgStructList() {
    	// 获取所有启用和禁用的组织架构方案
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structproject");
        DynamicObject[] results = serviceHelper.loadDynamicObjectArray(new QFilter[] {
        		   new QFilter("enable", "in", new String[] {"1", "0"})  
        		  });
        List<DynamicObject> dynList = Lists.newArrayListWithExpectedSize(results.length);
        dynList.addAll(Arrays.asList(results));
        // Sorts the list in place through HRAdminGroupService.sorted, which fixes the order of the
        // orgentry rows.
        sorted(dynList);
        return dynList;
    }

    private void sorted(List<DynamicObject> dynList) {
		HRAdminGroupService.sorted(dynList);
	}
    
    /**
     * 加载互斥锁控制
     */
    private void loadLockCache() {
    	// The shared map lives in the "hrcs" app cache under "hrcs_admingroupdetail", keyed by
    	// group id string. Each value may hold openParent (ids of open ancestor forms), sonOpen
    	// and lock.
    	DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String number = dataEntity.getString(KEY_NUMBER);
        DynamicObject parentGroup = dataEntity.getDynamicObject("parentgroupid");
        // A like on longnumber + "%" matches this group and every group whose long number starts
        // with it. For example, parent "01.02" and number "03" give the pattern "01.02.03%"; a
        // group without a parent gives its number alone, "01%".
        String longNumber = parentGroup == null ? number : parentGroup.getString("longnumber") + "." + number;
        DynamicObject[] adminGroups = BusinessDataServiceHelper.load("perm_admingroup", "id",
            new QFilter[]{new QFilter("longnumber","like",longNumber + "%")});
        List<Long> adminGroupIds = new ArrayList<>(10);
        for (DynamicObject adminGroup : adminGroups) {
            adminGroupIds.add(adminGroup.getLong("id"));
        }
        IHRAppCache appCache = HRAppCache.get("hrcs");
        String groupCacheStr = appCache.get("hrcs_admingroupdetail", String.class);
        Map<String, Map<String,Object>> groupCacheMap;
        // An empty cache starts a fresh map sized for the groups found.
        if (HRStringUtils.isEmpty(groupCacheStr)){
            groupCacheMap = Maps.newHashMapWithExpectedSize(adminGroups.length);
        } else {
            groupCacheMap = SerializationUtils.fromJsonString(groupCacheStr, Map.class);
        }
        long id = dataEntity.getLong(KEY_USERGROUP);
        //加锁
        adminGroupIds.removeIf(groupId -> groupId.equals(id));
        for (Long adminGroupId : adminGroupIds) {
            Map<String, Object> lockMap = groupCacheMap.getOrDefault(adminGroupId + "", Maps.newHashMapWithExpectedSize(3));
            List<Long> openParentIdList = (List<Long>) lockMap.getOrDefault("openParent", Lists.newArrayListWithExpectedSize(10));
            // Each descendant lists this group in openParent, which lockSonSave later uses to lock
            // that descendant when this group saves.
            openParentIdList.add(dataEntity.getLong(KEY_USERGROUP));
            lockMap.put("openParent",openParentIdList);
            groupCacheMap.put(adminGroupId + "",lockMap);
        }
        //加锁原单
        Map<String, Object> lockMap = groupCacheMap.get(id + "");
        if (lockMap != null) {
            lockMap.put("sonOpen",Boolean.TRUE);
        } else {
            lockMap = Maps.newHashMapWithExpectedSize(3);
            lockMap.put("sonOpen",Boolean.TRUE);
            groupCacheMap.put(id + "",lockMap);
        }
        // The whole map is read, changed and written back as one JSON string.
        appCache.put("hrcs_admingroupdetail", SerializationUtils.toJsonString(groupCacheMap));
    }

    /**
     * 保存后对已打开的子级分组加锁
     */
    private void lockSonSave() {
        IHRAppCache appCache = HRAppCache.get("hrcs");
        String groupCacheStr = appCache.get("hrcs_admingroupdetail", String.class);
        // With no map cached, nothing is open, so there is nothing to lock.
        if (!HRStringUtils.isEmpty(groupCacheStr)) {
            Map<String, Map<String,Object>> groupCacheMap = SerializationUtils.fromJsonString(groupCacheStr, Map.class);
            DynamicObject dataEntity = getModel().getDataEntity(true);
            long id = dataEntity.getLong(KEY_USERGROUP);
            groupCacheMap.forEach((key,value) -> {
                List<Long> openParentIdList = (List<Long>) value.get("openParent");
                if (!CollectionUtils.isEmpty(openParentIdList)) {
                    Boolean sonOpen = (Boolean)value.get("sonOpen");
                    // An entry is locked only when its own form is open (sonOpen) and it lists the
                    // saved group as an open parent. For example, after group 55 saves, an open
                    // child 101 with openParent [55] gets lock = true.
                    if (openParentIdList.contains(id) && Boolean.TRUE.equals(sonOpen)) {
                        value.put("lock",Boolean.TRUE);
                    }
                }
            });
            // The locked child's next save is then refused by isLock.
            appCache.put("hrcs_admingroupdetail", SerializationUtils.toJsonString(groupCacheMap));
        }

    }
    
    /**
     * 关闭后删除互斥锁
     */
    @ExcludeFromJacocoGeneratedReport
    private void removeAppCache() {
        IHRAppCache appCache = HRAppCache.get("hrcs");
        String groupCacheStr = appCache.get("hrcs_admingroupdetail", String.class);
        if (!HRStringUtils.isEmpty(groupCacheStr)) {
            DynamicObject dataEntity = getModel().getDataEntity(true);
            Map<String, Map<String,Object>> groupCacheMap = SerializationUtils.fromJsonString(groupCacheStr, Map.class);
            Iterator<Map.Entry<String, Map<String, Object>>> iterator = groupCacheMap.entrySet().iterator();
            long id = dataEntity.getLong(KEY_USERGROUP);
            //去掉互斥锁
            while (iterator.hasNext()) {
                Map.Entry<String, Map<String, Object>> next = iterator.next();
                String key = next.getKey();
                // The group's own entry is kept but unlocked and marked closed, so a later open
                // starts unlocked.
                if (HRStringUtils.equals(key, id + "")) {
                    next.getValue().put("lock",Boolean.FALSE);
                    next.getValue().put("sonOpen",Boolean.FALSE);
                }else {
                    List<Long> openParentIdList = (List<Long>) next.getValue().get("openParent");
                    if (openParentIdList != null) {
                        // This group is taken out of every other entry's parent list.
                        openParentIdList.removeIf(pId -> id == pId);
                    }
                    // Entries left with an empty or missing openParent list are dropped from the
                    // map.
                    if (CollectionUtils.isEmpty(openParentIdList)) {
                        iterator.remove();
                    }
                }
            }
            //更新缓存
            appCache.put("hrcs_admingroupdetail", SerializationUtils.toJsonString(groupCacheMap));
        }
    }

    /**
     * 判断是否加锁
     * @return true=不能保存，false= 可以保存
     */
    @ExcludeFromJacocoGeneratedReport
    private boolean isLock(){
        IHRAppCache appCache = HRAppCache.get("hrcs");
        String groupCacheStr = appCache.get("hrcs_admingroupdetail", String.class);
        // With no map cached there is no lock, so saving is allowed.
        if (!HRStringUtils.isEmpty(groupCacheStr)) {
            Map<String, Map<String, Object>> groupCacheMap = SerializationUtils.fromJsonString(groupCacheStr, Map.class);
            DynamicObject dataEntity = getModel().getDataEntity(true);
            long id = dataEntity.getLong(KEY_USERGROUP);
            Map<String, Object> dataMap = groupCacheMap.get(id + "");
            if (dataMap != null) {
                //原单被加锁，不能保存
                Boolean isLock = (Boolean)dataMap.get("lock");
                // Only an explicit lock = true, set when an ancestor saved, blocks the save, and a
                // tip asks the user to reopen.
                if (Boolean.TRUE.equals(isLock)) {
                    this.getView().showTipNotification(ResManager.loadKDString("保存失败，上级管理员权限变动，请退出后重新打开。", "AdminGroupPermEdit_38", "hrmp-hrcs-formplugin", new Object[0]));
                    return true;
                }
            }

        }
        return false;
    }
    
    /**
     * 关闭时删除缓存
     */
    private void removeCacheByClose() {
        DynamicObject dataEntity = getModel().getDataEntity();
        long adminGroupId = dataEntity.getLong(KEY_USERGROUP);
        // Page baselines go first, then this group is removed from the shared lock map.
        removeOriginDataCache(adminGroupId);
        removeAppCache();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // A null return, as when the selector is closed without choosing, changes nothing.
        if (null == returnData) {
            return;
        }
        // The F7 result is applied to the currently selected orgentry row.
        int index = getModel().getEntryCurrentRowIndex("orgentry");
        if (HRStringUtils.equals("adminOrgF7CallBack", actionId)) {
            ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
            Object[] pks = listSelectedRows.getPrimaryKeyValues();
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgteam");
            // Names are looked up in haos_adminorgteam for the selected keys and ";"-joined into
            // orgname.
            DynamicObjectCollection orgTeams = serviceHelper.queryOriginalCollection("name", new QFilter[]{
                new QFilter("id", "in", pks)
            });
            String orgTeamNames = orgTeams.stream().map(it -> it.getString("name")).collect(Collectors.joining(";"));
            getModel().setValue(FIELD_ORG_NAME, orgTeamNames, index);
            StringBuilder orgIdStr = new StringBuilder();
            for (Object pk : pks) {
                // Each id is followed by ";", so keys 11 and 12 give "11;12;".
                orgIdStr.append(pk).append(";");
            }
            getModel().setValue("orgrange", orgIdStr.toString(), index);
        }
    }

    private boolean saveSys() {
        // Removing the flag first lets beforeDoOperation pass this bos_perm_save through instead
        // of cancelling it again.
        getPageCache().remove(SKIP_SYS_SAVE_OP);
        OperateOption opt = OperateOption.create();
        // Suppresses the platform's own success tip, since save shows one after the detail save.
        opt.setVariableValue("bos_perm_ext_suppress_save_success_tip", Boolean.TRUE.toString());
        OperationResult result = getView().invokeOperation("bos_perm_save", opt);
        String tag = getPageCache().get("bos_perm_save_confirmorvalidate");
        // A "cancel" tag left by the permission save's confirm or validate step counts as failure,
        // whatever the result object says.
        if ("cancel".equals(tag)) {
            return false;
        }
        return result.isSuccess();
    }

    private void updateBUEntry(long adminGroupParentId, long adminGroupId, long level) {
        //前两级分组直接返回
        if (level <= 2L) {
            return;
        }
        String appCacheStr = getPageCache().get("Current_AppData");
        // Without the "Current_AppData" page entry, the flags are left as they are and
        // allAssignedHRBuCa is not cached.
        if (HRStringUtils.isEmpty(appCacheStr)) {
            return;
        }
        Set<String> cloudAppSet = adminGroupService.buildCloudApp(adminGroupParentId, adminGroupId, level);
        Set<String> assignedHRBuCa = adminGroupService.buildAssignedHRBUCa(cloudAppSet);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("buentry");
        // The refreshed set is cached as JSON for checkBuEntryEmpty before the rows are
        // re-flagged.
        getPageCache().put(ALL_ASSIGNED_HR_BUCA, SerializationUtils.toJsonString(assignedHRBuCa));
        getModel().beginInit();
        for (DynamicObject row : entryEntity) {
            DynamicObject buType = row.getDynamicObject("butype");
            // Rows whose category id is in the assigned set get "1" and all others get "0", the
            // same rule initDataAuthRange applies when drawing.
            row.set(FIELD_BU_CLASS, assignedHRBuCa.contains(buType.getString("id")) ? "1" : "0");
        }
        getModel().endInit();
        getModel().setDataChanged(false);
        getView().updateView("buentry");
    }
}
