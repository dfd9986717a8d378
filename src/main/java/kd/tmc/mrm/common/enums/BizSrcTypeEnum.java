/*
 * Business source types of a data source, each holding its stored value, inner or outer.
 */
package kd.tmc.mrm.common.enums;

/**
 * 数据源业务来源类型
 */
public enum BizSrcTypeEnum {
    INNER("inner"), OUTER("outer");

    private final String value;

    BizSrcTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
