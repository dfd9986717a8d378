// Stand-in for the host platform's entity metadata: the record type plus what the form's metadata file says (plug-ins, controls, operations).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final List<String> plugins = new ArrayList<>();
    private final List<String> listPlugins = new ArrayList<>();
    /** Control key -> control type, for controls that are not fields. */
    private final Map<String, String> controls = new LinkedHashMap<>();
    /** Operation key -> what it does (type, entry, plugin). */
    private final Map<String, Map<String, Object>> operations = new LinkedHashMap<>();

    public MainEntityType(String name, String caption) {
        super(name, caption);
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public List<String> getListPlugins() {
        return listPlugins;
    }

    public Map<String, String> getControls() {
        return controls;
    }

    public Map<String, Map<String, Object>> getOperations() {
        return operations;
    }
}
