package kd.tmc.mrm.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * 外汇敞口分析帮助类
 */
public class ExRateGapAnalysisHelper {
    public static List<String> getExRateGapChangedProps(DynamicObject bill) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static void showExRateGapDetailList(IFormView view, QFilter filter) {
        throw new UnsupportedOperationException("issue 4");
    }
}
