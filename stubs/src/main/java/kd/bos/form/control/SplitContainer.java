// Stand-in for the host platform's split container: keeps each side's flex status.
package kd.bos.form.control;

import java.util.EnumMap;
import java.util.Map;

public class SplitContainer extends Control {
    private final Map<SplitDirection, Boolean> flexStatus = new EnumMap<>(SplitDirection.class);

    public void changeFlexStatus(SplitDirection direction, boolean collapse) {
        flexStatus.put(direction, collapse);
    }

    public Boolean getFlexStatus(SplitDirection direction) {
        return flexStatus.get(direction);
    }
}
