// Stand-in for the host platform's filter grid: the entity its conditions are on, the condition, the offered fields and F7 listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

/**
 * Holds the entity number, the filter condition, the offered field keys and the F7 listeners; it
 * only stores them.
 */
public class FilterGrid extends Control {
    private String entityNumber;
    private FilterCondition value;
    private List<String> filterFieldKeys = new ArrayList<>();
    private final List<BeforeFilterF7SelectListener> listeners = new ArrayList<>();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public FilterCondition getValue() {
        return value;
    }

    public void SetValue(FilterCondition value) {
        this.value = value;
    }

    public List<String> getFilterFieldKeys() {
        return filterFieldKeys;
    }

    public void setFilterFieldKeys(List<String> filterFieldKeys) {
        this.filterFieldKeys = filterFieldKeys;
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        listeners.add(listener);
    }

    public List<BeforeFilterF7SelectListener> getBeforeF7SelectListeners() {
        return listeners;
    }
}
