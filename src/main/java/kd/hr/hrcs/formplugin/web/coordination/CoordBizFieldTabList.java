/*
 * Shows one tab per record of hrcs_coordbizobject and limits the tree list to the business object
 * of the selected tab. getTabPage loads every record's id and name and builds tabs keyed "obj_"
 * plus the id. tabFilterValue turns such a key back into a Long, which initializeTree uses as the
 * tree filter value and which the base class pairs with the list field named by tabFilterKey. Tab
 * keys and filter values therefore depend on the same prefix.
 */
package kd.hr.hrcs.formplugin.web.coordination;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.list.ITreeListView;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.coordination.AbstractTabTreeListPlugin;

public class CoordBizFieldTabList extends AbstractTabTreeListPlugin implements TabSelectListener {

    @Override
    public void initializeTree(EventObject evt) {
        super.initializeTree(evt);
        ITreeListView treeListView = this.getTreeListView();
        ITreeModel treeModel = treeListView.getTreeModel();
        List<QFilter> treeFilter = treeModel.getTreeFilter();
        // For a tab key such as "obj_1001" this yields 1001L, so only tree nodes whose
        // coordbizobject id is 1001 are shown.
        Object bizObjectId = this.tabFilterValue(this.currentTab());
        treeFilter.add(new QFilter("coordbizobject.id", "=", bizObjectId));
    }

    @Override
    public void setCustomerParam() {
        super.setCustomerParam();
    }

    @Override
    public void initTreeToolbar(EventObject evt) {
        super.initTreeToolbar(evt);
    }


    @Override
    protected Object tabFilterValue(String tabKey) {
        // Dropping the first four characters removes the "obj_" prefix added in getTabPage, so
        // keys built any other way would not convert to the matching id.
        return ObjectConverter.convert(tabKey.substring(4), Long.class, false);
    }

    @Override
    protected String tabFilterKey() {
        return "collabbizobjects.fbasedataid_id";
    }


    @Override
    protected TabPageAp[] getTabPage(FormShowParameter para) {
        //获取业务对象基础资料数据
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_coordbizobject");
        // An empty filter array loads every record, so every business object gets a tab.
        DynamicObject[] objects = serviceHelper.load("id, name", new QFilter[]{});

        TabPageAp[] result = new TabPageAp[objects.length];
        for (int i = 0; i < objects.length; i++) {
            TabPageAp tabPageAp = new TabPageAp();
            tabPageAp.setKey("obj_" + objects[i].getLong("id"));
            tabPageAp.setName(LocaleString.fromMap(objects[i].getLocaleString("name")));
            tabPageAp.setBackColor("#ffffff");
            result[i] = tabPageAp;
        }
        return result;

    }

}
