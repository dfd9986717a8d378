/*
 * Runs a gap analysis over a stored sensitivity bill's quote, analysis object, subject system,
 * section config and base currency. It sums the resulting gap details by section and direction,
 * then applies each of the bill's scenario percent changes to produce a balance and a
 * profit-or-loss column per scenario. It returns these as a DataSet, and the titles come from the
 * gap model of the latest run.
 */
package kd.tmc.mrm.business.service.exrateopen;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 外汇敏感性分析模型
 */
public class ExRateSensitivityAnalysisModel {
    private static final String ENTITY = "mrm_exrate_sensitivity";
    private static final String APP_ID = "mrm";

    private final DynamicObject bill;
    private String[] titles = new String[0];

    public ExRateSensitivityAnalysisModel(Object srcBillId, Object currencyId) {
        // The bill is loaded once, and every analysis reads its inputs and scenarios from it.
        bill = BusinessDataServiceHelper.loadSingle(srcBillId, ENTITY);
    }

    public DataSet analysis(Object currencyId, List<Long> orgIds) {
        ExRateGapAnalysisModel gap = gapModel(orgIds);
        gap.analysis(APP_ID, currencyId);
        return sensitivity(gap);
    }

    public DataSet analysis_new(Object currencyId, List<Long> orgIds) {
        ExRateGapAnalysisModel gap = gapModel(orgIds);
        // Condition matching, with this bill's entity used for the permission check.
        gap.analysis_new(APP_ID, currencyId, ENTITY);
        return sensitivity(gap);
    }

    public String[] getTitles() {
        return titles;
    }

    // The gap model over the bill's settings and the given orgs, with the whole subject system.
    private ExRateGapAnalysisModel gapModel(List<Long> orgIds) {
        DynamicObject subjectSystem = BusinessDataServiceHelper.loadSingle(bill.getDynamicObject("subjectsystem").getPkValue(), "mrm_subject_system");
        ExRateGapAnalysisModel gap = new ExRateGapAnalysisModel(bill.getDynamicObject("forexquote"), bill.getDynamicObject("currentanalysisobj"),
                subjectSystem, bill.getDynamicObject("sectioncfg"), bill.getDynamicObject("basecurrency"));
        gap.setOrgIds(orgIds);
        return gap;
    }

    // Sums the gap by section and direction, then simulates each scenario on it.
    private DataSet sensitivity(ExRateGapAnalysisModel gap) {
        titles = gap.getTitles();
        BigDecimal[][] sums = new BigDecimal[titles.length][2];
        for (DynamicObject detail : gap.getGapAnalysisDetails().values()) {
            int section = detail.getInt("sectionindex");
            // Any value other than "in" counts as out.
            int dir = "in".equals(detail.getString("inorout")) ? 0 : 1;
            BigDecimal sum = sums[section][dir];
            sums[section][dir] = (sum == null ? BigDecimal.ZERO : sum).add(detail.getBigDecimal("gapamount"));
        }
        DynamicObjectCollection scenarios = bill.getDynamicObjectCollection("scenarioentry");
        // Three fixed columns, then one pair per scenario; for example, two scenarios give
        // sectionIndex, inOrOut, reportGapAmount, balance1, pl1, balance2, pl2.
        String[] fields = new String[3 + 2 * scenarios.size()];
        fields[0] = "sectionIndex";
        fields[1] = "inOrOut";
        fields[2] = "reportGapAmount";
        for (int k = 1; k <= scenarios.size(); k++) {
            fields[2 * k + 1] = "balance" + k;
            fields[2 * k + 2] = "pl" + k;
        }
        List<Object[]> rows = new ArrayList<>();
        for (int section = 0; section < titles.length; section++) {
            for (int dir = 0; dir < 2; dir++) {
                BigDecimal amount = sums[section][dir];
                // A section and direction with no details stays null and gives no row.
                if (amount == null) {
                    continue;
                }
                Object[] row = new Object[fields.length];
                row[0] = section;
                row[1] = dir == 0 ? "in" : "out";
                row[2] = amount;
                for (int k = 1; k <= scenarios.size(); k++) {
                    // changerate is a percent: balance = gap x (1 + rate / 100)
                    BigDecimal rate = scenarios.get(k - 1).getBigDecimal("changerate").movePointLeft(2);
                    // For example, a gap of 1000 with changerate 5 gives a balance of 1050 and a
                    // pl of 50; an out gap of -1000 gives -1050 and -50.
                    BigDecimal balance = amount.multiply(BigDecimal.ONE.add(rate));
                    row[2 * k + 1] = balance;
                    row[2 * k + 2] = balance.subtract(amount);
                }
                rows.add(row);
            }
        }
        return new DataSet(fields, null, rows);
    }
}
