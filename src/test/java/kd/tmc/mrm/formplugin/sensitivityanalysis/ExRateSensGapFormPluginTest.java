/*
 * Tests the exchange-rate sensitivity gap report opened as a child of a stored sensitivity bill
 * built from ExRateGapFixture inputs. parent() stores and opens that bill, and the section detail
 * tests reuse it. child() opens a given form beneath it. Picking a currency in the report fills
 * the gap rows from the parent's settings and decides which columns show; picking a currency
 * without flows empties the rows and hides the columns again.
 */
package kd.tmc.mrm.formplugin.sensitivityanalysis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.Store;
import kd.tmc.mrm.formplugin.exrateopen.ExRateGapFixture;
import kd.tmc.mrm.formplugin.exrateopen.ExRateGapFixture.Inputs;

class ExRateSensGapFormPluginTest {
    @BeforeEach
    void setUp() {
        Store.clear();
    }

    /** A stored sensitivity bill over the inputs (scenarios +10% and -5%), opened as a bill view. */
    static FormView parent(Inputs in, Object... orgIds) {
        // Passing no org ids leaves the bill with no chosen orgs.
        DynamicObject bill = ExRateGapFixture.save("mrm_exrate_sensitivity", "basecurrency", in.cny, "forexquote", in.quote,
                "currentanalysisobj", in.analysisObj, "subjectsystem", in.subjectSystem, "sectioncfg", in.sectionCfg, "orgs", orgIds);
        // The two scenario rows give change rates +10 and -5. The detail tests pick them as pl1
        // and pl2, so the order matters.
        bill.getDynamicObjectCollection("scenarioentry").addNew().set("changerate", 10);
        bill.getDynamicObjectCollection("scenarioentry").addNew().set("changerate", -5);
        BillShowParameter param = new BillShowParameter();
        param.setFormId("mrm_exrate_sensitivity");
        param.setPkId(Store.save(bill).getPkValue());
        return FormView.open(param);
    }

    static FormView child(FormShowParameter param, String formId, Inputs in, Object... orgIds) {
        param.setFormId(formId);
        return FormView.open(param, parent(in, orgIds));
    }

    @Test
    void pickingCurrencyFillsReportWithParentSettings() {
        Inputs in = ExRateGapFixture.standard(true);
        FormView view = child(new FormShowParameter(), "mrm_exrate_sens_gap", in);
        // Until a currency is picked, neither the amount columns nor the subject column show.
        assertFalse(view.isVisible("amount1") || view.isVisible("subjectname"));
        List<Object> offered = FormView.lookUp(view.openF7("currency", -1)).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        // Of the fixture currencies, the F7 offers USD and then EUR; the base currency CNY is not
        // among them.
        assertEquals(List.of(in.usd.getPkValue(), in.eur.getPkValue()), offered);

        view.pickF7("currency", in.usd, -1);
        // USD yields five gap rows. Its flows fill sections of 700 and 1400 on the inflow side, so
        // totalamt on row 0 is 2100, and -350 in the third section on row 4.
        assertEquals(5, view.getModel().getEntryRowCount("gapanalysisentity"));
        assertEquals(0, new BigDecimal("2100").compareTo((BigDecimal) view.getModel().getValue("totalamt", 0)));
        assertEquals(0, new BigDecimal("-350").compareTo((BigDecimal) view.getModel().getValue("amount3", 4)));
        assertTrue(view.isVisible("subjectname") && view.isVisible("amount3"));
        // The section config gives three sections, so amount4 stays hidden.
        assertFalse(view.isVisible("amount4"));
        view.invokeOperation("exportEntry");
        // Export first selects every gap row.
        assertArrayEquals(new int[]{0, 1, 2, 3, 4}, ((EntryGrid) view.getControl("gapanalysisentity")).getSelectRows());

        // JPY has no flows, so the rows are cleared and every amount, subject and total column is
        // hidden again.
        view.pickF7("currency", ExRateGapFixture.currency("JPY", "日元"), -1);
        assertEquals(0, view.getModel().getEntryRowCount("gapanalysisentity"));
        assertFalse(view.isVisible("amount1") || view.isVisible("subjectname") || view.isVisible("totalamt"));
    }
}
