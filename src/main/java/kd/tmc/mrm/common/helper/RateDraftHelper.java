package kd.tmc.mrm.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 汇率底稿帮助类
 */
public class RateDraftHelper {
    public static Map<String, String> getSourceBillNumber(DynamicObject dataSource) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static Map<String, Object> genExRateDraftDataExample(DynamicObject config) {
        throw new UnsupportedOperationException("issue 3");
    }
}
