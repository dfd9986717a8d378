/*
 * List plugin for sensitivity-analysis detail entries that adjusts filters, columns, row display
 * and drill-through. In the filter panel it restricts the business bill type picker to rate bill
 * type numbers. It also drops the before/after amount columns when the parent's scenariotype is
 * "1". A titleStr custom parameter supplies the section filter choices and also switches in a data
 * provider that shows section display names instead of raw values. Hyperlinks on the bill number
 * or draft-data column are handled here and open the related record in a new tab in view mode.
 */
package kd.tmc.mrm.formplugin.sensitivityanalysis;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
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
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.IListColumn;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;
import kd.tmc.mrm.common.enums.AnalysisObjTypeEnum;
import kd.tmc.mrm.common.enums.RateBillTypeEnum;
import kd.tmc.mrm.common.model.section.SectionCfgModel;

public class SensitivityAnalysisDetailList extends AbstractTmcListPlugin implements BeforeFilterF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Registering on the filter container is what routes its F7 pickers through beforeF7Select
        // below.
        FilterContainer filterContainer = this.getView().getControl("filtercontainerap");
        filterContainer.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        String fieldName = event.getFieldName();
        // Any filter field whose name starts with bizbilltype gets the extra filter; other fields
        // keep their default choices.
        if (fieldName.startsWith("bizbilltype")) {
            List<QFilter> qfilters = event.getQfilters();
            qfilters.add(new QFilter("number", "in", RateBillTypeEnum.getValues()));
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // A list opened without a parent view keeps all its columns.
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        // Only parents whose data entity defines scenariotype are checked, so other parent forms
        // never have it read.
        if(parentView.getModel().getDataEntity().getDynamicObjectType().getProperties().containsKey("scenariotype")){
            if ("1".equals(parentView.getModel().getValue("scenariotype"))) {
                List<IListColumn> columns = args.getListColumns();
                Iterator<IListColumn> iterator = columns.iterator();
                // Removal goes through the iterator so the column list can be changed while it is
                // being traversed.
                while (iterator.hasNext()) {
                    IListColumn column = iterator.next();
                    String fieldName = column.getListFieldKey();
                    if ("beforeamount".equals(fieldName) || "afteramount".equals(fieldName)) {
                        iterator.remove();
                    }
                }
                args.setListColumns(columns);
            }

        }


    }


    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);
        // Each title becomes a combo item whose value is the raw title and whose label is its
        // generated name; an empty titleStr leaves the default items.
        if ("section".equals(args.getListFieldKey())) {
            String titleStr = (String) this.getView().getFormShowParameter().getCustomParam("titleStr");
            if (EmptyUtil.isEmpty(titleStr)) {
                return;
            }
            String[] titles = titleStr.split("_");
            for (String title : titles) {
                args.getComboItems().add(new ValueMapItem(null, title, new LocaleString(SectionCfgModel.generateTitlesName(title))));
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink action is cancelled, so only the two field names handled below
        // open anything.
        args.setCancel(true);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();

        BillListHyperLinkClickEvent e = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = e.getCurrentRow();

        Object entryPk = currentRow.getEntryPrimaryKeyValue();
        if ("bizbillno".equals(fieldName)) {

            // The entry is re-read by primary key so a row deleted since the list loaded raises a
            // refresh message.
            DynamicObject entryRow = QueryServiceHelper.queryOne("mrm_sens_analysis_detail",
                    "entryentity.datatype, entryentity.srcdraftdataid",
                    new QFilter("entryentity.id", "=", entryPk).toArray());
            if (entryRow == null) {
                throw new KDBizException(ResManager.loadKDString("列表数据已发生变化，请先刷新列表，再进行操作。",
                        "ExRateGapAnalysisDetailList_0", "tmc-mrm-formplugin"));
            }
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setHasRight(true);

            //分析对象为“预测交易”时，查看预测交易数据。
            if (AnalysisObjTypeEnum.FUTURE.getValue().equals(entryRow.get("entryentity.datatype"))) {
                showParameter.setPkId(entryRow.get("entryentity.srcdraftdataid"));
                showParameter.setFormId("fbd_predict_biz_data");
                this.getView().showForm(showParameter);
            } else {
                DynamicObject draftdata = QueryServiceHelper.queryOne("mrm_rate_draft_data",
                        "bizdatasource,billtype.number, sourcebillid",
                        new QFilter("id", "=", entryRow.get("entryentity.srcdraftdataid")).toArray());

                // When no draft record is found, nothing opens and no message is shown.
                if (draftdata != null) {
                    // Manually added or imported records have no business source bill to open, so
                    // the click is rejected with a message.
                    if ("manual".equals(draftdata.get("bizdatasource")) ||
                            "import".equals(draftdata.get("bizdatasource"))) {
                        throw new KDBizException(ResManager.loadKDString("手工新增或数据导入的业务明细，不支持查看业务源单。",
                                "GapAnalysisDetailList_0", "tmc-mrm-formplugin"));
                    }
                    Object sourceBillId = draftdata.get("sourcebillid");
                    String billType = draftdata.getString("billtype.number");
                    showParameter.setPkId(sourceBillId);
                    showParameter.setFormId(billType);
                    this.getView().showForm(showParameter);
                }

            }

        }


        // This link opens the draft record itself: the predicted business data form for forecast
        // entries, the rate draft data form otherwise.
        if ("viewdraftdata".equals(fieldName)) {
            DynamicObject entryRow = QueryServiceHelper.queryOne("mrm_sens_analysis_detail",
                    "entryentity.datatype, entryentity.srcdraftdataid",
                    new QFilter("entryentity.id", "=", entryPk).toArray());
            if (entryRow == null) {
                throw new KDBizException(ResManager.loadKDString("列表数据已发生变化，请先刷新列表，再进行操作。",
                        "ExRateGapAnalysisDetailList_0", "tmc-mrm-formplugin"));
            }
            String datatype = entryRow.getString("entryentity.datatype");
            String formId = AnalysisObjTypeEnum.FUTURE.getValue().equals(datatype) ? "fbd_predict_biz_data" : "mrm_rate_draft_data";
            Object draftDataId = entryRow.get("entryentity.srcdraftdataid");
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setHasRight(true);
            showParameter.setPkId(draftDataId);
            showParameter.setFormId(formId);

            this.getView().showForm(showParameter);
        }
    }


    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        String titleStr = (String) this.getView().getFormShowParameter().getCustomParam("titleStr");
        // Without titleStr the default provider is kept and the section column shows raw values.
        if (EmptyUtil.isNoEmpty(titleStr)) {
            args.setListDataProvider(new SectionNameListDataProvider());
        }
    }

    /**
     * Rewrites each fetched page in place, replacing the section value with its display name
     * before the list shows it.
     */
    static class SectionNameListDataProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection dataList = super.getData(start, limit);
            if (dataList.isEmpty()) {
                return dataList;
            }
            // Caches names by raw section value, so ten rows with the same section call
            // generateTitlesName only once per page.
            Map<String, String> cache = new HashMap<>(10);
            for (DynamicObject data : dataList) {
                if (data.containsProperty("section")) {
                    String section = data.getString("section");
                    if (cache.containsKey(section)) {
                        data.set("section", cache.get(section));
                        continue;
                    }
                    String name = SectionCfgModel.generateTitlesName(section);
                    data.set("section", name);
                    cache.put(section, name);
                }
            }
            return dataList;
        }

    }
}
