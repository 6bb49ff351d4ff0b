/*
 * Runs a modal form in which the user picks organizations from a lazily loaded tree and collects
 * them as rows of the "entryentity" grid. The structure project id comes from the text after the
 * last "#" of the "htmlControlKey" parameter. It is kept in the page cache next to a
 * "showCompanyName" flag, so every later event can rebuild its tree queries from that state.
 * Expanding a node loads one level of children and hands them to an extension plugin before they
 * are shown. Checking or unchecking a node adds or removes grid rows, with all descendants when
 * "cbincludesub" is on. After the grid search box is used, a full copy of the rows sits under
 * "originalEntryValue"; delete, check, uncheck, include-sub edits and OK all keep that copy in
 * step.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermCommonTreeHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.ot.PermLazyOTSearchTreeHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.ot.PermLazyOTTreeHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.ot.PermOTLazyTreeCommonHelper;
import kd.hr.hrcs.common.constants.perm.PermDimTreeEntryModel;
import kd.hr.hrcs.common.model.OrgTeamTreeBean;
import kd.sdk.hr.hbp.business.extpoint.permission.role.ExpandTreeNodeEventArgs;
import kd.sdk.hr.hbp.business.extpoint.permission.role.IRoleDimF7CustomFilterExtPlugin;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 组织选项选择的动态表单--懒加载树
 */
@ExcludeFromJacocoGeneratedReport
public final class PermOTLazyTreePlugin extends HRDynamicFormBasePlugin
    implements IDataModelChangeListener, TreeNodeQueryListener, TreeNodeCheckListener, SearchEnterListener {

    private static final Log LOGGER = LogFactory.getLog(PermOTLazyTreePlugin.class);
    /**
     * Page cache key for the structure project ids as text; every reader splits it on "," and
     * parses each part as a long, so it may hold only comma-separated numbers.
     */
    private static final String KEY_STRUCT = "structKey";
    /**
     * Upper limit on the number of descendants that one check with "cbincludesub" on may add;
     * above it the check is undone and an error is shown.
     */
    private static final int THRESHOLD = 5000;

    /**
     * Every control event ends in this plugin: click tells the OK button and the two labels apart
     * by key, and search tells the tree box from the grid box by key.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        TreeView treeview = getControl("treeview");
        // 添加树节点勾选和展开监听
        treeview.addTreeNodeCheckListener(this);
        treeview.addTreeNodeQueryListener(this);

        // 添加确定按钮监听
        Button btnOk = getControl("btnok");
        btnOk.addClickListener(this);

        // 添加清空按钮监听
        Label label = getControl("clearall");
        label.addClickListener(this);

        // 添加预览按钮监听
        Label previewAll = getControl("previewall");
        previewAll.addClickListener(this);

        // 添加树搜索框监听
        Search search = getView().getControl("searchap");
        search.addEnterListener(this);

        // 添加分录搜索框监听
        Search entrySearch = getView().getControl("entrysearchap");
        entrySearch.addEnterListener(this);
    }

    /**
     * The order matters: initStructProject must run first because initEntry reads KEY_STRUCT from
     * the page cache, and initTree sets "showCompanyName", which beforeBindData and the tree
     * handlers read later.
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);

        // 初始化结构方案
        initStructProject();

        // 初始化树
        initTree();

        // 初始化表头
        initEntry();
    }

    /**
     * 初始化结构方案
     */
    private void initStructProject() {
        // The "htmlControlKey" parameter must be present; for "abc#123" the cached value is "123",
        // and a key without "#" is kept whole because lastIndexOf returns -1.
        String controlKey = (String)getView().getFormShowParameter().getCustomParam("htmlControlKey");
        String struct = controlKey.substring(controlKey.lastIndexOf("#") + 1);
        getPageCache().put(KEY_STRUCT, struct);
    }

    /**
     * 初始化树组件
     */
    private void initTree() {
        String controlKey = (String)getView().getFormShowParameter().getCustomParam("htmlControlKey");
        // The same suffix is parsed here as one long, so this method needs exactly one numeric id
        // after the last "#".
        long structProjectId = Long.parseLong(controlKey.substring(controlKey.lastIndexOf("#") + 1));

        // An empty root id means the structure has no tree data; the early return then leaves
        // "rootNode" and "showCompanyName" unset, so later readers of the flag see false.
        TreeNode rootNode = PermOTLazyTreeCommonHelper.buildRootNode(Lists.newArrayList(structProjectId), getView());

        // 组织不存在树数据
        if (HRStringUtils.isEmpty(rootNode.getId())) {
            return;
        }

        // 关闭多选框级联选中
        Map<String, Object> treeProMap = Maps.newHashMapWithExpectedSize(1);
        // Without cascading, checking a parent checks nothing else, so descendants are selected
        // explicitly in checkTreeNodeHandle when "cbincludesub" is on.
        treeProMap.put("cpn", Boolean.FALSE);
        getView().updateControlMetadata("treeview", treeProMap);

        TreeView treeview = getView().getControl("treeview");
        treeview.addNode(rootNode);
        treeview.expand(rootNode.getId());

        // 根树节点回选
        boolean customCheckValue = HRStringUtils.equals("1",
            (String)getView().getFormShowParameter().getCustomParam("customCheckValue"));
        // Only the root can be checked here; children are checked against the grid as they load in
        // handleQueryTreeNodeChildren.
        List<Long> selectedOrgIds;
        if (customCheckValue) {
            JSONObject jsonValue = (JSONObject)getView().getFormShowParameter().getCustomParam("checkValue");
            selectedOrgIds = PermOTLazyTreeCommonHelper.getSelectedOrgIds(getView(), jsonValue);
        } else {
            selectedOrgIds = PermOTLazyTreeCommonHelper.getSelectedOrgIds(getView());
        }
        // 判断此节点的id是否在已选择列表
        if (selectedOrgIds.contains(Long.parseLong(rootNode.getId()))) {
            treeview.checkNodesWithoutChild(Lists.newArrayList(rootNode));
        }

        // The flag becomes "1" only when the project id is not 1010 and a haos_structure record
        // with that id has otclassify 1010; in every other case it stays "0".
        String showCompanyName = "0";
        if (!(1010 == structProjectId)) {
            HRBaseServiceHelper structProject = new HRBaseServiceHelper("haos_structure");
            boolean isShowCompanyName = structProject
                .isExists(new QFilter[] {new QFilter("id", "=", structProjectId),
                    new QFilter("id", "!=", 1010L), new QFilter("otclassify", "=", 1010L)});
            if (isShowCompanyName) {
                showCompanyName = "1";
            }
        }
        // The root node is stored as JSON and the flag as the text "1" or "0"; readers compare the
        // flag with "1", so a missing value counts as "0".
        getPageCache().put("rootNode", SerializationUtils.toJsonString(rootNode));
        getPageCache().put("showCompanyName", showCompanyName);
    }

    /**
     * 初始化分录“包含下级”列的表头和提示
     */
    private void initEntry() {
        // The column header is the project name plus the localized suffix, and the tooltip repeats
        // the same name in both of its placeholders.
        String suffix = ResManager.loadKDString("下级", "PermOTLazyTreePlugin_1", "hrmp-hrcs-formplugin");
        EntryGrid grid = getControl("entryentity");

        List<Long> struct = Arrays.stream(getPageCache().get(KEY_STRUCT).split(",")).map(Long::parseLong)
            .collect(Collectors.toList());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structproject");
        // Sorting by id descending means that with several cached ids the name of the highest id
        // is used; at least one matching record must exist, because items[0] is read
        // unconditionally.
        DynamicObject[] items =
            serviceHelper.query("id,name", new QFilter[] {new QFilter("id", "in", struct)}, "id desc");
        grid.setColumnProperty("includesub", "header", items[0].getString("name") + suffix);
        // An anonymous Tips subclass whose instance initializer sets a text type and a localized
        // content string built with String.format.
        grid.setColumnProperty("includesub", "tips", new Tips() {
            private static final long serialVersionUID = 8648282441790341334L;

            {
                this.setType("text");
                this.setContent(new LocaleString(
                    String.format(ResManager.loadKDString("开启：根据所选组织，获取下级“%1$s”的数据，当新增下级组织时，自动拥有新增组织权限；\n"
                        + "关闭：不包含下级“%1$s”。", "PermOTLazyTreePlugin_3", "hrmp-hrcs-formplugin"),
                        items[0].getString("name"))));
            }
        });
    }

    /**
     * The tree calls this when the user expands a node that has not loaded its children yet.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        handleQueryTreeNodeChildren((String)evt.getNodeId());
    }

    /**
     * Loads one level under the given node: the parent id must be a numeric string, and the
     * current "showdisable" value is read on every call, so toggling it affects only later
     * expansions unless the tree is reloaded.
     */
    private void handleQueryTreeNodeChildren(String parentNodeId) {
        Long adminOrgId = Long.parseLong(parentNodeId);

        // 获取结构方案
        List<Long> struct = Arrays.stream(getPageCache().get(KEY_STRUCT).split(",")).map(Long::parseLong)
            .collect(Collectors.toList());
        // 是否显示公司数据
        boolean showCompanyName = HRStringUtils.equals("1", getPageCache().get("showCompanyName"));
        // 是否显示停用数据
        boolean showDisable = (boolean)getModel().getValue("showdisable");
        // 根据组织ID和结构方案获取子组织及其权限
        List<OrgTeamTreeBean> orgBeanList =
            PermLazyOTTreeHelper.getHasAdminPermOrgList(adminOrgId, struct, showCompanyName, showDisable);
        // 将子组织封装为树节点，并根据返回的构成，设置其是否为叶子节点
        List<TreeNode> treeNodeList = Lists.newArrayListWithExpectedSize(orgBeanList.size());
        // Each child keeps the parent id it was expanded from, and its tree id is the organization
        // id as text.
        for (OrgTeamTreeBean orgBean : orgBeanList) {
            TreeNode node = new TreeNode(parentNodeId, orgBean.getId().toString(), orgBean.getName());
            node.setLeaf(orgBean.isLeaf());
            // Non-leaf children get an empty child list, so each of them can be expanded later and
            // loaded through this same method.
            if (!orgBean.isLeaf()) {
                node.setChildren(Lists.newArrayList());
            }
            // Organizations without admin permission are still shown but disabled, so they cannot
            // be checked.
            node.setDisabled(!orgBean.isHasPerm());
            node.setLongNumber(orgBean.getStructLongNumber());
            node.setIcon("kdfont kdfont-shitizuzhi");
            node.setLabelPara(orgBean.getLabelPara());
            node.setLabelShowType(1);
            treeNodeList.add(node);
        }

        // 交由二开插件处理展开的树节点
        // Extension plugins receive the built nodes plus the form's custom parameters; the first
        // non-null list any plugin returns replaces the built list, otherwise the built list is
        // kept.
        HRPluginProxy<IRoleDimF7CustomFilterExtPlugin> proxy = new HRPluginProxy<>(null,
            IRoleDimF7CustomFilterExtPlugin.class,
            "kd.hr.hrcs.formplugin.web.perm.role.component.CustomCtrlPlugin#beforeF7Select", null);
        ExpandTreeNodeEventArgs eventArgs = new ExpandTreeNodeEventArgs();
        eventArgs.setTreeNodes(treeNodeList);
        eventArgs.setCustomParams(getView().getFormShowParameter().getCustomParams());
        // A plugin can add, drop or replace nodes here, so the lines below work only on what the
        // plugin returned.
        treeNodeList = proxy.callReplace(plugin -> {
            plugin.afterExpandTreeNode(eventArgs);
            return eventArgs.getTreeNodes();
        }).stream().filter(Objects::nonNull).findFirst().orElse(treeNodeList);
        LOGGER.info("Complete tree node post process.");

        TreeView treeView = (TreeView)getControl("treeview");
        // Node ids, including those from plugins, must parse as longs, or the check below throws.
        treeView.addNodes(treeNodeList);

        // 从分录获取已选择ID
        List<Long> selectedOrgIds = PermOTLazyTreeCommonHelper.getOrgIdsByEntry(getView());

        // 筛选出在已选中列表的数据
        List<TreeNode> checkedNodes = Lists.newArrayListWithCapacity(16);
        // Only children already in the grid are checked, each without its descendants, so the tree
        // mirrors the grid for the loaded level.
        for (TreeNode node : treeNodeList) {
            if (selectedOrgIds.contains(Long.parseLong(node.getId()))) {
                checkedNodes.add(node);
            }
        }
        treeView.checkNodesWithoutChild(checkedNodes);
    }

    /**
     * Fills the grid with the rows that buildEntryData returns for the current structure and
     * company-name flag; it relies on afterCreateNewData having cached "showCompanyName" first.
     */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        String controlKey = (String)getView().getFormShowParameter().getCustomParam("htmlControlKey");
        String structProjectId = controlKey.substring(controlKey.lastIndexOf("#") + 1);
        boolean showCompanyName = HRStringUtils.equals("1", getPageCache().get("showCompanyName"));
        List<OrgTeamTreeBean> selectedOrgInfos =
            PermOTLazyTreeCommonHelper.buildEntryData(getView(), structProjectId, showCompanyName);
        int size = selectedOrgInfos.size();
        if (size > 0) {
            getModel().beginInit();
            // Each returned row index both addresses the grid row and indexes selectedOrgInfos,
            // which holds while the grid starts empty and indexes run 0 to size-1. Both the
            // "currentotclassify" and "currentotclassifyid" fields receive the same value, and so
            // do the two structure project fields.
            int[] index = getModel().batchCreateNewEntryRow("entryentity", size);
            for (int value : index) {
                OrgTeamTreeBean orgBean = selectedOrgInfos.get(value);
                getModel().setValue("id", orgBean.getId().toString(), value);
                getModel().setValue("name", orgBean.getName(), value);
                getModel().setValue("number", orgBean.getNumber(), value);
                getModel().setValue("currentotclassify", orgBean.getCurrentClassify(), value);
                getModel().setValue("currentotclassifyid", orgBean.getCurrentClassify(), value);
                getModel().setValue("currentstructproject", orgBean.getStructProject(), value);
                getModel().setValue("currentstructprojectid", orgBean.getStructProject(), value);
                getModel().setValue("haschildren", !orgBean.isLeaf(), value);
                getModel().setValue("includesub", orgBean.isIncludesub(), value);
            }
            getModel().endInit();
            getView().updateView("entryentity");
        }
    }

    /**
     * After binding, the grid's column resize mode is switched to "preset" through a metadata
     * update.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 动态修改列宽模式
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
        map.put("columnResizeMode", "preset");
        getView().updateControlMetadata("entryentity", map);
    }

    /**
     * 展平树，将树中的所有节点按照 {@code Map<NodeId,TreeNode>} 的结构放进 {@link java.util.Map}
     * 中。
     *
     * @param rootNode 树节点
     * @param result 储存结果，key=Id
     */
    private void flatTree(TreeNode rootNode, LinkedHashMap<String, TreeNode> result) {
        // Depth-first pre-order walk: for a root A with children B (child C) and D the map order
        // is A, B, C, D. A repeated id keeps its first position but holds the last node put under
        // it.
        if (rootNode == null) {
            return;
        }
        result.put(rootNode.getId(), rootNode);
        List<TreeNode> children = rootNode.getChildren();
        if (!CollectionUtils.isEmpty(children)) {
            for (TreeNode child : children) {
                flatTree(child, result);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        // 获取当前行操作
        String operationKey = evt.getOperateKey();
        // Delete acts on the current row: it unchecks the matching tree node, removes the row,
        // then restores the selection captured before removal, with the last selected row as
        // focus.
        if (HRStringUtils.equals("delete", operationKey)) {
            // 获取当前行号
            EntryGrid entryGrid = (EntryGrid)getView().getControl("entryentity");
            int[] selectedRows = entryGrid.getSelectRows();
            int index = getModel().getEntryCurrentRowIndex("entryentity");
            String id = (String)getModel().getValue("id", index);
            // 树上取消选中
            TreeView treeView = (TreeView)getControl("treeview");
            treeView.uncheckNode(id);
            getModel().deleteEntryRow("entryentity", index);
            entryGrid.selectRows(selectedRows, selectedRows[selectedRows.length - 1]);
            // The deleted id is also dropped from the page cache copy, so a later empty grid
            // search or OK does not bring the row back.
            if (hasMemoryEntry()) {
                List<PermDimTreeEntryModel> memoryEntry = PermCommonTreeHelper.getInstance().getMemoryEntry(getView());
                memoryEntry.removeIf(model -> HRStringUtils.equals(id, model.getId()));
                getPageCache().put("originalEntryValue", SerializationUtils.toJsonString(memoryEntry));
            }
        } else if (HRStringUtils.equals("preview", operationKey)) {
            // Builds a one-element list describing only the current row and opens the preview with
            // no node type and isAll "0".
            int index = getModel().getEntryCurrentRowIndex("entryentity");
            List<Map<String, String>> list = new ArrayList<Map<String, String>>() {
                private static final long serialVersionUID = -6941814541571532482L;

                {
                    this.add(new HashMap<String, String>() {
                        private static final long serialVersionUID = 359024026100926335L;

                        {
                            this.put("nodeId", (String)getModel().getValue("id", index));
                            this.put("nodeName", (String)getModel().getValue("name", index));
                            this.put("nodeType",
                                String.valueOf(getModel().getValue("currentotclassifyid", index)));
                            this.put("nodeIcon", "kdfont kdfont-shitizuzhi");
                            this.put("hasChildren", (boolean)getModel().getValue("haschildren", index) ? "1" : "0");
                            this.put("otSub", (boolean)getModel().getValue("includesub", index) ? "1" : "0");
                            this.put("currentstructproject",
                                String.valueOf(getModel().getValue("currentstructprojectid", index)));
                        }
                    });
                }
            };
            showPreviewForm(SerializationUtils.toJsonString(list), null, "0");
        }
    }

    /**
     * Opens the "hrcs_ottreepreview" form modally in view status; the caption is dimension name,
     * "_", structure name and the localized word for preview, and the structure id again comes
     * from the control key suffix.
     */
    private void showPreviewForm(String nodes, String nodeType, String isAll) {
        String controlKey = (String)getView().getFormShowParameter().getCustomParam("htmlControlKey");
        String dimensionName = (String)getView().getFormShowParameter().getCustomParam("dimensionName");
        String structName = (String)this.getView().getFormShowParameter().getCustomParam("structName");
        String previewLabelName =
            ResManager.loadKDString("预览", "PermOTLazyTreePlugin_5", "hrmp-hrcs-formplugin");
        String struct = controlKey.substring(controlKey.lastIndexOf("#") + 1);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hrcs_ottreepreview");
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("identify", "orgTeam");
        parameter.setCustomParam("nodes", nodes);
        parameter.setCustomParam("type", nodeType);
        parameter.setCustomParam("isAll", isAll);
        parameter.setCustomParam("fromStructProject", struct);
        parameter.setCustomParam("showCompanyName", getPageCache().get("showCompanyName"));
        parameter.setCaption(dimensionName + "_" + structName + previewLabelName);
        getView().showForm(parameter);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control field = (Control)evt.getSource();
        switch (field.getKey()) {
            // 点击确定按钮
            case "btnok":
                // 存在内存数据时，以内存数据重建分录
                if (hasMemoryEntry()) {
                    List<PermDimTreeEntryModel> memoryEntry = PermCommonTreeHelper.getInstance().getMemoryEntry(getView());
                    // While a grid search is active the grid may hold only the matching rows, so
                    // it is rebuilt from the full page cache copy before handleOk reads it.
                    getModel().beginInit();
                    getModel().deleteEntryData("entryentity");
                    insertEntryByModel(memoryEntry);
                    getModel().endInit();
                }
                PermCommonTreeHelper.handleOk(getView());
                break;
            // 点击清空按钮
            case "clearall":
                PermCommonTreeHelper.handleClearAll(getView());
                break;
            // Unlike the single-row preview, these maps carry no "nodeType"; the structure id is
            // passed as the type instead, with isAll "1".
            case "previewall":
                DynamicObjectCollection items = getModel().getEntryEntity("entryentity");
                List<Map<String, String>> nodes = items.stream().map(it -> {
                    String structProjectId = it.getString("currentstructprojectid");
                    Map<String, String> map = new HashMap<>();
                    map.put("nodeId", it.getString("id"));
                    map.put("nodeName", it.getString("name"));
                    map.put("nodeIcon", "kdfont kdfont-shitizuzhi");
                    map.put("hasChildren", it.getBoolean("haschildren") ? "1" : "0");
                    map.put("otSub", it.getBoolean("includesub") ? "1" : "0");
                    map.put("currentstructproject", structProjectId);
                    return map;
                }).collect(Collectors.toList());
                String controlKey = (String)getView().getFormShowParameter().getCustomParam("htmlControlKey");
                String ot = controlKey.substring(controlKey.lastIndexOf("#") + 1);
                showPreviewForm(SerializationUtils.toJsonString(nodes), ot, "1");
                break;
            default:
        }
    }

    /**
     * 树节点勾选事件
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        // 判断当前点击的属于选中事件还是取消事件
        boolean nodeChecked = treeNodeCheckEvent.getChecked();
        // 选中
        if (nodeChecked) {
            checkTreeNodeHandle(treeNodeCheckEvent);
        }
        // 取消
        else {
            uncheckTreeNodeHandle(treeNodeCheckEvent);
        }
    }

    /**
     * Adds the checked node and, when "cbincludesub" is on, all of its descendants to the grid,
     * skipping ids already there; the descendants are also checked in the tree, because cascading
     * is off.
     */
    private void checkTreeNodeHandle(TreeNodeCheckEvent treeNodeCheckEvent) {
        // 获取结构方案ID
        String controlKey = (String)getView().getFormShowParameter().getCustomParam("htmlControlKey");
        String structProjectId = controlKey.substring(controlKey.lastIndexOf("#") + 1);
        // 获取树组件上的模型
        IDataModel model = getView().getModel();
        // 获取选中的树的节点
        Long targetNodeId = Long.parseLong((String)treeNodeCheckEvent.getNodeId());
        // 是否同时选中所有子组织
        boolean includeSub = (boolean)model.getValue("cbincludesub");
        // 是否显示公司名称
        boolean showCompanyName = HRStringUtils.equals("1", getPageCache().get("showCompanyName"));
        // 当前所有结构方案
        List<Long> structList = Arrays.stream(getPageCache().get(KEY_STRUCT).split(",")).map(Long::parseLong)
            .collect(Collectors.toList());
        // 判断是否勾选包含下级，勾选则判断所有子数据量是否大于5000
        if (includeSub &&
            PermOTLazyTreeCommonHelper.getAllChildrenCountByParentId(targetNodeId, structList) > THRESHOLD) {
            // The count is queried only when "cbincludesub" is on; it runs before any row is
            // inserted, so a rejected check leaves the grid unchanged and only the clicked node is
            // unchecked again.
            TreeView treeView = getView().getControl("treeview");
            treeView.unCheckNodesWithoutChild(Collections.singletonList((String)treeNodeCheckEvent.getNodeId()));
            getView().showErrorNotification(ResManager.loadKDString(
                "当前选择数据量超过5000条。建议分多次授权，或使用右侧的“包含下级”功能，仅选择根节点并打开开关。默认用户具有下级组织权限。", "PermOTLazyTreePlugin_4",
                "hrmp-hrcs-formplugin"));
            return;
        }
        // 获取已勾选节点是否为父节点
        Map<String, Boolean> checkedNodeParentMap = ((TreeView)treeNodeCheckEvent.getSource()).getTreeState()
            .getCheckedNodes().stream()
            .collect(Collectors.toMap(it -> it.get("id").toString(), it -> (boolean)it.get("isParent"),
                (oldValue, newValue) -> oldValue));
        // 获取表格里所有的数据
        DynamicObjectCollection collection = model.getEntryEntity("entryentity");
        // checkedNodeParentMap is a snapshot taken before descendants are checked below, so a
        // descendant's "haschildren" is true only if that node was already checked and reported as
        // a parent; a duplicate id keeps its first value.
        TreeView treeView = getView().getControl("treeview");
        // The ids already selected are collected once, before any insert, and used to skip
        // duplicates for both the target and its descendants; after a grid search they come from
        // the kept copy, because the grid then holds only the matching rows.
        Set<Long> existedIds = hasMemoryEntry()
            ? PermCommonTreeHelper.getInstance().getMemoryEntry(getView()).stream().map(it -> Long.valueOf(it.getId())).collect(Collectors.toSet())
            : collection.stream().map(dyno -> dyno.getLong("id")).collect(Collectors.toSet());
        // 表格已有数据的条目
        int size = collection.size();
        // This stays null when the target is already in the grid; updateMemoryEntry then adds only
        // the new descendants.
        PermDimTreeEntryModel entry = null;
        // 获取选中节点的组织信息
        OrgTeamTreeBean targetOrgBean =
            PermOTLazyTreeCommonHelper.getAdminOrgInfoById(targetNodeId, structProjectId, showCompanyName);
        // When the organization lookup returns nothing, no row is added and the page cache copy is
        // left as it was.
        if (ObjectUtils.isEmpty(targetOrgBean)) {
            return;
        }
        List<PermDimTreeEntryModel> nodeList = new ArrayList<>();
        // 如果数据不包含则加入
        if (!existedIds.contains(targetNodeId)) {
            // 插入一行
            model.insertEntryRow("entryentity", size);
            // Rows are appended at index size, and size grows after each insert, so new rows land
            // in order after the existing ones.
            model.setValue("id", targetNodeId, size);
            model.setValue("name", targetOrgBean.getName(), size);
            model.setValue("number", targetOrgBean.getNumber(), size);
            model.setValue("haschildren", checkedNodeParentMap.getOrDefault(targetOrgBean.getId().toString(), false),
                size);
            model.setValue("currentotclassify", targetOrgBean.getCurrentClassify(), size);
            model.setValue("currentotclassifyid", targetOrgBean.getCurrentClassify(), size);
            model.setValue("currentstructproject", targetOrgBean.getStructProject(), size);
            model.setValue("currentstructprojectid", targetOrgBean.getStructProject(), size);
            size++;

            entry = new PermDimTreeEntryModel();
            entry.setId(String.valueOf(targetNodeId));
            entry.setNumber(targetOrgBean.getNumber());
            entry.setName(targetOrgBean.getName());
            entry.setHaschildren(checkedNodeParentMap.getOrDefault(targetOrgBean.getId().toString(), false));
            // The sequence is set after the increment, so it equals the new row count; the first
            // row added to an empty grid gets 1.
            entry.setSeq(size);
            entry.setCurrentotclassifyid(targetOrgBean.getCurrentClassify());
            entry.setCurrentstructprojectid(targetOrgBean.getStructProject());
        }
        if (includeSub) {
            List<TreeNode> treeNodes = Lists.newArrayListWithExpectedSize(16);
            List<OrgTeamTreeBean> children =
                PermOTLazyTreeCommonHelper.getAllChildrenByParentId(targetNodeId, structList, showCompanyName, getView());
            // Every descendant is gathered for tree checking, including those already in the grid;
            // only new ones get a row and a page cache entry, whose sequence is the row index
            // before the increment.
            for (OrgTeamTreeBean orgBean : children) {
                // These nodes carry only the organization id, with an empty parent and text, and
                // are used just to mark the ids as checked.
                treeNodes.add(new TreeNode("", orgBean.getId().toString(), ""));
                if (existedIds.contains(orgBean.getId())) {
                    continue;
                }
                // 插入一行
                model.insertEntryRow("entryentity", size);
                model.setValue("id", orgBean.getId(), size);
                model.setValue("name", orgBean.getName(), size);
                model.setValue("number", orgBean.getNumber(), size);
                model.setValue("haschildren", checkedNodeParentMap.getOrDefault(orgBean.getId().toString(), false), size);
                model.setValue("currentotclassify", orgBean.getCurrentClassify(), size);
                model.setValue("currentotclassifyid", orgBean.getCurrentClassify(), size);
                model.setValue("currentstructproject", orgBean.getStructProject(), size);
                model.setValue("currentstructprojectid", orgBean.getStructProject(), size);

                PermDimTreeEntryModel item = new PermDimTreeEntryModel();
                item.setId(String.valueOf(orgBean.getId()));
                item.setNumber(orgBean.getNumber());
                item.setName(orgBean.getName());
                item.setHaschildren(checkedNodeParentMap.getOrDefault(orgBean.getId().toString(), false));
                item.setSeq(size);
                item.setCurrentotclassifyid(orgBean.getCurrentClassify());
                item.setCurrentstructprojectid(orgBean.getStructProject());
                nodeList.add(item);
                size++;
            }
            treeView.checkNodesWithoutChild(treeNodes);
        }
        // The new rows reach the page cache copy only if a grid search has already created it.
        updateMemoryEntry(getView(), entry, includeSub, nodeList);
    }

    /**
     * Removes the unchecked node's row and, with "cbincludesub" on, the rows of all its
     * descendants; ids without a row are simply skipped.
     */
    private void uncheckTreeNodeHandle(TreeNodeCheckEvent treeNodeCheckEvent) {
        // 获取树上的模型
        IDataModel model = getView().getModel();
        // 获取表格里所有的数据
        DynamicObjectCollection collection = model.getEntryEntity("entryentity");
        // 获取树上选中的节点
        Long targetNodeId = Long.parseLong((String)treeNodeCheckEvent.getNodeId());
        // 是否包含所有的子节点
        boolean includeSub = (boolean)model.getValue("cbincludesub");
        // 获取树组件
        TreeView treeView = getView().getControl("treeview");
        // 是否显示公司名称
        boolean showCompanyName = HRStringUtils.equals("1", getPageCache().get("showCompanyName"));

        // Row indexes are collected first and removed in one deleteEntryRows call, so deleting one
        // row cannot shift the others. A set keeps each index once, and a repeated id maps to its
        // last row.
        Map<Long, Integer> idIndexMap = Maps.newHashMapWithExpectedSize(collection.size());
        for (int index = 0; index < collection.size(); index++) {
            // 以组织ID为键记录分录行号
            idIndexMap.put(collection.get(index).getLong("id"), index);
        }
        // 待删除的节点
        Set<Integer> toDeletes = Sets.newHashSetWithExpectedSize(16);
        Set<String> uncheckedIds = Sets.newHashSet(targetNodeId.toString());
        Integer index = idIndexMap.get(targetNodeId);
        // 如果取消的节点在列表中有表记录则是已经被选中
        if (index != null) {
            toDeletes.add(index);
        }
        // 如果包含子节点的话，所有子节点取消选中
        if (includeSub) {
            // 所有结构方案
            List<Long> classifies = Arrays.stream(getPageCache().get(KEY_STRUCT).split(",")).map(Long::parseLong)
                .collect(Collectors.toList());
            List<OrgTeamTreeBean> children =
                PermOTLazyTreeCommonHelper.getAllChildrenByParentId(targetNodeId, classifies, showCompanyName, getView());
            for (OrgTeamTreeBean orgBean : children) {
                // 根据子组织id判断组织是已经存在表中
                Integer childIndex = idIndexMap.get(orgBean.getId());
                if (childIndex != null) {
                    toDeletes.add(childIndex);
                }
            }
            List<String> uncheckIds =
                children.stream().map(bean -> bean.getId().toString()).collect(Collectors.toList());
            // Cascading is off, so every descendant id is unchecked in the tree explicitly,
            // whether or not it had a row.
            treeView.unCheckNodesWithoutChild(uncheckIds);
            uncheckedIds.addAll(uncheckIds);
        }
        // 移除对应的行
        model.deleteEntryRows("entryentity", toDeletes.stream().mapToInt(i -> i).toArray());
        // The unchecked ids are also dropped from the page cache copy, as on delete.
        if (hasMemoryEntry()) {
            List<PermDimTreeEntryModel> memoryEntry = PermCommonTreeHelper.getInstance().getMemoryEntry(getView());
            memoryEntry.removeIf(entry -> uncheckedIds.contains(entry.getId()));
            getPageCache().put("originalEntryValue", SerializationUtils.toJsonString(memoryEntry));
        }
    }

    // 模糊查询
    @Override
    public void search(SearchEnterEvent evt) {
        // The tree box rebuilds the tree around the search result; the grid box filters grid rows
        // against the full page cache copy.
        Search source = (Search)evt.getSource();
        String key = source.getKey();
        String searchText = (String)evt.getText();
        List<Long> structProjects = Arrays.stream(getPageCache().get(KEY_STRUCT).split(",")).map(Long::parseLong)
            .collect(Collectors.toList());
        // 是否显示公司名称
        boolean showCompanyName = HRStringUtils.equals("1", getPageCache().get("showCompanyName"));
        if (HRStringUtils.equals(key, "searchap")) {
            TreeView treeView = getView().getControl("treeview");

            // 如果树做了查询，需要关闭多选框级联选中
            Map<String, Object> treeProMap = Maps.newHashMapWithExpectedSize(1);
            treeProMap.put("cpn", Boolean.FALSE);
            getView().updateControlMetadata("treeview", treeProMap);

            List<Long> selectedOrgIds = PermOTLazyTreeCommonHelper.getOrgIdsByEntry(getView());
            // Empty text reloads the normal tree from its root through loadNode, with the first
            // level loaded and checked.
            if (HRStringUtils.isEmpty(searchText)) {
                // 查询为空时，重新初始化树
                loadNode(treeView, structProjects, selectedOrgIds);
            } else {
                treeView.deleteAllNodes();
                TreeNode rootNode =
                    PermLazyOTSearchTreeHelper.buildSearchedOrgTreeNode(searchText, structProjects, showCompanyName, getView());

                // 交由二开插件处理搜索出的树节点
                List<TreeNode> searchedNodes = Collections.singletonList(rootNode);
                HRPluginProxy<IRoleDimF7CustomFilterExtPlugin> proxy = new HRPluginProxy<>(null,
                    IRoleDimF7CustomFilterExtPlugin.class,
                    "kd.hr.hrcs.formplugin.web.perm.role.component.CustomCtrlPlugin#beforeF7Select", null);
                ExpandTreeNodeEventArgs eventArgs = new ExpandTreeNodeEventArgs();
                eventArgs.setTreeNodes(searchedNodes);
                eventArgs.setCustomParams(getView().getFormShowParameter().getCustomParams());
                List<TreeNode> treeNodeList = proxy.callReplace(plugin -> {
                    plugin.afterExpandTreeNode(eventArgs);
                    return eventArgs.getTreeNodes();
                }).stream().filter(Objects::nonNull).findFirst().orElse(searchedNodes);
                // A plugin may return several nodes, but only the first non-null one becomes the
                // root; with none, the searched root is kept.
                rootNode = treeNodeList.stream().filter(Objects::nonNull).findFirst().orElse(rootNode);
                LOGGER.info("Complete tree node post process.");

                // A null root leaves the tree empty, and flatTree then returns at once, so no node
                // gets checked.
                if (rootNode != null) {
                    treeView.addNode(rootNode);
                }

                // The whole searched tree is flattened so that every node whose id is in the grid
                // can be checked in a single call.
                LinkedHashMap<String, TreeNode> treeNodes = Maps.newLinkedHashMapWithExpectedSize(16);
                flatTree(rootNode, treeNodes);
                List<TreeNode> nodes = new ArrayList<>(treeNodes.values());
                List<TreeNode> selectedNodes = nodes.stream()
                    .filter(node -> selectedOrgIds.contains(Long.parseLong(node.getId()))).collect(Collectors.toList());
                treeView.checkNodesWithoutChild(selectedNodes);
            }
            getView().updateView("treeview");
        } else {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            // The first grid search saves the full grid as a baseline, so later searches filter
            // all rows rather than the previous result.
            if (!hasMemoryEntry()) {
                getPageCache().put("originalEntryValue", SerializationUtils.toJsonString(entryEntity));
            }
            List<PermDimTreeEntryModel> memoryEntry = PermCommonTreeHelper.getInstance().getMemoryEntry(getView());
            // If the cached copy is empty while the grid has rows, the baseline is taken again
            // from the current grid.
            if (CollectionUtils.isEmpty(memoryEntry) && !CollectionUtils.isEmpty(entryEntity)) {
                getPageCache().put("originalEntryValue", SerializationUtils.toJsonString(entryEntity));
                memoryEntry = PermCommonTreeHelper.getInstance().getMemoryEntry(getView());
            }
            // With nothing to filter, the method returns and leaves the grid untouched, before
            // beginInit is called.
            if (CollectionUtils.isEmpty(memoryEntry)) {
                return;
            }
            getModel().beginInit();
            // 删除已有的
            getModel().deleteEntryData("entryentity");
            List<PermDimTreeEntryModel> newValue = Lists.newArrayListWithExpectedSize(16);
            if (HRStringUtils.isEmpty(searchText)) {
                newValue.addAll(memoryEntry);
            } else {
                // Terms are split on single spaces and matched with OR: "sales 001" keeps a row
                // whose name contains "sales" or whose number contains "001". Matching is
                // case-sensitive, and an empty term from two spaces in a row matches every row.
                String[] searchTexts = searchText.split(" ");
                for (PermDimTreeEntryModel model : memoryEntry) {
                    String name = model.getName();
                    String number = model.getNumber();
                    for (String text : searchTexts) {
                        if (name.contains(text) || number.contains(text)) {
                            newValue.add(model);
                            break;
                        }
                    }
                }
            }
            // insertEntryByModel writes from index 0, which matches the grid emptied just above.
            insertEntryByModel(newValue);
            getModel().endInit();
            getView().updateView("entryentity");
        }
    }

    /**
     * 属性变化事件
     *
     * @param e 事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // An "includesub" change is copied into the page cache entry with the same id, so the
        // setting survives when OK or an empty search rebuilds the grid from that copy.
        String name = e.getProperty().getName();
        if ("includesub".equals(name) && hasMemoryEntry()) {
            int index = getModel().getEntryCurrentRowIndex("entryentity");
            String id = (String)getModel().getValue("id", index);
            List<PermDimTreeEntryModel> memoryEntry = PermCommonTreeHelper.getInstance().getMemoryEntry(getView());
            memoryEntry.forEach(entry -> {
                if (HRStringUtils.equals(id, entry.getId())) {
                    entry.setIncludesub((boolean)getModel().getValue("includesub", index));
                }
            });
            getView().getPageCache().put("originalEntryValue", SerializationUtils.toJsonString(memoryEntry));
        }
        // 是否显示停用数据发生变化
        else if ("showdisable".equals(name)) {
            // A changed "showdisable" reloads the tree from the root, because
            // handleQueryTreeNodeChildren reads the flag only when a node is expanded.
            List<Long> structProjects = Arrays.stream(getPageCache().get(KEY_STRUCT).split(",")).map(Long::parseLong)
                .collect(Collectors.toList());
            List<Long> selectedOrgIds = PermOTLazyTreeCommonHelper.getOrgIdsByEntry(getView());
            TreeView treeView = getView().getControl("treeview");
            loadNode(treeView, structProjects, selectedOrgIds);
        }
    }

    /**
     * 通过实体模型插入数据分录
     *
     * @param memoryEntry 数据分录
     */
    private void insertEntryByModel(List<PermDimTreeEntryModel> memoryEntry) {
        // Row order follows list order, starting at index 0, so callers empty the grid first; both
        // of them call it between beginInit and endInit. Unlike checkTreeNodeHandle, it also
        // restores "includesub".
        for (int index = 0; index < memoryEntry.size(); index++) {
            PermDimTreeEntryModel model = memoryEntry.get(index);
            // 插入一行
            getModel().insertEntryRow("entryentity", index);
            getModel().setValue("id", model.getId(), index);
            getModel().setValue("name", model.getName(), index);
            getModel().setValue("number", model.getNumber(), index);
            getModel().setValue("currentotclassify", model.getCurrentotclassifyid(), index);
            getModel().setValue("currentotclassifyid", model.getCurrentotclassifyid(), index);
            getModel().setValue("currentstructproject", model.getCurrentstructprojectid(), index);
            getModel().setValue("currentstructprojectid", model.getCurrentstructprojectid(), index);
            getModel().setValue("haschildren", model.isHaschildren(), index);
            getModel().setValue("includesub", model.isIncludesub(), index);
        }
    }

    /**
     * 是否存在内存数据
     *
     * @return true 存在，否则不存在
     */
    private boolean hasMemoryEntry() {
        // An empty or missing value under "originalEntryValue" both count as no copy, so the copy
        // exists only after a grid search has stored it.
        return !HRStringUtils.isEmpty(getView().getPageCache().get("originalEntryValue"));
    }

    /**
     * 更新内存中的数据
     *
     * @param formView 视图
     * @param entry 当前数据
     * @param includeSub 是否包含下级
     * @param entries 子数据
     */
    private void updateMemoryEntry(IFormView formView, PermDimTreeEntryModel entry, boolean includeSub,
        List<PermDimTreeEntryModel> entries) {
        // Only an existing copy is extended: the target entry (when new) is appended first and its
        // descendants after it.
        String originalEntryValue = formView.getPageCache().get("originalEntryValue");
        if (HRStringUtils.isEmpty(originalEntryValue) || null == entry && entries.isEmpty()) {
            return;
        }
        List<PermDimTreeEntryModel> memoryEntry = PermCommonTreeHelper.getInstance().getMemoryEntry(getView());
        if (null != entry) {
            memoryEntry.add(entry);
        }
        if (includeSub) {
            memoryEntry.addAll(entries);
        }
        formView.getPageCache().put("originalEntryValue", SerializationUtils.toJsonString(memoryEntry));
    }

    /**
     * 初始化节点
     *
     * @param treeView 树组件
     * @param structProjects 结构方案
     * @param selectedOrgIds 已选择的组织ID
     */
    private void loadNode(TreeView treeView, List<Long> structProjects, List<Long> selectedOrgIds) {
        // Clears the tree and rebuilds it from the given projects; the root id must be numeric,
        // because it is parsed below.
        treeView.deleteAllNodes();
        TreeNode rootNode = PermOTLazyTreeCommonHelper.buildRootNode(structProjects, getView());
        treeView.addNode(rootNode);
        // 聚焦
        treeView.focusNode(rootNode);
        treeView.expand(rootNode.getId());
        // The root is focused and clicked, and its first level is loaded at once through
        // handleQueryTreeNodeChildren, so its children appear with their grid selections checked.
        treeView.treeNodeClick("", rootNode.getId());
        // 默认加载下级第一层节点
        handleQueryTreeNodeChildren(rootNode.getId());

        // 根树节点回选
        if (selectedOrgIds.contains(Long.parseLong(rootNode.getId()))) {
            treeView.checkNodesWithoutChild(Lists.newArrayList(rootNode));
        }
    }
}
