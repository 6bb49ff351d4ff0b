/*
 * Edit plugin for a dynamic-permission authorization scene that restricts the event-subscription
 * F7 selector. registerListener hooks beforeF7Select on eventsub when that control exists. When
 * the selector opens, the list keeps only enabled subscriptions whose service configuration
 * mentions the DynaPermEventPlugin class. getOccupiedEventSubIds then queries the other enabled
 * scenes so their subscriptions can be excluded. The current scene is left out of that query
 * through getCurrentSceneId, so its own subscription stays selectable.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @desc 动态权限授权场景 编辑界面插件
 */
public class DynaAuthSceneEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    private static final Log LOGGER = LogFactory.getLog(DynaAuthSceneEdit.class);

    private static final String ENTITY_SCENE = "hrcs_dynaauthscene";
    private static final String FIELD_EVENTSUB = "eventsub";
    private static final String SERVICECONFIG_FIELD = "serviceconfig";
    // 事件订阅状态字段
    private static final String STATUS_FIELD = "status";
    // 默认的动态权限授权场景事件订阅类
    private static final String DYNAPERM_EVENT_PLUGIN = "kd.hr.hrcs.bussiness.service.perm.dyna.event.DynaPermEventPlugin";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Only delegates to the base class.
        super.preOpenForm(e);
    }

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        BasedataEdit eventsubField = this.getControl(FIELD_EVENTSUB);
        // The null check lets the plugin run on a form layout that has no eventsub control.
        if (eventsubField != null) {
            // 注册F7选择事件
            eventsubField.addBeforeF7SelectListener(this);
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // 获取F7列表的显示参数
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        // 过滤条件：服务类配置包含DynaPermEventPlugin
        QFilter serviceConfigFilter = new QFilter(SERVICECONFIG_FIELD, "like", "%" + DYNAPERM_EVENT_PLUGIN + "%");
        // 过滤条件：启用状态
        QFilter statusFilter = new QFilter(STATUS_FIELD, "=", "1");
        // Filters are added to the existing list, so they combine with any filters already on the
        // selector.
        showParameter.getListFilterParameter().getQFilters().add(serviceConfigFilter);
        showParameter.getListFilterParameter().getQFilters().add(statusFilter);

        // 查询已被占用的事件订阅ID
        Set<Long> occupiedIds = getOccupiedEventSubIds();
        // The not-in filter is skipped when the set is empty, so a scene list with no used
        // subscriptions adds no id condition.
        if (!occupiedIds.isEmpty()) {
            QFilter notInFilter = new QFilter("id", "not in", occupiedIds);
            showParameter.getListFilterParameter().getQFilters().add(notInFilter);
        }
    }

    /**
     * 获取已被其他启用场景占用的事件订阅ID
     * 逻辑：排除当前正在编辑的场景，查询所有【启用】场景的【事件订阅】
     * @return 已被占用的事件订阅ID集合
     */
    private Set<Long> getOccupiedEventSubIds() {
        // 获取当前场景ID（用于排除自身）
        Long currentSceneId = getCurrentSceneId();

        // 构建QFilter：场景启用 + 排除自身
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter[] filters;

        // An unsaved scene has a null or 0 key and needs no self-exclusion. Example: editing scene
        // 100 while enabled scenes 100 (subscription 5) and 200 (subscription 7) exist gives {7},
        // so 5 stays selectable.
        if (currentSceneId != null && currentSceneId != 0L) {
            QFilter excludeSelfFilter = new QFilter("id", "!=", currentSceneId);
            filters = new QFilter[]{enableFilter, excludeSelfFilter};
        } else {
            filters = new QFilter[]{enableFilter};
        }

        // 查询已启用场景关联的事件订阅ID
        DynamicObjectCollection rows = QueryServiceHelper.query(
                ENTITY_SCENE, "eventsub.id",
                filters, null);

        Set<Long> occupiedIds = new HashSet<>();
        for (DynamicObject row : rows) {
            Long eventSubId = row.getLong("eventsub.id");
            // Scenes without a subscription return null or 0 and are skipped, so they occupy
            // nothing.
            if (eventSubId != null && eventSubId != 0L) {
                occupiedIds.add(eventSubId);
            }
        }
        LOGGER.info("[DynaAuthSceneEdit] currentSceneId={}, occupiedEventSubIds={}", currentSceneId, occupiedIds);
        return occupiedIds;
    }

    /**
     * 获取当前正在编辑的场景ID
     * @return 主键为Long时返回该主键，否则返回null
     */
    private Long getCurrentSceneId() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        if (dataEntity == null) {
            return null;
        }
        Object pkValue = dataEntity.getPkValue();
        // A key of any other type returns null, and the query then includes the current scene as
        // well.
        if (pkValue instanceof Long) {
            return (Long) pkValue;
        }
        return null;
    }
}
