/*
 * Role-page helpers: a cache hook that only logs, the display text of a combo field, caching the
 * role's field-permission records in the page cache under ROLE_FIELD_PERM_CACHE, listing an
 * entity's fields with display names, and taking a data mutex lock with a tip on failure.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 角色服务
 */
public final class RoleServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(RoleServiceHelper.class);
    /** 页面缓存：角色字段权限 应用#实体 → hrcs_rolefield id */
    public static final String ROLE_FIELD_PERM_CACHE = "roleFieldPerm";

    private RoleServiceHelper() {
    }

    /**
     * 权限档案分组变化后清除操作规则缓存。操作规则与权限由宿主的权限服务按需计算，本工程未缓存，无需再清除其他数据。
     */
    public static void removeOperationRuleCache() {
        // Only writes a log line and clears nothing else.
        LOGGER.info("operation rule cache removed");
    }

    /**
     * 下拉字段当前值的显示文本，无值时为空串
     */
    public static String getComboValue(String fieldKey, IFormView view) {
        Object value = view.getModel().getValue(fieldKey);
        if (value == null || value.toString().isEmpty()) {
            return "";
        }
        IDataEntityProperty prop = view.getModel().getProperty(fieldKey);
        // Falls back to the raw value when the field is not a combo or the value has no item text.
        String text = prop instanceof ComboProp ? ((ComboProp) prop).getItemByName(value.toString()) : null;
        return text == null ? value.toString() : text;
    }

    /**
     * 把角色已授权的字段权限（应用#实体 → 记录id）放入页面缓存
     */
    public static void loadRoleFieldPerm(IFormView view, String roleId) {
        Map<String, Long> roleFields = new LinkedHashMap<>();
        if (roleId != null) {
            DynamicObject[] rows = new HRBaseServiceHelper("hrcs_rolefield").query("id,app,entitytype",
                    new QFilter[] {new QFilter("role", "=", roleId)});
            for (DynamicObject row : rows) {
                // For example, app A and entity type E map to key A#E, and when two rows share a
                // key the later id wins. A null roleId caches an empty map.
                roleFields.put(row.getString("app") + "#" + row.getString("entitytype"), row.getLong("id"));
            }
        }
        view.getPageCache().put(ROLE_FIELD_PERM_CACHE, SerializationUtils.toJsonString(roleFields));
    }

    /**
     * 实体字段标识 → 字段名称
     */
    public static Map<String, String> getEntityFieldMap(String entityNum) {
        Map<String, String> fields = new HashMap<>();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNum);
        // An unknown entity number yields an empty map.
        if (type == null) {
            return fields;
        }
        for (IDataEntityProperty prop : type.getProperties()) {
            // A property with no display name is listed under its own name.
            fields.put(prop.getName(), prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString());
        }
        return fields;
    }

    /**
     * 占用数据的互斥锁（表单标识按其实体加锁）；被他人占用时提示 lockedMsg 并返回 false
     */
    public static boolean handleLock(String dataId, String entityOrFormId, IFormView view, String operationKey, String lockedMsg) {
        String entity = EntityMetadataCache.getDataEntityType(entityOrFormId).getName();
        // Unlike roleAssignMembHandleLock, this does not collect the holder's name and shows the
        // caller's lockedMsg instead.
        if (kd.bos.form.operate.MutexHelper.require(view, entity, dataId, operationKey, true, new StringBuilder())) {
            return true;
        }
        view.showTipNotification(lockedMsg);
        return false;
    }
}
