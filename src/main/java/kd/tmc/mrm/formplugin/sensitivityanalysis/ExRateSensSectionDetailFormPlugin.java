/*
 * Builds a nine-row exchange-rate sensitivity grid from an analysis data set, then shapes its
 * amount columns from the section titles that analysis returns. afterCreateNewData reads the
 * caller's custom parameters and picks the old or new analysis from the subject system. It writes
 * each data row into column amount(sectionIndex+1), accumulates per-section and per-direction sums
 * for the net and total cells, and caches the titles in the page cache. afterBindData reads that
 * cached string back to set headers and hide unused columns, so it needs afterCreateNewData to
 * have cached it first. beforeDoOperation selects every row before an entry export.
 */
package kd.tmc.mrm.formplugin.sensitivityanalysis;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.bill.BillView;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.business.service.exrateopen.ExRateSensitivityAnalysisModel;
import kd.tmc.mrm.common.helper.GapAnalysisHelper;
import kd.tmc.mrm.common.helper.OrgHelper;
import kd.tmc.mrm.common.model.section.SectionCfgModel;
import kd.tmc.mrm.formplugin.exrateopen.AbstractExRateGapAnalysisEdit;

public class ExRateSensSectionDetailFormPlugin extends AbstractExRateGapAnalysisEdit {


    /**
     * Upper bound on the amount columns amount1..amount50; the code assumes the analysis never
     * returns more titles than this, since the hidden-column array size is this minus the title
     * count.
     */
    protected final static int MAX_AMT_COLUMN_COUNT = 50;

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String titleStr = getPageCache().get("titles");
        // Example: cached "A_B_C" gives index 3, a hiddenCols array of 47, and amount4..amount50
        // hidden, leaving amount1..amount3 visible.
        String[] titles = titleStr.split("_");
        int index = titles.length;
        String [] hiddenCols = new String[MAX_AMT_COLUMN_COUNT - index];
        for (int i = index + 1; i <= MAX_AMT_COLUMN_COUNT; i++) {
            hiddenCols[i - (index + 1)] = "amount" + i;
        }

        // Title i becomes the header of column amount(i+1), matching the sectionIndex+1 mapping
        // used when the values were written.
        for (int i = 0; i < titles.length; i++) {
            ((EntryGrid)this.getView().getControl("entryentity")).setColumnProperty("amount" + (i + 1), "header", new LocaleString(SectionCfgModel.generateTitlesName(titles[i])));
        }

        this.getView().setVisible(false, hiddenCols);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // All four values come from the opener's custom parameters; fieldName selects which
        // profit/loss field of each data row is shown.
        Object srcBillId = this.getView().getFormShowParameter().getCustomParams().get("srcBillId");
        Object currencyId = this.getView().getFormShowParameter().getCustomParams().get("currencyId");
        String amtUnit = (String) this.getView().getFormShowParameter().getCustomParams().get("amtunit");
        // Every displayed amount is divided by this unit; an empty amtunit means 1, and "10000"
        // would show 25000 as 2.5.
        BigDecimal unit = EmptyUtil.isNoEmpty(amtUnit) ? new BigDecimal(amtUnit) : BigDecimal.ONE;
        String fieldName = (String) this.getView().getFormShowParameter().getCustomParams().get("fieldName");
        // Rows form three blocks of three: 0–2 inflow, 3–5 outflow, 6–8 net. Within a block the
        // loop writes the gap amount to the first row, the balance to the second and profit/loss
        // to the third. direct is set only on each block's first row.
        this.getModel().batchCreateNewEntryRow("entryentity", 9);

        this.getModel().setValue("direct", "in", 0);
        this.getModel().setValue("direct", "out", 3);
        this.getModel().setValue("direct", "netValue", 6);

        this.getModel().setValue("type", "act", 0);
        this.getModel().setValue("type", "simulation", 1);
        this.getModel().setValue("type", "pl", 2);

        this.getModel().setValue("type", "act", 3);
        this.getModel().setValue("type", "simulation", 4);
        this.getModel().setValue("type", "pl", 5);

        this.getModel().setValue("type", "act", 6);
        this.getModel().setValue("type", "simulation", 7);
        this.getModel().setValue("type", "pl", 8);

        // The parent's base currency is copied to all nine rows regardless of the currencyId
        // passed in.
        Object baseCurrency = this.getView().getParentView().getModel().getValue("basecurrency");
        for (int i = 0; i < 9; i++) {
            this.getModel().setValue("currency", baseCurrency, i);
        }

        ExRateSensitivityAnalysisModel model = new ExRateSensitivityAnalysisModel(srcBillId, currencyId);


        DynamicObject orgView = null;
        DynamicObjectCollection orgCol = null;
        String orgFunc = null;
        // Org view, org list and org function are read only when the parent is a bill view;
        // otherwise nulls go to getPermOrgIds.
        if (this.getView().getParentView() instanceof BillView) {
            orgView = (DynamicObject) this.getView().getParentView().getModel().getValue("orgview");
            orgCol = (DynamicObjectCollection) this.getView().getParentView().getModel().getValue("orgs");
            orgFunc = ((MulBasedataProp) ((MulBasedataEdit) this.getView().getParentView().getControl("orgs")).getProperty()).getOrgFunc();
        }
        List<Long> orgIds = OrgHelper.getPermOrgIds(
                orgView,
                orgCol,
                orgFunc,
                this.getView().getFormShowParameter().getAppId(),
                "mrm_exrate_sensitivity");

        // Without a subjectSystemId parameter isNew stays false and the older analysis runs.
        boolean isNew = false;
        Long subjectSystemId = (Long) getView().getFormShowParameter().getCustomParams().get("subjectSystemId");
        if (EmptyUtil.isNoEmpty(subjectSystemId)) {
            DynamicObject subjectSystem = TmcDataServiceHelper.loadSingle(subjectSystemId, "mrm_subject_system");
            isNew = GapAnalysisHelper.judgeIsNew(subjectSystem);
        }
        DataSet dataSet;
        if (isNew) {
            dataSet = model.analysis_new(currencyId, orgIds);
        } else {
            dataSet = model.analysis(currencyId, orgIds);
        }

        String[] titles = model.getTitles();

        // Joined with "_" because afterBindData splits on that character to rebuild the list.
        getPageCache().put("titles", String.join("_", titles));

        BigDecimal sumPlIn = BigDecimal.ZERO;
        BigDecimal sumPlOut = BigDecimal.ZERO;

        // Per-section sums are indexed by the row's sectionIndex, which must lie in [0,
        // titles.length); they feed the net rows 6–8.
        BigDecimal[] sumPl = new BigDecimal[titles.length];
        for (int i = 0; i < titles.length; i++) {
            sumPl[i] = BigDecimal.ZERO;
        }

        BigDecimal sumBalanceIn = BigDecimal.ZERO;
        BigDecimal sumBalanceOut = BigDecimal.ZERO;

        BigDecimal[] sumBalance = new BigDecimal[titles.length];
        for (int i = 0; i < titles.length; i++) {
            sumBalance[i] = BigDecimal.ZERO;
        }

        BigDecimal sumGapIn = BigDecimal.ZERO;
        BigDecimal sumGapOut = BigDecimal.ZERO;

        BigDecimal[] sumGap = new BigDecimal[titles.length];
        for (int i = 0; i < titles.length; i++) {
            sumGap[i] = BigDecimal.ZERO;
        }

        boolean isExistIn = false;
        boolean isExistOut = false;
        // With no data the method stops here: titles are cached but no amounts or totals are
        // written and no block is removed.
        if (dataSet.isEmpty()) {
            dataSet.close();
            return;
        }
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            int sectionIndex = row.getInteger("sectionIndex");
            Object inOrOut = row.get("inOrOut");
            BigDecimal pl = row.getBigDecimal(fieldName);
            // The balance field is "balance" plus the third character of fieldName, so a fieldName
            // such as "plX" reads "balanceX".
            String balanceProp = "balance" + fieldName.substring(2, 3);
            BigDecimal balance = row.getBigDecimal(balanceProp);

            BigDecimal reportGapAmount = row.getBigDecimal("reportGapAmount");

            // Sums accumulate raw values and are divided by unit only when written, so each shown
            // value is rounded once to 10 decimals.
            if ("in".equals(inOrOut)) {
                isExistIn = true;
                // 0-缺口，1-余额，2-收益
                this.getModel().setValue("amount" + (sectionIndex + 1), reportGapAmount.divide(unit, 10, RoundingMode.HALF_UP), 0);
                this.getModel().setValue("amount" + (sectionIndex + 1), balance.divide(unit, 10, RoundingMode.HALF_UP), 1);
                this.getModel().setValue("amount" + (sectionIndex + 1), pl.divide(unit, 10, RoundingMode.HALF_UP), 2);

                sumPl[sectionIndex] = sumPl[sectionIndex].add(pl);
                sumPlIn = sumPlIn.add(pl);

                sumBalance[sectionIndex] = sumBalance[sectionIndex].add(balance);
                sumBalanceIn = sumBalanceIn.add(balance);

                sumGap[sectionIndex] = sumGap[sectionIndex].add(reportGapAmount);
                sumGapIn = sumGapIn.add(reportGapAmount);
                // Skips the outflow check; rows whose inOrOut is neither "in" nor "out" are
                // ignored entirely.
                continue;
            }
            if ("out".equals(inOrOut)) {
                isExistOut = true;

                // Outflow rows write the same three values into rows 3–5 of the same section
                // column.
                this.getModel().setValue("amount" + (sectionIndex + 1), reportGapAmount.divide(unit, 10, RoundingMode.HALF_UP), 3);
                this.getModel().setValue("amount" + (sectionIndex + 1), balance.divide(unit, 10, RoundingMode.HALF_UP), 4);
                this.getModel().setValue("amount" + (sectionIndex + 1), pl.divide(unit, 10, RoundingMode.HALF_UP), 5);

                sumPl[sectionIndex] = sumPl[sectionIndex].add(pl);
                sumPlOut = sumPlOut.add(pl);

                sumBalance[sectionIndex] = sumBalance[sectionIndex].add(balance);
                sumBalanceOut = sumBalanceOut.add(balance);

                sumGap[sectionIndex] = sumGap[sectionIndex].add(reportGapAmount);
                sumGapOut = sumGapOut.add(reportGapAmount);
            }
        }
        dataSet.close();

        // The total column holds each direction's sum across all sections; the net block's total
        // is inflow plus outflow.
        this.getModel().setValue("total", sumGapIn.divide(unit, 10, RoundingMode.HALF_UP), 0);
        this.getModel().setValue("total", sumBalanceIn.divide(unit, 10, RoundingMode.HALF_UP), 1);
        this.getModel().setValue("total", sumPlIn.divide(unit, 10, RoundingMode.HALF_UP), 2);


        this.getModel().setValue("total", sumGapOut.divide(unit, 10, RoundingMode.HALF_UP), 3);
        this.getModel().setValue("total", sumBalanceOut.divide(unit, 10, RoundingMode.HALF_UP), 4);
        this.getModel().setValue("total", sumPlOut.divide(unit, 10, RoundingMode.HALF_UP), 5);

        this.getModel().setValue("total", sumGapIn.add(sumGapOut).divide(unit, 10, RoundingMode.HALF_UP), 6);
        this.getModel().setValue("total", sumBalanceIn.add(sumBalanceOut).divide(unit, 10, RoundingMode.HALF_UP), 7);
        this.getModel().setValue("total", sumPlIn.add(sumPlOut).divide(unit, 10, RoundingMode.HALF_UP), 8);


        // Net rows get, per section, the inflow plus outflow values accumulated above.
        for (int i = 0; i < sumGap.length; i++) {
            this.getModel().setValue("amount" + (i + 1), sumGap[i].divide(unit, 10, RoundingMode.HALF_UP), 6);
        }
        for (int i = 0; i < sumBalance.length; i++) {
            this.getModel().setValue("amount" + (i + 1), sumBalance[i].divide(unit, 10, RoundingMode.HALF_UP), 7);
        }
        for (int i = 0; i < sumPl.length; i++) {
            this.getModel().setValue("amount" + (i + 1), sumPl[i].divide(unit, 10, RoundingMode.HALF_UP), 8);
        }


        // A direction block is removed when no data row carried that direction; the net rows are
        // always kept.
        // The outflow block goes first so the inflow block's indexes still hold.
        if (!isExistOut) {
            this.getModel().deleteEntryRows("entryentity", new int[]{3, 4, 5});
        }
        if (!isExistIn) {
            this.getModel().deleteEntryRows("entryentity", new int[]{0, 1, 2});
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        // Selecting every entry row before the export continues lets it cover the whole grid
        // rather than only rows the user picked.
        if ("exportEntry".equalsIgnoreCase(op.getOperateKey())) {
            int entryRowCount = this.getModel().getEntryRowCount("entryentity");
            int[] rowIndexes = new int[entryRowCount];
            for (int i = 0; i < entryRowCount; i++) {
                rowIndexes[i] = i;
            }
            EntryGrid grid = this.getView().getControl("entryentity");
            grid.selectRows(rowIndexes, 0);
        }

    }
}
