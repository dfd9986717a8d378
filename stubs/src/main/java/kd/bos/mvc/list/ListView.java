// Stand-in for the host platform's list view: the list plug-ins of an entity, its columns, filter items, data and hyperlinks.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView {
    private List<ListSelectedRow> selectedRows = new ArrayList<>();

    @Override
    protected String entityId() {
        String billFormId = ((ListShowParameter) parameter).getBillFormId();
        return billFormId != null ? billFormId : parameter.getFormId();
    }

    @Override
    protected List<String> pluginClasses() {
        return entityType.getListPlugins();
    }

    @Override
    protected void start() {
        createPlugins();
        plugins.forEach(p -> p.preOpenForm(new PreOpenFormEventArgs(this, parameter)));
        plugins.forEach(p -> p.registerListener(new EventObject(this)));
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> list = new ArrayList<>();
        plugins.forEach(p -> list.add((AbstractListPlugin) p));
        return list;
    }

    /** The columns: the header's fields and the entries' fields, as the plug-ins leave them. */
    public List<IListColumn> getListColumns() {
        List<IListColumn> columns = new ArrayList<>();
        for (IDataEntityProperty p : entityType.getProperties()) {
            FieldProp prop = (FieldProp) p;
            if (prop.isEntry()) {
                prop.getItemType().getProperties().stream().map(IDataEntityProperty::getName)
                        .filter(n -> !List.of("id", "seq", "pid").contains(n)).forEach(n -> columns.add(new ListColumn(n)));
            } else if (!"id".equals(prop.getName())) {
                columns.add(new ListColumn(prop.getName()));
            }
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(columns);
        listPlugins().forEach(p -> p.beforeCreateListColumns(args));
        return args.getListColumns();
    }

    /** The items the filter of a column offers. */
    public List<ValueMapItem> getCompareItems(String fieldKey) {
        ListColumnCompareTypesSetEvent args = new ListColumnCompareTypesSetEvent(fieldKey);
        listPlugins().forEach(p -> p.listColumnCompareTypesSet(args));
        return args.getComboItems();
    }

    /** The list's rows, through the data provider the plug-ins choose. */
    public DynamicObjectCollection getListData() {
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs();
        listPlugins().forEach(p -> p.beforeCreateListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
        provider.setEntityId(entityId());
        provider.setFilters(((ListShowParameter) parameter).getListFilterParameter().toArray());
        return provider.getData(0, Integer.MAX_VALUE);
    }

    /** A click on a hyperlink field of a list row. */
    public void hyperLinkClick(String fieldName, DynamicObject row) {
        ListSelectedRow selected = new ListSelectedRow(row.get("id"), row.get("entryid"));
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(this, fieldName, selected));
        listPlugins().forEach(p -> p.billListHyperLinkClick(args));
    }

    /** Selects rows by the records' primary keys. */
    public void select(Object... pks) {
        selectedRows = new ArrayList<>();
        for (Object pk : pks) {
            selectedRows.add(new ListSelectedRow(pk, null));
        }
    }

    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }

    /** A list copies a record by opening its bill in add-new status with the record to copy. */
    @Override
    protected void doOperation(String type, Map<String, Object> spec, OperateOption option, OperationResult result) {
        if ("copy".equals(type)) {
            for (ListSelectedRow row : selectedRows) {
                BillShowParameter bill = new BillShowParameter();
                bill.setFormId(entityId());
                bill.setStatus(OperationStatus.ADDNEW);
                bill.setCustomParam("copyFromPk", row.getPrimaryKeyValue());
                showForm(bill);
            }
        }
    }
}
