/*
 * List plugin for user permission files. It cancels chat events, limits list variants whose root
 * control key ends in "f7" to enabled files, and on row click fills in missing row names with each
 * file's user name, queried in one batch.
 */
package kd.hr.hrcs.formplugin.web.perm.permfile;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.events.ChatEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 
 * <strong>功能描述:</strong><br/>
 * 用户授权列表插件，授权值：在交互中展示多人的权限档案名称<br/>
 */
public final class UserPermfilesList extends HRDataBaseList {

	
	@Override
	public void chat(ChatEvent event) {
		// 取消该事件
		event.setCancel(true);
	}

    /**F7列表仅展示未停用的权限档案*/
    @Override
    public void setFilter(SetFilterEvent event) {
        final IListView listView = (IListView) this.getView();
        // Only list variants whose root control key ends in "f7" are filtered; the normal list
        // still shows disabled files.
        if (listView.getRootControl().getKey().endsWith("f7")) {
            event.getQFilters().add(new QFilter("permfileenable", "=", "1"));
        }
        // The filter is added before the base class handles the event.
        super.setFilter(event);
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        // 点击行时补全选中行的权限档案名称
        reloadSelectedRowsName(evt.getListSelectedRowCollection());
    }

    /**为列表行重新加载name属性*/
    private void reloadSelectedRowsName(ListSelectedRowCollection selectedRows) {
        Set<Long> needLoadNamePkSet = Sets.newHashSetWithExpectedSize(selectedRows.size());
        for (ListSelectedRow selectedRow : selectedRows) {
            // Assumes every row has a Long primary key; any other key type fails this cast.
            Long primaryKeyValue = (Long) selectedRow.getPrimaryKeyValue();
            // Only rows without a name are queried; rows that already have a name keep it.
            if (HRStringUtils.isEmpty(selectedRow.getName())) {
                needLoadNamePkSet.add(primaryKeyValue);
            }
        }
        if (CollectionUtils.isEmpty(needLoadNamePkSet)) {
            // 说明选择的所有行中，Name值均是存在的，无需再加载
            return;
        }
        HRBaseServiceHelper permFileHelper = new HRBaseServiceHelper("hrcs_userpermfile");
        // A row's name is the name of the file's user, so several selected files show the users'
        // names.
        DynamicObject[] permFileDynaArr = permFileHelper.queryOriginalArray("id,user.name"
                , new QFilter[]{new QFilter("id", "in", needLoadNamePkSet)});
        Map<Long, String> permfileNameMap = Maps.newHashMapWithExpectedSize(permFileDynaArr.length);
        for (DynamicObject permFileDyna : permFileDynaArr) {
            permfileNameMap.put(permFileDyna.getLong("id"), permFileDyna.getString("user.name"));
        }
        for (ListSelectedRow selectedRow : selectedRows) {
            Long primaryKeyValue = (Long) selectedRow.getPrimaryKeyValue();
            // Rows whose id returned no record keep their empty name.
            if (permfileNameMap.containsKey(primaryKeyValue)) {
                selectedRow.setName(permfileNameMap.get(primaryKeyValue));
            }
        }
    }

}
