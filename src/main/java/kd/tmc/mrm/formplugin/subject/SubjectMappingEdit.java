/*
 * Form plugin for the mapping dialog: before binding, it resets the filter grid "ffiltergrid" to
 * an empty condition against the draft-data entity chosen by the "risktype" custom parameter, then
 * restores any saved condition passed in "formula". The plugin also listens to the grid's F7
 * lookups. Bill-type lookups are narrowed to the source bills of enabled data sources of the same
 * risk type. Bank-account lookups are narrowed to accounts of organisations the current user is
 * authorised for. The risk type is read from the show parameters each time rather than cached.
 */
package kd.tmc.mrm.formplugin.subject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: *风险分析管理模块*，对原始单数据源中的字段与风险分析管理模块人有的字段信息进行映射。表单插件
 */
public class SubjectMappingEdit extends AbstractBasePlugIn implements BeforeFilterF7SelectListener {

    /**
     * Static list shared by every instance, filled once by the static block and handed to each
     * grid in initFilterControl as its field keys.
     */
    private static List<String> filterFieldKeys = new ArrayList<>();

    static {
        filterFieldKeys.add("billtype.name");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here, before binding, is what routes the grid's F7 events to beforeF7Select.
        FilterGrid filterGrid = this.getView().getControl("ffiltergrid");
        filterGrid.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e){
        //初始化控件
        initFilterControl();
        // "formula" carries a serialized FilterCondition JSON from the opener; when it is empty
        // the grid keeps the blank condition set just before, so initFilterControl must run first
        // or it would wipe the restored value.
        String mapping = (String)this.getView().getFormShowParameter().getCustomParam("formula");
        if (EmptyUtil.isNotEmpty(mapping)){
            //初始化筛选数据
            initCondition(mapping);
        }
    }



    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent e){
            //原始单类型名称只允许利率风险原始单据或外汇风险原始单据
        if (e.getFieldName().startsWith("billtype")){
            // Same risk type value that getEntityNumber uses, so lookups and grid entity stay
            // consistent.
            String risktype = (String)this.getView().getFormShowParameter().getCustomParam("risktype");
            List<String> alltypes = getBillTypeListByRiskType(risktype);
            // Numbers come straight from the data-source query; if several enabled data sources
            // point at the same bill, the number appears more than once in the list.
            e.addCustomQFilter(new QFilter("number", "in", alltypes.toArray(new String[0])));
        }
        //银行账号
        else if (e.getFieldName().startsWith("bankaccount")){
            String appId = this.getView().getFormShowParameter().getAppId();
            // Authorisation is checked for the current user, the form's app and the draft-data
            // entity derived from the risk type.
            List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgIdList(
                    RequestContext.get().getCurrUserId(), appId, this.getEntityNumber(), "47150e89000000ac");
            // When the helper returns null, no account filter is added here and the lookup opens
            // with only its own filters.
            if (null != orgIds) {
                QFilter acctFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", orgIds, true);
                e.addCustomQFilter(acctFilter);
            }
        }
    }

    /**
     * @description: 初始化筛选控件的表达式
     * @return : void
     */
    private void initCondition(String mapping){
        if (EmptyUtil.isNoEmpty(mapping)){
            FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(mapping, FilterCondition.class);
            // A condition that parses but has no filter rows is not applied, leaving the empty
            // condition from initFilterControl in place.
            if (filterCondition!=null&&filterCondition.getFilterRow().size() > 0){
                FilterGrid filterControl = this.getView().getControl("ffiltergrid");
                filterControl.SetValue(filterCondition);
            }
        }
    }

    /**
     * @description: 初始化市场数据的公式-使其满足筛选控件的数据类型
     * @return : void
     */
    private void initFilterControl(){
        FilterGrid filterGrid = this.getView().getControl("ffiltergrid");
        // The entity number must be set before the value so the grid resolves field keys against
        // the right entity.
        filterGrid.setEntityNumber(this.getEntityNumber());
        filterGrid.SetValue(new FilterCondition());
        filterGrid.setFilterFieldKeys(filterFieldKeys);
        this.getView().updateView("ffiltergrid");
    }

    /**
     * @description: 原始单及明细标识
     * @return : java.lang.String
     */
    private String getEntityNumber(){
        String risktype = (String)this.getView().getFormShowParameter().getCustomParam("risktype");
        // "rate" and "exrate" are the only recognised values; anything else yields null.
        if ("rate".equals(risktype)){
            return "mrm_rate_draft_data";
        }
        else if ("exrate".equals(risktype)){
            return "mrm_exrate_draft_data";
        }
        return null;
    }


    /**
     * @description: 根据选择的风险类型获取此风险类型下数据源中配置的单据类型
     * @return : java.util.List<java.lang.String>
     */
    private List<String> getBillTypeListByRiskType(String risktype){
        List<String> types = new ArrayList<>(10);
        // Only data sources with enable "1" and a type equal to the risk type are read.
        QFilter qf = new QFilter("enable", "=", "1");
        qf.and("type", "=", risktype);
        // Each returned row carries one source bill number; an empty result gives an empty list.
        DynamicObjectCollection col = QueryServiceHelper.query("mrm_draft_datasource", "sourcebill.number", qf.toArray());
        for (DynamicObject ob: col){
            types.add(ob.getString("sourcebill.number"));
        }
        return types;
    }


}
