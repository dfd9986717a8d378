/*
 * End-to-end tests of the exchange-rate gap analysis bill and its model, run on the standard
 * fixture with the fixture's org as the request org. A filled form holds bill number, quote,
 * subject system, section config, analysis object and the USD and EUR exposure currencies. The
 * reprice gap operation computes amounts per currency, stores detail records and draws the report
 * tree. Tests check input validation, the drawn tree and its columns, redraws on input changes,
 * tips on stale inputs, F7 filters, detail lists, Excel export and the model's section bounds.
 */
package kd.tmc.mrm.formplugin.exrateopen;

import static kd.tmc.mrm.formplugin.exrateopen.ExRateGapFixture.save;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.Store;
import kd.tmc.mrm.business.service.exrateopen.ExRateGapAnalysisModel;

class ExRateGapAnalysisEditTest {
    private ExRateGapFixture.Inputs in;

    @BeforeEach
    void setUp() {
        Store.clear();
        in = ExRateGapFixture.standard(true);
        // New bills take their report currency from this org's base currency, CNY.
        RequestContext.get().setOrgId(in.org.getLong("id"));
    }

    private static FormView open(Object pk) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId("mrm_exrate_gap_analysis");
        param.setPkId(pk);
        return FormView.open(param);
    }

    private FormView filled() {
        FormView view = open(null);
        var model = view.getModel();
        model.setValue("billno", "GAP1");
        model.setValue("forexquote", in.quote);
        model.setValue("subjectsystem", in.subjectSystem);
        model.setValue("sectioncfg", in.sectionCfg);
        // Picked through F7 so that the analysis object brings its draft along.
        view.pickF7("currentanalysisobj", in.analysisObj.getPkValue(), -1);
        model.setValue("mulcurrency", new Object[]{in.usd.getPkValue(), in.eur.getPkValue()});
        return view;
    }

    private FormView calculated() {
        FormView view = filled();
        assertTrue(view.invokeOperation("bar_repricegap").isSuccess());
        return view;
    }

    private static String text(Object v) {
        // Amounts arrive at 10 decimals, so trailing zeros are stripped and 700.0000000000 reads
        // as 700.
        return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v);
    }

    private static List<String> report(FormView view) {
        // Each report row as name, the three section amounts and the total, separated by spaces.
        return view.getModel().getEntryEntity("gapanalysisentity").stream().map(r -> Stream.of("subjectname", "amount1", "amount2", "amount3", "totalamt")
                .map(k -> text(r.get(k))).collect(Collectors.joining(" "))).toList();
    }

    private static Object pk(FormView view, String key) {
        return ((DynamicObject) view.getModel().getValue(key)).getPkValue();
    }

    private static Set<Object> ids(List<DynamicObject> records) {
        return records.stream().map(DynamicObject::getPkValue).collect(Collectors.toSet());
    }

    private static String failure(FormView view) {
        // Returns the message of the business exception the reprice gap operation throws.
        return assertThrows(KDBizException.class, () -> view.invokeOperation("bar_repricegap")).getMessage();
    }

    private long leafSubject(int row) {
        // Subject id of the given subject tree row; row 1 is the 存款 leaf.
        return in.subjectSystem.getDynamicObjectCollection("subjecttreeentry").get(row).getDynamicObject("subject").getLong("id");
    }

    private static List<String> sheetRows(FormView view, String sheetName) throws Exception {
        // Reads only the first download. The list starts with every sheet name in workbook order,
        // then the named sheet's rows with their cells joined by spaces; each cell must hold text
        // for getStringCellValue.
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(view.getDownloads().get(0)))) {
            List<String> rows = new ArrayList<>();
            book.forEach(s -> rows.add(s.getSheetName()));
            book.getSheet(sheetName).forEach(r -> rows.add(String.join(" ", StreamSupport.stream(r.spliterator(), false).map(Cell::getStringCellValue).toList())));
            return rows;
        }
    }

    @Test
    void newBillTakesOrgBaseCurrencyAndCopyGetsNewId() {
        FormView view = open(null);
        long id = view.getModel().getDataEntity().getLong("id");
        assertEquals(in.cny.getPkValue(), pk(view, "reportcurrency"));
        // A new bill already has a non-zero id, and a copy gets a different one and refills the
        // cleared report currency.
        assertNotEquals(0L, id);
        assertFalse(view.isVisible("buttonpanel"));
        view.getModel().setValue("reportcurrency", null);
        view.invokeOperation("copy");
        assertNotEquals(id, view.getModel().getDataEntity().getLong("id"));
        assertEquals(in.cny.getPkValue(), pk(view, "reportcurrency"));
    }

    @Test
    void repriceGapChecksInputsStoresDetailsAndDrawsReport() {
        FormView view = open(null);
        assertEquals("请先录入“单据编号”。", failure(view));
        view.getModel().setValue("billno", "GAP1");
        view.getModel().setValue("reportcurrency", null);
        // Checks run in order: bill number, then report currency, then quote.
        assertEquals("本位币为空，“O1”无法找到对应的本位币。", failure(view));
        view.getModel().setValue("reportcurrency", in.cny);
        assertEquals("请先录入“外汇报价”。", failure(view));
        // This flow's bill type maps to no leaf, so it adds no detail and 存款 stays at 700.
        save("mrm_exrate_draft_data", "exratedraft", in.draft, "org", in.org, "currency", in.usd, "amount", BigDecimal.TEN,
                "cashflowdate", ExRateGapFixture.BASE, "billtype", save("bos_entityobject", "number", "bill_other", "name", "其他单"));
        FormView done = calculated();
        Object billId = done.getModel().getValue("id");
        // The stored column titles are the section titles joined with underscores.
        assertEquals("0D-1M_1M-3M_3M-", Store.get("mrm_exrate_gap_analysis", billId).getString("amtcolumntitles"));
        // Four details: the three USD flows and the one EUR flow.
        assertEquals(4, Store.all("mrm_exrate_gap_detail").stream().filter(d -> billId.equals(d.get("srcbill"))).count());
        // USD amounts times the direct rate 7: 100 gives 700, 200 gives 1400 and the outgoing 50
        // gives -350; each parent sums its children.
        assertEquals(List.of("资产 700 1400 0 2100", "存款 700 0 0 700", "应收 0 1400 0 1400", "负债 0 0 -350 -350", "借款 0 0 -350 -350"), report(done));
        List<DynamicObject> rows = done.getModel().getEntryEntity("gapanalysisentity");
        // 应收's parent is 资产's report row.
        assertEquals(rows.get(0).get("id"), rows.get(2).get("pid"));
        // The header is the readable form of the title 1M-3M.
        assertEquals("1个月-3个月", ((EntryGrid) done.getControl("gapanalysisentity")).getColumnProperty("amount2", "header").toString());
        assertTrue(done.isVisible("amount3") && !done.isVisible("amount4"));
    }

    @Test
    void pairWithoutQuoteStopsNamingItAndStoresNothing() {
        // Blanks the quote type of the EUR row.
        Store.get("md_forexquote", in.quote.getPkValue()).getDynamicObjectCollection("entryentity").get(1).set("quotetype", "");
        FormView view = filled();
        assertEquals("货币对“EUR/CNY”在外汇报价“FQ1”中未设置报价方式，请先设置。", failure(view));
        assertTrue(Store.all("mrm_exrate_gap_detail").isEmpty());
    }

    @Test
    void loadingRedrawsTellsOfChangesAndChangesRedraw() {
        Object id = calculated().getModel().getValue("id");
        Store.get("md_forexquote", in.quote.getPkValue()).set("modifytime", ExRateGapFixture.date("2024-02-01"));
        FormView view = open(id);
        // The quote changed after the calculation, so loading shows a tip and still draws the
        // saved result.
        assertEquals(List.of("字段“外汇报价”已发生变动，请重新计算获取最新结果。"), view.getTips());
        assertEquals("资产 700 1400 0 2100", report(view).get(0));
        view.getModel().setValue("amtunit", "1000");
        // A unit of 1000 redraws at once: -350 / 1000 = -0.35.
        assertEquals("负债 0 0 -0.35 -0.35", report(view).get(3));
        view.getModel().setValue("currency", in.eur);
        // EUR 10 at the indirect rate 0.125 is 80, and 80 / 1000 = 0.08.
        assertEquals("资产 0.08 0 0 0.08", report(view).get(0));
        view.getModel().setValue("orgs", new Object[]{ExRateGapFixture.org("O2", in.cny).getPkValue()});
        // Restricting the orgs to O2, which has no flows, empties the report.
        assertTrue(report(view).isEmpty());
        Store.get("mrm_exrate_gap_analysis", id).set("amtcolumntitles", "0D-1M");
        // When the stored titles no longer match the config's three titles, loading asks for a
        // recompute instead.
        assertEquals(List.of("版本升级后，对于历史数据，请重新计算获取报表结果。"), open(id).getTips());
    }

    @Test
    void f7FiltersAndAnalysisObjectBringsItsDraft() {
        DynamicObject plain = save("bos_org_viewschema", "treetype", "01");
        DynamicObject bankroll = save("bos_org_viewschema", "treetype", "15");
        save("bos_org_viewschema", "treetype", "15");
        DynamicObject o2 = ExRateGapFixture.org("O2", in.cny);
        save("bos_org_structure", "view", bankroll, "org", in.org);
        save("bos_org_structure", "view", plain, "org", o2);
        save("mrm_exrate_analysisobj", "number", "A2", "org", 999L);
        FormView view = open(null);
        // A 01 view and a 15 view with an org structure are offered; the second 15 view, which has
        // no structure row, is not.
        assertEquals(ids(List.of(plain, bankroll)), ids(FormView.lookUp(view.openF7("orgview", -1))));
        view.getModel().setValue("orgview", plain);
        // Once a view is chosen, the org F7 offers only the orgs in it.
        assertEquals(ids(List.of(o2)), ids(FormView.lookUp(view.openF7("orgs", -1))));
        // CNY, the report currency, is not offered.
        assertEquals(ids(List.of(in.usd, in.eur)), ids(FormView.lookUp(view.openF7("currency", -1))));
        // A2 belongs to another org and is not offered.
        assertEquals(ids(List.of(in.analysisObj)), ids(FormView.lookUp(view.openF7("currentanalysisobj", -1))));
        view.pickF7("currentanalysisobj", in.analysisObj.getPkValue(), -1);
        assertEquals(in.draft.getPkValue(), pk(view, "draft"));
    }

    @Test
    void viewDetailListsCurrentCurrencyAndQuoteOpensReadOnly() {
        FormView view = calculated();
        view.invokeOperation("viewreportdetail");
        ListShowParameter list = (ListShowParameter) view.getShownForms().get(0);
        // The detail list gets the stored column titles and shows only the three USD details of
        // the current currency.
        assertEquals("0D-1M_1M-3M_3M-", list.getCustomParam("titleStr"));
        assertEquals(3, FormView.lookUp(list).size());
        view.viewF7Detail("forexquote");
        BillShowParameter bill = (BillShowParameter) view.getShownForms().get(1);
        // The quote opens read-only in a new main tab.
        assertEquals(List.of("md_forexquote", OperationStatus.VIEW, ShowType.MainNewTabPage), List.of(bill.getFormId(), bill.getStatus(), bill.getOpenStyle().getShowType()));
    }

    @Test
    void choosingCurrenciesFillsGridsAndRowClickSwitchesCurrency() {
        FormView view = calculated();
        // After calculation the first exposure currency, USD, is selected and current.
        assertArrayEquals(new int[]{0}, ((EntryGrid) view.getControl("charcurentry")).getSelectRows());
        assertEquals(in.usd.getPkValue(), pk(view, "currency"));
        view.rowClick("charcurentry", 1);
        assertEquals(in.eur.getPkValue(), pk(view, "currency"));
        // Clicking EUR in one grid moves the selection in the other and redraws the report for
        // EUR.
        assertArrayEquals(new int[]{1}, ((EntryGrid) view.getControl("excelcurentry")).getSelectRows());
        assertEquals("存款 80 0 0 80", report(view).get(1));
        view.getModel().setValue("mulcurrency", new Object[0]);
        // With no currencies chosen, the no-data panel replaces the report.
        assertTrue(view.isVisible("noreportdatapanel") && !view.isVisible("excelsplitcontainer"));
    }

    @Test
    void exportPerWritesTitlesHeaderRolledUpRowsAndNetGap() throws Exception {
        FormView view = filled();
        view.invokeOperation("exportentryper");
        // Before calculation there is nothing to export, so a tip shows and no confirm is asked.
        assertEquals(List.of("当前敞口币种无数据。"), view.getTips());
        assertTrue(view.getConfirms().isEmpty());
        view.invokeOperation("bar_repricegap");
        view.invokeOperation("exportentryper");
        view.answerConfirm(MessageBoxResult.Yes);
        // Amounts are written as text with two decimals; the net gap row sums the top rows, so the
        // total is 2100 - 350 = 1750.
        assertEquals(List.of("美元", "敞口币种：美元； 金额单位：元", "分析对象：A1  分析对象1； 分析时间点：2024-01-01", "组织视图：； 组织范围：",
                "科目 0天-1个月 1个月-3个月 3个月以上 合计", "资产 700.00 1400.00 0.00 2100.00", "存款 700.00 0.00 0.00 700.00",
                "应收 0.00 1400.00 0.00 1400.00", "负债 0.00 0.00 -350.00 -350.00", "借款 0.00 0.00 -350.00 -350.00",
                "净敞口 700.00 1400.00 -350.00 1750.00"), sheetRows(view, "美元"));
    }

    @Test
    void exportAllWritesASheetPerCurrencyInOrder() throws Exception {
        FormView view = calculated();
        view.invokeOperation("exportentryall");
        // USD and EUR both have data, hence the count of 2.
        assertEquals("共2个敞口币种有数据，点击“确定”开始导出。", view.getConfirms().get(0).message);
        view.answerConfirm(MessageBoxResult.Yes);
        List<String> rows = sheetRows(view, "欧元");
        assertEquals(List.of("美元", "欧元"), rows.subList(0, 2));
        // After the two sheet names and four heading rows, index 7 is 存款 and index 11 the net gap
        // row of the EUR sheet, both carrying EUR's 80.
        assertEquals(List.of("存款 80.00 0.00 0.00 80.00", "净敞口 80.00 0.00 0.00 80.00"), List.of(rows.get(7), rows.get(11)));
    }

    @Test
    void viewAllReportDetailListsEveryChosenCurrency() {
        FormView view = calculated();
        view.invokeOperation("viewrptall");
        // The details of every chosen currency: three USD plus one EUR.
        assertEquals(4, FormView.lookUp((ListShowParameter) view.getShownForms().get(0)).size());
    }

    @Test
    void sectionEndsAreInclusiveAndClosedLastSectionDropsLaterFlows() {
        DynamicObject gbp = ExRateGapFixture.currency("GBP", "英镑");
        for (String[] f : new String[][]{{"1", "2023-12-01"}, {"10", "2024-02-01"}, {"100", "2024-02-02"}, {"1000", "2024-04-01"}, {"10000", "2024-04-02"}}) {
            // GBP flows at rate 1, one at each edge: before the base date, exactly 1M after it, a
            // day later, exactly 3M after it, a day later.
            ExRateGapFixture.cashFlow(in, gbp, f[0], f[1], "存款");
        }
        DynamicObject quote = ExRateGapFixture.forexQuote(new Object[]{gbp, in.cny, "direct", "1"});
        var open = new ExRateGapAnalysisModel(quote, in.analysisObj, in.subjectSystem, in.sectionCfg, in.cny);
        open.analysis_new("mrm", gbp.getPkValue(), "x");
        // Ends are inclusive: 1 and 10 fall in 0D-1M (11), 100 and 1000 in 1M-3M (1100), and 10000
        // after 3M.
        assertEquals(List.of("11", "1100", "10000"), Arrays.stream(open.getResultData().get(leafSubject(1))).map(ExRateGapAnalysisEditTest::text).toList());
        // Without a term 0 the last section is closed.
        var closed = new ExRateGapAnalysisModel(quote, in.analysisObj, in.subjectSystem, ExRateGapFixture.sectionCfg(1, "M", 3, "M"), in.cny);
        closed.analysis_new("mrm", gbp.getPkValue(), "x");
        assertArrayEquals(new String[]{"0D-1M", "1M-3M"}, closed.getTitles());
        // Only four of the five flows get details; the one after 3M is dropped.
        assertEquals(4, closed.getGapAnalysisDetails().size());
    }

    @Test
    void oldSystemMapsBySubjectAndOrgsRestrictTheFlows() {
        Store.clear();
        in = ExRateGapFixture.standard(false);
        var model = new ExRateGapAnalysisModel(in.quote, in.analysisObj, in.subjectSystem, in.sectionCfg, in.cny);
        model.analysis("mrm");
        assertEquals(4, model.getGapAnalysisDetails().size());
        // With leaves mapped by subject, 存款 adds 700 from USD and 80 from EUR to give 780; the CNY
        // flow is not in it.
        assertEquals("780", text(model.getResultData().get(leafSubject(1))[0]));
        model.setOrgIds(List.of(ExRateGapFixture.org("O2", in.cny).getLong("id")));
        model.analysis("mrm");
        // Restricting to O2, which has no flows, leaves no details.
        assertTrue(model.getGapAnalysisDetails().isEmpty());
    }
}
