/*
 * Turns an analysis model's amounts per subject into the gap report entry, a tree that mirrors the
 * subject system's tree. Rows are grouped by parent id, and amounts are rolled up recursively into
 * a memo so each subject row is summed once. The entry is then rewritten row by row, and each
 * amount column is titled from the section titles or hidden.
 */
package kd.tmc.mrm.formplugin.exrateopen;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.mrm.business.service.exrateopen.ExRateGapAnalysisModel;
import kd.tmc.mrm.common.model.section.SectionCfgModel;

/**
 * 外汇敞口分析报表基类
 */
public abstract class AbstractExRateGapAnalysisEdit extends AbstractTmcBillEdit {
    private static final String ENTRY = "gapanalysisentity";
    /**
     * Number of amount columns the grid offers; those past titles.length are hidden.
     */
    private static final int MAX_COLUMNS = 50;

    /**
     * Fills the report tree from the subject tree: leaf amounts divided by the amount unit,
     * parents summed from their children, headers named from the titles, unused columns hidden.
     */
    protected void generateReport(ExRateGapAnalysisModel model, DynamicObject subjectSystem, BigDecimal amtUnit, String[] titles) {
        IDataModel dataModel = this.getModel();
        List<DynamicObject> subjectRows = subjectSystem.getDynamicObjectCollection("subjecttreeentry");
        Map<Long, List<DynamicObject>> children = new HashMap<>();
        // Top rows gather under their own pid key, which is 0 in the stored trees, so a row has
        // children exactly when its id is a key here.
        subjectRows.forEach(r -> children.computeIfAbsent(r.getLong("pid"), k -> new ArrayList<>()).add(r));
        Map<Long, BigDecimal[]> amounts = new HashMap<>();
        // Runs for every row first so the write loop can read each row's amounts from the memo; a
        // parent's call also fills its children's entries.
        subjectRows.forEach(r -> sum(r, children, model.getResultData(), amtUnit, titles.length, amounts));
        Map<Long, Long> reportIds = new HashMap<>();
        dataModel.beginInit();
        dataModel.deleteEntryData(ENTRY);
        for (DynamicObject subjectRow : subjectRows) {
            DynamicObject row = dataModel.getEntryRowEntity(ENTRY, dataModel.createNewEntryRow(ENTRY));
            // Maps subject tree ids to the new report row ids so that children point at their
            // report parent. This needs each parent before its children in subjectRows, or the
            // lookup falls back to 0 and the child becomes a top row.
            reportIds.put(subjectRow.getLong("id"), row.getLong("id"));
            row.set("pid", reportIds.getOrDefault(subjectRow.getLong("pid"), 0L));
            DynamicObject subject = subjectRow.getDynamicObject("subject");
            row.set("subjectname", subject == null ? null : subject.getString("name"));
            BigDecimal[] rowAmounts = amounts.get(subjectRow.getLong("id"));
            BigDecimal total = BigDecimal.ZERO;
            // The row total sums the section columns, e.g. 700, 1400 and 0 give 2100.
            for (int i = 0; i < rowAmounts.length; i++) {
                row.set("amount" + (i + 1), rowAmounts[i]);
                total = total.add(rowAmounts[i]);
            }
            row.set("totalamt", total);
        }
        dataModel.endInit();
        EntryGrid grid = this.getView().getControl(ENTRY);
        for (int i = 1; i <= MAX_COLUMNS; i++) {
            boolean used = i <= titles.length;
            if (used) {
                grid.setColumnProperty("amount" + i, "header", new LocaleString(SectionCfgModel.generateTitlesName(titles[i - 1])));
            }
            this.getView().setVisible(used, "amount" + i);
        }
        this.getView().updateView(ENTRY);
    }

    private static BigDecimal[] sum(DynamicObject subjectRow, Map<Long, List<DynamicObject>> children, Map<Long, BigDecimal[]> resultData,
            BigDecimal amtUnit, int size, Map<Long, BigDecimal[]> amounts) {
        // A row reached earlier as some parent's child is returned from the memo.
        BigDecimal[] done = amounts.get(subjectRow.getLong("id"));
        if (done != null) {
            return done;
        }
        BigDecimal[] result = new BigDecimal[size];
        List<DynamicObject> subRows = children.get(subjectRow.getLong("id"));
        BigDecimal[] leaf = resultData.get(subjectRow.getLong("subject"));
        for (int i = 0; i < size; i++) {
            result[i] = BigDecimal.ZERO;
            // Only rows without children take values from the result data, each divided by amtUnit
            // at 10 decimals, HALF_UP, so 700 with unit 1000 gives 0.7. A missing entry or a
            // shorter array leaves zeros, and an amtUnit of zero makes divide throw
            // ArithmeticException.
            if (subRows == null && leaf != null && i < leaf.length) {
                result[i] = leaf[i].divide(amtUnit, 10, RoundingMode.HALF_UP);
            }
        }
        if (subRows != null) {
            for (DynamicObject child : subRows) {
                BigDecimal[] childAmounts = sum(child, children, resultData, amtUnit, size, amounts);
                for (int i = 0; i < size; i++) {
                    result[i] = result[i].add(childAmounts[i]);
                }
            }
        }
        amounts.put(subjectRow.getLong("id"), result);
        return result;
    }
}
