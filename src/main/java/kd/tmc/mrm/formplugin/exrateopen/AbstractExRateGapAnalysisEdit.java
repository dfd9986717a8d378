package kd.tmc.mrm.formplugin.exrateopen;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.mrm.business.service.exrateopen.ExRateGapAnalysisModel;

/**
 * 外汇敞口分析报表基类
 */
public abstract class AbstractExRateGapAnalysisEdit extends AbstractTmcBillEdit {
    protected void generateReport(ExRateGapAnalysisModel model, DynamicObject subjectSystem, BigDecimal amtUnit, String[] titles) {
        throw new UnsupportedOperationException("issue 4");
    }
}
