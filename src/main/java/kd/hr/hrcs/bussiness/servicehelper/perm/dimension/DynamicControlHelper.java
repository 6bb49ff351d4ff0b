/*
 * Builds the data-permission dimension controls on the role page and opens the tree pickers used
 * to choose dimension values. Checkbox controls are registered in controlMap under generated keys.
 * The picker methods later read that map back from the page's controlMap open parameter by
 * originalKey to get the entity number and html control key, and they pass the current selection
 * as JSON. showTreePage sets a close callback to the given plugin, named after the picker form, so
 * the plugin receives the returned selection.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * 数据权限维度的动态控件
 */
public final class DynamicControlHelper {

    private static final String PAGE_COMMON_TREE = "hrcs_permcommontreef7";

    private static final String PAGE_OT_LAZY_TREE = "hrcs_permotlazytreef7";

    private DynamicControlHelper() {
    }

    /**
     * 枚举维度：每个枚举值一个复选框，控件信息登记到controlMap
     */
    public static void addCheckBoxField(String hrbuCaFunc, DynamicObject dimension, FlexPanelAp panel,
            Map<String, Object> controlMap, String dimensionGroup, Map<?, ?> extra) {
        String dimId = dimension.getString("id");
        for (DynamicObject item : dimension.getDynamicObjectCollection("entryentity")) {
            // For example, item 3, function 10, group g1 and dimension 7 give key cbx3#10#g1#7,
            // which is unique per value, function, group and dimension.
            String key = "cbx" + item.getString("id") + "#" + hrbuCaFunc + "#" + dimensionGroup + "#" + dimId;
            FieldAp fieldAp = new FieldAp();
            fieldAp.setId(key);
            fieldAp.setKey(key);
            // Makes each checkbox raise update events when it changes.
            fieldAp.setFireUpdEvt(true);
            panel.getItems().add(fieldAp);
            Map<String, Object> info = new HashMap<>();
            info.put("controlType", "checkBoxField");
            info.put("dimShowType", "checkbox");
            info.put("displayvalue", item.getString("name"));
            info.put("value", item.getString("value"));
            info.put("dimId", dimId);
            controlMap.put(key, info);
        }
    }

    /**
     * 向量维度：打开树形维度值选择页面，带上当前已选值
     */
    public static void doCustomVectorAction(String originalKey, RoleDataPermModel checked, IFormView view, IFormPlugin plugin) {
        Map<String, Object> params = new HashMap<>();
        params.put("identify", "common");
        params.put("entityNumber", control(originalKey, view).get("entityNumber"));
        showTreePage(PAGE_COMMON_TREE, originalKey, checked, view, plugin, params);
    }

    /**
     * 组织团队维度：打开组织团队懒加载树页面，带上当前已选值
     */
    public static void doCustomTeamBlockAction(String originalKey, RoleDataPermModel checked, IFormView view, IFormPlugin plugin) {
        // 已选组织：组织id → {includesub}
        JSONObject checkValue = new JSONObject();
        // Only values of type "1" are sent as preselected orgs, keyed by id with their includeSub
        // flag, and a repeated id keeps the last flag.
        checked.getDimGroupMap().values().forEach(group -> group.getDimMap().values().forEach(dim -> dim.getDimValues().values().stream()
                .filter(value -> "1".equals(value.get("valueType")))
                .forEach(value -> checkValue.put(String.valueOf(value.get("id")), Collections.singletonMap("includesub", value.get("includeSub"))))));
        showTreePage(PAGE_OT_LAZY_TREE, originalKey, checked, view, plugin, Collections.singletonMap("checkValue", checkValue.toJSONString()));
    }

    /** 选择页面的控件信息（controlMap 中 originalKey 的一项） */
    private static Map<String, Object> control(String originalKey, IFormView view) {
        // Reads controlMap from this view's own show parameter, so it works only on a page opened
        // with that parameter.
        return (Map<String, Object>) ((Map<String, Object>) view.getFormShowParameter().getCustomParam("controlMap")).get(originalKey);
    }

    private static void showTreePage(String formId, String originalKey, RoleDataPermModel checked, IFormView view, IFormPlugin plugin,
            Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("originalKey", originalKey);
        // The whole model is sent as JSON, so the picker sees every group of the function and not
        // only this dimension.
        parameter.setCustomParam("checkedValue", SerializationUtils.toJsonString(checked));
        parameter.setCustomParam("htmlControlKey", control(originalKey, view).get("htmlControlKey"));
        // These are added after the fixed parameters, so an entry in params with the same key
        // replaces a fixed one.
        parameter.getCustomParams().putAll(params);
        // The form id also serves as the callback action id, which lets the plugin tell which
        // picker closed.
        parameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        view.showForm(parameter);
    }
}
