/*
 * Edit plugin for the exchange rate draft configuration, whose entryentity rows each pair a data
 * source bill with a conversion rule id and its display text. On load, ruletext is refilled from
 * each rule's name, and after a save, rules that have become disabled are cleared. draftview
 * checks that every row has a rule, generates an example draft and opens its data list.
 * select_rule opens a modal picker whose close callback writes ruleid and ruletext back to the
 * focused row. saveconfig asks for confirmation before a new config is saved while enabled configs
 * exist. Changing a row's source resets its rule fields, and the source lookup hides sources
 * already used by other rows.
 */
package kd.tmc.mrm.formplugin.draft;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.mrm.common.enums.BizSrcTypeEnum;
import kd.tmc.mrm.common.helper.RateDraftHelper;

/**
 * @Description 汇率底稿配置表单插件
 *
 */
public class ExRateDraftConfigEdit extends AbstractTmcBillEdit implements BeforeF7SelectListener {

    /**
     * Form id of the conversion rule designer opened by showRuleForm.
     */
    private static final String BOTP_CONVERTRULE = "botp_convertrule";
    /**
     * Callback id that links the confirm shown for saveconfig to its branch in confirmCallBack.
     */
    private static final String EXRATECONFIG_SAVE_CONFIRM = "exrateconfig_save_confirm";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("ruletext");
        BasedataEdit basedataEdit = (BasedataEdit)getView().getControl("sourcebill");
        // The plugin registers itself as the F7 listener so that beforeF7Select can narrow the
        // sourcebill lookup.
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // ruletext is refilled on every load from each rule's current localized name; calling
        // setDataChanged(false) afterwards keeps these writes from marking the form as modified.
        getModel().beginInit();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entryEntity.size(); i++) {
            String ruleId = entryEntity.get(i).getString("ruleid");
            if (!EmptyUtil.isEmpty(ruleId)) {
                ConvertRuleElement convertRuleElement = ConvertMetaServiceHelper.loadRule(ruleId);
                // A rule id that no longer loads leaves that row's text as it was.
                if (convertRuleElement != null) {
                    String localeValue = convertRuleElement.getName().getLocaleValue();
                    getModel().setValue("ruletext", localeValue, i);
                }
            }
        }
        getModel().endInit();
        getModel().setDataChanged(false);
        getView().updateView("entryentity");
    }
    /**
     * 操作事件监听
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        if ("save".equalsIgnoreCase(key) && args.getOperationResult().isSuccess()) {
            // 如果规则被禁用，更新分录规则字段为空
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dynamicObject = entryEntity.get(i);
                String ruleId = dynamicObject.getString("ruleid");
                if (EmptyUtil.isNotEmpty(ruleId)) {
                    // One rule lookup is made per row that has a rule id; rules that fail to load
                    // are left untouched, and only those that load but are disabled get cleared.
                    ConvertRuleElement convertRuleElement = ConvertMetaServiceHelper.loadRule(ruleId);
                    if (convertRuleElement != null && !convertRuleElement.isEnabled()) {
                        TmcViewInputHelper.clearValWithoutPropChgEvt(getView(), getModel(), i, "ruleid", "ruletext");
                    }
                }
            }
        }

        // 能够成功生成草稿数据实例时，打开草稿数据样例页面
        if ("draftview".equals(key) && args.getOperationResult().isSuccess()) {
            // 判断分录规则必录
            for (int i = 0; i < getModel().getEntryRowCount("entryentity"); i++) {
                // Rows are checked in order, and the first row without a rule stops the operation;
                // the message shows the 1-based row number, for example index 2 reports row 3.
                DynamicObject row = getModel().getEntryRowEntity("entryentity", i);
                if (EmptyUtil.isEmpty(row.get("ruleid"))) {
                    getView().showTipNotification(ResManager.loadKDString("维度配置第%s行未选择匹配规则。", "DraftConfigEdit_6",
                            "tmc-mrm-formplugin", new Object[] {i + 1}));
                    return;
                }
            }

            // 调用草稿数据实例化逻辑
            Map<String, Object> map = RateDraftHelper.genExRateDraftDataExample(getModel().getDataEntity());
            // The helper returns a map: a non-empty "error" string is shown and wins; otherwise
            // "rateDraftId" identifies the generated draft that the data list is filtered to.
            String error = (String)map.get("error");
            Long rateDraftId = (Long)map.get("rateDraftId");
            if (EmptyUtil.isNoEmpty(error)) {
                getView().showTipNotification(error);
            } else {
                ListShowParameter param =
                        (ListShowParameter)ShowFormHelper.createShowListForm("mrm_exrate_draft_data", true, 0, false);
                QFilter qFilter = new QFilter("exratedraft", "=", rateDraftId);
                ListFilterParameter filterParameter = new ListFilterParameter();
                filterParameter.setFilter(qFilter);
                param.setListFilterParameter(filterParameter);
                param.setCustomParam("draftview", "draftview");
                // The list is opened with the draftview custom parameter and with its filter panel
                // hidden, so only the generated draft's rows are listed.
                param.setShowFilter(false);
                getView().showForm(param);
            }
        }
        //调用匹配规则选择界面
        if ("select_rule".equals(key)) {
            // Works on the focused entry row, and both sourcebill and ruleid are read from that
            // row.
            int index = getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject sourceBill = (DynamicObject) getModel().getValue("sourcebill", index);
            String ruleId = (String) getModel().getValue("ruleid", index);
            //数据源必须有值
            if (EmptyUtil.isEmpty(sourceBill)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择“%s”。","ExRateDraftConfigEdit_2","tmc-mrm-formplugin",
                        new Object[]{getModel().getProperty("sourcebill").getDisplayName().getLocaleValue()}));
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("mrm_ruleselect");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The helper provides both "number" and "baseDataNumber" for the source; the picker
            // receives both, while config_rule passes only baseDataNumber.
            Map<String, String> sourceBillNumber = RateDraftHelper.getSourceBillNumber(sourceBill);
            //来源单据编码
            showParameter.setCustomParam("sourceEntityNumber", sourceBillNumber.get("number"));
            //来源单据基础编码
            showParameter.setCustomParam("sourceBotpEntityNumber", sourceBillNumber.get("baseDataNumber"));
            //目标单据编码
            showParameter.setCustomParam("targetEntityNumber", "mrm_exrate_draft_data");
            //规则ID
            showParameter.setCustomParam("ruleid", ruleId);
            //预置条件
            boolean preset = (boolean) getModel().getValue("preset");
            // preset is sent to the picker only when true; when false the parameter is absent.
            if(preset){
                showParameter.setCustomParam("preset", true);
            }
            // The callback id "ruletext" is the one closedCallBack matches before writing the
            // returned ruleid and ruletext.
            showParameter.setCloseCallBack(new CloseCallBack(this,"ruletext"));
            getView().showForm(showParameter);

        }

        //调用匹配规则设置界面
        if ("config_rule".equals(key)) {
            int index = getModel().getEntryCurrentRowIndex("entryentity");
            // Same source-required guard and message as select_rule.
            if (EmptyUtil.isEmpty(getModel().getValue("sourcebill", index))) {
                getView().showTipNotification(ResManager.loadKDString("请先选择“%s”。","ExRateDraftConfigEdit_2","tmc-mrm-formplugin",
                        new Object[]{getModel().getProperty("sourcebill").getDisplayName().getLocaleValue()}));
                return;
            }
            DynamicObject sourceBill = (DynamicObject)getModel().getValue("sourcebill", index);
            String ruleId = (String)getModel().getValue("ruleid", index);
            Map<String, String> sourceBillNumber = RateDraftHelper.getSourceBillNumber(sourceBill);
            // The target is always mrm_exrate_draft_data, the same target entity the picker
            // receives.
            showRuleForm(sourceBillNumber.get("baseDataNumber"),"mrm_exrate_draft_data", ruleId);
        }

        //保存配置事件
        if ("saveconfig".equals(key) && args.getOperationResult().isSuccess()) {
            // The page's show status decides the path: only ADDNEW can trigger the confirmation,
            // and every other status saves at once.
            OperationStatus status = getView().getFormShowParameter().getShowParameter().getStatus();
            // 新增保存需要给出提示
            if (OperationStatus.ADDNEW == status) {
                // 当前页面需要提示，是否保存
                QFilter filter = new QFilter("enable", "=", true);
                // Every enabled configuration is queried, and their numbers are joined with commas
                // into the message, for example two configs give "C1,C2".
                DynamicObjectCollection enabledConfigs =
                        QueryServiceHelper.query("mrm_exrate_draft_cfg", "number", filter.toArray());
                String numbers = enabledConfigs.stream()
                        .map(e -> e.getString("number"))
                        .collect(Collectors.joining(","));
                if (EmptyUtil.isNotEmpty(numbers)) {
                    getView().showConfirm(String.format(ResManager.loadKDString("存在已启用的“%s”底稿配置，系统将禁用后再保存，是否继续？", "DraftConfigEdit_1",
                            "tmc-mrm-formplugin", new Object[] {}), numbers), MessageBoxOptions.YesNo,
                            ConfirmTypes.Default, new ConfirmCallBackListener(EXRATECONFIG_SAVE_CONFIRM, this));
                } else {
                    // With no enabled configs, save runs immediately with an empty option.
                    OperateOption option = OperateOption.create();
                    getView().invokeOperation("save", option);
                }
            } else {
                OperateOption option = OperateOption.create();
                getView().invokeOperation("save", option);
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (EXRATECONFIG_SAVE_CONFIRM.equals(callBackId)) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                OperateOption option = OperateOption.create();
                // Only a Yes answer saves, with operateStatus set to addnew; No leaves the
                // configuration unsaved.
                option.setVariableValue("operateStatus", "addnew");
                getView().invokeOperation("save", option);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change entry is read, so rowIndex is that of the first changed row.
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        int rowIndex = changeData[0].getRowIndex();
        //匹配规则文本
        if ("ruletext".equals(name)) {
            //清空规则为空删除规则ID
            if (EmptyUtil.isEmpty(newValue)) {
                // Clearing the text also removes the id, so a row never keeps a rule it no longer
                // displays.
                getModel().setValue("ruleid", null, rowIndex);
            }
        }
        //数据源
        if ("sourcebill".equals(name)) {
            //清空匹配规则
            getModel().setValue("ruleid", null, rowIndex);
            getModel().setValue("ruletext", null, rowIndex);
        }
    }

    /**
     * 调用匹配规则设置
     */
    private void showRuleForm(String sourceBill, String targetBill, Object ruleId) {
        // A blank source or target returns silently, with no message.
        if ((StringUtils.isBlank(sourceBill)) || (StringUtils.isBlank(targetBill))) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(BOTP_CONVERTRULE);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("SourceBill", sourceBill);
        showParameter.setCustomParam("TargetBill", targetBill);
        showParameter.setCustomParam("ruleId", ruleId);
        // closedCallBack acts only on the "ruletext" id, so a return under this id changes no
        // field.
        showParameter.setCloseCallBack(new CloseCallBack(this,"ruleid"));
        // checkRightAppId passes this form's app id to the designer.
        showParameter.getCustomParams().put("checkRightAppId", getView().getFormShowParameter().getAppId());
        getView().showForm(showParameter);
    }


    /**
     * 数据源F7过滤：只列出汇率类型、非外部来源且未被其他分录选用的数据源
     * @param event
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        if ("sourcebill".equals(fieldKey)) {
            ListShowParameter listShowParameter = (ListShowParameter)event.getFormShowParameter();
            // Only sources of type exrate whose bizsrctype is not OUTER are offered.
            QFilter filter = new QFilter("type", "in", "exrate");
            filter.and("bizsrctype", "!=", BizSrcTypeEnum.OUTER.getValue());
            DynamicObjectCollection entities = getModel().getEntryEntity("entryentity");
            int currIdx = getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject sourceBill = (DynamicObject)getModel().getValue("sourcebill", currIdx);
            if (EmptyUtil.isNoEmpty(entities)) {
                List<Long> ids = new ArrayList<>(entities.size());
                for (DynamicObject row : entities) {
                    DynamicObject bill = row.getDynamicObject("sourcebill");
                    // Sources on other rows are excluded, but the focused row's own source stays
                    // selectable; for example, with rows A, B and C and row B focused, only A's
                    // and C's ids are excluded. Ids are compared as strings.
                    if (bill != null && (sourceBill == null || !Objects.equals(sourceBill.getString("id"), bill.getString("id")))) {
                        ids.add(bill.getLong("id"));
                    }
                }

                // When no other row has a source, no "not in" clause is added.
                if (EmptyUtil.isNoEmpty(ids)) {
                    filter.and("id", "not in", ids);
                }
            }
            listShowParameter.setCaption(ResManager.loadKDString("数据源", "ExRateDraftConfigEdit_4",
                    "tmc-mrm-formplugin", new Object[] {}));
            // The filter is appended to the list's existing filters rather than replacing them.
            listShowParameter.getListFilterParameter().getQFilters().add(filter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object rtn = e.getReturnData();
        // Null return data, for example when the picker is closed without a choice, leaves the row
        // unchanged.
        if (rtn != null) {
            if ("ruletext".equals(e.getActionId())) {
                // The row index is read when the picker closes, so the values go to whichever row
                // is focused at that moment.
                int index = this.getModel().getEntryCurrentRowIndex("entryentity");
                Map<String, String> map = (Map) rtn;
                this.getModel().setValue("ruleid", map.get("ruleid"), index);
                this.getModel().setValue("ruletext", map.get("ruletext"), index);
            }
        }
    }
}
