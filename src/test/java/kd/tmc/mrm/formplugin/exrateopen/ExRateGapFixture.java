/*
 * Stores the records a gap analysis needs: currencies, an org, a draft, a forex quote, a section
 * config, an analysis object, a subject system and the draft's cash flows. standard() builds one
 * consistent set, and the other factories let tests add more. Each factory stores through save,
 * which sets alternating name and value pairs on a new object. A cash flow finds its leaf by
 * subject name and its bill type by the leaf's map number, so the subject system has to exist
 * before any flow is added.
 */
package kd.tmc.mrm.formplugin.exrateopen;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stores the inputs of an exchange-rate gap analysis. standard() gives, from base date
 * 2024-01-01 in CNY (USD direct 7, EUR indirect 0.125, sections 0D-1M, 1M-3M, 3M-):
 * USD 资产/存款 [700,0,0], 资产/应收 [0,1400,0], 负债/借款 [0,0,-350]; EUR 资产/存款 [80,0,0].
 */
public class ExRateGapFixture {
    /**
     * Local midnight in the system zone; the draft's creation date and every fixture modifytime
     * use it.
     */
    public static final Date BASE = date("2024-01-01");

    public static class Inputs {
        public DynamicObject cny, usd, eur, org, draft, quote, sectionCfg, analysisObj, subjectSystem;
    }

    public static Inputs standard(boolean newSystem) {
        Inputs in = new Inputs();
        in.cny = currency("CNY", "人民币");
        in.usd = currency("USD", "美元");
        in.eur = currency("EUR", "欧元");
        in.org = org("O1", in.cny);
        in.draft = save("mrm_exrate_draft", "number", "D1", "draftcreatedate", BASE, "modifytime", BASE);
        in.quote = forexQuote(new Object[]{in.usd, in.cny, "direct", "7"}, new Object[]{in.eur, in.cny, "indirect", "0.125"});
        // Terms 1 M and 3 M, then a term 0 that leaves the last section open.
        in.sectionCfg = sectionCfg(1, "M", 3, "M", 0, "");
        in.analysisObj = save("mrm_exrate_analysisobj", "number", "A1", "name", "分析对象1", "org", in.org, "draft", in.draft, "modifytime", BASE);
        // Each row is name, parent row index, direction and leaf bill type; a parent index has to
        // point at an earlier row.
        in.subjectSystem = subjectSystem(newSystem, new Object[][]{{"资产", -1, "in", null}, {"存款", 0, "in", "bill_deposit"},
                {"应收", 0, "in", "bill_receivable"}, {"负债", -1, "out", null}, {"借款", 3, "out", "bill_loan"}});
        cashFlow(in, in.usd, "100", "2024-01-15", "存款");
        cashFlow(in, in.usd, "200", "2024-02-20", "应收");
        cashFlow(in, in.usd, "50", "2024-06-01", "借款");
        cashFlow(in, in.eur, "10", "2024-01-10", "存款");
        // A flow in the report currency, which is not one of the exposure currencies the tests
        // choose.
        cashFlow(in, in.cny, "999", "2024-01-10", "存款");
        return in;
    }

    public static Date date(String iso) {
        return Date.from(LocalDate.parse(iso).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static DynamicObject save(String entity, Object... keyValues) {
        return Store.save(set(BusinessDataServiceHelper.newDynamicObject(entity), keyValues));
    }

    private static DynamicObject set(DynamicObject obj, Object... keyValues) {
        // keyValues must alternate names and values; an odd count throws on the last value.
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        return obj;
    }

    public static DynamicObject currency(String number, String name) {
        return save("bd_currency", "number", number, "name", name, "amtprecision", 2);
    }

    public static DynamicObject org(String name, DynamicObject baseCurrency) {
        return save("bos_org", "number", name, "name", name, "basecurrency", baseCurrency);
    }

    /** A cash flow of the standard draft and org, with the subject and bill type of the named leaf. */
    public static DynamicObject cashFlow(Inputs in, DynamicObject currency, String amount, String date, String leafName) {
        DynamicObject leaf = in.subjectSystem.getDynamicObjectCollection("subjecttreeentry").stream()
                .filter(r -> leafName.equals(r.getDynamicObject("subject").getString("name"))).findFirst().get();
        // The entity object that subjectSystem stored under the leaf's map number.
        DynamicObject billType = Store.all("bos_entityobject").stream().filter(b -> leaf.getString("map").equals(b.getString("number"))).findFirst().get();
        return save("mrm_exrate_draft_data", "exratedraft", in.draft, "org", in.org, "currency", currency, "amount", new BigDecimal(amount),
                "cashflowdate", date(date), "subject", leaf.get("subject"), "billtype", billType);
    }

    /** Rows of {from currency, to currency, quote type, rate}. */
    public static DynamicObject forexQuote(Object[]... rows) {
        // Rows are added to the stored quote, and the quote is saved again so they are kept with
        // it.
        DynamicObject quote = save("md_forexquote", "number", "FQ1", "modifytime", BASE);
        for (Object[] r : rows) {
            set(quote.getDynamicObjectCollection("entryentity").addNew(), "fcurrency", r[0], "tcurrency", r[1], "quotetype", r[2], "rate", new BigDecimal((String) r[3]));
        }
        return Store.save(quote);
    }

    /** Pairs of term and unit; a term 0 opens the last section. */
    public static DynamicObject sectionCfg(Object... termUnits) {
        DynamicObject cfg = save("mrm_section_cfg", "number", "S1", "modifytime", BASE);
        for (int i = 0; i < termUnits.length; i += 2) {
            set(cfg.getDynamicObjectCollection("entryentity").addNew(), "term", termUnits[i], "unit", termUnits[i + 1]);
        }
        return Store.save(cfg);
    }

    /** Rows of {name, parent row (-1: top), direct, leaf's bill type}: new systems map leaves by
     * billtype.name with the bill type's number as base data, as the mapping dialog hands it back; old by subject. */
    public static DynamicObject subjectSystem(boolean newSystem, Object[][] rows) {
        DynamicObject system = save("mrm_subject_system", "number", "SS1", "name", "外汇科目", "risktype", "exrate", "modifytime", BASE);
        DynamicObjectCollection tree = system.getDynamicObjectCollection("subjecttreeentry");
        for (Object[] row : rows) {
            int parent = (Integer) row[1];
            // Ids are made as rows are added so later rows can read a parent's id; top rows get
            // pid 0 and level 1, all others level 2.
            DynamicObject r = set(tree.addNew(), "id", Store.genId(), "subject", save("mrm_subject", "number", row[0], "name", row[0]),
                    "pid", parent < 0 ? 0L : tree.get(parent).getLong("id"), "level", parent < 0 ? 1 : 2, "isleaf", row[3] != null, "direct", row[2]);
            if (row[3] != null) {
                // Stores the leaf's bill type as an entity object named after the subject, e.g. 存款
                // gives 存款单.
                save("bos_entityobject", "number", row[3], "name", row[0] + "单");
                set(r, "map", row[3], "mapping_tag", newSystem ? "{\"filterRow\":[{\"fieldName\":\"billtype.name\",\"compareType\":\"in\",\"baseDataIds\":[{\"value\":\""
                        + row[3] + "\"}]}]}" : null);
            }
        }
        return Store.save(system);
    }
}
