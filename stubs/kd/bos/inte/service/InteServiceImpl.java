// Stand-in for the host platform: the languages enabled (rows of inte_enabledlang, else zh_CN only).
package kd.bos.inte.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.inte.api.EnabledLang;

public class InteServiceImpl {
    public List<EnabledLang> getEnabledLang() {
        List<EnabledLang> out = new ArrayList<>();
        for (DynamicObject row : host.Store.select("inte_enabledlang", null, "seq")) {
            out.add(new EnabledLang(row.getString("number")));
        }
        if (out.isEmpty()) {
            out.add(new EnabledLang("zh_CN"));
        }
        return out;
    }
}
