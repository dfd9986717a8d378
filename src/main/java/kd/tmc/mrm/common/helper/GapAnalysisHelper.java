package kd.tmc.mrm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 缺口分析帮助类
 */
public class GapAnalysisHelper {
    /**
     * A subject system is new (mapped by conditions) when any of its rows carries a mapping_tag.
     */
    public static boolean judgeIsNew(DynamicObject subjectSystem) {
        return subjectSystem != null && subjectSystem.getDynamicObjectCollection("subjecttreeentry").stream()
                .anyMatch(row -> EmptyUtil.isNotEmpty(row.getString("mapping_tag")));
    }

    /**
     * A subject system is old when it has rows and none carries a mapping_tag.
     */
    public static boolean judgeIsOld(DynamicObject subjectSystem) {
        DynamicObjectCollection rows = subjectSystem.getDynamicObjectCollection("subjecttreeentry");
        return !rows.isEmpty() && !judgeIsNew(subjectSystem);
    }
}
