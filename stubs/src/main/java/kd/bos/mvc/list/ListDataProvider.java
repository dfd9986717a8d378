// Stand-in for the host platform's list data provider: the entity's records (one row per entry row) under the list's filters.
package kd.bos.mvc.list;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {
    private String entityId;
    private QFilter[] filters;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    /**
     * Selects every header field except mulref fields, plus the fields of the first entry found,
     * then pages in memory with skip and limit, whereas the platform's provider selects the list's
     * configured fields.
     */
    public DynamicObjectCollection getData(int start, int limit) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        StringBuilder fields = new StringBuilder("id");
        for (IDataEntityProperty p : type.getProperties()) {
            FieldProp prop = (FieldProp) p;
            if (prop.isEntry()) {
                fields.append(',').append(prop.getName()).append(".id as entryid,");
                fields.append(prop.getItemType().getProperties().stream().map(IDataEntityProperty::getName)
                        .filter(n -> !"id".equals(n)).map(n -> prop.getName() + "." + n + " as " + n).collect(Collectors.joining(",")));
                break;
            }
        }
        for (IDataEntityProperty p : type.getProperties()) {
            FieldProp prop = (FieldProp) p;
            if (!prop.isEntry() && !"id".equals(prop.getName()) && !"mulref".equals(prop.getType())) {
                fields.append(',').append(prop.getName());
            }
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(entityId, fields.toString(), filters);
        DynamicObjectCollection page = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
        rows.stream().skip(start).limit(limit).forEach(page::add);
        return page;
    }
}
