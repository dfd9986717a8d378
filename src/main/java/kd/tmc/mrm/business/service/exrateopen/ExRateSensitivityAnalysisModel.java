package kd.tmc.mrm.business.service.exrateopen;

import java.util.List;

import kd.bos.algo.DataSet;

/**
 * 外汇敏感性分析模型
 */
public class ExRateSensitivityAnalysisModel {
    public ExRateSensitivityAnalysisModel(Object srcBillId, Object currencyId) {
        throw new UnsupportedOperationException("issue 6");
    }

    public DataSet analysis(Object currencyId, List<Long> orgIds) {
        throw new UnsupportedOperationException("issue 6");
    }

    public DataSet analysis_new(Object currencyId, List<Long> orgIds) {
        throw new UnsupportedOperationException("issue 6");
    }

    public String[] getTitles() {
        throw new UnsupportedOperationException("issue 6");
    }
}
