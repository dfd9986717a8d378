/*
 * Drives the editing form of an exchange-rate repricing gap analysis bill. It narrows the F7 pick
 * lists, runs the calculation when the "bar_repricegap" operation succeeds, and rebuilds the
 * on-screen report from stored detail rows when the bill loads, is saved or has its filters
 * changed. The bill's "id" ties everything together: saveResult stamps it into each detail row's
 * "srcbill", and generateReport reads the results back by it. The column titles are stored in
 * "amtcolumntitles" joined by "_" and split again when the report is drawn. A calculation must
 * therefore have run and been saved before refreshReport can show any data.
 */
package kd.tmc.mrm.formplugin.exrateopen;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.business.service.exrateopen.ExRateGapAnalysisModel;
import kd.tmc.mrm.common.helper.ExRateGapAnalysisHelper;
import kd.tmc.mrm.common.helper.GapAnalysisHelper;
import kd.tmc.mrm.common.helper.OrgHelper;
import kd.tmc.mrm.formplugin.common.ExRateHelper;
import kd.tmc.mrm.formplugin.common.OperationResultHelper;

/**
 * @Description 外汇重定价缺口分析编辑单据
 */
public class ExRateGapAnalysisEdit extends AbstractExRateGapAnalysisEdit implements BeforeF7SelectListener  {
    /**
     * Makes this plugin the F7 select listener on orgs, currency, currentanalysisobj and orgview,
     * so beforeF7Select can add filters to each pick list.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit orgs = this.getView().getControl("orgs");
        orgs.addBeforeF7SelectListener(this);
        BasedataEdit currency = this.getView().getControl("currency");
        currency.addBeforeF7SelectListener(this);
        BasedataEdit analysisObj = this.getView().getControl("currentanalysisobj");
        analysisObj.addBeforeF7SelectListener(this);
        BasedataEdit forexquote = this.getView().getControl("forexquote");
        // Optional skips the hook when the layout has no forexquote control; when it exists, its
        // detail view is redirected by beforeF7ViewDetail.
        Optional.ofNullable(forexquote).ifPresent(c -> c.addBeforeF7ViewDetailListener(this::beforeF7ViewDetail));

        BasedataEdit orgView = this.getView().getControl("orgview");
        orgView.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        // analysis() always writes the titles joined by "_", so a value without "_" is treated as
        // an old result: the report is not drawn and the user is told to recalculate.
        String titleStr = (String) this.getModel().getValue("amtcolumntitles");
        if(!titleStr.contains("_")){
            this.getView().showTipNotification(ResManager.loadKDString("版本升级后，对于历史数据，请重新计算获取报表结果。", "ExRateGapAnalysisEdit_4",
                    "tmc-mrm-formplugin", new Object[0]));
            return;
        }
        refreshReport();
        // Filling the report entries dirties the model, so the flag is cleared to keep a freshly
        // opened bill from counting as modified.
        this.getModel().setDataChanged(false);
        changedPropsTip();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setLocalCurrencyByOrg();
        // A global id is assigned at once so saveResult can stamp detail rows with "srcbill"
        // before the bill has ever been saved.
        long id = DBServiceHelper.genGlobalLongId();
        this.getModel().setValue("id", id);
        // The report panels stay hidden until a calculation has produced results.
        this.getView().setVisible(false, "buttonpanel", "excelsplitcontainer", "charsplitcontainer");
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        setLocalCurrencyByOrg();
        // The copy gets its own id, so recalculating it deletes and rewrites only detail rows
        // carrying that new id.
        long id = DBServiceHelper.genGlobalLongId();
        this.getModel().setValue("id", id);
        this.getView().setVisible(false, "buttonpanel", "excelsplitcontainer", "charsplitcontainer");
    }

    /**
     * Looks up the base accounting info of the selected org and writes its "baseCurrencyID" into
     * reportcurrency; with no org, reportcurrency is left untouched.
     */
    private void setLocalCurrencyByOrg() {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (org != null) {
            Map<String, Long> result = BaseDataServiceHelper.getBaseAccountingInfo(org.getLong("id"));
            Long localCurrencyId = result.get("baseCurrencyID");
            this.getModel().setValue("reportcurrency", localCurrencyId);
        }
    }

    /**
     * Wraps each changed field name in Chinese quotes, editing the list in place, and joins them
     * with "、"; for example, ["A","B"] becomes “A”、“B” in one tip. An empty list shows nothing.
     */
    private void changedPropsTip() {
        List<String> list = ExRateGapAnalysisHelper.getExRateGapChangedProps(this.getModel().getDataEntity());
        if (list.size() > 0) {
            for(int i = 0; i < list.size(); ++i) {
                String prop = list.get(i);
                list.set(i, "“" + prop + "”");
            }

            this.getView().showTipNotification(ResManager.loadKDString("字段%s已发生变动，请重新计算获取最新结果。", "ExRateGapAnalysisEdit_0", "tmc-mrm-formplugin", new Object[]{String.join("、", list)}));
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only amtunit, orgs, orgview and currency redraw the report, and only when validate()
        // passes.
        switch (propertyName){
            case "orgview":
                // Orgs chosen under the previous view are cleared without firing propertyChanged,
                // so the "orgs" case does not run a second refresh.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "orgs", null);
                if (validate()) {
                    refreshReport();
                }
                break;
            case "amtunit":
            case "orgs":
                if (validate()) {
                    refreshReport();
                }
                break;
            case "currentanalysisobj":
                // Choosing an analysis object only copies its draft; it does not redraw the
                // report.
                setDraft();
                break;
            case "currency":
                if (validate()) {
                    refreshReport();
                }
        }
    }

    /**
     * Copies the draft of the selected analysis object into the bill; clearing the analysis object
     * leaves the previous draft value in place.
     */
    private void setDraft() {
        DynamicObject analysisObj=(DynamicObject) this.getModel().getValue("currentanalysisobj");
        if (analysisObj != null) {
            DynamicObject draft = analysisObj.getDynamicObject("draft");
            this.getModel().setValue("draft", draft);
        }
    }

    /**
     * Each case appends a QFilter to the list being opened, so any filters already present still
     * apply.
     */
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String property = evt.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
        switch (property) {
            case "orgview":
                // Collects the ids of the bankroll-type org views the current user is authorized
                // for; ids stays empty when no dataset is returned.
                DataSet ds = OrgHelper.getAuthorizedBankOrgViewDataSet(RequestContext.get().getCurrUserId());
                Set<Long> ids = new HashSet<>(16);
                if (ds != null) {
                    while(ds.hasNext()) {
                        ids.add(ds.next().getLong("id"));
                    }
                    ds.close();
                }

                // Views that are not bankroll-type always pass; bankroll-type views pass only if
                // their id is in the authorized set.
                showParameter.getListFilterParameter().getQFilters().add((new QFilter("treetype", "!=", OrgViewTypeEnum.IS_BANKROLL.getViewType())).or((new QFilter("treetype", "=", OrgViewTypeEnum.IS_BANKROLL.getViewType())).and("id", "in", ids)));
                break;
            case "orgs":
                //组织
                String appId = this.getView().getFormShowParameter().getAppId();
                DynamicObject orgView = (DynamicObject)this.getModel().getValue("orgview");
                // Limits orgs to those permitted under the chosen org view for this app and
                // entity; a null result adds no filter.
                List<Long> orgIds = OrgHelper.getPermOrgIds(orgView, null, null, appId, "mrm_exrate_gap_analysis");
                if (orgIds != null) {
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgIds));
                }
                break;
            case "currency":
                DynamicObject reportCurrency = (DynamicObject)this.getModel().getValue("reportcurrency");
                if (reportCurrency != null) {
                    // The report currency is removed from the list, so the analysed currency
                    // always differs from it.
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "!=", reportCurrency.getPkValue()));
                }
                break;
            case "currentanalysisobj":
                //组织
                List<Long> bankrollOrgIds = OrgHelper.getPermOrgIds(null, null, OrgViewTypeEnum.IS_BANKROLL.getViewType(), this.getView().getFormShowParameter().getServiceAppId(), "mrm_exrate_analysisobj");
                if (bankrollOrgIds != null) {
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("org", "in", bankrollOrgIds));
                }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // Recalculation runs only after the operation succeeded. Each check throws at the first
        // empty field, so this order decides which missing field is reported.
        if ("bar_repricegap".equals(key) && e.getOperationResult().isSuccess()) {
            this.validateMustInput("billno");
            if (EmptyUtil.isEmpty(this.getModel().getValue("reportcurrency"))) {
                this.validateMustInput("org");
                DynamicObject org = (DynamicObject)this.getModel().getValue("org");
                // An empty report currency is reported with the org's name, since
                // afterCreateNewData and afterCopyData fill it from that org's base currency.
                throw new KDBizException(ResManager.loadKDString("本位币为空，“%s”无法找到对应的本位币。", "ExRateGapAnalysisEdit_3", "tmc-mrm-formplugin", new Object[]{org.get("name")}));
            }

            this.validateMustInput("forexquote");
            this.validateMustInput("subjectsystem");
            this.validateMustInput("sectioncfg");
            this.validateMustInput("currentanalysisobj");
            this.validateMustInput("amtunit");
            this.validateMustInput("currency");
            // Re-reads the draft from the current analysis object before analysis records its
            // modify time.
            setDraft();
            analysis();
        }

        if ("save".equals(key) && e.getOperationResult().isSuccess()) {
            // After a save, the report is rebuilt from the stored detail rows and the view is
            // refreshed to show the new entries.
            refreshReport();
            this.getView().updateView();
        }

        if ("viewreportdetail".equals(key) && e.getOperationResult().isSuccess()) {
            DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
            if (currency != null) {
                // The detail list is filtered to cash flows in the selected currency; with no
                // currency, nothing is shown.
                QFilter qFilter = new QFilter("cashFlowCurrency", "=", currency.getPkValue());
                ExRateGapAnalysisHelper.showExRateGapDetailList(this.getView(), qFilter);
            }
        }

    }

    private boolean validate() {
        // True only when both amtunit and currency are filled; every automatic redraw is gated on
        // this.
        return !EmptyUtil.isAnyoneEmpty(new Object[]{this.getModel().getValue("amtunit"), this.getModel().getValue("currency")});
    }

    private void validateMustInput(String key) {
        if (EmptyUtil.isEmpty(this.getModel().getValue(key))) {
            // The message names the field by its localized display name rather than its key.
            throw new KDBizException(ResManager.loadKDString("请先录入“%s”。", "ExRateGapAnalysisEdit_1", "tmc-mrm-formplugin", new Object[]{this.getModel().getProperty(key).getDisplayName().getLocaleValue()}));
        }
    }

    private void analysis() {
        // The entry currency is set to the report currency before the calculation.
        this.getModel().setValue("entrycurrency", this.getModel().getValue("reportcurrency"));

        // The subject system is reloaded from cache by its pk so the model gets the full object,
        // not just the form's reference.
        DynamicObject subjectSystem = BusinessDataServiceHelper.loadSingleFromCache(((DynamicObject)this.getModel().getValue("subjectsystem")).getPkValue(), "mrm_subject_system");
        setObjModifyTime();
        ExRateGapAnalysisModel gapAnalysisModel = new ExRateGapAnalysisModel((DynamicObject)this.getModel().getValue("forexquote"), (DynamicObject)this.getModel().getValue("currentanalysisobj"), subjectSystem, (DynamicObject)this.getModel().getValue("sectioncfg"), (DynamicObject)this.getModel().getValue("reportcurrency"));
        // judgeIsNew picks which calculation runs: analysis_new also takes the entity key, while
        // analysis takes only the app id.
        boolean isNew = GapAnalysisHelper.judgeIsNew(subjectSystem);
        if (isNew) {
            gapAnalysisModel.analysis_new(this.getView().getFormShowParameter().getAppId(),"mrm_exrate_gap_analysis");
        } else {
            gapAnalysisModel.analysis(this.getView().getFormShowParameter().getAppId());
        }

        Set<String> tipPairs = gapAnalysisModel.getTipPairs();
        if (!EmptyUtil.isEmpty(tipPairs)) {
            // If any currency pair has no quote method set in the chosen forex quote, the pairs
            // are listed joined by "、" together with the quote's number, and nothing is saved.
            throw new KDBizException(String.format(ResManager.loadKDString("货币对“%1$s”在外汇报价“%2$s”中未设置报价方式，请先设置。", "GapAnalysisModel_5", "tmc-mrm-business", new Object[0]), String.join("、", tipPairs), ((DynamicObject)this.getModel().getValue("forexquote")).getString("number")));
        } else {
            // Titles are joined with "_"; for example, ["A","B","C"] becomes "A_B_C", which
            // generateReport later splits back into three columns.
            this.getModel().setValue("amtcolumntitles", String.join("_", gapAnalysisModel.getTitles()));
            saveResult(gapAnalysisModel);
        }
    }

    /**
     * Records the modifytime of each input object on the bill at calculation time. The draft time
     * is written only when a draft exists; otherwise the earlier value stays.
     */
    private void setObjModifyTime() {
        this.getModel().setValue("forexquotetime", ((DynamicObject)this.getModel().getValue("forexquote")).get("modifytime"));
        this.getModel().setValue("subjectsystemtime", ((DynamicObject)this.getModel().getValue("subjectsystem")).get("modifytime"));
        this.getModel().setValue("sectioncfgtime", ((DynamicObject)this.getModel().getValue("sectioncfg")).get("modifytime"));
        this.getModel().setValue("currentanalysisobjtime", ((DynamicObject)this.getModel().getValue("currentanalysisobj")).get("modifytime"));
        DynamicObject draft =  (DynamicObject)this.getModel().getValue("draft");
        if (draft != null){
            this.getModel().setValue("draftmodifytime", draft.getDate("modifytime"));
        }
    }

    private void saveResult(ExRateGapAnalysisModel gapAnalysisModel) {
        // The model's detail map values become an array, and each row is stamped with this bill's
        // id as "srcbill".
        DynamicObject[] gapAnalysisQingDataBills = gapAnalysisModel.getGapAnalysisDetails().values().stream().toArray(DynamicObject[]::new);
        for (DynamicObject gapAnalysisQingDataBill : gapAnalysisQingDataBills) {
            gapAnalysisQingDataBill.set("srcbill", this.getModel().getValue("id"));
        }

        // Deleting the old details, saving the new ones and invoking the bill's save run in a new
        // transaction. Any exception marks it for rollback, so a failed save also undoes the
        // detail rows written here.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                if (EmptyUtil.isNoEmpty(this.getModel().getValue("id"))) {
                    DeleteServiceHelper.delete("mrm_exrate_gap_detail", new QFilter[]{new QFilter("srcbill", "=", this.getModel().getValue("id"))});
                }
                SaveServiceHelper.save(gapAnalysisQingDataBills);
                OperationResult saveOpResult = this.getView().invokeOperation("save");
                if (!saveOpResult.isSuccess()) {
                    StringBuilder errorMsg = OperationResultHelper.getErrorMsg(saveOpResult);
                    // A failed bill save is turned into an exception carrying the collected error
                    // messages, which triggers the rollback above.
                    throw new KDBizException(errorMsg.toString());
                }
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        }

    }

    private void refreshReport() {
        // Nothing is drawn while the bill is shown in add-new status.
        if (BillOperationStatus.ADDNEW == ((BillShowParameter)this.getView().getFormShowParameter()).getBillStatus()) {
            return;
        }

        ExRateHelper.setControlVisible(this.getView(), this.getModel());
        boolean isExistData = this.generateReport();
        // With no result data, only the "no data" panel shows; otherwise the report panels show
        // and it is hidden.
        this.getView().setVisible(!isExistData, "nochartdatapanel1");
        this.getView().setVisible(isExistData, "flexpanelap4", "flexpanelap41", "flexpanelap42");
    }

    private boolean generateReport() {
        // The model is rebuilt from the stored bill by pk, so the report reflects saved data
        // rather than unsaved edits.
        ExRateGapAnalysisModel gapAnalysisModel = new ExRateGapAnalysisModel(this.getModel().getDataEntity().getPkValue());
        DynamicObject subjectSystem = gapAnalysisModel.getSubjectSystem();
        DynamicObject orgView = (DynamicObject)this.getModel().getValue("orgview");

        DynamicObjectCollection orgCol = (DynamicObjectCollection)this.getModel().getValue("orgs");
        String appId = this.getView().getFormShowParameter().getAppId();
        // Permitted org ids combine the org view, the selected orgs and the org function
        // configured on the orgs control.
        List<Long> orgIds = OrgHelper.getPermOrgIds(orgView, orgCol, ((MulBasedataProp)((MulBasedataEdit)this.getView().getControl("orgs")).getProperty()).getOrgFunc(), appId, "mrm_exrate_gap_analysis");

        // The set holds at most one id, that of the selected currency; it stays empty when none is
        // chosen.
        Set<Long> currencyIdSet = new HashSet<>();
        DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
        if (currency != null) {
            currencyIdSet.add(currency.getLong("id"));
        }

        boolean isNew = GapAnalysisHelper.judgeIsNew(subjectSystem);
        boolean isExistData = gapAnalysisModel.queryResult(currencyIdSet, orgIds, this.getModel().getValue("id"), isNew);
        if (isExistData) {
            // amtunit is held as a string and parsed as a divisor-style unit; for example, "10000"
            // becomes BigDecimal 10000 for the drawn amounts.
            BigDecimal amtUnit = new BigDecimal((String)this.getModel().getValue("amtunit"));
            String[] titles = ((String)this.getModel().getValue("amtcolumntitles")).split("_");
            this.generateReport(gapAnalysisModel, subjectSystem, amtUnit, titles);
        } else {
            // With no matching results, the old report rows are removed so stale figures are not
            // displayed.
            this.getModel().deleteEntryData("gapanalysisentity");
        }

        // Filling or clearing the entries marks the model dirty, so the flag is reset afterwards.
        this.getModel().setDataChanged(false);

        return isExistData;
    }

    private void beforeF7ViewDetail(BeforeF7ViewDetailEvent event) {
        Object pkId = event.getPkId();
        BasedataEdit source = (BasedataEdit)event.getSource();
        String key = source.getKey();
        if ("forexquote".equals(key)) {
            // The default detail view is cancelled and the forex quote bill is opened read-only in
            // a new main tab for the same pk.
            event.setCancel(true);
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("md_forexquote");
            billShowParameter.setPkId(pkId);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(billShowParameter);
        }
    }
}
