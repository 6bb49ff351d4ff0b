// Stand-in for the host platform: opens forms from their layouts and fires the plug-ins' events in
// the host's order (initialize, registerListener, preOpenForm, createNewData/afterCreateNewData or
// afterLoadData, or afterCopyData for a copy; beforeBindData, afterBindData; a tree list then builds
// its tree), and plays the user's actions on an open form.
package host;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * Keeps every opened page in a static map by page id, plus any aliases, so view() can find it
 * later. It also holds a pending copy under the new page's id until open() takes it, once. reset()
 * clears both maps. open() turns the given parameter into the list, bill or base kind that the
 * layout names, passes custom params through JSON, and attaches the layout's plug-ins to the view
 * and model. It then loads a stored row, a copy or new data before binding. The other static
 * methods play user actions by calling a control's listeners in order, over a copy of the listener
 * list.
 */
public final class Forms {
    private static final Map<String, FormView> VIEWS = new HashMap<>();
    private static final Map<String, Object> COPIES = new HashMap<>();

    private Forms() {
    }

    public static void reset() {
        VIEWS.clear();
        COPIES.clear();
    }

    /** The host's copy: shows a new page of the form that opens with a copy of the row's values. */
    public static void showCopy(FormView from, String formId, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setStatus(OperationStatus.ADDNEW);
        COPIES.put(p.getPageId(), pk);
        from.showForm(p);
    }

    /** Another name under which a page can be found (as the page id a caller passes on). */
    public static void alias(String name, FormView view) {
        VIEWS.put(name, view);
    }

    /** The user picks rows in a base data field's lookup: the field takes them, the after-F7 listeners hear it. */
    public static void pick(FormView view, String field, Object... pks) {
        BasedataEdit edit = view.getControl(field);
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        java.util.List<Object> ids = new java.util.ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = Store.find(view.refEntityOf(field), pk);
            kd.bos.entity.datamodel.ListSelectedRow r = new kd.bos.entity.datamodel.ListSelectedRow(Store.key(pk));
            r.setName(row == null || row.get("name") == null ? null : row.get("name").toString());
            rows.add(r);
            ids.add(Store.key(pk));
        }
        view.getModel().setValue(field, ids);
        kd.bos.form.field.events.AfterF7SelectEvent e = new kd.bos.form.field.events.AfterF7SelectEvent(edit, rows);
        for (kd.bos.form.field.events.AfterF7SelectListener l : new java.util.ArrayList<>(edit.getAfterF7SelectListeners())) {
            l.afterF7Select(e);
        }
    }

    public static FormView view(String pageId) {
        return VIEWS.get(pageId);
    }

    /** Opens a form by id with custom params. */
    public static FormView open(String formId, Map<String, Object> params, FormView parent) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        if (params != null) {
            p.getCustomParams().putAll(params);
        }
        return open(p, parent);
    }

    /** Opens an existing row of a bill or base data form. */
    public static FormView edit(String formId, Object pk, Map<String, Object> params, FormView parent) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(Store.key(pk));
        p.setStatus(OperationStatus.EDIT);
        if (params != null) {
            p.getCustomParams().putAll(params);
        }
        return open(p, parent);
    }

    public static FormView open(FormShowParameter given, FormView parent) {
        JSONObject layout = Meta.form(given.getFormId());
        if (layout == null) {
            throw new IllegalArgumentException("no layout for form " + given.getFormId());
        }
        String kind = layout.getString("kind") == null ? "form" : layout.getString("kind");
        boolean list = "list".equals(kind) || "treelist".equals(kind);
        FormShowParameter p = given;
        if (list && !(p instanceof ListShowParameter)) {
            p = copy(p, new ListShowParameter());
        }
        if (list && ((ListShowParameter) p).getBillFormId() == null) {
            ((ListShowParameter) p).setBillFormId(layout.getString("billForm") != null ? layout.getString("billForm") : Meta.entityOf(given.getFormId()));
        }
        if ("bill".equals(kind) && !(p instanceof BillShowParameter) || "base".equals(kind) && !(p instanceof BaseShowParameter)) {
            Object pkId = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
            p = copy(p, "base".equals(kind) ? new BaseShowParameter() : new BillShowParameter());
            ((BillShowParameter) p).setPkId(pkId);
        }
        roundTrip(p.getCustomParams());
        if (parent != null) {
            p.setParentPageId(parent.getPageId());
            p.setParentFormId(parent.getFormId());
        }
        FormView view = list ? new ListView() : new FormView();
        MainEntityType type = Meta.typeOrNew(Meta.entityOf(list ? ((ListShowParameter) p).getBillFormId() : p.getFormId()));
        Model model = new Model(type);
        view.init(p, layout, model, parent);
        VIEWS.put(p.getPageId(), view);
        JSONArray plugins = layout.getJSONArray("plugins");
        if (plugins != null) {
            for (Object cls : plugins) {
                IFormPlugin plugin = newInstance((String) cls);
                plugin.setView(view);
                view.getPlugins().add(plugin);
                if (plugin instanceof IDataModelChangeListener) {
                    model.addDataModelChangeListener((IDataModelChangeListener) plugin);
                }
            }
        }
        kd.bos.form.events.LoadCustomControlMetasArgs metas = new kd.bos.form.events.LoadCustomControlMetasArgs(p);
        view.fire(pl -> pl.loadCustomControlMetas(metas));
        metas.getItems().forEach(m -> view.ui(String.valueOf(m.get("id"))).put("items", m.get("items")));
        kd.bos.entity.datamodel.events.GetEntityTypeEventArgs typeArgs = new kd.bos.entity.datamodel.events.GetEntityTypeEventArgs(type);
        view.fire(pl -> pl.getEntityType(typeArgs));
        if (typeArgs.getNewEntityType() != null) {
            type = typeArgs.getNewEntityType();
            model = new Model(type);
            view.setModel(model);
            for (IFormPlugin plugin : view.getPlugins()) {
                if (plugin instanceof IDataModelChangeListener) {
                    model.addDataModelChangeListener((IDataModelChangeListener) plugin);
                }
            }
        }
        EventObject e = new EventObject(view);
        view.fire(IFormPlugin::initialize);
        view.fire(pl -> pl.registerListener(e));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(p);
        view.fire(pl -> pl.preOpenForm(pre));
        if (pre.isCancel()) {
            view.log("open cancelled" + (pre.getCancelMessage() == null ? "" : ": " + pre.getCancelMessage()));
            return view;
        }
        if (list) {
            if ("treelist".equals(kind)) {
                ((ListView) view).initTree();
            }
            view.fire(pl -> pl.beforeBindData(e));
            view.fire(pl -> pl.afterBindData(e));
            ((ListView) view).refresh();
            return view;
        }
        Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
        if (pk != null) {
            DynamicObject row = Store.find(type.getName(), pk);
            if (row == null) {
                throw new IllegalArgumentException("no row " + pk + " of " + type.getName());
            }
            model.setDataEntity(row.copy());
            if (p instanceof BillShowParameter) {
                String st = row.getString(row.getDynamicObjectType().getProperty("billstatus") != null ? "billstatus" : "status");
                ((BillShowParameter) p).setBillStatus("B".equals(st) ? kd.bos.bill.BillOperationStatus.SUBMIT
                        : "C".equals(st) ? kd.bos.bill.BillOperationStatus.AUDIT : kd.bos.bill.BillOperationStatus.EDIT);
            }
            if (p.getStatus() == OperationStatus.ADDNEW) {
                p.setStatus(OperationStatus.EDIT);
            }
            view.fire(pl -> pl.afterLoadData(e));
        } else if (COPIES.containsKey(p.getPageId())) {
            // a copy holds the row's values, without its ids and number, not yet saved
            DynamicObject copy = Store.find(type.getName(), COPIES.remove(p.getPageId())).copy();
            copy.getDataEntityState().setFromDatabase(false);
            copy.values().remove("id");
            copy.values().remove("number");
            for (Object v : copy.values().values()) {
                if (v instanceof DynamicObjectCollection) {
                    ((DynamicObjectCollection) v).forEach(r -> r.values().remove("id"));
                }
            }
            applyStatus(copy, "unaudit");
            model.setDataEntity(copy);
            view.fire(pl -> pl.afterCopyData(e));
        } else {
            BizDataEventArgs args = new BizDataEventArgs(view);
            view.fire(pl -> pl.createNewData(args));
            if (args.getDataEntity() instanceof DynamicObject) {
                model.setDataEntity((DynamicObject) args.getDataEntity());
            } else {
                JSONObject defaults = layout.getJSONObject("defaults");
                if (defaults != null) {
                    model.setDataEntity(Meta.fromJson(type, defaults));
                }
            }
            // a bill opened under a tree list's node gets that node in its group field
            Object group = p.getCustomParam("groupNumber");
            if (layout.getString("groupField") != null && group != null) {
                model.beginInit();
                model.setItemValueByNumber(layout.getString("groupField"), String.valueOf(group));
                model.endInit();
            }
            view.fire(pl -> pl.afterCreateNewData(e));
        }
        model.setDataChanged(false);
        view.fire(pl -> pl.beforeBindData(e));
        view.fire(pl -> pl.afterBindData(e));
        // a paged grid shows its first page
        JSONObject controls = layout.getJSONObject("controls");
        for (String key : controls == null ? new java.util.HashSet<String>() : controls.keySet()) {
            Object c = view.getControl(key);
            if (c instanceof kd.bos.form.control.AbstractGrid && ((kd.bos.form.control.AbstractGrid) c).isNeedPaged()) {
                ((kd.bos.form.control.AbstractGrid) c).bindPage(1);
            }
        }
        return view;
    }

    private static FormShowParameter copy(FormShowParameter from, FormShowParameter to) {
        to.setFormId(from.getFormId());
        to.setCaption(from.getCaption());
        to.setPageId(from.getPageId());
        to.setOpenStyle(from.getOpenStyle());
        to.setCustomParams(from.getCustomParams());
        to.setCloseCallBack(from.getCloseCallBack());
        to.setStatus(from.getStatus());
        to.setHasRight(from.isHasRight());
        to.setAppId(from.getAppId());
        to.setPermissionItemId(from.getPermissionItemId());
        return to;
    }

    /** The host serialises custom params: objects arrive as JSON, plain values as they were. */
    private static void roundTrip(Map<String, Object> params) {
        for (Map.Entry<String, Object> e : params.entrySet()) {
            Object v = e.getValue();
            if (v != null && !(v instanceof String || v instanceof Number || v instanceof Boolean)) {
                e.setValue(JSON.parse(JSON.toJSONString(v)));
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> Class<T> classOf(String cls) {
        try {
            return (Class<T>) Class.forName(cls);
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException("no class " + cls, ex);
        }
    }

    private static IFormPlugin newInstance(String cls) {
        try {
            return (IFormPlugin) Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("cannot create plug-in " + cls, ex);
        }
    }

    /** A control of the form: its kind from the layout's controls, else from the field or the key. */
    public static Control createControl(FormView view, String key) {
        JSONObject controls = view.getLayout().getJSONObject("controls");
        String kind = controls == null ? null : controls.getString(key);
        if (kind == null) {
            IDataEntityProperty p = view.fieldOf(key);
            if (view.isEntry(key)) {
                kind = "entrygrid";
            } else if (p instanceof kd.bos.entity.property.MulBasedataProp) {
                kind = "mulbasedata";
            } else if (p instanceof DynamicProperty) {
                String k = ((DynamicProperty) p).getKind();
                kind = ((DynamicProperty) p).getRefEntity() != null ? "basedata" : "combo".equals(k) || "mulcombo".equals(k) ? "combo" : "text";
            } else if (key.startsWith("btn") || key.startsWith("bar")) {
                kind = "button";
            } else if (key.contains("tree")) {
                // a tree list has its tree view; other forms only the trees their layout declares
                if (!"treelist".equals(view.getLayout().getString("kind"))) {
                    return null;
                }
                kind = "treeview";
            } else if (key.contains("toolbar")) {
                kind = "toolbar";
            } else {
                kind = "control";
            }
        }
        switch (kind) {
            case "button":
            case "upload":
                return new Button();
            case "label":
                return new Label();
            case "toolbar":
                return new Toolbar();
            case "entrygrid":
                return new EntryGrid();
            case "treeview":
                return new TreeView();
            case "search":
                return new kd.bos.form.control.Search();
            case "tab":
                return new kd.bos.form.control.Tab();
            case "progressbar":
                return new kd.bos.form.control.ProgressBar();
            case "html":
                return new kd.bos.form.control.Html();
            case "basedata":
                return new BasedataEdit();
            case "mulbasedata":
                return new MulBasedataEdit();
            case "combo":
                return new ComboEdit();
            case "text":
                return new TextEdit();
            case "field":
                return new FieldEdit();
            case "control":
                return new Control();
            default:
                try {
                    return (Control) Class.forName(kind).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException("unknown control kind " + kind, ex);
                }
        }
    }

    /** The type of an operation: the layout's "operations" map, else the key itself. */
    public static String operationType(JSONObject layout, String key) {
        JSONObject ops = layout.getJSONObject("operations");
        return ops != null && ops.getString(key) != null ? ops.getString(key) : key;
    }

    /** The status fields an operation sets on a row. */
    public static void applyStatus(DynamicObject row, String type) {
        switch (type) {
            case "submit":
                setIfDeclared(row, "billstatus", "B");
                setIfDeclared(row, "status", "B");
                break;
            case "audit":
                setIfDeclared(row, "billstatus", "C");
                setIfDeclared(row, "status", "C");
                break;
            case "unaudit":
                setIfDeclared(row, "billstatus", "A");
                setIfDeclared(row, "status", "A");
                break;
            case "enable":
                setIfDeclared(row, "enable", "1");
                break;
            case "disable":
                setIfDeclared(row, "enable", "0");
                break;
            default:
                break;
        }
    }

    private static void setIfDeclared(DynamicObject row, String field, Object value) {
        if (row.getDynamicObjectType().getProperty(field) != null) {
            row.set(field, value);
        }
    }

    /** The user clicks a button, label or field. */
    public static void click(FormView view, String key) {
        Control c = view.getControl(key);
        EventObject e = new EventObject(c);
        for (ClickListener l : new java.util.ArrayList<>(c.getClickListeners())) {
            l.click(e);
        }
    }

    /** The user clicks an item of a toolbar. */
    public static void itemClick(FormView view, String toolbar, String item) {
        Object c = view.getControl(toolbar);
        java.util.List<ItemClickListener> ls = c instanceof Toolbar ? ((Toolbar) c).getItemClickListeners()
                : c instanceof EntryGrid ? ((EntryGrid) c).getItemClickListeners() : new java.util.ArrayList<>();
        BeforeItemClickEvent before = new BeforeItemClickEvent(c, item, item);
        for (ItemClickListener l : new java.util.ArrayList<>(ls)) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent e = new ItemClickEvent(c, item, item);
        for (ItemClickListener l : new java.util.ArrayList<>(ls)) {
            l.itemClick(e);
        }
        // an item bound to an operation in the layout's "itemops" runs it
        JSONObject itemOps = view.getLayout() == null ? null : view.getLayout().getJSONObject("itemops");
        if (itemOps != null && itemOps.getString(item) != null) {
            view.invokeOperation(itemOps.getString(item));
        }
    }

    /** The user opens the lookup of a base data field: returns what the lookup list gets. */
    public static ListShowParameter f7(FormView view, String field, int row) {
        BasedataEdit edit = view.getControl(field);
        ListShowParameter p = new ListShowParameter();
        String ref = view.refEntityOf(field);
        p.setFormId("bos_listf7");
        p.setBillFormId(ref);
        p.setLookUp(true);
        p.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, view.fieldOf(field), row, p);
        for (BeforeF7SelectListener l : new java.util.ArrayList<>(edit.getBeforeF7SelectListeners())) {
            l.beforeF7Select(e);
        }
        p.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        view.log("f7 " + field + (e.isCancel() ? " cancelled" : " on " + ref + " filters " + p.getListFilterParameter().all()
                + (p.getCustomParams().isEmpty() ? "" : " params " + JSON.toJSONString(p.getCustomParams()))));
        return e.isCancel() ? null : p;
    }
}
