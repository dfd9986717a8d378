// Stand-in for the host platform's field tree builder: one node per field, entries with their fields below them.
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {
    /**
     * The option is ignored here, whereas the platform's builder uses its settings to choose which
     * fields to include.
     */
    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        return build(type, "");
    }

    private static TreeNode build(DynamicObjectType type, String prefix) {
        TreeNode node = new TreeNode(prefix.isEmpty() ? type.getName() : prefix.substring(0, prefix.length() - 1), type.getDisplayName().getLocaleValue());
        for (IDataEntityProperty p : type.getProperties()) {
            FieldProp prop = (FieldProp) p;
            node.getChildren().add(prop.isEntry() ? build(prop.getItemType(), prefix + prop.getName() + ".")
                    : new TreeNode(prefix + prop.getName(), prop.getDisplayName().getLocaleValue()));
        }
        return node;
    }
}
