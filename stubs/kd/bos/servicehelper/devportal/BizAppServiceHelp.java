// Stand-in for the host platform: applications and clouds, from the store
package kd.bos.servicehelper.devportal;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public class BizAppServiceHelp {
    /** A root whose children are the clouds given, each with its apps among those given. */
    public static Object getSubsysTree(String[] cloudIds, String[] appIds, Object filter, String level,
            boolean a, boolean b, boolean c) {
        TreeNode root = new TreeNode("", "0", "root");
        List<String> apps = Arrays.asList(appIds);
        for (DynamicObject cloud : host.Store.select("bos_devportal_bizcloud", new QFilter[] {new QFilter("id", "in", Arrays.asList(cloudIds))}, "seq,id")) {
            TreeNode cn = new TreeNode("0", cloud.getString("id"), String.valueOf(cloud.get("name")));
            for (DynamicObject app : host.Store.select("bos_devportal_bizapp", new QFilter[] {new QFilter("bizcloud", "=", cloud.getPkValue())}, "seq,id")) {
                if (apps.contains(app.getString("id"))) {
                    cn.addChild(new TreeNode(cn.getId(), app.getString("id"), String.valueOf(app.get("name"))));
                }
            }
            root.addChild(cn);
        }
        return root;
    }

    /** Every application: id, number, name, type ("0" native, else extension) and masterid. */
    public static DynamicObjectCollection getAllBizApps() {
        DynamicObjectCollection all = new DynamicObjectCollection();
        for (DynamicObject app : host.Store.select("bos_devportal_bizapp", null, null)) {
            DynamicObject copy = app.copy();
            if (copy.get("type") == null) {
                copy.set("type", "0");
            }
            all.add(copy);
        }
        return all;
    }
}
