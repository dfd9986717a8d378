/*
 * Holds the analysis object data type, with the single value "future".
 */
package kd.tmc.mrm.common.enums;

/**
 * 分析对象数据类型
 */
public enum AnalysisObjTypeEnum {
    FUTURE("future");

    private final String value;

    AnalysisObjTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
