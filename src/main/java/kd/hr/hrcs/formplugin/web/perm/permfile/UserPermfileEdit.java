/*
 * Edit form for a user's permission file. When an existing file is loaded, it shows the file's
 * group from its membership record and fills department and position from the user's first
 * non-part-time job entry; a new file takes its group from the "groupId" parameter. It also
 * narrows the org and user F7 lists, marks save operations with a view tag, and on close tells a
 * parent list whether its data changed.
 */
package kd.hr.hrcs.formplugin.web.perm.permfile;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRPermServiceHelper;

/**
 * <strong>功能描述:</strong><br/>
 *     用户权限档案编辑插件<br/>
 */
public final class UserPermfileEdit extends HRDataBaseEdit implements BeforeF7SelectListener {
    /**权限档案组ID*/
    private static final String PERMFILEGRP = "permfilegrp";
    /**职位*/
    private static final String POSITION = "position";
    /**关闭时返回给父页面，标识列表是否需要刷新*/
    private static final String IS_NEED_REFRESH = "isNeedRefresh";
    private static final String ORG = "org";
    private static final String FIELD_USER = "user";
    /**
     * User type value that the user F7 filter excludes.
     */
    private static final String USERTYPE_ROBOT = "6";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit orgControl = this.getControl(ORG);
        orgControl.addBeforeF7SelectListener(this);
        BasedataEdit userControl = this.getControl(FIELD_USER);
        userControl.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        switch (fieldKey) {
            case ORG:
                long level = HRPermServiceHelper.getUserGroupMinLevel();
                // Level -1 or any level above 2 limits the org list to the ids from
                // getUserPermFile; for example, level 3 is filtered while level 1 sees the whole
                // list.
                if (-1 == level || level > 2) {
                    List<Long> userPermFileIds = HRPermServiceHelper.getUserPermFile();
                    evt.getCustomQFilters().add(new QFilter("id", "in", userPermFileIds));
                }
                break;
            case FIELD_USER:
                // Both conditions must hold: the user type is not USERTYPE_ROBOT and isforbidden
                // is "0".
                evt.getCustomQFilters().add(new QFilter("usertype", "!=", USERTYPE_ROBOT).and("isforbidden", "=", "0"));
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        Map<String, String> returnData = new HashMap<String, String>(16);
        // The parent is looked up by page id; only a list parent produces the refresh flag, and
        // any other parent receives an empty map.
        IFormView pView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (pView instanceof IListView) {
            IPageCache pageCache = pView.getService(IPageCache.class);
            // The parent list's page cache holds "1" under listdatachanged once its data has
            // changed, and that becomes "true" for the parent.
            if ("1".equals(pageCache.get("listdatachanged"))) {
                returnData.put(IS_NEED_REFRESH, "true");
            } else {
                returnData.put(IS_NEED_REFRESH, "false");
            }
        }
        this.getView().returnDataToParent(returnData);
    }
    
    @Override
	public void beforeBindData(EventObject eventObject) {
		super.beforeBindData(eventObject);
		DynamicObject permfile = this.getModel().getDataEntity();
		// An id of 0 means the entity has not been saved yet, so there is no membership to read.
		if (Objects.nonNull(permfile) && 0 != permfile.getLong("id")) {
			HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_permfilegrpmember");
			QFilter qfilter = new QFilter("permfile", "=", permfile.getLong("id"));
			DynamicObject permfileMember = helper.queryOne("id,permfile,permfilegrp", new QFilter[] { qfilter });
			if (Objects.nonNull(permfileMember) && Objects.nonNull(permfileMember.get(PERMFILEGRP))) {
				// "permfilegrp.id" takes the group id out of the referenced group object.
				getModel().setValue(PERMFILEGRP, permfileMember.get("permfilegrp.id"));
				getModel().setValue("permfilegrpmember", permfileMember.getLong("id"));
				// Values set by code here must not count as user edits, or closing the form would
				// report unsaved changes.
				getModel().setDataChanged(false);
			}

			// Department and position come from the user id stored on the file.
			setDepartmentInfo(permfile.getLong("user.id"));
		} else {
			// A new file takes its group from the opener's "groupId" parameter.
			Object groupId = this.getView().getFormShowParameter().getCustomParam("groupId");
			getModel().setValue(PERMFILEGRP, groupId);
		}
		// Reset again after both branches so that no value filled in during loading marks the form
		// as changed.
		this.getModel().setDataChanged(false);
	}

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String fieldKey = args.getProperty().getName();
        if (HRStringUtils.equals(FIELD_USER, fieldKey)) {
            DynamicObject user = this.getModel().getDataEntity().getDynamicObject(FIELD_USER);

            // Runs only when a user is set; clearing the user leaves department and position
            // unchanged.
            Optional.ofNullable(user).ifPresent(userDy ->  this.setDepartmentInfo(user.getLong("id")));
        }
    }

    private void setDepartmentInfo(Long userId){

        // The query can still return part-time entries inside the entry collection, so the loop
        // below checks ispartjob again.
        QFilter[] filters = new QFilter[]{new QFilter("entryentity.ispartjob", "=", Boolean.FALSE), new QFilter("id", "=", userId)};
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_user");
        String fields = "id, entryentity,entryentity.dpt,entryentity.position,entryentity.ispartjob";
        DynamicObject[] users = helper.query(fields, filters);

        if (Objects.isNull(users) || users.length == 0){
            return ;
        }
        // Only the first returned user row is used.
        DynamicObjectCollection col = (DynamicObjectCollection) users[0].get("entryentity");
        for (DynamicObject jobEntry : col) {
            if (jobEntry.getBoolean("ispartjob")) {
                continue;
            }
            //任职经历中的职位去取部门信息
            getModel().setValue("department", jobEntry.get("dpt.id"));
            OrmLocaleValue coll = (OrmLocaleValue) jobEntry.get(POSITION);
            // Position is copied only when its localized value holds at least one language entry.
            if(coll.size() > 0) {
                getModel().setValue(POSITION,jobEntry.get(POSITION));
            }
            break;
        }
    }

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		if (HRStringUtils.equals(operateKey, "save")) {
			OperateOption operateOption = operate.getOption();
			// Passes tag_of_view = "true" to the save operation through its option variables.
			operateOption.setVariableValue("tag_of_view", "true");
		}
	}

}
