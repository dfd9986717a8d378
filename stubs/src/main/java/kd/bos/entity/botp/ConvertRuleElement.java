// Stand-in for the host platform's conversion rule: its name, state, source and target entities and field mappings (target field -> source field).
package kd.bos.entity.botp;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ConvertRuleElement {
    private String id;
    private LocaleString name;
    private boolean enabled;
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private final Map<String, String> fieldMappings = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public Map<String, String> getFieldMappings() {
        return fieldMappings;
    }
}
