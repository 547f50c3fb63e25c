// Stand-in for the platform's form runtime: opens a form from its metadata, creates its plug-ins for each request,
// runs their events and keeps what the user sees (values, control states, messages, confirmations, child forms).
package kd.bos.form;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.UserEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.SetFilterEvent;
import kd.bos.list.SetFilterListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.Store;

/**
 * Unlike the platform's form view, which sends values, control states, notifications,
 * confirmations and opened forms to the browser client, this stub runs in-process. It records them
 * in the state map and in the message, shown-form and operation lists. It opens a child form only
 * when that form's metadata is known.
 */
public class FormView implements IFormView, AbstractFormDataModel.Listener {

    private final MainEntityType meta;
    private final FormShowParameter param;
    private final DataModel model;
    private final FormView parent;
    private final Map<String, String> state = new LinkedHashMap<>();
    private final Map<String, List<Object>> listeners = new HashMap<>();
    private final Map<String, List<ComboItem>> comboItems = new HashMap<>();
    private final Map<String, int[]> selectedRows = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> operations = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private List<AbstractFormPlugin> plugins = new ArrayList<>();
    private String confirmId;
    private Object returnData;
    private boolean closed;
    private boolean cancelled;
    private Picker picker;

    /** A picker the user has open: its field, row, show parameter and the records it offers. */
    public static final class Picker {
        public final String key;
        public final int row;
        public final ListShowParameter param;
        public final List<DynamicObject> offered;

        Picker(String key, int row, ListShowParameter param, List<DynamicObject> offered) {
            this.key = key;
            this.row = row;
            this.param = param;
            this.offered = offered;
        }
    }

    private FormView(MainEntityType meta, FormShowParameter param, FormView parent) {
        this.meta = meta;
        this.param = param;
        this.parent = parent;
        this.model = new DataModel(meta);
        model.setListener(this);
        if (param.getAppId() == null) {
            param.setAppId(meta.getAppId());
        }
    }

    /** Opens a form: plug-ins, pre-open, new / loaded / copied data, binding. */
    public static FormView open(FormShowParameter param, FormView parent) {
        return open(param, parent, null);
    }

    public static FormView open(FormShowParameter param, FormView parent, Object copyFromPk) {
        FormView view = new FormView(EntityMetadataCache.getDataEntityType(param.getFormId()), param, parent);
        view.newRequest();
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(view);
        view.plugins.forEach(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            view.cancelled = true;
            view.messages.add("error: " + pre.getCancelMessage());
            if (pre.getCancelFormShowParameter() != null) {
                view.shownForms.add(pre.getCancelFormShowParameter());
            }
            return view;
        }
        EventObject e = new EventObject(view);
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        if (copyFromPk != null) {
            view.model.loadData(Store.resolve(param.getFormId(), copyFromPk));
            view.model.clearIds();
            view.plugins.forEach(p -> p.afterCopyData(e));
        } else if (param.getStatus() == OperationStatus.ADDNEW || pk == null) {
            view.model.createNewData();
            BizDataEventArgs biz = new BizDataEventArgs();
            view.plugins.forEach(p -> p.createNewData(biz));
            if (biz.getDataEntity() != null) {
                view.model.loadData(biz.getDataEntity());
            }
            view.plugins.forEach(p -> p.afterCreateNewData(e));
        } else {
            DynamicObject data = Store.resolve(param.getFormId(), pk);
            if (data == null) {
                throw new IllegalArgumentException("No " + param.getFormId() + " record " + pk);
            }
            view.model.loadData(data);
            view.plugins.forEach(p -> p.afterLoadData(e));
        }
        view.bind();
        if ("list".equals(view.meta.getKind())) {
            List<FilterColumn> columns = new ArrayList<>();
            view.meta.getFilters().forEach(f -> columns.add(new CommonFilterColumn(f)));
            FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(columns));
            view.plugins.stream().filter(p -> p instanceof AbstractListPlugin)
                    .forEach(p -> ((AbstractListPlugin) p).filterContainerInit(args));
            columns.forEach(c -> view.state.put("filter." + c.getFieldName(), String.valueOf(((CommonFilterColumn) c).getComboItems())));
        }
        return view;
    }

    /** Binding: from here on value changes raise propertyChanged. */
    private void bind() {
        EventObject e = new EventObject(this);
        model.setEventsOn(true);
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
    }

    /** A user action starts a request: the plug-ins are created afresh and register their listeners. */
    public void newRequest() {
        listeners.clear();
        plugins = new ArrayList<>();
        for (String name : meta.getPlugins()) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("Cannot create plug-in " + name, ex);
            }
        }
        plugins.forEach(AbstractFormPlugin::initialize);
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.registerListener(e));
    }

    // ---- what the host keeps ----

    public MainEntityType getMeta() {
        return meta;
    }

    public Map<String, String> getState() {
        return state;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The operations run, with their option variables. */
    public List<String> getOperations() {
        return operations;
    }

    public List<FormView> getChildren() {
        return children;
    }

    public FormView getParent() {
        return parent;
    }

    public String getConfirmId() {
        return confirmId;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public Picker getPicker() {
        return picker;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public void addListener(String key, String kind, Object listener) {
        List<Object> list = listeners.computeIfAbsent(key + "#" + kind, k -> new ArrayList<>());
        if (list.stream().noneMatch(l -> l == listener)) {
            list.add(listener);
        }
    }

    private List<Object> listeners(String key, String kind) {
        return new ArrayList<>(listeners.getOrDefault(key + "#" + kind, List.of()));
    }

    public void setMustInput(String key, boolean mustInput) {
        state.put(key + ".mustinput", String.valueOf(mustInput));
    }

    public void setComboItems(String key, List<ComboItem> items) {
        comboItems.put(key, items == null ? new ArrayList<>() : new ArrayList<>(items));
        state.put(key + ".items", String.valueOf(comboItems.get(key)));
    }

    public List<ComboItem> getComboItems(String key) {
        return comboItems.get(key);
    }

    public int[] getSelectRows(String entryKey) {
        return selectedRows.getOrDefault(entryKey, new int[0]).clone();
    }

    public void selectRows(String entryKey, int[] rows) {
        selectedRows.put(entryKey, rows.clone());
    }

    public Boolean isVisible(String key) {
        return !"false".equals(state.get(key + ".visible"));
    }

    public Boolean isEnabled(String key, int row) {
        String rowState = state.get(key + "[" + row + "].enable");
        return !"false".equals(rowState != null ? rowState : state.get(key + ".enable"));
    }

    // ---- IFormView ----

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public DataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return cache.get(key);
            }

            public void put(String key, String value) {
                cache.put(key, value);
            }

            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    /** The control of a field or of a control the metadata declares; null for an unknown key. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        String type = meta.getControlTypes().get(key);
        if (type == null) {
            return null;
        }
        switch (type) {
            case "text": return (T) new TextEdit(this, key);
            case "date": return (T) new DateEdit(this, key);
            case "combo":
            case "mulcombo": return (T) new ComboEdit(this, key);
            case "basedata": return (T) new BasedataEdit(this, key);
            case "user": return (T) new UserEdit(this, key);
            case "mulbasedata": return (T) new MulBasedataEdit(this, key);
            case "itemclass": return (T) new ItemClassEdit(this, key);
            case "entry": return (T) new EntryGrid(this, key);
            case "cardentry": return (T) new CardEntry(this, key);
            case "billlist": return (T) new BillList(this, key);
            case "tree": return (T) new TreeView(this, key);
            case "image": return (T) new Image(this, key);
            case "splitcontainer": return (T) new SplitContainer(this, key);
            case "attachment": return (T) new AttachmentPanel(this, key);
            case "button": return (T) new Control(this, key);
            default: return (T) new FieldEdit(this, key);
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            state.put(key + ".visible", String.valueOf(visible));
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            state.put(key + ".enable", String.valueOf(enable));
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            state.put(key + "[" + row + "].enable", String.valueOf(enable));
        }
    }

    @Override
    public void showTipNotification(String msg) {
        messages.add("tip: " + msg);
    }

    @Override
    public void showTipNotification(String msg, int millis) {
        // The duration is ignored here and the tip is only recorded, whereas the platform keeps
        // the tip on screen for that many milliseconds.
        showTipNotification(msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        messages.add("error: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        messages.add("success: " + msg);
    }

    @Override
    public void showMessage(String title, String msg, MessageTypes type) {
        // The message type is ignored here and only the title and text are recorded, whereas the
        // platform shows a message box styled by that type.
        messages.add("message: " + (title == null || title.isEmpty() ? "" : title + " ") + msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirmId = listener.getCallBackId();
        messages.add("confirm(" + confirmId + ", " + options + "): " + msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        // The confirmation type is dropped here and only the message, options and callback id are
        // recorded.
        showConfirm(msg, options, listener);
    }

    /** Opens the form for real when its metadata exists (custom parameters cross as JSON); else only records it. */
    @Override
    public void showForm(FormShowParameter child) {
        if (child.getParentFormId() == null) {
            child.setParentFormId(param.getFormId());
        }
        shownForms.add(child);
        if (EntityMetadataCache.exists(child.getFormId())) {
            child.setCustomParams(JSON.parseObject(JSON.toJSONString(toJson(child.getCustomParams(), 2))));
            // A form shown in a container takes the place of the one shown there before.
            String target = child.getOpenStyle().getShowType() == ShowType.InContainer ? child.getOpenStyle().getTargetKey() : null;
            children.removeIf(c -> target != null && target.equals(c.param.getOpenStyle().getTargetKey()));
            children.add(open(child, this));
        }
    }

    /** Values as they cross to another form: records as maps of their values, dates as text. */
    private static Object toJson(Object value, int depth) {
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
                if (depth > 0 || "id".equals(p.getName()) || obj.getDynamicObjectType().isOpen()) {
                    map.put(p.getName(), toJson(obj.get(p.getName()), depth - 1));
                }
            }
            return map;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), toJson(v, depth)));
            return map;
        }
        if (value instanceof Iterable) {
            List<Object> list = new ArrayList<>();
            ((Iterable<?>) value).forEach(v -> list.add(toJson(v, depth)));
            return list;
        }
        if (value instanceof Object[]) {
            return toJson(List.of((Object[]) value), depth);
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value instanceof LocaleString ? value.toString() : value;
    }

    @Override
    public OperationResult invokeOperation(String key) {
        return invokeOperation(key, null);
    }

    /** beforeDoOperation, the operation's kind from the metadata, then afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String key, OperateOption option) {
        FormOperate op = new FormOperate(key, option == null ? OperateOption.create() : option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        for (AbstractFormPlugin p : plugins) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            return new OperationResult(false);
        }
        operations.add(key + (op.getOption().getVariables().isEmpty() ? "" : " " + new java.util.TreeMap<>(op.getOption().getVariables())));
        com.alibaba.fastjson.JSONObject spec = meta.getOperation(key);
        String kind = spec != null ? spec.getString("type") : "list".equals(meta.getKind()) ? "" : key;
        DynamicObject data = model.getDataEntity();
        switch (kind) {
            case "submit":
            case "audit":
                data.set("billstatus", "submit".equals(kind) ? "B" : "C");
                Store.save(data);
                model.setDataChanged(false);
                break;
            case "save":
                Store.save(data);
                model.setDataChanged(false);
                break;
            case "delete":
                Store.delete(meta.getName(), data.getPkValue());
                break;
            case "refresh":
                // reloads as opening does: afterLoadData without change events, then binding
                model.loadData(Store.resolve(meta.getName(), data.getPkValue()));
                model.setEventsOn(false);
                EventObject load = new EventObject(this);
                plugins.forEach(p -> p.afterLoadData(load));
                bind();
                break;
            case "deleteentry":
                String entry = spec.getString("entry");
                model.deleteEntryRows(entry, getSelectRows(entry));
                selectedRows.remove(entry);
                break;
            default:
        }
        OperationResult result = new OperationResult(true);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, key, result);
        for (AbstractFormPlugin p : plugins) {
            p.afterDoOperation(after);
        }
        return result;
    }

    /**
     * Does nothing here, whereas the platform sends the model's current values to the client.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
        // A grid drawn again has no rows selected.
        selectedRows.remove(key);
    }

    /**
     * Does nothing here, whereas the platform redraws that row of the control on the client.
     */
    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** Closes the form: beforeClosed, then the parent's close callback gets the returned data. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(e));
        closed = true;
        if (parent != null) {
            parent.closedCallBack(param.getCloseCallBack(), returnData);
        }
    }

    private void closedCallBack(CloseCallBack callBack, Object data) {
        if (callBack == null) {
            return;
        }
        newRequest();
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        for (AbstractFormPlugin p : plugins) {
            if (callBack.getPlugin() == null || p.getClass() == callBack.getPlugin().getClass()) {
                p.closedCallBack(e);
            }
        }
    }

    // ---- model events ----

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        plugins.forEach(p -> p.propertyChanged(e));
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        plugins.forEach(p -> p.afterAddRow(e));
    }

    // ---- user actions (each one a request) ----

    /** The user types a value: beforeFieldPostBack, then the model. */
    public void userSetValue(String key, int row, Object value) {
        newRequest();
        focusRow(key, row);
        BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(getControl(key), value, row);
        plugins.forEach(p -> p.beforeFieldPostBack(e));
        if (!e.isCancel()) {
            model.setValue(key, value, row);
        }
    }

    private void focusRow(String key, int row) {
        EntryProp entry = meta.getEntryOf(key);
        if (entry != null && row >= 0) {
            model.setEntryCurrentRowIndex(entry.getName(), row);
        }
    }

    public void userClick(String key) {
        newRequest();
        Control control = getControl(key) != null ? getControl(key) : new Control(this, key);
        BeforeClickEvent before = new BeforeClickEvent(control);
        for (Object l : listeners(key, "click")) {
            ((ClickListener) l).beforeClick(before);
            if (before.isCancel() || closed) {
                return;
            }
        }
        EventObject e = new EventObject(control);
        for (Object l : listeners(key, "click")) {
            ((ClickListener) l).click(e);
        }
    }

    public void userOperation(String key, OperateOption option) {
        newRequest();
        invokeOperation(key, option);
    }

    public void userConfirm(MessageBoxResult result) {
        String id = confirmId;
        confirmId = null;
        newRequest();
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, id, result);
        plugins.forEach(p -> p.confirmCallBack(e));
    }

    public void userHyperLink(String field, int row) {
        newRequest();
        focusRow(field, row);
        EntryProp entry = meta.getEntryOf(field);
        String owner = entry == null ? field : entry.getName();
        HyperLinkClickEvent e = new HyperLinkClickEvent(getControl(owner), field, row);
        for (Object l : listeners(owner, "hyper")) {
            ((HyperLinkClickListener) l).hyperLinkClick(e);
        }
    }

    public void userCellClick(String entryKey, String field, int row) {
        newRequest();
        model.setEntryCurrentRowIndex(entryKey, row);
        CellClickEvent e = new CellClickEvent(getControl(entryKey), field, row);
        for (Object l : listeners(entryKey, "cell")) {
            ((CellClickListener) l).cellClick(e);
        }
    }

    public void userTreeNodeClick(String treeKey, String nodeId) {
        newRequest();
        TreeNodeEvent e = new TreeNodeEvent(getControl(treeKey), nodeId);
        for (Object l : listeners(treeKey, "tree")) {
            ((TreeNodeClickListener) l).treeNodeClick(e);
        }
    }

    public void userAddRow(String entryKey) {
        newRequest();
        model.createNewEntryRow(entryKey);
    }

    public void userClose() {
        newRequest();
        close();
    }

    /** A form that was only recorded as shown returns its data and closes. */
    public void childReturn(String formId, Object data) {
        for (int i = shownForms.size() - 1; i >= 0; i--) {
            if (shownForms.get(i).getFormId().equals(formId)) {
                closedCallBack(shownForms.get(i).getCloseCallBack(), data);
                return;
            }
        }
        throw new IllegalArgumentException("Form " + formId + " was not shown");
    }

    public List<DynamicObject> userOpenPicker(String key, int row) {
        newRequest();
        return showPicker(key, row);
    }

    /** Opens the picker of a basedata field: before-F7 listeners, then the records that pass every filter. */
    public List<DynamicObject> showPicker(String key, int row) {
        focusRow(key, row);
        int current = row >= 0 || meta.getEntryOf(key) == null ? row : model.getEntryCurrentRowIndex(meta.getEntryOf(key).getName());
        FieldProp prop = (FieldProp) model.getProperty(key);
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_listf7");
        if (prop instanceof MulBasedataProp) {
            lsp.setBillFormId(((MulBasedataProp) prop).getBaseEntityId());
            lsp.setMultiSelect(true);
        } else {
            DynamicObject owner = meta.getEntryOf(key) == null ? model.getDataEntity()
                    : model.getEntryRowEntity(meta.getEntryOf(key).getName(), current);
            lsp.setBillFormId(((BasedataProp) prop).refEntity(owner));
        }
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(getControl(key), prop, current, lsp);
        for (Object l : listeners(key, "beforeF7")) {
            ((BeforeF7SelectListener) l).beforeF7Select(e);
            if (e.isCancel()) {
                picker = null;
                return null;
            }
        }
        List<DynamicObject> offered = listed(lsp, e.getCustomQFilters());
        picker = new Picker(key, current, lsp, offered);
        return offered;
    }

    /** The records a list shows: those of its entity that pass its filters and the extra ones. */
    public static List<DynamicObject> listed(ListShowParameter lsp, List<QFilter> extra) {
        List<QFilter> filters = new ArrayList<>(extra);
        filters.add(lsp.getListFilterParameter().getFilter());
        filters.addAll(lsp.getListFilterParameter().getQFilters());
        return Store.find(lsp.getBillFormId(), filters.toArray(new QFilter[0]));
    }

    /** The user picks records of the open picker: the value is set and the after-F7 listeners run
     * (or, when a listener set a close callback on the picker, the pick goes to closedCallBack). */
    public void userPick(List<Object> pks) {
        Picker open = picker;
        picker = null;
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            DynamicObject rec = open.offered.stream().filter(o -> o.getPkValue().toString().equals(pk.toString()))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException(pk + " is not offered"));
            rows.add(new ListSelectedRow(rec.getPkValue()));
        }
        newRequest();
        if (open.param.getCloseCallBack() != null) {
            closedCallBack(open.param.getCloseCallBack(), rows);
            return;
        }
        List<Object> ids = new ArrayList<>();
        rows.forEach(r -> ids.add(r.getPrimaryKeyValue()));
        focusRow(open.key, open.row);
        model.setValue(open.key, open.param.isMultiSelect() ? ids : ids.isEmpty() ? null : ids.get(0), open.row);
        AfterF7SelectEvent e = new AfterF7SelectEvent(getControl(open.key), rows);
        for (Object l : listeners(open.key, "afterF7")) {
            ((AfterF7SelectListener) l).afterF7Select(e);
        }
    }

    /** The records a list control shows: its set-filter listeners' filters over the list entity. */
    public List<DynamicObject> listRows(String key) {
        SetFilterEvent e = new SetFilterEvent();
        for (Object l : listeners(key, "setFilter")) {
            ((SetFilterListener) l).setFilter(e);
        }
        return Store.find(meta.getListEntity(), e.getQFilters().toArray(new QFilter[0]));
    }

    @Override
    public String toString() {
        StringJoiner j = new StringJoiner(", ", meta.getName() + "[", "]");
        j.add(String.valueOf(model.getDataEntity().getPkValue()));
        return j.toString();
    }
}
