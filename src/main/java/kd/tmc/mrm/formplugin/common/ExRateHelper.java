/*
 * Builds the per-currency detail entries of the exchange exposure analysis form and switches its
 * panels between an empty state and a data state. Both paths start from the form's "mulcurrency"
 * multi-select value. setExGapCurrEntryAll rebuilds two entries with one row per selected
 * currency. setControlVisible first resolves the permitted org ids, then queries
 * mrm_exrate_gap_detail rows for this form's id, the selected currencies and those orgs, and shows
 * panels according to whether any rows came back.
 */
package kd.tmc.mrm.formplugin.common;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.helper.OrgHelper;

/**
 * 外汇敞口分析帮助类
 *
 */
public class ExRateHelper {
    /**
     * 敞口分析创建entryName的多币种明细分录
     * @param model
     * @param view
     * @param entryName
     * @param currBasedataProp
     */
    public static void setExGapCurrEntry(AbstractFormDataModel model, IFormView view, String entryName, String currBasedataProp) {
        // Each row of the multi-select collection holds a selected currency id in fbasedataid_id,
        // and one entry row is created per selection, in selection order.
        DynamicObjectCollection currencyCols = (DynamicObjectCollection) model.getValue("mulcurrency");
        model.beginInit();
        // Old rows are removed before the batch create, so repeated rebuilds never stack
        // duplicates; an empty selection leaves the entry with no rows.
        model.deleteEntryData(entryName);
        TableValueSetter vs = new TableValueSetter();
        vs.addField(currBasedataProp);
        for (DynamicObject curRow : currencyCols) {
            vs.addRow(curRow.getLong("fbasedataid_id"));
        }
        model.batchCreateNewEntryRow(entryName, vs);
        model.endInit();
        // The model changes run between beginInit and endInit, and updateView then pushes the
        // rebuilt entry to the client.
        view.updateView(entryName);
    }

    /**
     * 敞口分析创建所有的多币种明细分录
     * @param model
     * @param view
     */
    public static void setExGapCurrEntryAll(AbstractFormDataModel model, IFormView view) {
        // Both entries are built from the same selection, so they always have the same number of
        // rows.
        setExGapCurrEntry(model, view, "excelcurentry", "percurrency");
        setExGapCurrEntry(model, view, "charcurentry", "charcurrency");
    }

    /**
     * 获取外汇敞口区间明细数据
     * @param srcBillId
     * @param currencyIdList
     * @param orgIds
     * @return
     */
    public static DynamicObjectCollection getExGapAnalysisData(Object srcBillId, List<Long> currencyIdList, List<Long> orgIds) {
        QFilter qFilter = new QFilter("srcBill", "=", srcBillId);
        qFilter.and(new QFilter("cashflowcurrency", "in", currencyIdList));
        // A null org list drops the org condition entirely; a non-null list, even an empty one, is
        // applied as an "in" filter.
        if (null != orgIds) {
            qFilter.and(new QFilter("org", "in", orgIds));
        }
        // Only the cashflowcurrency column is fetched; the caller here just tests whether any row
        // exists.
        return QueryServiceHelper.query("mrm_exrate_gap_detail", "cashflowcurrency", new QFilter[]{qFilter});
    }

    /**
     * 获取有权限的组织ID列表
     * @param view
     * @param model
     * @return
     */
    public static List<Long> getPermOrgList(IFormView view, IDataModel model) {
        DynamicObject orgView = (DynamicObject) model.getValue("orgview");
        DynamicObjectCollection orgCol = (DynamicObjectCollection) model.getValue("orgs");
        String appId = view.getFormShowParameter().getAppId();

        // The org function comes from the "orgs" control's property, so that control must be a
        // MulBasedataEdit or the cast fails.
        return OrgHelper.getPermOrgIds(orgView, orgCol, ((MulBasedataProp) ((MulBasedataEdit) view.getControl("orgs")).getProperty()).getOrgFunc(), appId, "mrm_exrate_gap_analysis");
    }

    public static void setControlVisible(IFormView view, IDataModel model) {
        List<Long> orgIds = getPermOrgList(view, model);
        DynamicObjectCollection mulCurrencyCol = (DynamicObjectCollection) model.getValue("mulcurrency");
        // Reads the same currency ids as setExGapCurrEntry, but through the fbasedataid object's
        // id.
        List<Long> currencyIdList = mulCurrencyCol.stream().map(r -> r.getDynamicObject("fbasedataid")).map(r -> r.getLong("id")).collect(Collectors.toList());
        DynamicObjectCollection gapDtlCols = getExGapAnalysisData(model.getValue("id"), currencyIdList, orgIds);
        view.setVisible(EmptyUtil.isEmpty(gapDtlCols), new String[] { "nochartdatapanel", "noreportdatapanel" });
        view.setVisible(!EmptyUtil.isEmpty(gapDtlCols), new String[] { "excelsplitcontainer", "charsplitcontainer", "buttonpanel" });
        view.setVisible(!EmptyUtil.isEmpty(gapDtlCols), new String[] { "flexpanelap31" });
        // The export-all and view-all buttons need at least two currencies: with one selected they
        // are hidden.
        view.setVisible(mulCurrencyCol.size() > 1, new String[] { "bar_exportall", "bar_viewreportall" });
    }
}
