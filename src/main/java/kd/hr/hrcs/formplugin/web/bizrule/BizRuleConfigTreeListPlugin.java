/*
 * Builds the navigation tree for the business rule list and the rule library list, and turns the
 * selected node into a list filter. The tree is rebuilt from scratch on init, on every node
 * refresh and after a successful delete. The distinct entity numbers in the rule table are
 * resolved to their apps and clouds and arranged as root, cloud, app, entity. Disabled clouds and
 * apps, and apps outside the user's admin range, are pruned. Cloud and app node ids carry a cloud_
 * or app_ prefix while entity nodes use the bare entity number, and buildTreeListFilter and
 * beforeShowBill both rely on that scheme to tell node kinds apart.
 */
package kd.hr.hrcs.formplugin.web.bizrule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.instance.AppGroup;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.AdminAppResult;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;

/**
 * 业务规则树形列表插件
 */
public class BizRuleConfigTreeListPlugin extends StandardTreeListPlugin {
    private static final Log LOG = LogFactory.getLog(BizRuleConfigTreeListPlugin.class);
    /**
     * Prefixes that mark cloud and app node ids; getFilter strips everything up to the first
     * underscore, so app_123 filters on app id 123.
     */
    private static final String APP_PREFIX = "app_";
    private static final String CLOUD_PREFIX = "cloud_";
    /**
     * Key in each node's data map that records its kind: cloud, app or bizenity.
     */
    private static final String TYPE = "type";

    /**
     * Filled lazily by getGrayAppInfos and reused for the life of this plugin instance, so gray
     * app info is loaded at most once even though several steps of tree building ask for it.
     */
    private List<AppInfo> grayAppInfoList = null;

    @Override
    public void initialize() {
        super.initialize();
        //隐藏树上的按钮
        this.setTreeBarVisible(false);
        //设置树需要重加载
        ((ListView) this.getView()).setNeedRefreshTree(true);
    }

    @Override
    public void initializeTree(EventObject evt) {
        // The returned root is not needed here because initTree installs it on the tree model
        // itself.
        this.initTree();
        // 隐藏树上的按钮
        this.setTreeBarVisible(false);
    }

    /**
     * Creates a fresh root whose children are the pruned cloud nodes, installs it on the tree
     * model and selects it, so every call also resets the current node to the root.
     */
    private TreeNode initTree(){
        List<TreeNode> cloudNodes = this.getCloudNodes();

        TreeNode root = new TreeNode();
        root.setId("root");
        root.setText(ResManager.loadKDString("全部", "BizRuleConfigTreeListPlugin_0", "bos-ext-hr"));
        root.setParentid("");
        root.setIsOpened(true);
        root.setChildren(cloudNodes);

        this.getTreeModel().setRoot(root);
        this.getTreeModel().setCurrentNodeId(root.getId());

        return root;
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        String nodeId = e.getNodeId().toString();

        // The node id decides the filter: the root gives none, cloud_ and app_ nodes filter by
        // cloud or app id, and anything else filters by entity number.
        QFilter filter = this.getFilter(nodeId);
        e.addQFilter(filter);
        //阻止标准过滤方法
        e.setCancel(true);
    }

    /**
     * Rebuilds the whole tree rather than only the requested node's children, so a refresh
     * reflects rules added or removed under any entity.
     */
    @Override
    public void refreshNode(RefreshNodeEvent e){
        super.refreshNode(e);
        String currentNodeId = e.getNodeId().toString();

        // Rebuilding also resets the model's current node to the root.
        TreeNode root = initTree();
        this.getTreeListView().getTreeView().addNode(root);

        // The refreshed node is looked up in the new tree; if it no longer exists, for example an
        // entity whose last rule is gone, no child nodes are set.
        TreeNode treeNode = root.getTreeNode(currentNodeId);
        if (treeNode == null) {
            return;
        }
        e.setChildNodes(treeNode.getChildren());
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter param = e.getParameter();
        String currentNodeId = this.getTreeModel().getCurrentNodeId().toString();
        String rootId = this.getTreeModel().getRoot().getId();
        // 在业务实体节点下新建时，带入实体编码
        if(!currentNodeId.startsWith(CLOUD_PREFIX) && !currentNodeId.startsWith(APP_PREFIX) && !rootId.equals(currentNodeId)) {
            // Only entity nodes have ids with neither prefix that differ from the root, so a rule
            // created under one gets that entity number as groupNumber and no tree parent.
            param.setCustomParam("tree_parent_id", null);
            param.setCustomParam("groupNumber", currentNodeId);
        }
    }

    /**
     * Returns the cloud nodes, each holding its app nodes and their entity nodes, or an empty list
     * when the subsystem tree has nothing to show.
     */
    private List<TreeNode> getCloudNodes() {
        Set<String> bizAppIds = new HashSet<>();
        // 业务应用节点下规则业务实体
        Map<String, List<Map<String, String>>> bizappMap = new HashMap<>();

        // 查询规则中使用的业务实体
        Set<String> entityNumberset = getEntityNumbers();
        // The cloud and app ids collected here restrict the subsystem tree to apps that own at
        // least one rule entity.
        Set<String> bizCloudIds = new HashSet<>();
        for (String entityNumber : entityNumberset) {
            // An entity whose metadata or app cannot be resolved is logged and skipped, so one bad
            // entity number does not break the whole tree.
            try {
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                String appNumber = dataEntityType.getAppId();
                AppInfo appInfo = EntityMetadataCache.getProvider().getAppInfo(appNumber);
                String appId = appInfo.getId();
                bizAppIds.add(appId);
                bizCloudIds.add(appInfo.getCloudId());
                Map<String, String> entityDataMap = new HashMap<>();
                entityDataMap.put("name", dataEntityType.getDisplayName().getLocaleValue());
                entityDataMap.put("number", entityNumber);
                // Groups entity name and number pairs by app id; for example entities A and B of
                // app 10 end up as one two-element list under key 10.
                List<Map<String, String>> configTreeList = bizappMap.getOrDefault(appId, new ArrayList<>());
                configTreeList.add(entityDataMap);
                bizappMap.put(appId, configTreeList);
            } catch (Exception e) {
                LOG.error("EntityMetadataCache.getDataEntityType.entityNumber={} error", entityNumber, e);
            }
        }
        // 基础树结构，云->业务应用
        TreeNode root = (TreeNode) BizAppServiceHelp.getSubsysTree(bizCloudIds.toArray(new String[0]), bizAppIds.toArray(new String[0]), null, "app", true, false, true);
        // A null root, or a root without children, yields an empty tree.
        List<TreeNode> clouds = null;
        if (root != null) {
            clouds = root.getChildren();
        }
        if (clouds == null) {
            return new ArrayList<>();
        }
        // 适配灰度升级场景
        if (AppGroup.isGrayUpgrade()) {
            //补全树里没有的灰度应用节点
            List<AppInfo> appInfoList = this.getGrayAppInfos();
            for (AppInfo appInfo : appInfoList) {
                String cloudId = appInfo.getCloudId();
                String appId = appInfo.getId();
                TreeNode cloudNode = root.getTreeNode(cloudId, 5);
                TreeNode appNode = root.getTreeNode(appId, 5);
                // A gray app is added only when its cloud is already present and the app is not,
                // so existing nodes are never duplicated.
                if (cloudNode == null || appNode != null) {
                    continue;
                }
                List<TreeNode> appTreeNodes = cloudNode.getChildren();
                if (appTreeNodes == null) {
                    appTreeNodes = new ArrayList<>(10);
                    cloudNode.setChildren(appTreeNodes);
                }
                // The new node's parent is the raw cloud id; the loop below re-parents it to the
                // prefixed cloud id like every other app.
                appTreeNodes.add(new TreeNode(cloudId, appId, appInfo.getName().toString()));
            }
        }
        Map<String, String> originExtendAppRelMap = new HashMap<>();
        Map<String, String> appNumIndex = new HashMap<>();
        getOriginExtendAppRelMap(originExtendAppRelMap, appNumIndex);

        Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
        Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
        // 获取控制台分配的应用维度管理员范围
        AdminAppResult adminAppResult = PermissionServiceHelper
                .getAdminApps(Long.valueOf(RequestContext.get().getCurrUserId()));
        LOG.info("Cloud is diabled : {}, Appid is diabled : {}, needAdminAppRange : {}, rangeApp size : {}",
            disabledCloudIds,
            disabledAppIds,
            adminAppResult.needAdminAppRange(),
            adminAppResult.getAppIds() == null ? "null" : adminAppResult.getAppIds().size());
        if (LOG.isDebugEnabled()) {
            LOG.debug("rangeAppIds:{}",
                    adminAppResult.getAppIds() == null ? "null" : String.join(",", adminAppResult.getAppIds()));
        }
        // Iterators are used so that clouds and apps can be removed while the tree is walked and
        // modified in place.
        Iterator<TreeNode> cloudIterator = clouds.iterator();
        while (cloudIterator.hasNext()) {
            TreeNode cloud = cloudIterator.next();
            Map<String, Object> cloudData = new HashMap<>();
            cloudData.put(TYPE, "cloud");
            String cloudId = cloud.getId();
            // Ids are rewritten in place, so cloud 83 becomes cloud_83, while cloudId keeps the
            // raw id for the disabled check and for parenting apps.
            String cloudNodeId = CLOUD_PREFIX + cloudId;
            cloud.setId(cloudNodeId);
            cloud.setData(cloudData);

            List<TreeNode> apps = cloud.getChildren();
            // A cloud with no app children, or one listed as disabled, is dropped together with
            // everything under it.
            if (apps == null || disabledCloudIds.contains(cloudId)) {
                cloudIterator.remove();
                continue;
            }

            Iterator<TreeNode> appIterator = apps.iterator();
            while (appIterator.hasNext()) {
                TreeNode app = appIterator.next();

                Map<String, Object> appData = new HashMap<>();
                appData.put(TYPE, "app");

                String appId = app.getId();
                String appNodeId = APP_PREFIX + appId;
                // When an admin range applies, an app outside it is hidden, and a null id list
                // hides every app.
                boolean adminNotCharge = adminAppResult.needAdminAppRange()
                        && (adminAppResult.getAppIds() == null || !adminAppResult.getAppIds().contains(appId));
                if (disabledAppIds.contains(appId) || adminNotCharge) {
                    appIterator.remove();
                    continue;
                }
                // The app id is prefixed before its entity nodes are built, because those nodes
                // take app.getId() as their parent id.
                app.setId(appNodeId);
                app.setParentid(cloudNodeId);
                app.setData(appData);
                List<Map<String, String>> entityList = bizappMap.get(appId);
                if(entityList != null){
                    app.setChildren(buildBizEntityNode(app, entityList));
                }
            }
            // A cloud left with no apps after pruning is removed as well, so the root never shows
            // empty clouds.
            if (apps.isEmpty()) {
                cloudIterator.remove();
            }
        }
        return clouds;
    }

    /**
     * The table to read depends on which list hosts this tree, hrcs_bizrule or
     * hrcs_bizrulelibrary; any other list gets an empty set and therefore an empty tree.
     */
    private Set<String> getEntityNumbers(){
        Set<String> entityNumbers = new HashSet<>();
        String entityNumber = ((ListShowParameter)getView().getFormShowParameter()).getBillFormId();
        String sql = "";
        if("hrcs_bizrule".equals(entityNumber)) {
            sql = "select distinct fentity from t_hrcs_bizrule";
        } else if("hrcs_bizrulelibrary".equals(entityNumber)) {
            sql = "select distinct fentity from t_hrcs_bizrulelibrary";
        } else {
            return entityNumbers;
        }
        // Each fentity value goes into the same set, so duplicates collapse into one entry.
        return DB.query(new DBRoute("hr"), sql, rs -> {
            while (rs.next()) {
                String number = rs.getString("fentity");
                entityNumbers.add(number);
            }

            return entityNumbers;
        });
    }

    /**
     * Wraps each entity map in a child node whose id is the bare entity number, which getFilter
     * and beforeShowBill treat as an entity node.
     */
    private List<TreeNode> buildBizEntityNode(TreeNode app, List<Map<String, String>> entityList) {
        List<TreeNode> nodes = new ArrayList<>(entityList.size());
        entityList.forEach(entityMap -> {
            TreeNode treeNode = new TreeNode(app.getId(), entityMap.get("number"), entityMap.get("name"));
            Map<String, Object> bizenityData = new HashMap<>();
            bizenityData.put(TYPE, "bizenity");
            treeNode.setData(bizenityData);
            nodes.add(treeNode);
        });
        return nodes;
    }

    private List<AppInfo> getGrayAppInfos() {
        // Cached after the first call; when no gray upgrade is running the cached list stays
        // empty.
        if (grayAppInfoList != null) {
            return grayAppInfoList;
        }
        grayAppInfoList = new ArrayList<>(10);
        MetadataService metadataService = ServiceFactory.getService(MetadataService.class);
        // 灰度升级时加载灰度应用信息
        if (AppGroup.isGrayUpgrade()) {
            List<String> appInfoStrList = metadataService.loadGrayAppInfoList();
            for (String infoStr : appInfoStrList) {
                // Blank entries are skipped, and every other entry is parsed as JSON into an
                // AppInfo.
                if (StringUtils.isBlank(infoStr)) {
                    continue;
                }
                AppInfo appInfo = SerializationUtils.fromJsonString(infoStr, AppInfo.class);
                grayAppInfoList.add(appInfo);
            }
        }
        return grayAppInfoList;
    }

    /**
     * Fills both maps from all business apps. A native app (type 0) maps its node id to itself and
     * its number to its own id. An extension app maps both to its master app. Gray apps map to
     * themselves. The first map is also returned.
     */
    private Map<String, String> getOriginExtendAppRelMap(Map<String, String> originExtendAppRelMap,
                                                        Map<String, String> appNumIndex) {
        DynamicObjectCollection allApps = BizAppServiceHelp.getAllBizApps();
        for (DynamicObject app : allApps) {
            String type = app.getString("type");
            String number = app.getString("number");
            String appId = app.getString("id");
            String nodeId = APP_PREFIX + appId;
            // 原生应用直接取当前节点的app_appid
            if ("0".equals(type)) {
                originExtendAppRelMap.put(nodeId, nodeId);
                appNumIndex.put(number, appId);
            } else { // 扩展应用取对应的原本应用的app_appid
                String masterId = app.getString("masterid");
                String masterNodeId = APP_PREFIX + masterId;
                originExtendAppRelMap.put(nodeId, masterNodeId);
                appNumIndex.put(number, masterId);
            }
        }
        // 适配灰度升级场景
        if (AppGroup.isGrayUpgrade()) {
            List<AppInfo> appInfoList = this.getGrayAppInfos();
            for (AppInfo appInfo : appInfoList) {
                String nodeId = APP_PREFIX+appInfo.getId();
                originExtendAppRelMap.put(nodeId, nodeId);
                appNumIndex.put(appInfo.getAppId(), appInfo.getId());
            }
        }
        return originExtendAppRelMap;
    }

    /**
     * Maps a node id to a list filter: the root gives null, cloud_X filters on cloud X, app_Y
     * filters on app Y, and a bare id filters on entity number.
     */
    private QFilter getFilter(String nodeId) {
        if (this.isTopNode(nodeId)) {
            return null;
        }

        if(nodeId.startsWith(CLOUD_PREFIX)){
            return new QFilter("entity.bizappid.bizcloud.id", "=", nodeId.substring(nodeId.indexOf("_")+1));
        } else if(nodeId.startsWith(APP_PREFIX)){
            return new QFilter("entity.bizappid.id", "=", nodeId.substring(nodeId.indexOf("_")+1));
        } else{
            return new QFilter("entity.number", "=", nodeId);
        }
    }

    private boolean isTopNode(String currNodeId) {
        String rootId = this.getTreeModel().getRoot().getId();
        return StringUtils.equals(rootId, currNodeId);
    }

    private void setTreeBarVisible(boolean visible) {
        this.getView().setVisible(visible, new String[] { "btnnew", "btnedit", "btndel" });
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult result = afterDoOperationEventArgs.getOperationResult();
        // Only a successful delete triggers a refresh. It starts from the root on both the tree
        // model and the view, because removing a rule can remove entity, app or cloud nodes
        // anywhere in the tree.
        if ( result != null && result.isSuccess() && "delete".equals(operateKey)) {
            //删除成功后从根节点刷新整棵树
            ITreeListView treeListView = ((ListView)this.getView()).getTreeListView();
            TreeNode root = treeListView.getTreeModel().getRoot();
            treeListView.getTreeModel().refreshNode(root.getId());
            treeListView.refreshTreeNode(root.getId());

        }
    }
}
