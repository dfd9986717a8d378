// Stand-in for the host platform's record type: a name, a caption and ordered properties; a schemaless type grows a property on each new name set on it.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.FieldProp;

public class DynamicObjectType {
    private final String name;
    private final LocaleString displayName;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private boolean schemaless;
    private boolean tree;

    public DynamicObjectType(String name, String caption) {
        this.name = name;
        this.displayName = new LocaleString(caption == null ? name : caption);
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /**
     * This stub casts the match to FieldProp, so any other IDataEntityProperty added through
     * getProperties() makes this call throw ClassCastException, unlike the platform, whose
     * getProperty returns IDataEntityProperty.
     */
    public FieldProp getProperty(String name) {
        return (FieldProp) properties.get(name);
    }

    public IDataEntityProperty findProperty(String name) {
        return properties.get(name);
    }

    public void addProperty(FieldProp prop) {
        properties.add(prop);
    }

    public boolean isSchemaless() {
        return schemaless;
    }

    public void setSchemaless(boolean schemaless) {
        this.schemaless = schemaless;
    }

    public boolean isTree() {
        return tree;
    }

    public void setTree(boolean tree) {
        this.tree = tree;
    }
}
