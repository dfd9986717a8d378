package kd.tmc.mrm.business.service.exrateopen;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 外汇敞口分析模型
 */
public class ExRateGapAnalysisModel {
    public ExRateGapAnalysisModel(DynamicObject forexQuote, DynamicObject analysisObj, DynamicObject subjectSystem, DynamicObject sectionCfg, DynamicObject reportCurrency) {
        throw new UnsupportedOperationException("issue 4");
    }

    public ExRateGapAnalysisModel(Object billPk) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void analysis(String appId) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void analysis(String appId, Object currencyPk) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void analysis_new(String appId, String entity) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void analysis_new(String appId, Object currencyPk, String entity) {
        throw new UnsupportedOperationException("issue 4");
    }

    public Set<String> getTipPairs() {
        throw new UnsupportedOperationException("issue 4");
    }

    public String[] getTitles() {
        throw new UnsupportedOperationException("issue 4");
    }

    public Map<Object, DynamicObject> getGapAnalysisDetails() {
        throw new UnsupportedOperationException("issue 4");
    }

    public Map<Long, BigDecimal[]> getResultData() {
        throw new UnsupportedOperationException("issue 4");
    }

    public DynamicObject getSubjectSystem() {
        throw new UnsupportedOperationException("issue 4");
    }

    public boolean queryResult(Set<Long> currencyIds, List<Long> orgIds, Object srcBillId, boolean isNew) {
        throw new UnsupportedOperationException("issue 4");
    }
}
