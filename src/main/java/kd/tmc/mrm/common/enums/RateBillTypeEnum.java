package kd.tmc.mrm.common.enums;

import java.util.List;

/**
 * 利率风险业务单据类型
 */
public class RateBillTypeEnum {
    public static List<String> getValues() {
        throw new UnsupportedOperationException("issue 5");
    }
}
