// Stand-in for the host platform: the one entry to its state, shared by the console and the tests.
package host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.PageCache;
import kd.bos.mvc.form.FormView;

/**
 * Its static methods reset every in-memory store at once, leaving the current user and
 * organisation at 1. They load JSON data, reading metadata and permissions before any rows, and
 * open or edit forms that have no parent page.
 */
public final class Host {
    private Host() {
    }

    /** Forgets all rows, metadata, parameters, permissions, pages and tables. */
    public static void reset() {
        Store.reset();
        Meta.reset();
        Params.reset();
        Perm.reset();
        PageCache.reset();
        Forms.reset();
        DB.reset();
        esign.provider.ESignServer.reset();
        kd.bos.form.operate.MutexHelper.reset();
        kd.hr.hbp.common.cache.HRAppCache.reset();
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(1L);
    }

    /** Loads a data file: {"metadata": {ENTITY: def}, "permissions": {...}, ENTITY: [rows]}. */
    public static void loadData(String json) {
        JSONObject all = JSON.parseObject(json, Feature.OrderedField);
        JSONObject meta = all.getJSONObject("metadata");
        if (meta != null) {
            meta.keySet().forEach(k -> Meta.define(k, meta.getJSONObject(k)));
        }
        JSONObject perms = all.getJSONObject("permissions");
        if (perms != null) {
            Perm.load(perms);
        }
        for (String entity : all.keySet()) {
            if ("metadata".equals(entity) || "permissions".equals(entity)) {
                continue;
            }
            JSONArray rows = all.getJSONArray(entity);
            for (Object row : rows) {
                Store.put(entity, Meta.fromJson(Meta.typeOrNew(entity), (JSONObject) row));
            }
        }
    }

    public static void loadDataFile(String path) {
        loadData(read(path));
    }

    public static void runSqlFile(String path) {
        try {
            DB.executeScript(read(path));
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static String read(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
    }

    public static FormView open(String formId, Map<String, Object> params) {
        return Forms.open(formId, params, null);
    }

    public static FormView edit(String formId, Object pk, Map<String, Object> params) {
        return Forms.edit(formId, pk, params, null);
    }

    /** A stored row (not a copy), or null. */
    public static DynamicObject row(String entity, Object pk) {
        return Store.find(entity, pk);
    }
}
