/*
 * Backs the admin group data range page. It registers the page plugin as listener and builds two
 * business unit trees: the left tree holds what may be chosen and the right tree what the group
 * has chosen. It keeps the working selection in the page cache and filters F7 pickers by it. Data
 * is first copied from the database into the cache (bizUnitMapHR, stored selection, tree roots and
 * scopes), and later tree actions work from the cache. bizUnitMapHR must therefore exist before
 * initUnitTree draws, and a cached root must exist before nodes expand or are checked.
 */
package kd.hr.hrcs.bussiness.service.perm.hradmin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Tab;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.hradmin.HRAdminGroupPermHelper;

/**
 * HR管理员组数据范围页面服务：业务单元树（HR权限档案范围）、职能类型组织范围、行政组织F7。
 * 业务单元树的页面缓存：左树根 orgTreeLeftRootHR、右树根 orgTreeRightRootHR（TreeNode JSON），
 * 树范围 orgTreeLeftNodeIdsHR / orgTreeRightNodeIdsHR，当前选择 &lt;id&gt;_BizDatasHR，
 * 已保存的选择 &lt;id&gt;_current_BizDatasHR，变化标记 biz_changeHR、biz_add_idsHR、biz_del_idsHR（并置页面的 dataChangedHR）。
 */
public class AdminGroupService {

    /**
     * Id of the synthetic root node in both trees; it is removed from checked ids so it is never
     * stored as a business unit.
     */
    private static final String ROOT_ID = "0";

    private static final String LEFT_TREE = "orgtreehr";

    private static final String RIGHT_TREE = "selectedorgtreehr";

    /**
     * The page plugin whose view, model and listeners this service uses; it must implement every
     * listener interface cast in initialize.
     */
    private final AbstractFormPlugin plugin;

    private final Log logger;

    public HRAdminGroupPermHelper hrAdminGroupPermHelper = new HRAdminGroupPermHelper();

    public AdminGroupService(AbstractFormPlugin plugin, Log logger) {
        this.plugin = plugin;
        this.logger = logger;
    }

    private IFormView view() {
        return plugin.getView();
    }

    private IPageCache cache() {
        return plugin.getView().getPageCache();
    }

    /**
     * 注册页面插件的树、页签、F7、按钮与工具栏监听
     */
    public void initialize() {
        // The plugin is cast to each listener type, so a plugin lacking one of them fails here
        // with ClassCastException.
        for (String key : new String[] {LEFT_TREE, RIGHT_TREE}) {
            TreeView tv = view().getControl(key);
            tv.addTreeNodeQueryListener((TreeNodeQueryListener) plugin);
            tv.addTreeNodeClickListener((TreeNodeClickListener) plugin);
            tv.addTreeNodeCheckListener((TreeNodeCheckListener) plugin);
        }
        Tab tab = view().getControl("tabap");
        tab.addTabSelectListener((TabSelectListener) plugin);
        BasedataEdit buRange = view().getControl("bucarange");
        buRange.addBeforeF7SelectListener((BeforeF7SelectListener) plugin);
        plugin.addClickListeners("btn_addorghr", "btn_deleteorghr", "orgname");
        Toolbar toolbar = view().getControl("tbmain");
        toolbar.addItemClickListener((ItemClickListener) plugin);
    }

    /**
     * 管理员组各职能类型已保存的组织范围：职能类型id → 组织id
     */
    public Map<String, List<Object>> queryBuRange(long adminGroupId) {
        Map<String, List<Object>> map = new LinkedHashMap<>(16);
        // Rows are grouped by function type id in query order, each list holding that type's org
        // values; a group without rows gives an empty map.
        for (DynamicObject row : HRAdminGroupPermHelper.BUCA_SERVICE.queryOriginalArray("buca,org",
                new QFilter[] {new QFilter("admingroup.id", "=", adminGroupId)})) {
            map.computeIfAbsent(row.getString("buca"), k -> new ArrayList<>()).add(row.get("org"));
        }
        return map;
    }

    /**
     * 已分配的职能类型；同时缓存管理员组的应用（Current_AppData）和职能类型范围基线（orignBuData&lt;id&gt;）
     */
    public Set<String> buildAssignedHRBUCaCache(long parentId, long groupId, long level) {
        Set<String> cloudApps = buildCloudApp(parentId, groupId, level);
        cache().put("Current_AppData", SerializationUtils.toJsonString(cloudApps));
        // The baseline has the same shape as the one AdminGroupDetailSaveOp returns after saving.
        cache().put("orignBuData" + groupId, SerializationUtils.toJsonString(queryBuRange(groupId)));
        return buildAssignedHRBUCa(cloudApps);
    }

    /**
     * 管理员组分配的应用；未分配时取父级分组的应用
     */
    public Set<String> buildCloudApp(long parentId, long groupId, long level) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("perm_admingroupapp");
        Set<String> apps = new LinkedHashSet<>(16);
        // The group's own apps are tried first and the parent's only when the group has none; for
        // example group 5 without rows and parent 2 with apps A and B returns A and B.
        for (long id : new long[] {groupId, parentId}) {
            for (DynamicObject row : helper.queryOriginalArray("app", new QFilter[] {new QFilter("admingroup.id", "=", id)})) {
                apps.add(row.getString("app"));
            }
            if (!apps.isEmpty()) {
                break;
            }
        }
        return apps;
    }

    /**
     * 应用用到的职能类型（hbss_hrbuca.apps 含其中任一应用）
     */
    public Set<String> buildAssignedHRBUCa(Set<String> cloudApps) {
        Set<String> assigned = new LinkedHashSet<>(16);
        hrAdminGroupPermHelper.getAllHrBuCaMap().forEach((id, buCa) -> {
            String apps = (String) buCa.get("apps");
            // apps is comma-separated and entries are trimmed, so a type with apps "a, b" is
            // assigned when app b is among the cloud apps.
            if (apps != null && Arrays.stream(apps.split(",")).map(String::trim).anyMatch(cloudApps::contains)) {
                assigned.add(id);
            }
        });
        return assigned;
    }

    /**
     * 业务单元名称与上级：id → [name, parentId]
     */
    public void initBizUnitMap() {
        Map<String, String[]> map = new LinkedHashMap<>(64);
        // All organizations are loaded ordered by number, and each map entry is keyed by id string
        // with the value [name, parent].
        for (DynamicObject org : new HRBaseServiceHelper("bos_org").queryOriginalArray("id,name,parent", null, "number")) {
            map.put(org.getString("id"), new String[] {org.getString("name"), org.getString("parent")});
        }
        cache().put("bizUnitMapHR", SerializationUtils.toJsonString(map));
    }

    private Map<String, List<String>> bizUnitMap() {
        Map<String, List<String>> map = new LinkedHashMap<>(64);
        Map<?, ?> raw = SerializationUtils.fromJsonString(cache().get("bizUnitMapHR"), Map.class);
        // JSON turns the cached arrays into lists, so values are converted back to strings while
        // null parents stay null.
        raw.forEach((k, v) -> map.put(k.toString(), ((List<?>) v).stream().map(it -> it == null ? null : it.toString()).collect(Collectors.toList())));
        return map;
    }

    /**
     * 左树：父级分组的HR权限档案范围；一、二级分组（或无父级）为全部业务单元
     */
    public void initUnitTree(String type, long parentId, long level, boolean lazy) {
        List<String> scope;
        // Groups without a parent or at level 1 or 2 see every business unit and get the
        // type_superHR flag; deeper groups see only the units saved for their parent group.
        if (parentId == 0L || level <= 2L) {
            cache().put(type + "_superHR", "true");
            scope = new ArrayList<>(bizUnitMap().keySet());
        } else {
            scope = storedBizDatas(parentId);
        }
        drawTree(LEFT_TREE, scope, "orgTreeLeftRootHR", "orgTreeLeftNodeIdsHR");
    }

    /**
     * 右树：当前分组已选的业务单元
     */
    public void buildSelectedOrgTree(long groupId, String type, long level) {
        // The unit map is built on demand, so this method can run before initBizUnitMap.
        if (cache().get("bizUnitMapHR") == null) {
            initBizUnitMap();
        }
        List<String> stored = storedBizDatas(groupId);
        // The saved selection is cached as the baseline that changeSelection diffs against.
        cache().put(groupId + "_current_BizDatasHR", SerializationUtils.toJsonString(stored));
        String working = cache().get(groupId + "_BizDatasHR");
        // An existing working selection is kept, so unsaved adds and removals survive a redraw;
        // only the first call seeds it from the database.
        List<String> selection = working == null ? stored : SerializationUtils.fromJsonStringToList(working, String.class);
        cache().put(groupId + "_BizDatasHR", SerializationUtils.toJsonString(selection));
        drawTree(RIGHT_TREE, selection, "orgTreeRightRootHR", "orgTreeRightNodeIdsHR");
    }

    private List<String> storedBizDatas(long groupId) {
        return Arrays.stream(new HRBaseServiceHelper("hrcs_admingroupfile").queryOriginalArray("org",
                new QFilter[] {new QFilter("admingroup.id", "=", groupId)})).map(it -> it.getString("org")).collect(Collectors.toList());
    }

    /** 根节点下挂范围内的顶层业务单元（上级不在范围内），其下级展开时再加载 */
    private void drawTree(String treeKey, List<String> scope, String rootCacheKey, String nodeIdsCacheKey) {
        // Caching the scope lets commonQueryTreeNodeChildren expand nodes later without
        // recomputing it.
        cache().put(nodeIdsCacheKey, SerializationUtils.toJsonString(scope));
        Map<String, List<String>> units = bizUnitMap();
        TreeNode root = new TreeNode(null, ROOT_ID, ResManager.loadKDString("业务单元", "AdminGroupService_0", "hrmp-hrcs-business"));
        root.setChildren(new ArrayList<>());
        // Only top-level units are attached here; lower levels are added when a node expands.
        root.getChildren().addAll(children(units, scope, null));
        // The root is cached as JSON because the expand and check handlers rebuild the tree from
        // this copy.
        cache().put(rootCacheKey, SerializationUtils.toJsonString(root));
        TreeView tv = view().getControl(treeKey);
        tv.deleteAllNodes();
        tv.addNode(root);
    }

    private List<TreeNode> children(Map<String, List<String>> units, List<String> scope, String parentId) {
        // A unit is top-level when its parent is null, 0 or out of scope. A null parentId returns
        // top-level units, otherwise the in-scope children of parentId. For example, with scope
        // [1,2,3], 2 under 1 and 3 under 9, the top level is 1 and 3 and the children of 1 are
        // [2].
        Set<String> inScope = new HashSet<>(scope);
        List<TreeNode> nodes = new ArrayList<>();
        for (String id : scope) {
            List<String> unit = units.get(id);
            if (unit == null) {
                continue;
            }
            String parent = unit.get(1);
            boolean top = parent == null || "0".equals(parent) || !inScope.contains(parent);
            if (parentId == null ? top : parentId.equals(parent) && !top) {
                // A node is a leaf when no unit in scope names it as parent; this scans the whole
                // scope for each node.
                boolean leaf = scope.stream().noneMatch(c -> units.get(c) != null && id.equals(units.get(c).get(1)));
                nodes.add(new TreeNode(parentId == null ? ROOT_ID : parentId, id, unit.get(0), leaf, null));
            }
        }
        return nodes;
    }

    /**
     * 展开节点时加载其下级（范围取 nodeIdsCacheKey 缓存，未缓存时按分组查询；分组id为0即全部业务单元）
     */
    public void commonQueryTreeNodeChildren(TreeView tv, String nodeId, String type, long groupId, String rootCacheKey,
                                            boolean isLeft, String nodeIdsCacheKey) {
        if (cache().get("bizUnitMapHR") == null) {
            initBizUnitMap();
        }
        Map<String, List<String>> units = bizUnitMap();
        String scopeStr = cache().get(nodeIdsCacheKey);
        // With no cached scope, groupId 0 falls back to all units and any other group to its saved
        // units.
        List<String> scope = scopeStr != null ? SerializationUtils.fromJsonStringToList(scopeStr, String.class)
                : groupId == 0L ? new ArrayList<>(units.keySet()) : storedBizDatas(groupId);
        String rootStr = cache().get(rootCacheKey);
        // Without a cached root there is no node to attach children to, so the expand is ignored.
        if (rootStr == null) {
            return;
        }
        TreeNode root = SerializationUtils.fromJsonString(rootStr, TreeNode.class);
        TreeNode node = root.getTreeNode(nodeId);
        // A node that already has children was loaded before, so a repeated expand adds nothing.
        if (node == null || node.getChildren() != null && !node.getChildren().isEmpty()) {
            return;
        }
        List<TreeNode> children = children(units, scope, nodeId);
        node.setChildren(new ArrayList<>(children));
        // The updated root is written back so later expands and checks see the loaded children.
        cache().put(rootCacheKey, SerializationUtils.toJsonString(root));
        tv.addNodes(children);
        logger.info((isLeft ? "left" : "right") + " tree node " + nodeId + " loaded " + children.size() + " children");
    }

    /**
     * 左树勾选的业务单元加入当前分组
     */
    public void addOrg(long groupId, long level, String type) {
        List<String> checked = checkedIds(LEFT_TREE);
        if (checked.isEmpty()) {
            view().showTipNotification(ResManager.loadKDString("请选择要添加的业务单元。", "AdminGroupService_1", "hrmp-hrcs-business"));
            return;
        }
        List<String> selection = listCache(groupId + "_BizDatasHR");
        // Units already in the working selection are skipped, so adding the same unit twice keeps
        // one copy.
        checked.stream().filter(id -> !selection.contains(id)).forEach(selection::add);
        changeSelection(groupId, selection);
    }

    /**
     * 右树勾选的业务单元移出当前分组
     */
    public void removeSelOrg(long groupId, long level, String type) {
        List<String> checked = checkedIds(RIGHT_TREE);
        if (checked.isEmpty()) {
            view().showTipNotification(ResManager.loadKDString("请选择要移除的业务单元。", "AdminGroupService_2", "hrmp-hrcs-business"));
            return;
        }
        List<String> selection = listCache(groupId + "_BizDatasHR");
        // Every occurrence of each checked id is dropped; ids not in the selection change nothing.
        selection.removeAll(checked);
        changeSelection(groupId, selection);
    }

    private List<String> checkedIds(String treeKey) {
        TreeView tv = view().getControl(treeKey);
        List<String> ids = new ArrayList<>(tv.getTreeState().getCheckedNodeIds());
        ids.remove(ROOT_ID);
        return ids;
    }

    private List<String> listCache(String key) {
        String str = cache().get(key);
        // A missing key gives a new empty list, and the result is a new list the caller may
        // modify.
        return str == null ? new ArrayList<>() : new ArrayList<>(SerializationUtils.fromJsonStringToList(str, String.class));
    }

    private void changeSelection(long groupId, List<String> selection) {
        // Adds and deletes are diffed against the saved baseline, not the previous working list:
        // saved [1,2] and selection [2,3] give adds [3] and deletes [1].
        List<String> stored = listCache(groupId + "_current_BizDatasHR");
        cache().put(groupId + "_BizDatasHR", SerializationUtils.toJsonString(selection));
        // These flags stay true once set, even if the selection later returns to the saved one.
        cache().put("biz_changeHR", "true");
        cache().put("dataChangedHR", "true");
        cache().put("biz_add_idsHR", SerializationUtils.toJsonString(
                selection.stream().filter(id -> !stored.contains(id)).collect(Collectors.toList())));
        cache().put("biz_del_idsHR", SerializationUtils.toJsonString(
                stored.stream().filter(id -> !selection.contains(id)).collect(Collectors.toList())));
        // Checks are cleared in both trees so the next add or remove starts with nothing checked.
        for (String key : new String[] {LEFT_TREE, RIGHT_TREE}) {
            TreeView tv = view().getControl(key);
            tv.uncheckNodes(new ArrayList<>(tv.getTreeState().getCheckedNodeIds()));
        }
        drawTree(RIGHT_TREE, selection, "orgTreeRightRootHR", "orgTreeRightNodeIdsHR");
    }

    /**
     * 勾选或取消节点时，同时勾选或取消其已加载的下级
     */
    public void treeNodeCheck(TreeNodeCheckEvent event) {
        TreeView tv = (TreeView) event.getSource();
        // The cached root of the clicked tree is used, so only descendants that are already loaded
        // get checked or unchecked.
        String rootStr = cache().get(LEFT_TREE.equals(tv.getKey()) ? "orgTreeLeftRootHR" : "orgTreeRightRootHR");
        if (rootStr == null) {
            return;
        }
        // An id missing from the cached root yields null, and collect then adds nothing.
        TreeNode node = SerializationUtils.fromJsonString(rootStr, TreeNode.class).getTreeNode((String) event.getNodeId());
        List<TreeNode> descendants = new ArrayList<>();
        collect(node, descendants);
        if (Boolean.TRUE.equals(event.getChecked())) {
            tv.checkNodes(descendants);
        } else {
            tv.uncheckNodes(descendants.stream().map(TreeNode::getId).collect(Collectors.toList()));
        }
    }

    private void collect(TreeNode node, List<TreeNode> out) {
        if (node == null || node.getChildren() == null) {
            return;
        }
        for (TreeNode child : node.getChildren()) {
            out.add(child);
            collect(child, out);
        }
    }

    /**
     * 职能类型组织范围F7：只列当前分组HR权限档案范围内、具有该职能的业务单元
     */
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the function type range field is filtered; other F7 fields open unchanged.
        if (!"bucarange".equals(evt.getProperty().getName())) {
            return;
        }
        long groupId = plugin.getModel().getDataEntity().getLong("usergroup.id");
        // The unsaved working selection is preferred over saved rows, so the F7 follows units just
        // added; ids are parsed as numbers.
        List<String> selection = cache().get(groupId + "_BizDatasHR") != null ? listCache(groupId + "_BizDatasHR") : storedBizDatas(groupId);
        List<Long> orgIds = selection.stream().map(Long::valueOf).collect(Collectors.toList());
        ListShowParameter p = (ListShowParameter) evt.getFormShowParameter();
        p.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgIds));
        DynamicObject buType = (DynamicObject) plugin.getModel().getValue("butype", evt.getRow());
        if (buType != null && buType.getString("orgfunc") != null) {
            // orgfunc is matched by substring, so a unit is listed when its orgfunc contains the
            // type's orgfunc value.
            p.getListFilterParameter().getQFilters().add(new QFilter("orgfunc", "like", "%" + buType.getString("orgfunc") + "%"));
        }
    }

    /**
     * 打开当前组织架构行的行政组织F7（多选）；四级及以下分组只能选父级分组在该架构下的范围
     */
    public void showOrgF7() {
        int index = plugin.getModel().getEntryCurrentRowIndex("orgentry");
        // With no current organization row there is nothing to pick for.
        if (index < 0) {
            return;
        }
        DynamicObject row = plugin.getModel().getEntryEntity("orgentry").get(index);
        DynamicObject struct = row.getDynamicObject("struct");
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId("haos_adminorgteam");
        p.setLookUp(true);
        p.setMultiSelect(true);
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("structprojectid", struct == null ? null : struct.getPkValue());
        long level = plugin.getModel().getDataEntity().getLong("level");
        String parentOrgIds = cache().get("parentOrgIds");
        // Only groups at level 4 or deeper with a cached parentOrgIds map are limited; the map is
        // keyed by structure id, and a structure missing from it gives an empty in list.
        if (level > 3L && parentOrgIds != null && struct != null) {
            Map<?, ?> parentMap = SerializationUtils.fromJsonString(parentOrgIds, Map.class);
            Object ids = parentMap.get(struct.getPkValue().toString());
            p.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids == null ? new ArrayList<>() : ids));
        }
        String orgRange = row.getString("orgrange");
        if (orgRange != null) {
            // Org ids already in the row's semicolon-separated range open preselected.
            Arrays.stream(orgRange.split(";")).filter(it -> !it.isEmpty()).forEach(it -> p.setSelectedRow(Long.valueOf(it)));
        }
        // The picked rows return to the plugin through the adminOrgF7CallBack close callback.
        p.setCloseCallBack(new CloseCallBack(plugin, "adminOrgF7CallBack"));
        view().showForm(p);
    }
}
