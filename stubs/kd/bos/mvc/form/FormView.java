// Stand-in for the host platform: an open form. It holds the model, the page cache and the controls,
// fires the plug-ins' events, and records what the user would see: flags per control, notifications
// and messages, confirms, forms shown, data returned to the parent, closing and downloads.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;

public class FormView implements IFormView {
    protected FormShowParameter param;
    protected JSONObject layout = new JSONObject();
    protected IDataModel model;
    protected IPageCache pageCache;
    protected FormView parent;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    protected final Map<String, Map<String, Object>> ui = new LinkedHashMap<>();
    protected final List<String> log = new ArrayList<>();
    protected final List<FormShowParameter> shown = new ArrayList<>();
    protected final List<Object[]> confirms = new ArrayList<>();
    protected Object returnData;
    protected boolean closed;
    private FormOperate formOperate;

    public void init(FormShowParameter param, JSONObject layout, IDataModel model, FormView parent) {
        this.param = param;
        this.layout = layout == null ? new JSONObject() : layout;
        this.model = model;
        this.parent = parent;
        this.pageCache = new PageCache(param.getPageId());
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public JSONObject getLayout() {
        return layout;
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    /** Fires an event on every plug-in, in their order. */
    public void fire(Consumer<IFormPlugin> event) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    /** Fires an event on the plug-ins of a kind. */
    public <T> void fire(Class<T> kind, Consumer<T> event) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (kind.isInstance(p)) {
                event.accept(kind.cast(p));
            }
        }
    }

    public Map<String, Object> ui(String key) {
        return ui.computeIfAbsent(key, k -> new LinkedHashMap<>());
    }

    public Map<String, Map<String, Object>> getUi() {
        return ui;
    }

    /** A flag of a control as the user sees it, or null when never set. */
    public Object flag(String key, String flag) {
        return ui.containsKey(key) ? ui.get(key).get(flag) : null;
    }

    public List<String> getLog() {
        return log;
    }

    public void log(String line) {
        log.add(line);
    }

    public String lastLog(String prefix) {
        for (int i = log.size() - 1; i >= 0; i--) {
            if (log.get(i).startsWith(prefix)) {
                return log.get(i);
            }
        }
        return null;
    }

    public List<FormShowParameter> getShownForms() {
        return shown;
    }

    public FormShowParameter lastShown() {
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    public FormView parent() {
        return parent;
    }

    @Override
    public String getPageId() {
        return param.getPageId();
    }

    @Override
    public String getEntityId() {
        return host.Meta.entityOf(param.getFormId());
    }

    @Override
    public String getFormId() {
        return param.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            kd.bos.form.events.OnGetControlArgs got = new kd.bos.form.events.OnGetControlArgs(this, key);
            fire(pl -> pl.onGetControl(got));
            c = got.getControl() != null ? got.getControl() : host.Forms.createControl(this, key);
            if (c == null) {
                return null;
            }
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    /** The kind of a field of the form's entity or entries, or null. */
    public IDataEntityProperty fieldOf(String key) {
        return model == null ? null : model.getProperty(key);
    }

    public boolean isEntry(String key) {
        return fieldOf(key) instanceof DynamicCollectionProperty && !(fieldOf(key) instanceof kd.bos.entity.property.MulBasedataProp);
    }

    public String refEntityOf(String key) {
        IDataEntityProperty p = fieldOf(key);
        return p instanceof DynamicProperty ? ((DynamicProperty) p).getRefEntity() : null;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getParentViewNoPlugin() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return host.Forms.view(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return host.Forms.view(pageId);
    }

    @Override
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return type.cast(pageCache);
        }
        if (type == kd.bos.form.IClientViewProxy.class) {
            return type.cast((kd.bos.form.IClientViewProxy) (k, v) -> log("postback " + k + " " + JSON.toJSONString(v)));
        }
        return null;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String k : keys) {
            ui(k).put("visible", visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            ui(k).put("enable", enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String k : keys) {
            ui(k).put("enable[" + row + "]", enable);
        }
    }

    @Override
    public void setStatus(OperationStatus status) {
        param.setStatus(status);
    }

    /**
     * An empty body in this stub, like the two overloads below: no values go to a client page. On
     * the platform, updateView refreshes the page, or the named control or entry row, from the
     * model's current data. Here the flags a plug-in sets through the ui map are all a check can
     * read.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> meta) {
        ui(key).putAll(meta);
    }

    @Override
    public void showForm(FormShowParameter p) {
        shown.add(p);
        CloseCallBack cb = p.getCloseCallBack();
        log("show " + p.getFormId() + " (" + p.getOpenStyle().getShowType() + ")"
                + (p.getCustomParams().isEmpty() ? "" : " params " + JSON.toJSONString(p.getCustomParams()))
                + (p instanceof kd.bos.bill.BillShowParameter && ((kd.bos.bill.BillShowParameter) p).getPkId() != null
                        ? " pk " + ((kd.bos.bill.BillShowParameter) p).getPkId() : "")
                + (p.getCaption() == null ? "" : " caption " + p.getCaption())
                + (cb == null ? "" : " callback " + cb.getActionId()));
    }

    /**
     * An empty body in this stub. On the platform this keeps the current show parameter for later
     * requests of the same page, so changes made to it after the form opened are not lost.
     */
    @Override
    public void cacheFormShowParameter() {
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, ConfirmTypes.Default, listener, null, null);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, type, listener, null, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(msg, detail, options, type, listener, null, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> btnNames) {
        showConfirm(msg, detail, options, type, listener, btnNames, null);
    }

    /**
     * The btnNames argument is ignored in this stub, so custom button captions are neither shown
     * nor logged. The platform puts them on the confirm's buttons. A confirm is kept only as
     * message, listener, custom value and options, which answerConfirm reads back.
     */
    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> btnNames, String customValue) {
        confirms.add(new Object[] {msg, listener, customValue, options});
        log("confirm " + (listener == null ? "" : listener.getCallBackId()) + ": " + msg + (detail == null ? "" : " / " + detail));
    }

    /** The user answers the newest confirm with that callback id. */
    public void answerConfirm(String callBackId, boolean yes) {
        for (int i = confirms.size() - 1; i >= 0; i--) {
            Object[] c = confirms.get(i);
            ConfirmCallBackListener l = (ConfirmCallBackListener) c[1];
            if (l != null && l.getCallBackId().equals(callBackId)) {
                confirms.remove(i);
                MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, callBackId, yes ? MessageBoxResult.Yes : MessageBoxResult.Cancel);
                e.setCustomVaule((String) c[2]);
                if (l.getPlugin() != null) {
                    l.getPlugin().confirmCallBack(e);
                } else {
                    fire(p -> p.confirmCallBack(e));
                }
                return;
            }
        }
        throw new IllegalStateException("no confirm " + callBackId);
    }

    public List<Object[]> getConfirms() {
        return confirms;
    }

    @Override
    public void showMessage(String msg) {
        log("message: " + msg);
    }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        log("message: " + msg + (detail == null ? "" : " / " + detail));
    }

    @Override
    public void showTipNotification(String msg) {
        log("tip: " + msg);
    }

    /**
     * The delay argument is ignored in this stub; the platform uses it for how long the tip stays
     * on screen. The tip is logged the same as the one-argument form.
     */
    @Override
    public void showTipNotification(String msg, Integer delay) {
        showTipNotification(msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        log("error: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        log("success: " + msg);
    }

    /**
     * The delay argument is ignored in this stub, unlike the platform, where it sets how long the
     * notification stays. The message is logged like the one-argument form.
     */
    @Override
    public void showSuccessNotification(String msg, Integer delay) {
        showSuccessNotification(msg);
    }

    @Override
    public void showErrMessage(String msg, String detail) {
        log("error: " + msg + (detail == null ? "" : " / " + detail));
    }

    @Override
    public void showOperationResult(OperationResult result) {
        log("result: " + result);
    }

    /**
     * The text argument is ignored in this stub; only a loading flag on the "$form" key is set.
     * The platform shows that text with the loading mask.
     */
    @Override
    public void showLoading(LocaleString text) {
        ui("$form").put("loading", true);
    }

    @Override
    public void hideLoading() {
        ui("$form").put("loading", false);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        log("return " + (data instanceof kd.bos.dataentity.entity.DynamicObjectCollection ? data : JSON.toJSONString(data)));
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(e));
        if (e.isCancel()) {
            return;
        }
        closed = true;
        log("close");
        CloseCallBack cb = param.getCloseCallBack();
        if (parent != null && cb != null) {
            parent.deliverClosed(cb, returnData);
        }
    }

    /** The client page closes without asking the plug-ins (the host's direct close). */
    public void closeClient() {
        if (closed) {
            return;
        }
        closed = true;
        log("close");
        CloseCallBack cb = param.getCloseCallBack();
        if (parent != null && cb != null) {
            parent.deliverClosed(cb, returnData);
        }
    }

    /** A child form closed: its callback plug-in hears it. */
    public void deliverClosed(CloseCallBack cb, Object data) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, cb.getActionId(), data);
        if (cb.getPlugin() instanceof IFormPlugin) {
            ((IFormPlugin) cb.getPlugin()).closedCallBack(e);
        } else {
            fire(p -> {
                if (cb.getPlugin() == null || p.getClass().getName().equals(cb.getPlugin())) {
                    p.closedCallBack(e);
                }
            });
        }
    }

    @Override
    public OperationResult invokeOperation(String key) {
        return invokeOperation(key, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String key, OperateOption option) {
        String type = host.Forms.operationType(layout, key);
        FormOperate op = "save".equals(type) ? new kd.bos.entity.operate.Save(key)
                : "delete".equals(type) ? new kd.bos.entity.operate.Delete(key)
                : "returndata".equals(type) ? new kd.bos.form.operate.listop.ReturnData(key)
                : "donothing".equals(type) ? new kd.bos.entity.operate.Donothing(key) : new FormOperate(key, type);
        op.setOption(option == null ? OperateOption.create() : option);
        formOperate = op;
        OperationResult result = new OperationResult();
        java.util.Set<String> blank = new java.util.LinkedHashSet<>();
        if ("save".equals(type) && model != null) {
            blankRequired(model.getDataEntity(), blank);
        }
        if (!blank.isEmpty()) {
            showErrorNotification("请填写" + String.join("、", blank) + "。");
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selectedForOperation());
        if (blank.isEmpty()) {
            fire(p -> p.beforeDoOperation(before));
        }
        if (!blank.isEmpty() || before.isCancel()) {
            result.setSuccess(false);
            log("op " + key + ": cancelled");
            return result;
        }
        try {
            doOperation(key, type, result);
        } catch (RuntimeException ex) {
            result.setSuccess(false);
            result.setMessage(ex.getMessage());
        }
        log("op " + key + ": " + result + (op.getOption().getVariables().isEmpty() ? "" : " variables " + op.getOption().getVariables()));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, key, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    /** Names the blank shown fields that the layout, or a plug-in on their control, made required (the host checks them before a save). */
    private void blankRequired(DynamicObject row, java.util.Set<String> blank) {
        for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
            Object flag = flag(p.getName(), "mustinput");
            Object v = p instanceof DynamicCollectionProperty ? row.values().get(p.getName()) : row.get(p.getName());
            if (v instanceof kd.bos.dataentity.entity.DynamicObjectCollection && !(p instanceof kd.bos.entity.property.MulBasedataProp)) {
                ((kd.bos.dataentity.entity.DynamicObjectCollection) v).forEach(r -> blankRequired(r, blank));
            } else if ((flag != null ? Boolean.TRUE.equals(flag) : p instanceof DynamicProperty && ((DynamicProperty) p).isMustInput())
                    && !Boolean.FALSE.equals(flag(p.getName(), "visible")) && (v == null || (v instanceof java.util.Collection ? ((java.util.Collection<?>) v).isEmpty() : v.toString().trim().isEmpty()))) {
                blank.add("“" + (p.getDisplayName() == null ? p.getName() : p.getDisplayName().toString()) + "”");
            }
        }
    }

    protected kd.bos.entity.datamodel.ListSelectedRowCollection selectedForOperation() {
        return new kd.bos.entity.datamodel.ListSelectedRowCollection();
    }

    /** The host's work of an operation on the store, by operation type. */
    protected void doOperation(String key, String type, OperationResult result) {
        DynamicObject data = model == null ? null : model.getDataEntity();
        if (type.startsWith("deleteentry:")) {
            deleteEntryRows(type.substring("deleteentry:".length()), result);
            return;
        }
        switch (type) {
            case "save":
            case "submit":
            case "audit":
            case "unaudit":
            case "enable":
            case "disable":
                if (data == null) {
                    return;
                }
                host.Forms.applyStatus(data, type);
                host.Store.save(data);
                result.getSuccessPkIds().add(data.getPkValue());
                model.setDataChanged(false);
                if (param.getStatus() == OperationStatus.ADDNEW) {
                    param.setStatus(OperationStatus.EDIT);
                }
                return;
            case "delete":
                if (data != null && data.getPkValue() != null) {
                    host.Store.delete(getEntityId(), data.getPkValue());
                    result.getSuccessPkIds().add(data.getPkValue());
                }
                return;
            case "copy":
                host.Forms.showCopy(this, getFormId(), data.getPkValue());
                return;
            case "close":
                close();
                return;
            default:
                return;
        }
    }

    /** The host's delete of the selected rows of an entry (operation type "deleteentry:ENTRY"). */
    private void deleteEntryRows(String entry, OperationResult result) {
        kd.bos.form.control.EntryGrid grid = getControl(entry);
        int[] rows = grid.getSelectRows().length > 0 ? grid.getSelectRows() : new int[] {model.getEntryCurrentRowIndex(entry)};
        kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs before = new kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs(model, fieldOf(entry), rows);
        fire(p -> p.beforeDeleteRow(before));
        if (before.isCancel()) {
            result.setSuccess(false);
            return;
        }
        model.deleteEntryRows(entry, rows);
        int focus = Math.min(rows[0], model.getEntryRowCount(entry) - 1);
        grid.selectRows(focus < 0 ? new int[0] : new int[] {focus}, focus);
        kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs after = new kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs(model, fieldOf(entry), rows);
        fire(p -> p.afterDeleteRow(after));
    }

    @Override
    public void sendFormAction(IFormView view) {
        if (view instanceof FormView) {
            ((FormView) view).log("actions from " + getFormId());
        }
    }

    @Override
    public void download(String url) {
        log("download " + url);
    }

    @Override
    public void openUrl(String url) {
        log("open url " + url);
    }

    /**
     * An empty body in this stub, unlike the platform, where this brings the form's page to the
     * front.
     */
    @Override
    public void activate() {
    }

    public EventObject event() {
        return new EventObject(this);
    }
}
