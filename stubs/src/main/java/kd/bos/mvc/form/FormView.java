// Stand-in for the host platform's form view: opens a form with its plug-ins, fires their events in order, runs
// operations, and keeps what it was asked to show. The public methods after "The host's part" are the driving calls
// by which an example or a test plays the host (see stubs/README.md).
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class FormView implements IFormView {
    /** A confirm the view was asked to show. */
    public static class Confirm {
        public final String message;
        public final MessageBoxOptions options;
        public final String callBackId;
        public final String customValue;

        Confirm(String message, MessageBoxOptions options, String callBackId, String customValue) {
            this.message = message;
            this.options = options;
            this.callBackId = callBackId;
            this.customValue = customValue;
        }
    }

    protected FormShowParameter parameter;
    protected MainEntityType entityType;
    protected AbstractFormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private IFormView parentView;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, List<AbstractFormPlugin>> clickListeners = new HashMap<>();
    private final Map<String, List<AbstractFormPlugin>> itemClickListeners = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final List<String> tips = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();

    /** Opens a form as the host does; the view's kind follows the parameter's. */
    public static FormView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    public static FormView open(FormShowParameter parameter, IFormView parentView) {
        FormView view = parameter instanceof ListShowParameter ? new ListView()
                : parameter instanceof BillShowParameter ? new BillView() : new FormView();
        view.parameter = parameter;
        view.parentView = parentView;
        view.start();
        return view;
    }

    protected String entityId() {
        return parameter.getFormId();
    }

    protected List<String> pluginClasses() {
        return entityType.getPlugins();
    }

    /** Reads the metadata, makes the model and creates the plug-ins it names. */
    protected void createPlugins() {
        entityType = EntityMetadataCache.getDataEntityType(entityId());
        model = new AbstractFormDataModel(entityType, e -> plugins.forEach(p -> p.propertyChanged(e)));
        for (String className : pluginClasses()) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected void start() {
        createPlugins();
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (parameter.getStatus() == null) {
            parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        }
        plugins.forEach(p -> p.preOpenForm(new PreOpenFormEventArgs(this, parameter)));
        plugins.forEach(p -> p.registerListener(new EventObject(this)));
        DynamicObject stored = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, entityId());
        Object copyFromPk = parameter.getCustomParam("copyFromPk");
        if (copyFromPk != null) {
            copyIn(BusinessDataServiceHelper.loadSingle(copyFromPk, entityId()));
        } else if (stored != null) {
            model.setDataEntity(stored);
            plugins.forEach(p -> p.afterLoadData(new EventObject(this)));
        } else {
            // A new record's org is the user's current org, when it is a stored bos_org.
            FieldProp org = entityType.getProperty("org");
            if (org != null && "bos_org".equals(org.getRefEntity()) && Store.get("bos_org", RequestContext.get().getOrgId()) != null) {
                model.getDataEntity().set("org", RequestContext.get().getOrgId());
            }
            plugins.forEach(p -> p.afterCreateNewData(new EventObject(this)));
        }
        bind();
    }

    protected void bind() {
        plugins.forEach(p -> p.beforeBindData(new EventObject(this)));
        plugins.forEach(p -> p.afterBindData(new EventObject(this)));
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key.toLowerCase());
        if (control == null) {
            control = createControl(key);
            if (control == null) {
                return null;
            }
            control.bind(key, this);
            controls.put(key.toLowerCase(), control);
        }
        return (T) control;
    }

    private Control createControl(String key) {
        FieldProp prop = (FieldProp) model.getProperty(key);
        if (prop != null && prop.isEntry()) {
            return prop.getItemType().isTree() ? new TreeEntryGrid() : new EntryGrid();
        }
        if (prop != null) {
            return "mulref".equals(prop.getType()) ? new MulBasedataEdit() : "ref".equals(prop.getType()) ? new BasedataEdit() : new FieldEdit();
        }
        String type = entityType.getControls().get(key);
        if (type == null) {
            return null;
        }
        for (String pkg : new String[]{"kd.bos.form.control.", "kd.bos.filter."}) {
            try {
                return (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException ignored) {
                // try the next package
            }
        }
        return new Control();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) parameter;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public IPageCache getPageCache() {
        // Each call builds a new wrapper, but every wrapper reads and writes the one map held by
        // this view, so cached values last only as long as this view object.
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }
        };
    }

    /**
     * Records the message for getTips instead of showing it on the page, as the platform does.
     */
    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    /**
     * Error messages go into the same list as tips, so getTips cannot tell the two apart, while
     * the platform shows them as different kinds of notification.
     */
    @Override
    public void showErrorNotification(String message) {
        tips.add(message);
    }

    /**
     * Records the confirm instead of opening a dialog, and the confirm type is ignored; no plug-in
     * hears of it until answerConfirm plays the user's answer.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        confirms.add(new Confirm(message, options, listener.getCallBackId(), null));
    }

    /**
     * The detail and button names are dropped, and only the message, options, call-back id and
     * custom value are kept for answerConfirm.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            Map<Integer, String> buttonNames, String customValue) {
        confirms.add(new Confirm(message, options, listener.getCallBackId(), customValue));
    }

    /**
     * The form is only recorded, not opened, so none of its plug-ins run; returnData plays its
     * closing.
     */
    @Override
    public void showForm(FormShowParameter shown) {
        shownForms.add(shown);
    }

    /**
     * Only remembers the flag under each lower-cased key for isVisible; no control is actually
     * shown or hidden as on the platform.
     */
    @Override
    public void setVisible(Boolean isVisible, String... keys) {
        for (String key : keys) {
            visible.put(key.toLowerCase(), isVisible);
        }
    }

    /**
     * Does nothing here, whereas the platform sends the view's changed data to the client.
     */
    @Override
    public void updateView() {
    }

    /**
     * Does nothing for a single control either.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * The URL is only recorded for getDownloads; no download starts.
     */
    @Override
    public void download(String url) {
        downloads.add(url);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** beforeDoOperation (a cancel ends it, unsuccessful), the operation, afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        OperationResult result = new OperationResult();
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(before);
            if (before.isCancel()) {
                result.setSuccess(false);
                return result;
            }
        }
        Map<String, Object> spec = entityType.getOperations().getOrDefault(operateKey, Map.of());
        doOperation((String) spec.getOrDefault("type", operateKey), spec, option, result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        plugins.forEach(p -> p.afterDoOperation(after));
        return result;
    }

    protected void doOperation(String type, Map<String, Object> spec, OperateOption option, OperationResult result) {
        String entry = (String) spec.get("entry");
        switch (type) {
            case "save":
                save(spec, option, result);
                break;
            case "copy":
                copyIn(model.getDataEntity());
                bind();
                break;
            case "newentry":
                model.createNewEntryRow(entry);
                break;
            case "insertentry":
                model.insertEntryRow(entry, Math.max(0, model.getEntryCurrentRowIndex(entry)));
                break;
            case "deleteentry":
                deleteEntryRows(entry);
                break;
            default:
                break;
        }
    }

    /** Puts a copy of the record in the model in add-new status and tells the plug-ins. */
    private void copyIn(DynamicObject source) {
        DynamicObject copy = source.copy();
        clearIds(copy);
        model.setDataEntity(copy);
        parameter.setStatus(OperationStatus.ADDNEW);
        plugins.forEach(p -> p.afterCopyData(new EventObject(this)));
    }

    /** Clears the record's id and gives its entry rows new ids, a tree row's pid following its parent's. */
    private static void clearIds(DynamicObject obj) {
        obj.set("id", null);
        for (Object p : obj.getDynamicObjectType().getProperties()) {
            if (((FieldProp) p).isEntry()) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(((FieldProp) p).getName());
                Map<Long, Long> newIds = new HashMap<>();
                rows.forEach(r -> newIds.put(r.getLong("id"), Store.genId()));
                for (DynamicObject row : rows) {
                    long id = row.getLong("id");
                    clearIds(row);
                    row.set("id", newIds.get(id));
                    if (((FieldProp) p).getItemType().isTree()) {
                        row.set("pid", newIds.getOrDefault(row.getLong("pid"), 0L));
                    }
                }
            }
        }
    }

    /** Deletes the grid's selected rows (else the focused row) and, in a tree, their descendants. */
    private void deleteEntryRows(String entry) {
        EntryGrid grid = getControl(entry);
        int[] rows = grid.getSelectRows().length > 0 ? grid.getSelectRows() : new int[]{model.getEntryCurrentRowIndex(entry)};
        DynamicObjectCollection col = model.getEntryEntity(entry);
        List<Object> ids = new ArrayList<>();
        for (int row : rows) {
            if (row >= 0 && row < col.size()) {
                ids.add(col.get(row).getPkValue());
            }
        }
        for (int i = 0; i < ids.size(); i++) {
            for (DynamicObject r : col) {
                if (r.containsProperty("pid") && ids.get(i).equals(r.get("pid")) && !ids.contains(r.getPkValue())) {
                    ids.add(r.getPkValue());
                }
            }
        }
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < col.size(); i++) {
            if (ids.contains(col.get(i).getPkValue())) {
                indexes.add(i);
            }
        }
        model.deleteEntryRows(entry, indexes.stream().mapToInt(Integer::intValue).toArray());
        grid.selectRows(new int[0], 0);
    }

    /** Fails with messages when a must-input field is empty, else runs the operation's plug-in and persists the record. */
    private void save(Map<String, Object> spec, OperateOption option, OperationResult result) {
        DynamicObject data = model.getDataEntity();
        for (IDataEntityProperty p : entityType.getProperties()) {
            checkMustInput(p.getName(), data.get(p.getName()), result);
            if (((FieldProp) p).isEntry()) {
                for (DynamicObject row : data.getDynamicObjectCollection(p.getName())) {
                    ((FieldProp) p).getItemType().getProperties().forEach(f -> checkMustInput(f.getName(), row.get(f.getName()), result));
                }
            }
        }
        if (!result.isSuccess()) {
            return;
        }
        if (spec.get("plugin") != null) {
            try {
                AbstractOperationServicePlugIn op = (AbstractOperationServicePlugIn) Class.forName((String) spec.get("plugin")).getDeclaredConstructor().newInstance();
                op.setOption(option);
                op.beginOperationTransaction(new BeginOperationTransactionArgs("save", new DynamicObject[]{data}));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        Store.save(data);
        if (parameter.getStatus() == OperationStatus.ADDNEW) {
            parameter.setStatus(OperationStatus.EDIT);
        }
    }

    private void checkMustInput(String key, Object value, OperationResult result) {
        Control control = "id".equals(key) ? null : getControl(key);
        if (control instanceof FieldEdit && ((FieldEdit) control).isMustInput() && EmptyUtil.isEmpty(value)) {
            String caption = ((FieldEdit) control).getDisplayName().getLocaleValue();
            result.addError(ResManager.loadKDString("请填写“%s”。", "FormView_0", "bos-mvc", caption));
        }
    }

    // ---- The host's part: driving calls and what the view was asked to show ----

    public void addClickListener(String key, AbstractFormPlugin plugin) {
        clickListeners.computeIfAbsent(key.toLowerCase(), k -> new ArrayList<>()).add(plugin);
    }

    public void addItemClickListener(String key, AbstractFormPlugin plugin) {
        itemClickListeners.computeIfAbsent(key.toLowerCase(), k -> new ArrayList<>()).add(plugin);
    }

    /** A click on a control (a button, a field); the plug-ins that listen to it are told. */
    public void click(String key) {
        Control control = getControl(key);
        if (control == null) {
            control = new Control();
            control.bind(key, this);
        }
        EventObject event = new EventObject(control);
        clickListeners.getOrDefault(key.toLowerCase(), List.of()).forEach(p -> p.click(event));
    }

    /** A click on an item of a toolbar. */
    public void itemClick(String toolbarKey, String itemKey) {
        ItemClickEvent event = new ItemClickEvent(getControl(toolbarKey), itemKey);
        itemClickListeners.getOrDefault(toolbarKey.toLowerCase(), List.of()).forEach(p -> p.itemClick(event));
    }

    /** A click on a row of an entry grid. */
    public void rowClick(String entryKey, int row) {
        ((EntryGrid) getControl(entryKey)).rowClick(row);
    }

    /** Opens the F7 of a reference field on a row (-1 for a header field); gives the list parameter with the listeners' filters. */
    public ListShowParameter openF7(String key, int row) {
        String entry = model.getEntryOf(key);
        if (entry != null) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        FieldProp prop = (FieldProp) model.getProperty(key);
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        list.setBillFormId(prop.getRefEntity());
        list.setLookUp(true);
        BasedataEdit edit = getControl(key);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, prop, list, row);
        edit.getBeforeF7SelectListeners().forEach(l -> l.beforeF7Select(event));
        return event.isCancel() ? null : list;
    }

    /** The records an F7 (or any list parameter) offers: its entity filtered by its filters. */
    public static List<DynamicObject> lookUp(ListShowParameter list) {
        return List.of(BusinessDataServiceHelper.load(list.getBillFormId(), "id", list.getListFilterParameter().toArray()));
    }

    /** Picks a value in the F7 of a field on a row (-1 for a header field); the after-F7 listeners are told. */
    public void pickF7(String key, Object value, int row) {
        String entry = model.getEntryOf(key);
        if (entry != null) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        model.setValue(key, value, row);
        BasedataEdit edit = getControl(key);
        AfterF7SelectEvent event = new AfterF7SelectEvent(edit);
        edit.getAfterF7SelectListeners().forEach(l -> l.afterF7Select(event));
    }

    /** Views the detail of a reference field's record; without a cancel, its form opens for view. */
    public void viewF7Detail(String key) {
        BasedataEdit edit = getControl(key);
        DynamicObject value = (DynamicObject) model.getValue(key);
        BeforeF7ViewDetailEvent event = new BeforeF7ViewDetailEvent(edit, value.getPkValue());
        for (Consumer<BeforeF7ViewDetailEvent> l : edit.getViewDetailListeners()) {
            l.accept(event);
        }
        if (!event.isCancel()) {
            BillShowParameter shown = new BillShowParameter();
            shown.setFormId(edit.getProperty().getRefEntity());
            shown.setPkId(value.getPkValue());
            shown.setStatus(OperationStatus.VIEW);
            showForm(shown);
        }
    }

    /** Opens the F7 of a field of a filter control (FilterGrid or FilterContainer); gives the event with the listeners' filters. */
    public BeforeFilterF7SelectEvent openFilterF7(String controlKey, String fieldName) {
        Control control = getControl(controlKey);
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(control, fieldName);
        List<BeforeFilterF7SelectListener> listeners = control instanceof kd.bos.form.control.FilterGrid
                ? ((kd.bos.form.control.FilterGrid) control).getBeforeF7SelectListeners()
                : ((kd.bos.filter.FilterContainer) control).getBeforeF7SelectListeners();
        listeners.forEach(l -> l.beforeF7Select(event));
        return event;
    }

    /** A form this view showed closes and returns data: its close call-back reaches the plug-in that asked for it. */
    public void returnData(FormShowParameter shown, Object data) {
        if (shown.getCloseCallBack() != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(this, shown.getCloseCallBack().getActionId(), data);
            ((AbstractFormPlugin) shown.getCloseCallBack().getPlugin()).closedCallBack(event);
        }
    }

    /** Answers the last confirm shown; OK counts as Yes. */
    public void answerConfirm(MessageBoxResult result) {
        Confirm confirm = confirms.get(confirms.size() - 1);
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, confirm.callBackId, result, confirm.customValue);
        plugins.forEach(p -> p.confirmCallBack(event));
    }

    public List<String> getTips() {
        return tips;
    }

    public List<Confirm> getConfirms() {
        return confirms;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<String> getDownloads() {
        return downloads;
    }

    /** What setVisible last said of a key, or null. */
    public Boolean isVisible(String key) {
        return visible.get(key.toLowerCase());
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }
}
