/*
 * Builds a read-only preview tree in the "treeview" control from the node list passed as form
 * custom parameters. When the form opens, initRootNode picks the root: either the first listed
 * node, or the common ancestor of all listed nodes when isAll is "1". That ancestor is found from
 * the longest common structure long number, using an identify-specific query. Children are then
 * loaded lazily in queryTreeNodeChildren, which asks getNodeSubResult whether the expanded node
 * may show sub-nodes and builds them through the TreeNodeService chosen by identify. The steps
 * share state only through the page cache: ORIGINAL_NODE_CACHE, NODE_CACHE and
 * PARENT_NODES_STRUCT_LONG_NUMBER must be written on creation before any expansion reads them.
 */
package kd.hr.hrcs.formplugin.web.perm.ot;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermCommonTreeHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermCommonTreeSupplier;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermDBServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.ot.PermOTLazyTreeCommonHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.preview.TreeNodeBean;
import kd.hr.hrcs.bussiness.servicehelper.perm.preview.TreeNodeServiceFactory;
import kd.hr.hrcs.common.constants.HRCSBaseConstants;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * <h1>管理员视角树预览</h1>
 * 	将参数中的节点数据重新制作成树节点对外展示
 * 	需要处理：
 *		1、构建顶级节点
 *		2、构建顶级节点的每一级子孙关系
 *		3、将树查出来的数据转为树节点
 */
@ExcludeFromJacocoGeneratedReport
public final class OTTreePreviewPlugin extends HRDynamicFormBasePlugin implements TreeNodeQueryListener {

    private static final Log LOGGER = LogFactory.getLog(OTTreePreviewPlugin.class);

    /**
     * Keys read from each entry of the "nodes" JSON list; ROOT_NODE_OT_SUB holds "0" or "1" and is
     * parsed as an int when entries are sorted.
     */
    private static final String ROOT_NODE_ID = "nodeId";
    private static final String ROOT_NODE_NAME = "nodeName";
    private static final String ROOT_NODE_ICON = "nodeIcon";
    private static final String ROOT_NODE_OT_SUB = "otSub";

    /**
     * Keys of the per-node data map kept in NODE_CACHE; LEFT carries the structure project id,
     * MIDDLE and RIGHT are always blank.
     */
    private static final String LEFT = "left";
    private static final String MIDDLE = "middle";
    private static final String RIGHT = "right";
    /**
     * Custom-parameter names and page-cache keys shared by the creation step and the lazy child
     * queries.
     */
    private static final String IDENTIFY = "identify";
    private static final String NODES = "nodes";
    private static final String IS_ALL = "isAll";
    private static final String FROM_STRUCT_PROJECT = "fromStructProject";
    private static final String NODE_CACHE = "nodeCache";
    private static final String ORIGINAL_NODE_CACHE = "originalNodeCache";
    private static final String PARENT_NODES_STRUCT_LONG_NUMBER = "parentNodesStructLongNumber";

    /**
     * Possible results of getNodeSubResult; only NODE_SUB_RESULT_OT triggers a configured child
     * load.
     */
    private static final String NODE_SUB_RESULT_NONE = "none";
    private static final String NODE_SUB_RESULT_OT = "ot";
    private static final String NODE_SUB_RESULT_OTHER = "other";

    /**
     * Structure long-number separators: "!" for org-team, business-org and function-dimension
     * trees, and an escaped dot for the common-entity tree.
     */
    private static final String ORG_SPLIT_STRING = "!";
    private static final String COMMON_SPLIT_STRING = "\\.";

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        TreeView treeview = this.getControl("treeview");
        treeview.addTreeNodeQueryListener(this);
    }

    /**
     * The root must be built here, before any expansion, because queryTreeNodeChildren reads the
     * NODE_CACHE entry that doInitRootNode writes.
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        // 每次进入页面都需要计算根节点
        initRootNode();
        // 每次进入页面需要展示提示标题
        initTips();
    }

    /**
     * Chooses the caption text: an explicit "tips" parameter wins, otherwise the name of the
     * structure project whose id is in fromStructProject; with neither, the text stays empty.
     */
    private void initTips() {
        String fromStructProject = (String) this.getView().getFormShowParameter().getCustomParam(FROM_STRUCT_PROJECT);
        String tips = (String) this.getView().getFormShowParameter().getCustomParam("tips");
        String tipsText = "";
        if (HRStringUtils.isNotEmpty(tips)) {
            tipsText = tips;
        } else if (HRStringUtils.isNotEmpty(fromStructProject)) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structproject");
            // fromStructProject must be a numeric id; a non-numeric value makes Long.parseLong
            // throw NumberFormatException.
            DynamicObject item = serviceHelper.queryOne("name", Long.parseLong(fromStructProject));
            tipsText = item.getString("name");
        }
        // The localized template receives tipsText in its %1$s placeholder.
        ((Label) this.getControl("lbltips")).setText(String.format(ResManager.loadKDString("当前展示数据为即时查询数据，当前分配的%1$s详情如下：", "OTTreePreviewPlugin_1", "hrmp-hrcs-formplugin"),
                tipsText));
    }

    private void initRootNode() {
        // AtomicReferences serve as mutable out-parameters that the identify-specific helpers
        // fill; any value not set keeps its empty-string default.
        AtomicReference<String> nodeId = new AtomicReference<>("");
        AtomicReference<String> nodeName = new AtomicReference<>("");
        AtomicReference<String> nodeIcon = new AtomicReference<>("");
        AtomicReference<String> nodeStructProject = new AtomicReference<>("");
        List<TreeNode> children = new ArrayList<>();

        // A missing identify parameter falls back to "orgTeam", the same default used everywhere
        // else in this class.
        String identify = Optional.ofNullable((String) this.getView().getFormShowParameter().getCustomParam(IDENTIFY))
            .orElse("orgTeam");
        String isAll = (String) this.getView().getFormShowParameter().getCustomParam(IS_ALL);
        String nodes = (String) this.getView().getFormShowParameter().getCustomParam(NODES);

        // 需要展示的节点参数
        List<Map<String, String>> nodeList = SerializationUtils.fromJsonStringToList(nodes, Map.class);
        // 需要展示的所有节点id集合
        Map<Long, Map<String, String>> entryNodeMap = nodeList.stream().collect(Collectors.toMap(it -> Long.parseLong(it.get(ROOT_NODE_ID)), it -> it, (oldValue, newValue) -> oldValue));
        // Ids come from Long.parseLong on each entry's nodeId, so every id must be numeric;
        // duplicate ids keep the first entry.
        Set<Long> nodeIds = entryNodeMap.keySet();

        // 转到页面缓存，后续只需要取缓存中的数据
        this.getPageCache().put(ORIGINAL_NODE_CACHE, SerializationUtils
                .toJsonString(nodeList.stream().collect(
                        Collectors.toMap(it -> it.get(ROOT_NODE_ID), it -> it, (oldValue, newValue) -> oldValue))));

        // ORIGINAL_NODE_CACHE has already been written at this point, so an empty list still
        // leaves an empty map for getNodeSubResult; no root is added and NODE_CACHE is not
        // written.
        if (nodeList.isEmpty()) {
            return;
        }

        // With isAll "1" the root is the common ancestor of all listed nodes; any other value
        // shows only the first listed node as root.
        if (HRStringUtils.equals("1", isAll)) {

            // 查找指定节点的公共父节点，且确保查询包含树节点的追踪字段为必选字段
            switch (identify) {
                case "orgTeam":
                    initRootNodeForOrgTeam(nodeId, nodeName, nodeIcon, nodeStructProject, nodeList);
                    break;
                case "bizOrg":
                    initRootNodeForBizOrg(nodeId, nodeName, nodeIcon, nodeStructProject, nodeIds);
                    break;
                case "funcDim":
                    initRootNodeForFuncDim(nodeId, nodeName, nodeIcon, nodeStructProject, nodeIds);
                    break;
                case "common":
                    initRootNodeForCommon(nodeId, nodeName, nodeIcon, nodeStructProject, nodeIds);
                    break;
                // An unrecognised identify leaves every reference empty, so the root is created
                // with an empty id and name.
                default:
                    break;
            }

        } else {
            // 单节点展示
            Map<String, String> singleNodeMap = nodeList.get(0);
            // Only the first entry is used, and nodeStructProject stays empty, so this root's LEFT
            // value is "".
            nodeId.set(singleNodeMap.get(ROOT_NODE_ID));
            nodeName.set(singleNodeMap.get(ROOT_NODE_NAME));
            nodeIcon.set(singleNodeMap.get(ROOT_NODE_ICON));
        }
        /* 转换展示的结构模型 */
        HashMap<String, String> nodeData = new HashMap<>();
        // LEFT of the root holds its structure project, which is how queryTreeNodeChildren reads
        // it back as the node type.
        nodeData.put(LEFT, nodeStructProject.get());
        nodeData.put(MIDDLE, "");
        nodeData.put(RIGHT, "");
        // children is always empty here; sub-nodes arrive only through later expand events.
        this.doInitRootNode(nodeId.get(), nodeName.get(), nodeIcon.get(), nodeData, children);
    }

    /**
     * Finds the common-entity root by setting a temporary "filter" parameter that makes
     * PermCommonTreeHelper return only the listed ids. It takes their longest common long number
     * and reads the row with exactly that long number from the entity named by entityNumber.
     */
    private void initRootNodeForCommon(AtomicReference<String> nodeId, AtomicReference<String> nodeName, AtomicReference<String> nodeIcon, AtomicReference<String> nodeStructProject, Set<Long> nodeIds) {
        this.getView().getFormShowParameter().setCustomParam("filter", new QFilter("id", "in", nodeIds));
        DynamicObject[] items = PermCommonTreeHelper.getInstance().getDataInfo(this.getView(), null, true);
        String rootStructLongNumber = PermOTLazyTreeCommonHelper.getLongestCommonStructLongNumber(COMMON_SPLIT_STRING, items);
        // Clearing the temporary filter keeps the id restriction out of the getFilter call below
        // and out of later reads of the show parameters.
        this.getView().getFormShowParameter().setCustomParam("filter", null);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(
                (String) this.getView().getFormShowParameter().getCustomParam("entityNumber"));
        List<QFilter> qFilterList = PermCommonTreeSupplier.getInstance().getFilter(this.getView(), false);
        // The root row is the one whose longnumber equals the shared prefix, combined with the
        // standard permission-tree filters.
        qFilterList.add(new QFilter("longnumber", "=", rootStructLongNumber));
        DynamicObject rootItem = serviceHelper.queryOne("id,number,name,parent.id,longnumber structlongnumber",
                HRPermCommonUtil.listToQFilters(qFilterList));
        nodeId.set(rootItem.getString("id"));
        nodeName.set(rootItem.getString("name"));
        nodeIcon.set("kdfont kdfont-shitizuzhi");
        nodeStructProject.set((String) this.getView().getFormShowParameter().getCustomParam(FROM_STRUCT_PROJECT));
        // Also caches the long-number chain between the root and each listed node for isAll
        // expansions.
        getRootNodeStructLongNumber(COMMON_SPLIT_STRING, items);
    }

    /**
     * Function-dimension trees reuse the business-org lookup unchanged.
     */
    private void initRootNodeForFuncDim(AtomicReference<String> nodeId, AtomicReference<String> nodeName, AtomicReference<String> nodeIcon, AtomicReference<String> nodeStructProject, Set<Long> nodeIds) {
        initRootNodeForBizOrg(nodeId, nodeName, nodeIcon, nodeStructProject, nodeIds);
    }

    /**
     * Business-org variant: filters structure rows by org.id, joins long numbers with "!", and
     * reads the root from bos_org_structure; the extra stream filter drops any row the helper
     * returns whose org.id is not among the listed ids.
     */
    private void initRootNodeForBizOrg(AtomicReference<String> nodeId, AtomicReference<String> nodeName, AtomicReference<String> nodeIcon, AtomicReference<String> nodeStructProject, Set<Long> nodeIds) {
        /* 根据查找到的用户节点，查找对应的公共最长追踪字段 */
        this.getView().getFormShowParameter().setCustomParam("filter", new QFilter("org.id", "in", nodeIds));
        // 筛选掉不符合条件的节点
        DynamicObject[] items = Arrays.stream(PermCommonTreeHelper.getInstance().getDataInfo(this.getView(), null, true))
                .filter(it -> nodeIds.contains(it.getLong("org.id"))).toArray(DynamicObject[]::new);
        String rootStructLongNumber = PermOTLazyTreeCommonHelper.getLongestCommonStructLongNumber(ORG_SPLIT_STRING, items);
        this.getView().getFormShowParameter().setCustomParam("filter", null);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_org_structure");
        List<QFilter> list = PermCommonTreeSupplier.getInstance().getFilter(this.getView(), false);
        list.add(new QFilter("longnumber", "=", rootStructLongNumber));
        DynamicObject rootItem = serviceHelper.queryOne("org.id,org.number,org.name,longnumber AS structlongnumber,parent.id",
                HRPermCommonUtil.listToQFilters(list));
        // Root id and name come from the org reference, not from the structure row's own id.
        nodeId.set(rootItem.getString("org.id"));
        nodeName.set(rootItem.getString("org.name"));
        nodeIcon.set("kdfont kdfont-shitizuzhi");
        nodeStructProject.set((String) this.getView().getFormShowParameter().getCustomParam(FROM_STRUCT_PROJECT));
        getRootNodeStructLongNumber(ORG_SPLIT_STRING, items);
    }

    /**
     * Org-team variant: queries admin-org structure rows for every listed node, limited to the
     * structure projects named in the entries, so the common prefix is computed over all nodes and
     * not only over the first one.
     */
    private void initRootNodeForOrgTeam(AtomicReference<String> nodeId, AtomicReference<String> nodeName, AtomicReference<String> nodeIcon, AtomicReference<String> nodeStructProject, List<Map<String, String>> nodeList) {
        // 需要展示的节点id及其结构方案
        Map<Long, Map<String, String>> entryNodeMap = nodeList.stream().collect(Collectors.toMap(it -> Long.parseLong(it.get(ROOT_NODE_ID)), it -> it, (oldValue, newValue) -> oldValue));
        Set<Long> nodeIds = entryNodeMap.keySet();
        // Collects each entry's currentstructproject, skipping empty values; both queries below
        // are limited to these projects.
        Set<Long> allStructProject = nodeList.stream().map(it -> Collections.singletonList(it.get("currentstructproject"))).flatMap(Collection::stream).filter(HRStringUtils::isNotEmpty).map(Long::parseLong).collect(Collectors.toSet());
        /* 根据查找到的用户节点，查找对应的公共最长追踪字段 */
        // 对所有节点进行判定，不以根节点为最终依据
        List<QFilter> checkedNodeQFilters = HRPermCommonUtil.getBaseQFilterList();
        checkedNodeQFilters.add(new QFilter("adminorg.id", "in", nodeIds));
        checkedNodeQFilters.add(new QFilter("structproject.id", "in", allStructProject));

        // Only structlongnumber is needed here, since it is the sole input to the common-prefix
        // calculation and to the parent chain.
        DynamicObject[] items = PermDBServiceHelper.adminOrgStructDBService.queryOriginalArray("structlongnumber",
                HRPermCommonUtil.listToQFilters(checkedNodeQFilters));
        String rootStructLongNumber = PermOTLazyTreeCommonHelper.getLongestCommonStructLongNumber(ORG_SPLIT_STRING,
                items);
        // 根据公共结构长编码查找根节点
        List<QFilter> rootNodeQFilters = HRPermCommonUtil.getBaseQFilterList();
        // The root is the structure row whose long number equals the common prefix within the same
        // projects.
        rootNodeQFilters.add(new QFilter("structlongnumber", "=", rootStructLongNumber));
        rootNodeQFilters.add(new QFilter("structproject.id", "in", allStructProject));
        DynamicObject rootItem = PermDBServiceHelper.adminOrgStructDBService.queryOne(
                "adminorg.id,adminorg.name,structlongnumber,structproject.id",
                HRPermCommonUtil.listToQFilters(rootNodeQFilters));
        nodeId.set(rootItem.getString("adminorg.id"));
        nodeName.set(rootItem.getString("adminorg.name"));
        nodeIcon.set("kdfont kdfont-shitizuzhi");
        // Unlike the other variants, the root's structure project comes from the matched row
        // rather than from fromStructProject.
        nodeStructProject.set(rootItem.getString("structproject.id"));
        getRootNodeStructLongNumber(ORG_SPLIT_STRING, items);
    }

    /**
     * Walks each item's long number upward by trimming its last segment until it reaches the
     * common root or leaves it. Every visited value is collected; the root itself is added only
     * when an item equals it or nothing was collected. Example with root "A!B": item "A!B!C!D"
     * adds "A!B!C!D" and "A!B!C", then stops at "A!B". The set is cached under
     * PARENT_NODES_STRUCT_LONG_NUMBER.
     */
    private Set<String> getRootNodeStructLongNumber(String splitString, DynamicObject[] items) {
        String rootStructLongNumber = PermOTLazyTreeCommonHelper.getLongestCommonStructLongNumber(splitString, items);
        Set<String> parentStructLongNumbers = Arrays.stream(items).map(it -> it.getString("structlongnumber"))
                .map(it -> {
                    List<String> parentStructLongNumber = new ArrayList<>();
                    String tempItem = it;
                    if (tempItem.equals(rootStructLongNumber)) {
                        parentStructLongNumber.add(tempItem);
                    }
                    // The loop also stops when no separator remains past index 0, so a long number
                    // outside the root's prefix is never added.
                    while (!tempItem.equals(rootStructLongNumber) && tempItem.startsWith(rootStructLongNumber)
                            && tempItem.lastIndexOf(StringEscapeUtils.unescapeJava(splitString)) > 0) {
                        parentStructLongNumber.add(tempItem);
                        tempItem = tempItem.substring(0,
                                tempItem.lastIndexOf(StringEscapeUtils.unescapeJava(splitString)));
                    }
                    return parentStructLongNumber;
                }).flatMap(Collection::stream).collect(Collectors.toSet());
        // Guarantees the cached set is never empty, so later startsWith checks always have at
        // least the root to compare against.
        if (parentStructLongNumbers.isEmpty()) {
            parentStructLongNumbers.add(rootStructLongNumber);
        }
        this.getPageCache().put(PARENT_NODES_STRUCT_LONG_NUMBER,
                SerializationUtils.toJsonString(parentStructLongNumbers));
        return parentStructLongNumbers;
    }

    private void doInitRootNode(String nodeId, String nodeName, String nodeIcon, HashMap<String, String> nodeData,
            List<TreeNode> children) {
        // A null parent id marks this as the top-level node of the view.
        TreeNode root = new TreeNode(null, nodeId, nodeName);
        root.setData(nodeData);
        root.setIcon(nodeIcon);
        root.setChildren(children);

        TreeView treeview = this.getView().getControl("treeview");
        treeview.addNode(root);
        // 更新完节点后需要将节点更改为展开状态
        treeview.expand(nodeId);

        // NODE_CACHE maps node id to its data map and replaces any earlier content; expansions
        // later add their children to it.
        Map<String, HashMap<String, String>> nodeMap = new HashMap<>();
        nodeMap.put(nodeId, nodeData);
        children.forEach(it -> nodeMap.put(it.getId(), (HashMap<String, String>) it.getData()));
        this.getPageCache().put(NODE_CACHE, SerializationUtils.toJsonString(nodeMap));
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent event) {
        boolean showCompanyName = HRStringUtils.equals("1",
                (String) this.getView().getFormShowParameter().getCustomParam("showCompanyName"));
        String fromStructProject = (String) this.getView().getFormShowParameter().getCustomParam(FROM_STRUCT_PROJECT);
        Map<String, HashMap<String, String>> nodeMap = SerializationUtils
                .fromJsonString(this.getPageCache().get(NODE_CACHE), HashMap.class);
        String nodeId = (String) event.getNodeId();

        HashMap<String, String> nodeData = nodeMap.get(nodeId);
        // nodeType is the node's structure project value and is used here only for logging.
        String nodeType = nodeData.get(LEFT);
        // Node id "0" is ignored before anything is loaded or cached.
        if(HRStringUtils.equals("0",nodeId)){
            return;
        }
        // A missing fromStructProject becomes LONG_MINUS_ONE; a present value must be numeric.
        Long paramClassifier = Optional.ofNullable(fromStructProject).map(Long::parseLong)
                .orElse(HRCSBaseConstants.LONG_MINUS_ONE);

        String isAll = (String) this.getView().getFormShowParameter().getCustomParam(IS_ALL);

        String nodeSubResult = getNodeSubResult(nodeId, Collections.singletonList(paramClassifier));
        LOGGER.error("Got query children params: nodeSubResult:[{}], nodeType:[{}], paramClassifier:[{}], type:[{}].",
                nodeSubResult, nodeType, paramClassifier, isAll);
        // "none" and "other" load nothing here; "ot" loads all permitted children without a
        // long-number restriction.
        switch (nodeSubResult) {
            case NODE_SUB_RESULT_NONE:
            case NODE_SUB_RESULT_OTHER:
                break;
            case NODE_SUB_RESULT_OT:
                this.handleQueryTreeNodeChildren(nodeMap, nodeId, Collections.singletonList(paramClassifier), true,
                        showCompanyName);
                break;
                default:
                    LOGGER.info("Ignore query tree children with node-id:[{}] node-type:[{}] node-sub-result:[{}] ",
                            nodeId, nodeType, nodeSubResult);
        }

        // 如果需要查询完整树结构，需要取出所有树节点，仅展开当前节点
        if (HRStringUtils.equals("1", isAll)) {
            // 缓存中获取
            Set<String> parentNodesStructLongNumber = SerializationUtils
                    .fromJsonString(this.getPageCache().get(PARENT_NODES_STRUCT_LONG_NUMBER), Set.class);
            // The second load passes the cached parent chain, so only children on the path to
            // listed nodes are returned in this pass.
            Long originalParamClassifier = Optional.ofNullable(fromStructProject).map(Long::parseLong)
                    .orElse(HRCSBaseConstants.LONG_MINUS_ONE);
            this.handleQueryTreeNodeChildren(nodeMap, nodeId, Collections.singletonList(originalParamClassifier),
                    parentNodesStructLongNumber, showCompanyName);
        }
        // Writing the updated map back lets later expansions find the data of the children just
        // added.
        this.getPageCache().put(NODE_CACHE, SerializationUtils.toJsonString(nodeMap));
    }

    /**
     * Returns the configured entry that matches an ancestor of nodeId, preferring entries with a
     * higher otSub. Entries are sorted by otSub descending, so if ancestors A (otSub "0") and B
     * (otSub "1") are both listed, B's entry is returned. When no entry matches, the result is an
     * empty map.
     */
    private Map<String, String> getDefaultNodeMap(String nodeId, Map<Long, List<Pair<Long, String>>> parentMap,
                                                  List<Map<String, String>> nodeMap) {
        List<Pair<Long, String>> parents = parentMap.get(Long.parseLong(nodeId));
        List<Map<String, String>> sortedNodeMap = nodeMap.stream()
                .sorted((item1, item2) -> Integer.parseInt(item2.get(ROOT_NODE_OT_SUB)) - Integer.parseInt(item1.get(ROOT_NODE_OT_SUB)))
                .collect(Collectors.toList());
        for (Map<String, String> sortedNode : sortedNodeMap) {
            // getKey() is unboxed and compared numerically with the parsed entry id.
            if (parents.stream().anyMatch(parent -> parent.getKey() ==
                    Long.parseLong(sortedNode.get(ROOT_NODE_ID)))) {
                return sortedNode;
            }
        }
        return Collections.emptyMap();
    }

    /**
     * 获取当前节点是否需要继续查找子节点
     *
     * @param nodeId 节点Id
     * @param struct 结构版本
     * @return 子节点查询结果：none、ot 或 other
     */
    private String getNodeSubResult(String nodeId, List<Long> struct) {
        // Decides whether a node may list configured children. The node's own entry in
        // ORIGINAL_NODE_CACHE wins; if it is missing or its otSub is "0", the value inherited from
        // the nearest configured ancestor is used instead.
        String nodes = (String) this.getView().getFormShowParameter().getCustomParam(NODES);
        List<Map<String, String>> nodeMap = SerializationUtils.fromJsonStringToList(nodes, Map.class);

        Long longNodeId = Long.parseLong(nodeId);
        String identify = Optional.ofNullable((String) this.getView().getFormShowParameter().getCustomParam(IDENTIFY))
                .orElse("orgTeam");

        Map<Long, List<Pair<Long, String>>> parentMap = TreeNodeServiceFactory.getTreeNodeService(identify).
                getNodeAllParents(this.getView(), Collections.singletonList(longNodeId), struct);

        Map<String, String> singleNodeMap = getDefaultNodeMap(nodeId, parentMap, nodeMap);
        String defaultOtSub = singleNodeMap.getOrDefault(ROOT_NODE_OT_SUB, "");
        Map<String, Map<String, String>> originalNodeMap = SerializationUtils.fromJsonString(getPageCache().get(ORIGINAL_NODE_CACHE), Map.class);
        Map<String, String> currentNodeMap = originalNodeMap.getOrDefault(nodeId, Collections.emptyMap());
        String otSub = currentNodeMap.getOrDefault(ROOT_NODE_OT_SUB, defaultOtSub);
        // Example: a node listed with otSub "0" under an ancestor listed with "1" gets "1" here
        // and resolves to "ot".
        if (HRStringUtils.equals("0", otSub)) {
            otSub = defaultOtSub;
        }
        // "0" maps to none, "1" to ot; an empty or any other value stays other.
        String result = NODE_SUB_RESULT_OTHER;
        boolean subResult = HRStringUtils.isNotEmpty(otSub);
        if (subResult && HRStringUtils.equals("0", otSub)) {
            result = NODE_SUB_RESULT_NONE;
        } else if (subResult && HRStringUtils.equals("1", otSub)) {
            result = NODE_SUB_RESULT_OT;
        }

        return result;
    }

    /**
     * 触发子集查询
     */
    private void handleQueryTreeNodeChildren(Map<String, HashMap<String, String>> nodeMap, String parentNodeId,
            List<Long> classifies, boolean hasChildren, boolean showCompanyName) {
        // Plain expansion: children may be expandable, and no long-number restriction is applied.
        this.handleQueryTreeNodeChildren(nodeMap, parentNodeId, classifies, hasChildren, true, Collections.emptySet(),
                showCompanyName);
    }

    /**
     * 触发子集查询
     */
    private void handleQueryTreeNodeChildren(Map<String, HashMap<String, String>> nodeMap, String parentNodeId,
            List<Long> classifies, Set<String> structLongNumbers, boolean showCompanyName) {
        // Restricted expansion: always marks children as possibly expandable, and passes only the
        // given long numbers to the service.
        this.handleQueryTreeNodeChildren(nodeMap, parentNodeId, classifies, true, true, structLongNumbers,
                showCompanyName);
    }

    /**
     * 触发子集查询
     * @param parentNodeId        父节点id
     * @param classifies        分类集合
     * @param hasChildren        是否下级可展开
     */
    private void handleQueryTreeNodeChildren(Map<String, HashMap<String, String>> nodeMap, String parentNodeId,
            List<Long> classifies, boolean hasChildren, boolean hasProjectTeamAndWorkGroupChildren,
            Set<String> structLongNumbers, boolean showCompanyName) {
        // Builds the child nodes first; the tree control is touched only when at least one child
        // was produced.
        List<TreeNode> treeNodeList = handleTreeNode(nodeMap, parentNodeId, classifies, hasChildren,
                hasProjectTeamAndWorkGroupChildren, structLongNumbers, showCompanyName);
        if (!treeNodeList.isEmpty()) {
            TreeView treeView = this.getControl("treeview");
            // 添加节点使得内存状态与前台状态一致
            treeView.addNodes(treeNodeList);
            // updateNodes follows addNodes so nodes already present on the client are refreshed
            // with the new state.
            treeView.updateNodes(treeNodeList);
        }
    }

    private List<TreeNode> handleTreeNode(Map<String, HashMap<String, String>> nodeMap, String parentNodeId,
            List<Long> classifies, boolean hasChildren, boolean hasProjectTeamAndWorkGroupChildren,
            Set<String> structLongNumbers, boolean showCompanyName) {
        // No extra filter is passed on this path.
        return this.handleTreeNode(nodeMap, parentNodeId, classifies, hasChildren, hasProjectTeamAndWorkGroupChildren,
                structLongNumbers, null, showCompanyName);
    }

    private List<TreeNode> handleTreeNode(Map<String, HashMap<String, String>> nodeMap, String parentNodeId,
            List<Long> classifies, boolean hasChildren, boolean hasProjectTeamAndWorkGroupChildren,
            Set<String> structLongNumbers, QFilter extendQFilter, boolean showCompanyName) {
        String identify = Optional.ofNullable((String) this.getView().getFormShowParameter().getCustomParam(IDENTIFY))
                .orElse("orgTeam");
        // The identify-specific service returns the children of parentNodeId together with
        // permission flags, limited by structure projects and long numbers.
        List<TreeNodeBean> treeNodeList = TreeNodeServiceFactory.getTreeNodeService(identify)
                .getHasAdminPermTreeNodeList(this.getView(), Long.parseLong(parentNodeId), classifies, structLongNumbers,
                        extendQFilter, showCompanyName);
        return this.assembleTreeNode(treeNodeList, nodeMap, parentNodeId, classifies, hasChildren,
                hasProjectTeamAndWorkGroupChildren);
    }

    /**
     * 将查询到的树节点转变成对外展示的树节点
     *
     * @param treeNodeList 树节点列表
     * @param nodeMap      节点数据缓存
     * @param parentNodeId 父节点id
     * @param struct       组织版本
     * @return 树节点对外展示列表
     */
    private List<TreeNode> assembleTreeNode(List<TreeNodeBean> treeNodeList,
            Map<String, HashMap<String, String>> nodeMap, String parentNodeId, List<Long> struct, boolean hasChildren,
            boolean hasProjectTeamAndWorkGroupChildren) {
        // Outside isAll mode the chain stays empty, so hasChild below is always false and only
        // configured entries make nodes expandable.
        Set<String> parentNodesStructLongNumber = new HashSet<>();
        String isAll = (String) this.getView().getFormShowParameter().getCustomParam(IS_ALL);
        if (HRStringUtils.equals("1", isAll)) {
            // 缓存中获取
            parentNodesStructLongNumber.addAll(
                    SerializationUtils.fromJsonString(this.getPageCache().get(PARENT_NODES_STRUCT_LONG_NUMBER), Set.class));
        }
        String nodes = (String) this.getView().getFormShowParameter().getCustomParam(NODES);
        List<Map<String, String>> nodeList = SerializationUtils.fromJsonStringToList(nodes, Map.class);

        String identify = Optional.ofNullable((String) this.getView().getFormShowParameter().getCustomParam(IDENTIFY))
                .orElse("orgTeam");

        List<Long> nodeIds = treeNodeList.stream().map(TreeNodeBean::getId).collect(Collectors.toList());
        // Ancestors for all returned ids are fetched in one call and reused by getDefaultNodeMap
        // for each bean.
        Map<Long, List<Pair<Long, String>>> parentMap = TreeNodeServiceFactory.getTreeNodeService(identify)
                .getNodeAllParents(this.getView(), nodeIds, struct);

        List<TreeNode> newTreeNodeList = Lists.newArrayListWithExpectedSize(treeNodeList.size());
        for (TreeNodeBean nodeBean : treeNodeList) {
            // Beans with id 0 are skipped, matching the early return for node "0" on expansion.
            if (0 == nodeBean.getId()) {
                continue;
            }
            // 展开节点配置
            Map<String, String> nodeData = new HashMap<>();
            // 结构方案
            nodeData.put(LEFT, String.valueOf(nodeBean.getCurrentStructProject()));
            // 隐藏
            nodeData.put(MIDDLE, "");
            // 隐藏
            nodeData.put(RIGHT, "");
            TreeNode node = new TreeNode(parentNodeId, nodeBean.getId().toString(), nodeBean.getName());
            // 判断节点是否可展开
            if (hasChildren) {
                // When the project-team flag is off, only beans whose classify is 1010 keep their
                // own leaf flag; all others are forced to leaves.
                if (hasProjectTeamAndWorkGroupChildren) {
                    node.setLeaf(nodeBean.isLeaf());
                } else {
                    if (HRStringUtils.equals("1010", String.valueOf(nodeBean.getCurrentClassify()))) {
                        node.setLeaf(nodeBean.isLeaf());
                    } else {
                        node.setLeaf(true);
                    }
                }

                // 配置为包含下级的节点可以被展开
                Map<String, String> currentEntryNodeMap = getDefaultNodeMap(node.getId(), parentMap, nodeList);
                // getDefaultNodeMap returns an empty map rather than null, so entryHasChild is
                // true only when the matched entry has otSub "1".
                boolean entryHasChild = null == currentEntryNodeMap || HRStringUtils.equals("1", currentEntryNodeMap.get(ROOT_NODE_OT_SUB));
                if (node.isLeaf() || !entryHasChild) {
                    // 如果当前节点为叶子节点或者不属于配置为可增子集的节点，则依据父节点标识来查询后续子集
                    // 是否存在下级组织
                    boolean hasChild = parentNodesStructLongNumber.stream().anyMatch(it -> !it.equals(nodeBean.getStructLongNumber())
                            && it.startsWith(nodeBean.getStructLongNumber()));
                    // 如果存在下级组织，设置非叶子节点，下级可展开
                    if (!node.isLeaf() && hasChild) {
                        // An empty children list makes the node expandable on the client without
                        // loading anything yet.
                        node.setChildren(Lists.newArrayList());
                    }
                } else {
                    node.setChildren(Lists.newArrayList());
                }
            }
            // 无权限节点置灰显示
            node.setDisabled(!nodeBean.isHasPerm());
            // 当前节点构造长路径
            node.setLongNumber(nodeBean.getStructLongNumber());
            node.setIcon("kdfont kdfont-shitizuzhi");
            node.setType(String.valueOf(nodeBean.getCurrentClassify()));
            node.setData(nodeData);
            node.setLabelPara(nodeBean.getLabelPara());
            node.setLabelShowType(1);
            newTreeNodeList.add(node);
            // putIfAbsent keeps the data of a node already cached, so the second isAll load does
            // not overwrite entries from the first.
            nodeMap.putIfAbsent(node.getId(), (HashMap<String, String>) node.getData());
        }
        return newTreeNodeList;
    }

}
