package kd.tmc.mrm.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 外汇敞口分析帮助类
 */
public class ExRateGapAnalysisHelper {
    /** Each input of the calculation and the field keeping its modify time at calculation. */
    private static final String[][] INPUT_TIMES = {{"forexquote", "forexquotetime"}, {"subjectsystem", "subjectsystemtime"},
            {"sectioncfg", "sectioncfgtime"}, {"currentanalysisobj", "currentanalysisobjtime"}, {"draft", "draftmodifytime"}};

    /**
     * The captions of the inputs whose modify time differs from the one kept on the bill.
     */
    public static List<String> getExRateGapChangedProps(DynamicObject bill) {
        List<String> props = new ArrayList<>();
        for (String[] input : INPUT_TIMES) {
            DynamicObject obj = bill.getDynamicObject(input[0]);
            if (obj != null && !Objects.equals(obj.getDate("modifytime"), bill.getDate(input[1]))) {
                props.add(bill.getDataEntityType().getProperty(input[0]).getDisplayName().getLocaleValue());
            }
        }
        return props;
    }

    /**
     * Opens the gap detail list of the view's bill and permitted orgs, narrowed by the filter,
     * passing the section titles as titleStr.
     */
    public static void showExRateGapDetailList(IFormView view, QFilter filter) {
        IDataModel model = view.getModel();
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("mrm_exrate_gap_detail");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("titleStr", model.getValue("amtcolumntitles"));
        List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
        filters.add(new QFilter("srcbill", "=", model.getValue("id")));
        filters.add(filter);
        String orgFunc = ((MulBasedataProp) model.getProperty("orgs")).getOrgFunc();
        List<Long> orgIds = OrgHelper.getPermOrgIds((DynamicObject) model.getValue("orgview"), (DynamicObjectCollection) model.getValue("orgs"),
                orgFunc, view.getFormShowParameter().getAppId(), "mrm_exrate_gap_analysis");
        if (orgIds != null) {
            filters.add(new QFilter("org", "in", orgIds));
        }
        view.showForm(showParameter);
    }
}
