// Stand-in for the host platform: the permission log's image of an admin group's ranges before a save
package kd.bos.permission.log.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class PermAdminLogHelper {
    public static String adminGroupPermSaveImage(long adminGroupId, String lang, boolean after, Object extra) {
        List<Object> image = new ArrayList<>();
        for (String entity : new String[] {"hrcs_admingrouprange", "hrcs_admingroupfile"}) {
            for (DynamicObject row : host.Store.select(entity, new QFilter[] {new QFilter("admingroup.id", "=", adminGroupId)}, null)) {
                image.add(host.Meta.toJson(row));
            }
        }
        return com.alibaba.fastjson.JSON.toJSONString(image);
    }
}
