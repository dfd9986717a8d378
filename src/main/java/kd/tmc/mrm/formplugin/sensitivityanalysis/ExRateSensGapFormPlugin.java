/*
 * Shows the exchange-rate sensitivity gap for one currency, reading all analysis settings from its
 * parent view. Choosing a currency builds an ExRateGapAnalysisModel from the parent's forex quote,
 * current analysis object, subject system, section config and base currency. It then runs
 * analysis_new or analysis, depending on GapAnalysisHelper.judgeIsNew. If any result amount is
 * non-zero, generateReport fills the tree entry using the parent's amount unit. Otherwise the
 * entry is cleared and every data column is hidden. The currency F7 excludes the base currency,
 * and export first selects all entry rows.
 */
package kd.tmc.mrm.formplugin.sensitivityanalysis;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.mrm.business.service.exrateopen.ExRateGapAnalysisModel;
import kd.tmc.mrm.common.helper.GapAnalysisHelper;
import kd.tmc.mrm.formplugin.exrateopen.AbstractExRateGapAnalysisEdit;

public class ExRateSensGapFormPlugin extends AbstractExRateGapAnalysisEdit implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit currency = getControl("currency");
        // Without this registration, beforeF7Select would not filter the currency picker.
        currency.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // After binding, the form starts empty with all data columns hidden until a currency is
        // chosen.
        setVisible();
    }

    private void setVisible() {
        getModel().deleteEntryData("gapanalysisentity");
        // The 52 keys are amount1 through amount50 plus subjectname and totalamt. Index i - 1 puts
        // amount1 in slot 0 and amount50 in slot 49.
        String[] hiddenColumnKeys = new String[52];
        for (int i = 1; i <= 50; i++) {
            hiddenColumnKeys[i - 1] = "amount" + i;
        }
        hiddenColumnKeys[50] = "subjectname";
        hiddenColumnKeys[51] = "totalamt";
        getView().setVisible(false, hiddenColumnKeys);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            case "currency":
                DynamicObject currency = (DynamicObject) getModel().getValue("currency");
                if (currency != null) {
                    IFormView parentView = getView().getParentView();
                    // Requires the parent's subjectsystem to be set. The full subject system is
                    // loaded from cache by that value's primary key.
                    DynamicObject subjectSystem = BusinessDataServiceHelper.loadSingleFromCache(((DynamicObject) parentView.getModel().getValue("subjectsystem")).getPkValue(), "mrm_subject_system");
                    ExRateGapAnalysisModel gapAnalysisModel = new ExRateGapAnalysisModel((DynamicObject) parentView.getModel().getValue("forexquote"),
                                    (DynamicObject) parentView.getModel().getValue("currentanalysisobj"),
                                    subjectSystem,
                                    (DynamicObject) parentView.getModel().getValue("sectioncfg"),
                                    (DynamicObject) parentView.getModel().getValue("basecurrency"));
                    // Only analysis_new also receives the "mrm_exrate_sensitivity" entity key; the
                    // older analysis path takes only the app id and currency.
                    boolean isNew = GapAnalysisHelper.judgeIsNew(subjectSystem);
                    if (isNew) {
                        gapAnalysisModel.analysis_new(getView().getFormShowParameter().getAppId(), currency.getPkValue(), "mrm_exrate_sensitivity");
                    } else {
                        gapAnalysisModel.analysis(getView().getFormShowParameter().getAppId(), currency.getPkValue());
                    }
                    // Titles are read after the analysis call, because the analysis is what
                    // produces them.
                    String[] titles = gapAnalysisModel.getTitles(); // 生成新的表头数据
                    // Results in which every amount is null or zero count as no data, and the view
                    // falls back to the hidden state.
                    if (isEmpty(gapAnalysisModel.getResultData())) { // 无数据
                        setVisible();
                    } else {
                        getView().setVisible(true, "subjectname", "totalamt"); // 显示科目和合计
                        // The parent stores amtunit as a string, and it is parsed into a
                        // BigDecimal here. A non-numeric value throws NumberFormatException.
                        BigDecimal amtUnit = new BigDecimal((String) parentView.getModel().getValue("amtunit"));
                        generateReport(gapAnalysisModel, subjectSystem, amtUnit, titles);
                    }
                } else {
                    // Clearing the currency empties the entry as well as hiding the columns.
                    getModel().deleteEntryData("gapanalysisentity");
                    setVisible();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // The operation key is matched case-insensitively.
        if ("exportEntry".equalsIgnoreCase(key)) {
            int entryRowCount = getModel().getEntryRowCount("gapanalysisentity");
            // Builds the indexes 0..n-1; for example, 3 rows give {0, 1, 2}.
            int[] rowIndexes = new int[entryRowCount];
            for (int i = 0; i < entryRowCount; i++) {
                rowIndexes[i] = i;
            }
            TreeEntryGrid treeGrid = getView().getControl("gapanalysisentity");
            treeGrid.selectRows(rowIndexes, 0); // 全选，导出excel使用
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String property = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        if ("currency".equals(property)) {
            DynamicObject baseCurrency = (DynamicObject) getView().getParentView().getModel().getValue("basecurrency");
            if (baseCurrency != null) {
                // The parent's base currency is removed from the choices; when none is set, every
                // currency is listed.
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "!=", baseCurrency.getPkValue()));
            }
        }
    }

    /**
     * Returns false as soon as any amount is non-null and non-zero. compareTo is used, so a scaled
     * zero such as 0.00 also counts as zero, and an empty map returns true.
     */
    private boolean isEmpty(Map<Long, BigDecimal[]> resultData) {
        for (Map.Entry<Long, BigDecimal[]> e : resultData.entrySet()) {
            for (BigDecimal amt : e.getValue()) {
                if (amt != null && amt.compareTo(BigDecimal.ZERO) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

}
