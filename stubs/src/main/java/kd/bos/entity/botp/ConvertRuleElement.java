// Stand-in for the host platform's conversion rule: its name, state and field mappings (target field -> source field).
package kd.bos.entity.botp;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ConvertRuleElement {
    private LocaleString name;
    private boolean enabled;
    private final Map<String, String> fieldMappings = new LinkedHashMap<>();

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Map<String, String> getFieldMappings() {
        return fieldMappings;
    }
}
