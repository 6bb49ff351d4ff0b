// Stand-in for the host platform: the console plays the host for a user. It reads one command a
// line (from the file named as its argument, or from standard input) and prints what the user
// would see. See README.md for the commands.
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class Console {
    private final List<FormView> stack = new ArrayList<>();
    private final Map<FormView, Integer> printed = new IdentityHashMap<>();
    private final StringBuilder out = new StringBuilder();

    public static void main(String[] args) throws Exception {
        BufferedReader in = args.length > 0
                ? new BufferedReader(new StringReader(Host.read(args[0])))
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        Console console = new Console();
        Host.reset();
        String line;
        while ((line = in.readLine()) != null) {
            System.out.print(console.run(line));
            System.out.flush();
        }
    }

    /** Runs one command line and returns what the user sees. */
    public String run(String line) {
        out.setLength(0);
        String l = line.trim();
        if (l.isEmpty() || l.startsWith("#")) {
            return "";
        }
        out.append("> ").append(l).append('\n');
        try {
            exec(l);
        } catch (RuntimeException e) {
            Throwable t = e;
            while (t.getCause() != null && t.getMessage() == null) {
                t = t.getCause();
            }
            out.append("! ").append(t.getClass().getSimpleName()).append(": ").append(t.getMessage()).append('\n');
        }
        flushLogs();
        return out.toString();
    }

    public FormView current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** Adds text to what the user sees (host jobs of Commands). */
    public void print(String text) {
        out.append(text).append(text.endsWith("\n") ? "" : "\n");
    }

    private void exec(String l) {
        String[] w = l.split("\\s+");
        String cmd = w[0];
        FormView v = current();
        switch (cmd) {
            case "data":
                Host.loadDataFile(w[1]);
                break;
            case "sql":
                Host.runSqlFile(w[1]);
                break;
            case "user":
                RequestContext.get().setCurrUserId(Long.parseLong(w[1]));
                break;
            case "org":
                RequestContext.get().setOrgId(Long.parseLong(w[1]));
                break;
            case "param":
                Params.set(w[1], RequestContext.get().getOrgId(), w[2], "true".equals(w[3]) || "false".equals(w[3]) ? Boolean.valueOf(w[3]) : rest(l, 3));
                break;
            case "open":
                push(Forms.open(showParameter(v, w[1], params(w, 2)), v));
                break;
            case "edit": {
                FormShowParameter p = showParameter(v, w[1], params(w, 3));
                kd.bos.bill.BillShowParameter bp = p instanceof kd.bos.bill.BillShowParameter ? (kd.bos.bill.BillShowParameter) p : new kd.bos.bill.BillShowParameter();
                if (bp != p) {
                    bp.setFormId(p.getFormId());
                    bp.setCustomParams(p.getCustomParams());
                    bp.setCloseCallBack(p.getCloseCallBack());
                    bp.setOpenStyle(p.getOpenStyle());
                }
                bp.setPkId(Store.key(w[2]));
                if (bp.getStatus() == kd.bos.bill.OperationStatus.ADDNEW) {
                    bp.setStatus(kd.bos.bill.OperationStatus.EDIT);
                }
                push(Forms.open(bp, v));
                break;
            }
            case "close":
                v.close();
                if (v.isClosed()) {
                    pop(v);
                }
                break;
            case "set": {
                String field = w[1];
                boolean rowGiven = w.length > 3 && w[w.length - 1].matches("\\d+") && l.lastIndexOf(' ') > l.indexOf(w[2]);
                String raw = rowGiven ? l.substring(l.indexOf(w[1]) + w[1].length(), l.lastIndexOf(' ')).trim() : rest(l, 2);
                Object value = value(raw);
                if (rowGiven) {
                    v.getModel().setValue(field, value, Integer.parseInt(w[w.length - 1]));
                } else {
                    v.getModel().setValue(field, value);
                }
                break;
            }
            case "row": {
                int row = Integer.parseInt(w[2]);
                v.getModel().setEntryCurrentRowIndex(w[1], row);
                EntryGrid grid = v.getControl(w[1]);
                grid.selectRows(new int[] {row}, row);
                RowClickEvent e = new RowClickEvent(grid, row);
                for (RowClickEventListener li : new ArrayList<>(grid.getRowClickListeners())) {
                    li.entryRowClick(e);
                }
                break;
            }
            case "click":
                Forms.click(v, w[1]);
                break;
            case "item":
                Forms.itemClick(v, w[1], w[2]);
                break;
            case "op":
                v.invokeOperation(w[1]);
                if (v instanceof ListView) {
                    ((ListView) v).refresh();
                }
                break;
            case "f7":
                Forms.f7(v, w[1], w.length > 2 ? Integer.parseInt(w[2]) : -1);
                break;
            case "select": {
                Object[] pks = new Object[w.length - 1];
                System.arraycopy(w, 1, pks, 0, pks.length);
                ((ListView) v).select(pks);
                break;
            }
            case "search": {
                Search s = v.getControl(w[1]);
                SearchEnterEvent e = new SearchEnterEvent(s, rest(l, 2));
                for (SearchEnterListener li : new ArrayList<>(s.getEnterListeners())) {
                    li.search(e);
                }
                break;
            }
            case "node":
                if (v instanceof ListView && ((ListView) v).getTreeListView() != null
                        && ((ListView) v).getTreeListView().getTreeView().getKey().equals(w[1])) {
                    ((ListView) v).clickNode(w[2]);
                } else {
                    TreeView t = v.getControl(w[1]);
                    TreeNode n = t.findNode(w[2]);
                    t.treeNodeClick(n == null ? null : n.getParentid(), w[2]);
                    TreeNodeEvent e = new TreeNodeEvent(t, n == null ? null : n.getParentid(), w[2]);
                    for (TreeNodeClickListener li : new ArrayList<>(t.getTreeNodeClickListeners())) {
                        li.treeNodeClick(e);
                    }
                }
                break;
            case "expand": {
                TreeView t = v.getControl(w[1]);
                TreeNode n = t.findNode(w[2]);
                t.expand(w[2]);
                TreeNodeEvent e = new TreeNodeEvent(t, n == null ? null : n.getParentid(), w[2]);
                for (TreeNodeQueryListener li : new ArrayList<>(t.getTreeNodeQueryListeners())) {
                    li.queryTreeNodeChildren(e);
                }
                break;
            }
            case "check": {
                TreeView t = v.getControl(w[1]);
                TreeNode n = t.findNode(w[2]);
                boolean on = Boolean.parseBoolean(w[3]);
                if (on && n != null) {
                    t.checkNode(n);
                } else if (!on) {
                    t.uncheckNode(w[2]);
                }
                TreeNodeCheckEvent e = new TreeNodeCheckEvent(t, n == null ? null : n.getParentid(), w[2], on);
                for (TreeNodeCheckListener li : new ArrayList<>(t.getTreeNodeCheckListeners())) {
                    li.treeNodeCheck(e);
                }
                break;
            }
            case "confirm":
                v.answerConfirm(w[1], "yes".equalsIgnoreCase(w[2]) || "ok".equalsIgnoreCase(w[2]));
                break;
            case "closed": {
                CloseCallBack cb = null;
                for (FormShowParameter p : v.getShownForms()) {
                    if (p.getCloseCallBack() != null && w[1].equals(p.getCloseCallBack().getActionId())) {
                        cb = p.getCloseCallBack();
                    }
                }
                v.deliverClosed(cb == null ? new CloseCallBack((String) null, w[1]) : cb, value(rest(l, 2)));
                break;
            }
            case "show":
                out.append(show(v));
                break;
            case "dump":
                for (DynamicObject row : Store.select(w[1], null, null)) {
                    out.append(Meta.toJson(row).toJSONString()).append('\n');
                }
                break;
            default:
                if (!Commands.run(this, v, w, l)) {
                    throw new IllegalArgumentException("unknown command " + cmd);
                }
        }
    }

    /** The show parameter of a form to open: the one the current form showed for it, if any. */
    private static FormShowParameter showParameter(FormView parent, String formId, Map<String, Object> params) {
        FormShowParameter p = null;
        if (parent != null) {
            for (FormShowParameter s : parent.getShownForms()) {
                if (formId.equals(s.getFormId())) {
                    p = s;
                }
            }
        }
        if (p == null) {
            p = new FormShowParameter();
            p.setFormId(formId);
        }
        if (params.containsKey("caption")) { // the caption the opener sets, not a custom param
            p.setCaption(String.valueOf(params.remove("caption")));
        }
        p.getCustomParams().putAll(params);
        return p;
    }

    /** Shows a form the host opened for a command (e.g. the import form). */
    void opened(FormView v) {
        push(v);
    }

    /** Puts an opened form on the stack; a form already closed only prints its log. */
    private void push(FormView v) {
        if (v.isClosed()) {
            flushView(v);
            return;
        }
        stack.add(v);
        out.append("[").append(v.getFormId()).append(" opened]\n");
    }

    private void pop(FormView v) {
        flushView(v);
        stack.remove(v);
        FormView now = current();
        out.append("[").append(v.getFormId()).append(" closed").append(now == null ? "" : ", back to " + now.getFormId()).append("]\n");
    }

    private void flushLogs() {
        for (FormView v : new ArrayList<>(stack)) {
            flushView(v);
            if (v.isClosed()) {
                pop(v);
            }
        }
    }

    private void flushView(FormView v) {
        int done = printed.getOrDefault(v, 0);
        List<String> log = v.getLog();
        for (int i = done; i < log.size(); i++) {
            out.append(v == current() ? "" : "(" + v.getFormId() + ") ").append(log.get(i)).append('\n');
        }
        printed.put(v, log.size());
    }

    private static String rest(String line, int words) {
        String s = line.trim();
        for (int i = 0; i < words; i++) {
            int sp = s.indexOf(' ');
            if (sp < 0) {
                return "";
            }
            s = s.substring(sp + 1).trim();
        }
        return s;
    }

    private static Map<String, Object> params(String[] w, int from) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = from; i < w.length; i++) {
            int eq = w[i].indexOf('=');
            if (eq > 0) {
                m.put(w[i].substring(0, eq), value(w[i].substring(eq + 1)));
            }
        }
        return m;
    }

    /** A typed value: null, true/false, whole numbers as Long, JSON, else the text. */
    public static Object value(String raw) {
        if (raw == null || raw.isEmpty() || "null".equals(raw)) {
            return null;
        }
        if ("true".equals(raw) || "false".equals(raw)) {
            return Boolean.valueOf(raw);
        }
        if (raw.matches("-?\\d{1,9}i")) { // an Integer: "5i"
            return Integer.valueOf(raw.substring(0, raw.length() - 1));
        }
        if (raw.matches("-?\\d{1,18}")) {
            return Long.valueOf(raw);
        }
        if (raw.startsWith("{") || raw.startsWith("[")) {
            return JSON.parse(raw);
        }
        if (raw.length() > 1 && raw.startsWith("\"") && raw.endsWith("\"")) {
            return raw.substring(1, raw.length() - 1);
        }
        return raw;
    }

    /** The form's state: status, values, entries, control flags, page cache, tree and list rows. */
    public static String show(FormView v) {
        StringBuilder b = new StringBuilder();
        b.append("form ").append(v.getFormId()).append(" status ").append(v.getFormShowParameter().getStatus());
        if (v.getParentView() != null) {
            b.append(" parent ").append(v.getParentView().getFormId());
        }
        b.append('\n');
        if (!(v instanceof ListView)) {
            DynamicObject data = v.getModel().getDataEntity();
            b.append("data ").append(data).append('\n');
            if (v.getModel().getDataChanged()) {
                b.append("data changed\n");
            }
        }
        v.getUi().forEach((k, m) -> {
            if (!m.isEmpty()) {
                b.append("ui ").append(k).append(' ').append(m).append('\n');
            }
        });
        if (!v.getFormShowParameter().getCustomParams().isEmpty()) {
            b.append("params ").append(JSON.toJSONString(v.getFormShowParameter().getCustomParams())).append('\n');
        }
        if (!v.getPageCache().getAll().isEmpty()) {
            b.append("cache ").append(v.getPageCache().getAll()).append('\n');
        }
        for (Object c : v.getConfirms()) {
            b.append("open confirm ").append(((Object[]) c)[0]).append('\n');
        }
        for (String key : new ArrayList<>(v.getUi().keySet())) {
            Object c = v.getControl(key);
            if (c instanceof TreeView && !((TreeView) c).getNodes().isEmpty()) {
                b.append("tree ").append(key).append('\n');
                for (TreeNode n : ((TreeView) c).getNodes()) {
                    n.print(b, "  ");
                }
                if (!((TreeView) c).getTreeState().getCheckedNodeIds().isEmpty()) {
                    b.append("checked ").append(((TreeView) c).getTreeState().getCheckedNodeIds()).append('\n');
                }
            }
        }
        if (v instanceof ListView) {
            ListView lv = (ListView) v;
            if (lv.getTreeListView() != null) {
                b.append("tree ").append(lv.getTreeListView().getTreeView().getKey()).append(" (current ")
                        .append(lv.getTreeListView().getTreeModel().getCurrentNodeId()).append(")\n");
                for (TreeNode n : lv.getTreeListView().getTreeView().getNodes()) {
                    n.print(b, "  ");
                }
            }
            b.append("filters ").append(lv.getLastFilters()).append('\n');
            b.append("rows ").append(lv.getShownRows().size()).append('\n');
            lv.getShownRows().forEach(r -> b.append("  ").append(r).append('\n'));
            if (!lv.getSelectedRows().isEmpty()) {
                b.append("selected ").append(lv.getSelectedRows()).append('\n');
            }
        }
        return b.toString();
    }

    public static String rows(DynamicObjectCollection rows) {
        StringBuilder b = new StringBuilder();
        rows.forEach(r -> b.append("  ").append(r).append('\n'));
        return b.toString();
    }
}
