/*
 * Tests the per-section detail of a sensitivity scenario, opened under the bill from
 * ExRateSensGapFormPluginTest.parent. Parameters name the bill, currency, amount unit, scenario
 * field and subject system. For each of inflow, outflow and net value it expects an actual row, a
 * simulated row and a profit/loss row, and it expects org filtering to apply.
 */
package kd.tmc.mrm.formplugin.sensitivityanalysis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.Store;
import kd.tmc.mrm.formplugin.exrateopen.ExRateGapFixture;
import kd.tmc.mrm.formplugin.exrateopen.ExRateGapFixture.Inputs;

class ExRateSensSectionDetailFormPluginTest {
    @BeforeEach
    void setUp() {
        Store.clear();
    }

    /**
     * fieldName chooses the scenario: "pl1" is the first scenario row (+10%) and "pl2" the second
     * (-5%). amtunit "1" leaves the amounts unscaled.
     */
    private static FormView open(Inputs in, DynamicObject currency, String fieldName, Object... orgIds) {
        FormShowParameter param = new FormShowParameter();
        FormView parent = ExRateSensGapFormPluginTest.parent(in, orgIds);
        param.setCustomParam("srcBillId", parent.getModel().getDataEntity().getPkValue());
        param.setCustomParam("currencyId", currency.getPkValue());
        param.setCustomParam("amtunit", "1");
        param.setCustomParam("fieldName", fieldName);
        param.setCustomParam("subjectSystemId", in.subjectSystem.getPkValue());
        param.setFormId("mrm_exrate_sens_section");
        return FormView.open(param, parent);
    }

    /** Each row as "direct type amount1,amount2,amount3,total" ("-" for no amount). */
    private static List<String> rows(FormView view) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject r : view.getModel().getEntryEntity("entryentity")) {
            StringBuilder s = new StringBuilder(r.getString("direct") + " " + r.getString("type") + " ");
            for (String f : new String[]{"amount1", "amount2", "amount3", "total"}) {
                BigDecimal v = (BigDecimal) r.get(f);
                s.append(v == null ? "-" : v.stripTrailingZeros().toPlainString()).append(f.equals("total") ? "" : ",");
            }
            rows.add(s.toString());
        }
        return rows;
    }

    @Test
    void showsGapBalanceAndProfitPerSectionForScenario() {
        Inputs in = ExRateGapFixture.standard(true);
        FormView view = open(in, in.usd, "pl1");
        // Worked figures for +10%: actual inflow 700 becomes 700 × 1.1 = 770, giving profit 70.
        // Net value adds the sections: 700 + 0 = 700, 1400, 0 − 350 = −350, total 1750. Only the
        // first row of each group carries the direction.
        assertEquals(List.of("in act 700,1400,-,2100", " simulation 770,1540,-,2310", " pl 70,140,-,210",
                "out act -,-,-350,-350", " simulation -,-,-385,-385", " pl -,-,-35,-35",
                "netValue act 700,1400,-350,1750", " simulation 770,1540,-385,1925", " pl 70,140,-35,175"), rows(view));
        EntryGrid grid = view.getControl("entryentity");
        assertEquals("3个月以上", ((LocaleString) grid.getColumnProperty("amount3", "header")).getLocaleValue());
        // amount3 is expected to keep no explicit visibility state. amount4 and amount50 must be
        // hidden.
        assertNull(view.isVisible("amount3"));
        assertFalse(view.isVisible("amount4") || view.isVisible("amount50"));
        view.invokeOperation("exportEntry");
        assertArrayEquals(new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8}, grid.getSelectRows());

        // EUR has a single inflow of 80 in the first section and no outflow group. Net value shows
        // 0 rather than "-" in the sections without flows.
        assertEquals(List.of("in act 80,-,-,80", " simulation 88,-,-,88", " pl 8,-,-,8",
                "netValue act 80,0,0,80", " simulation 88,0,0,88", " pl 8,0,0,8"), rows(open(in, in.eur, "pl1")));
    }

    /** An old subject system, a falling rate (-5%), and only the chosen org's cash flows. */
    @Test
    void negativeRateOnOldSystemKeepsToChosenOrgs() {
        // standard(false) gives an old subject system. A USD deposit of 1000 is added under a
        // second org O2, which the chosen org must exclude.
        Inputs in = ExRateGapFixture.standard(false);
        DynamicObject other = ExRateGapFixture.cashFlow(in, in.usd, "1000", "2024-01-15", "存款");
        other.set("org", ExRateGapFixture.org("O2", in.cny));
        Store.save(other);
        List<String> rows = rows(open(in, in.usd, "pl2", in.org.getPkValue()));
        // Rows 6–8 hold the net value group. At -5%: 700 × 0.95 = 665, -350 × 0.95 = -332.5, and a
        // total of 1750 − 87.5 = 1662.5. The unchanged 1750 shows the O2 flow was left out.
        assertEquals(List.of("netValue act 700,1400,-350,1750", " simulation 665,1330,-332.5,1662.5", " pl -35,-70,17.5,-87.5"),
                rows.subList(6, 9));
    }
}
