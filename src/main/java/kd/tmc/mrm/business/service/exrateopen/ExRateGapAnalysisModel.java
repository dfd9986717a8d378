/*
 * Computes a foreign exchange gap from one draft. It loads the draft's cash-flow rows that are not
 * in the report currency and lie within the permitted orgs. It matches each row to a leaf of the
 * subject system, puts it in a date section, converts it with the forex quote, and negates it when
 * the leaf's direction is out. Each calculation first clears three shared results: one detail
 * record per flow, the amounts per subject indexed by section, and the currency pairs that had no
 * quote. A model is built either from explicit inputs or from a stored bill, and queryResult
 * refills the amounts from stored details instead of recalculating.
 */
package kd.tmc.mrm.business.service.exrateopen;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.helper.OrgHelper;
import kd.tmc.mrm.common.model.section.SectionCfgModel;

/**
 * 外汇敞口分析模型
 */
public class ExRateGapAnalysisModel {
    private static final String GAP_ENTITY = "mrm_exrate_gap_analysis";
    private DynamicObject forexQuote;
    private DynamicObject analysisObj;
    private DynamicObject subjectSystem;
    private DynamicObject sectionCfg;
    private DynamicObject reportCurrency;
    /**
     * The number of titles fixes the length of every amount array, and add drops any section index
     * at or past it; without a section config the titles stay empty, so nothing is summed.
     */
    private String[] titles = new String[0];
    private List<Long> orgIds;
    /**
     * Pairs written as "FROM/TO" currency numbers, kept in first-seen order and without repeats.
     */
    private final Set<String> tipPairs = new LinkedHashSet<>();
    private final Map<Object, DynamicObject> gapAnalysisDetails = new LinkedHashMap<>();
    private final Map<Long, BigDecimal[]> resultData = new LinkedHashMap<>();

    public ExRateGapAnalysisModel(DynamicObject forexQuote, DynamicObject analysisObj, DynamicObject subjectSystem, DynamicObject sectionCfg, DynamicObject reportCurrency) {
        this.forexQuote = forexQuote;
        this.analysisObj = analysisObj;
        this.subjectSystem = subjectSystem;
        this.sectionCfg = sectionCfg;
        this.reportCurrency = reportCurrency;
        if (sectionCfg != null) {
            titles = new SectionCfgModel(sectionCfg).getTitles();
        }
    }

    /**
     * Built from a stored gap analysis bill: its inputs and the titles its results were made with.
     */
    public ExRateGapAnalysisModel(Object billPk) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billPk, GAP_ENTITY);
        if (bill == null) {
            // When no bill is found, every input stays null and the titles stay empty.
            return;
        }
        forexQuote = bill.getDynamicObject("forexquote");
        analysisObj = bill.getDynamicObject("currentanalysisobj");
        sectionCfg = bill.getDynamicObject("sectioncfg");
        reportCurrency = bill.getDynamicObject("reportcurrency");
        DynamicObject system = bill.getDynamicObject("subjectsystem");
        // The bill's reference is reloaded by its primary key as mrm_subject_system, so that
        // calculate can read its subjecttreeentry rows.
        subjectSystem = system == null ? null : BusinessDataServiceHelper.loadSingle(system.getPkValue(), "mrm_subject_system");
        String titleStr = bill.getString("amtcolumntitles");
        // The stored titles, joined by "_", take precedence, so the sections keep the columns the
        // stored results were made with; for example "0D-1M_1M-3M_3M-" gives three titles.
        titles = EmptyUtil.isNotEmpty(titleStr) ? titleStr.split("_") : sectionCfg == null ? new String[0] : new SectionCfgModel(sectionCfg).getTitles();
    }

    /**
     * Restricts the cash flows to these orgs, within those the user may see; null restricts nothing more.
     */
    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    /**
     * These two forms match flows by subject and check permissions against the gap analysis
     * entity; the analysis_new forms match by mapping condition and check permissions against the
     * entity passed in.
     */
    public void analysis(String appId) {
        calculate(appId, null, GAP_ENTITY, false);
    }

    public void analysis(String appId, Object currencyPk) {
        calculate(appId, currencyPk, GAP_ENTITY, false);
    }

    public void analysis_new(String appId, String entity) {
        calculate(appId, null, entity, true);
    }

    public void analysis_new(String appId, Object currencyPk, String entity) {
        calculate(appId, currencyPk, entity, true);
    }

    /**
     * Maps each foreign-currency cash flow of the draft to a leaf (by its condition in a new
     * system, by its subject in an old one), places it in its section, converts and signs it.
     */
    private void calculate(String appId, Object currencyPk, String entity, boolean isNew) {
        // Clearing first keeps a reused model from mixing the results of two runs.
        tipPairs.clear();
        gapAnalysisDetails.clear();
        resultData.clear();
        DynamicObject draft = analysisObj.getDynamicObject("draft");
        // Flows already in the report currency need no conversion and are left out.
        QFilter filter = new QFilter("exratedraft", "=", draft.getPkValue()).and("currency", "!=", reportCurrency.getPkValue());
        if (currencyPk != null) {
            filter.and("currency", "=", currencyPk);
        }
        List<Long> permOrgIds = OrgHelper.getPermOrgIds(null, null, null, appId, entity);
        if (orgIds != null) {
            // The explicit orgs are narrowed to the permitted ones and keep their own order; for
            // example, orgs [1,2,3] with permitted [2,3,4] give [2,3]. A null permission list
            // leaves the orgs as given.
            permOrgIds = permOrgIds == null ? orgIds : orgIds.stream().filter(permOrgIds::contains).collect(Collectors.toList());
        }
        // Null means nothing restricts, so no org filter is added.
        if (permOrgIds != null) {
            filter.and("org", "in", permOrgIds);
        }
        DynamicObjectCollection rows = subjectSystem.getDynamicObjectCollection("subjecttreeentry");
        // A leaf is a row whose id is no row's pid; for example, rows 1 (pid 0), 2 (pid 1) and 3
        // (pid 1) give parents {0,1} and leaves 2 and 3.
        Set<Long> parentIds = rows.stream().map(r -> r.getLong("pid")).collect(Collectors.toSet());
        List<DynamicObject> leaves = rows.stream().filter(r -> !parentIds.contains(r.getLong("id"))).collect(Collectors.toList());
        Map<DynamicObject, List<SimpleFilterRow>> conditions = new HashMap<>();
        // Each leaf's condition is parsed once here rather than once per flow.
        leaves.forEach(leaf -> conditions.put(leaf, filterRows(leaf.getString("mapping_tag"))));
        SectionCfgModel sections = new SectionCfgModel(sectionCfg);
        Date baseDate = draft.getDate("draftcreatedate");
        for (DynamicObject flow : BusinessDataServiceHelper.load("mrm_exrate_draft_data", "id", filter.toArray())) {
            // The first leaf in entry order wins. In subject mode a leaf whose subject is 0 never
            // matches.
            DynamicObject leaf = leaves.stream().filter(l -> isNew ? matches(conditions.get(l), flow)
                    : l.getLong("subject") != 0L && l.getLong("subject") == flow.getLong("subject")).findFirst().orElse(null);
            // The index is -1 when no leaf matched or the date falls past a closed last section;
            // such flows, and flows whose currency has no quote, are skipped without a detail.
            int index = leaf == null ? -1 : sections.getSectionIndex(baseDate, flow.getDate("cashflowdate"));
            BigDecimal amount = index < 0 ? null : convert(flow.getDynamicObject("currency"), flow.getBigDecimal("amount"));
            if (amount == null) {
                continue;
            }
            String direct = leaf.getString("direct");
            if ("out".equals(direct)) {
                // Outflows are negated so that inflows and outflows net against each other in the
                // sums.
                amount = amount.negate();
            }
            DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("mrm_exrate_gap_detail");
            detail.set("srcdraftdataid", flow.getPkValue());
            detail.set("org", flow.get("org"));
            detail.set("cashflowcurrency", flow.get("currency"));
            detail.set("subject", leaf.get("subject"));
            detail.set("sectionindex", index);
            detail.set("inorout", direct);
            detail.set("gapamount", amount);
            gapAnalysisDetails.put(flow.getPkValue(), detail);
            // Sums by the leaf's subject, so leaves that share a subject add into one array.
            add(leaf.getLong("subject"), index, amount);
        }
    }

    /** The simple filter rows of a mapping condition, kept as a rule condition or a filter condition. */
    private static List<SimpleFilterRow> filterRows(String mappingTag) {
        // An empty tag gives no rows, and matches rejects an empty list, so in condition mode a
        // leaf without a tag never receives a flow.
        if (EmptyUtil.isEmpty(mappingTag)) {
            return new ArrayList<>();
        }
        CRCondition condition = SerializationUtils.fromJsonString(mappingTag, CRCondition.class);
        // The tag is read as a rule condition first; if that holds no filter rows, the same JSON
        // is reread as a plain filter condition.
        if (condition.getFilterCondition() != null && !condition.getFilterCondition().getFilterRow().isEmpty()) {
            return condition.getFilterCondition().getFilterRow();
        }
        return SerializationUtils.fromJsonString(mappingTag, FilterCondition.class).getFilterRow();
    }

    /**
     * Every row must hold, or not for a negated compare: the field's value among the row's values, or the
     * referenced record on the field's path (by its id or number) among its base-data values.
     */
    private static boolean matches(List<SimpleFilterRow> filterRows, DynamicObject flow) {
        if (filterRows.isEmpty()) {
            return false;
        }
        for (SimpleFilterRow row : filterRows) {
            Object actual = flow;
            Object holder = null;
            // Walks the dotted field path. A null or a value that is not a record midway makes the
            // value null; holder ends as the object that owns the last segment.
            for (String seg : row.getFieldName().split("\\.")) {
                holder = actual;
                actual = actual instanceof DynamicObject ? ((DynamicObject) actual).get(seg) : null;
            }
            Object value = actual;
            // The record compared with base-data values is the value itself when it is a record or
            // the path has one segment; otherwise it is the owner of the last segment, so
            // "currency.number" compares the currency record.
            Object ref = actual instanceof DynamicObject || holder == flow ? actual : holder;
            boolean found = row.getValue().stream().anyMatch(v -> QFilter.looseEquals(value, v.getValue()))
                    || row.getBaseDataIds().stream().anyMatch(v -> QFilter.looseEquals(ref, v.getValue())
                    || ref instanceof DynamicObject && QFilter.looseEquals(((DynamicObject) ref).get("number"), v.getValue()));
            String compare = String.valueOf(row.getCompareType()).trim().toLowerCase();
            boolean negated = "!=".equals(compare) || "<>".equals(compare) || "not in".equals(compare);
            // For a plain compare a miss fails the row, and for a negated compare a hit fails it;
            // any other compare type is treated as membership.
            if (found == negated) {
                return false;
            }
        }
        return true;
    }

    /** Converts to the report currency by the quote of the pair; a pair without a quote method is noted and gives null. */
    private BigDecimal convert(DynamicObject currency, BigDecimal amount) {
        // The first row from this currency to the report currency with a non-zero rate and a known
        // quote type decides, so the divide never sees zero; rows of any other quote type are
        // passed over.
        for (DynamicObject quote : forexQuote.getDynamicObjectCollection("entryentity")) {
            BigDecimal rate = quote.getBigDecimal("rate");
            if (quote.getLong("fcurrency") != currency.getLong("id") || quote.getLong("tcurrency") != reportCurrency.getLong("id") || rate.signum() == 0) {
                continue;
            }
            if ("direct".equals(quote.getString("quotetype"))) {
                // Direct: for example, 100 at a rate of 7.1 gives 710.
                return amount.multiply(rate);
            }
            if ("indirect".equals(quote.getString("quotetype"))) {
                // Indirect: for example, 100 at a rate of 0.14 gives 714.2857142857, rounded
                // half-up to 10 places.
                return amount.divide(rate, 10, RoundingMode.HALF_UP);
            }
        }
        tipPairs.add(currency.getString("number") + "/" + reportCurrency.getString("number"));
        return null;
    }

    private void add(long subjectId, int index, BigDecimal amount) {
        // Indexes past the titles are dropped silently; arrays are created on first use, filled
        // with zeros.
        if (index >= titles.length) {
            return;
        }
        BigDecimal[] amounts = resultData.computeIfAbsent(subjectId, k -> {
            BigDecimal[] zeros = new BigDecimal[titles.length];
            Arrays.fill(zeros, BigDecimal.ZERO);
            return zeros;
        });
        amounts[index] = amounts[index].add(amount);
    }

    /**
     * The getters return the model's own collections, which the next calculation clears.
     */
    public Set<String> getTipPairs() {
        return tipPairs;
    }

    public String[] getTitles() {
        return titles;
    }

    /** One mrm_exrate_gap_detail per analysed cash flow, by the draft data id. */
    public Map<Object, DynamicObject> getGapAnalysisDetails() {
        return gapAnalysisDetails;
    }

    /** Subject id -> amounts by section, in the report currency. */
    public Map<Long, BigDecimal[]> getResultData() {
        return resultData;
    }

    public DynamicObject getSubjectSystem() {
        return subjectSystem;
    }

    /**
     * Reads the stored details of a bill for the currencies and orgs (null: any org) back into
     * the result data; tells whether any were found.
     */
    public boolean queryResult(Set<Long> currencyIds, List<Long> orgIds, Object srcBillId, boolean isNew) {
        // Only the amounts are cleared; the details and quote pairs keep whatever an earlier run
        // left.
        resultData.clear();
        QFilter filter = new QFilter("srcbill", "=", srcBillId).and("cashflowcurrency", "in", currencyIds);
        if (orgIds != null) {
            filter.and("org", "in", orgIds);
        }
        DynamicObjectCollection details = QueryServiceHelper.query("mrm_exrate_gap_detail", "subject,sectionindex,gapamount", filter.toArray());
        // add drops indexes past the current titles, so the titles should be those stored with the
        // bill, as the bill constructor gives.
        details.forEach(d -> add(d.getLong("subject"), d.getInt("sectionindex"), d.getBigDecimal("gapamount")));
        return !details.isEmpty();
    }
}
