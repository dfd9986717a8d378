/*
 * Four business bill types, each holding its stored value; getValues lists those values for
 * callers that need them all.
 */
package kd.tmc.mrm.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 利率风险业务单据类型
 */
public enum RateBillTypeEnum {
    LOAN("loanbill"), LEND("lendbill"), DEPOSIT("depositbill"), BOND("bondbill");

    private final String value;

    RateBillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    // The bill type numbers, in declaration order
    public static List<String> getValues() {
        // A new list is built on each call, in the order loan, lend, deposit, bond.
        List<String> values = new ArrayList<>();
        for (RateBillTypeEnum type : values()) {
            values.add(type.value);
        }
        return values;
    }
}
