/*
 * Drives the gap analysis detail list: it narrows filter choices, labels the section column, and
 * opens related records from hyperlinks. The "titleStr" custom parameter is a "_"-separated list
 * of section titles. When it is present, the section filter gets one combo item per title, and
 * list rows are rendered by a provider that turns raw section values into display names. On a
 * hyperlink click, the entry row is first re-read from mrm_gap_analysis_detail by its entry
 * primary key. A row that no longer exists raises a refresh prompt instead of opening a form. The
 * data type of the row then decides which form is opened.
 */
package kd.tmc.mrm.formplugin.rateopen;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;
import kd.tmc.mrm.common.enums.AnalysisObjTypeEnum;
import kd.tmc.mrm.common.enums.RateBillTypeEnum;
import kd.tmc.mrm.common.model.section.SectionCfgModel;

public class GapAnalysisDetailList extends AbstractTmcListPlugin implements BeforeFilterF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterContainer filterContainer = getView().getControl("filtercontainerap");
        // Registering this plugin on the filter container routes F7 selections of filter fields to
        // beforeF7Select below.
        filterContainer.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        String fieldName = event.getFieldName();
        // A prefix test is used, so any filter field key that begins with "bizbilltype" gets the
        // same restriction.
        if (fieldName.startsWith("bizbilltype")) {
            List<QFilter> qfilters = event.getQfilters();
            // Only bill types whose number is among RateBillTypeEnum.getValues() stay selectable.
            qfilters.add(new QFilter("number", "in", RateBillTypeEnum.getValues()));
        }
    }

    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);
        if ("section".equals(args.getListFieldKey())) {
            String titleStr = (String) getView().getFormShowParameter().getCustomParam("titleStr");
            // With no titleStr, the section column keeps whatever compare items the base class
            // set.
            if (EmptyUtil.isEmpty(titleStr)){
                return ;
            }
            // Each title adds one combo item captioned with
            // SectionCfgModel.generateTitlesName(title). For example, a titleStr of "x_y" yields
            // two items.
            String[] titles = titleStr.split("_");
            for (String title : titles) {
                args.getComboItems().add(new ValueMapItem(null, title, new LocaleString(SectionCfgModel.generateTitlesName(title))));
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Default hyperlink handling is always cancelled. Only bizbillno and viewdraftdata open
        // anything; a click on any other link field does nothing.
        args.setCancel(true);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        BillListHyperLinkClickEvent e = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = e.getCurrentRow();
        if ("bizbillno".equals(fieldName)) {
            Object entryPk = currentRow.getEntryPrimaryKeyValue();
            // Reading the entry again gives current values for datatype, bill type and source
            // draft id, not the ones cached in the list page.
            DynamicObject entryRow = QueryServiceHelper.queryOne("mrm_gap_analysis_detail", "entryentity.datatype, entryentity.bizbilltype, entryentity.srcdraftdataid", new QFilter("entryentity.id", "=", entryPk).toArray());
            if (entryRow == null) {
                throw new KDBizException(ResManager.loadKDString("列表数据已发生变化，请先刷新列表，再进行操作。", "ExRateGapAnalysisDetailList_0", "tmc-mrm-formplugin", new Object[0]));
            }
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            // For FUTURE rows, srcdraftdataid is used directly as the primary key of an
            // fbd_predict_biz_data record.
            if (AnalysisObjTypeEnum.FUTURE.getValue().equals(entryRow.get("entryentity.datatype"))) {
                showParameter.setPkId(entryRow.get("entryentity.srcdraftdataid"));
                showParameter.setFormId("fbd_predict_biz_data");
                showParameter.setHasRight(true); // 已有查看权限，不再校验
                getView().showForm(showParameter);
            } else {
                // For other rows, the draft data record supplies the real source bill: its form id
                // comes from billtype.number and its primary key from sourcebillid.
                DynamicObject draftdata = QueryServiceHelper.queryOne("mrm_rate_draft_data", "bizdatasource,billtype.number, sourcebillid", new QFilter("id", "=", entryRow.get("entryentity.srcdraftdataid")).toArray());
                // If the draft record is missing, nothing opens and no message is shown.
                if (draftdata != null) {
                    // Drafts entered manually or imported have no source bill, so opening one is
                    // refused with an error.
                    if ("manual".equals(draftdata.get("bizdatasource")) || "import".equals(draftdata.get("bizdatasource"))) {
                        throw new KDBizException(ResManager.loadKDString("手工新增或数据导入的业务明细，不支持查看业务源单。", "GapAnalysisDetailList_0", "tmc-mrm-formplugin", new Object[0]));
                    }
                    String billType = draftdata.getString("billtype.number");
                    showParameter.setPkId(draftdata.getLong("sourcebillid"));
                    showParameter.setFormId(billType);
                    getView().showForm(showParameter);
                }
            }
        }
        // This link opens the draft record itself, not its source bill. FUTURE rows open
        // fbd_predict_biz_data and all others open mrm_rate_draft_data, both keyed by
        // srcdraftdataid.
        if ("viewdraftdata".equals(fieldName)) {
            Object entryPk = currentRow.getEntryPrimaryKeyValue();
            DynamicObject entryRow = QueryServiceHelper.queryOne("mrm_gap_analysis_detail", "entryentity.datatype, entryentity.srcdraftdataid", new QFilter("entryentity.id", "=", entryPk).toArray());
            if (entryRow == null) {
                throw new KDBizException(ResManager.loadKDString("列表数据已发生变化，请先刷新列表，再进行操作。", "ExRateGapAnalysisDetailList_0", "tmc-mrm-formplugin", new Object[0]));
            }
            String datatype = entryRow.getString("entryentity.datatype");
            String formId = AnalysisObjTypeEnum.FUTURE.getValue().equals(datatype) ? "fbd_predict_biz_data" : "mrm_rate_draft_data";
            Object draftDataId = entryRow.get("entryentity.srcdraftdataid");

            BillShowParameter showParameter = new BillShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setPkId(draftDataId);
            showParameter.setFormId(formId);
            showParameter.setHasRight(true);
            getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        String titleStr = (String) getView().getFormShowParameter().getCustomParam("titleStr");
        // The custom provider is used under the same titleStr condition as the section combo
        // items, so display names and filter captions come from the same generateTitlesName
        // mapping.
        if (EmptyUtil.isNoEmpty(titleStr)){
            args.setListDataProvider(new SectionNameListDataProvider());
        }
    }


    /**
     * Overrides getData so that each fetched page has its raw "section" value replaced in place by
     * the name from SectionCfgModel.generateTitlesName.
     */
    static class SectionNameListDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection dataList = super.getData(start, limit);
            if (dataList.isEmpty()){
                return dataList;
            }
            // The cache lives for one page only, so each distinct section value is converted once
            // per page. For example, 20 rows sharing 3 section values cause 3 calls.
            Map<String, String> cache = new HashMap<>(10);
            for (DynamicObject data : dataList){
                // Rows without a section property are returned unchanged.
                if (!data.containsProperty("section")){
                    continue;
                }
                String section = data.getString("section");
                if (cache.containsKey(section)){
                    data.set("section", cache.get(section));
                } else {
                    String name = SectionCfgModel.generateTitlesName(section);
                    data.set("section", name);
                    cache.put(section, name);
                }
            }
            return dataList;
        }
    }

}
