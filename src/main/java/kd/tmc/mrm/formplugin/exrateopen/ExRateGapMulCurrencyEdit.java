/*
 * Drives the edit page of a multi-currency exchange-rate gap analysis bill. It keeps two currency
 * grids (a report grid and a chart grid) and the single "currency" field pointing at the same
 * currency. It also turns the export operations into an Excel workbook with one sheet per
 * currency. An export runs in steps: beforeDoOperation checks that data exists, afterDoOperation
 * asks for confirmation, and confirmCallBack calls doExport. doExport queries the subject tree and
 * gap details, pivots amounts by section and rolls subtotals up the tree. It then appends a
 * net-gap row, writes the sheets, uploads the file to the temporary cache and triggers the
 * download.
 */
package kd.tmc.mrm.formplugin.exrateopen;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.AmountUnitEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.helper.ExRateGapAnalysisHelper;
import kd.tmc.mrm.formplugin.common.ExRateHelper;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 汇率敞口分析（多币种） 编辑页面
 */
public class ExRateGapMulCurrencyEdit extends AbstractBillPlugIn implements RowClickEventListener {

    @Override
    public void registerListener(EventObject evt) {
        // Both grids report their row clicks to this plugin, so entryRowClick can mirror the
        // clicked row into the other grid.
        EntryGrid excelEntry = this.getControl("excelcurentry");
        excelEntry.addRowClickListener(this);
        EntryGrid charEntry = this.getControl("charcurentry");
        charEntry.addRowClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs the same default selection as a change of mulcurrency; the flag is reset afterwards
        // because that selection assigns "currency" and would otherwise leave a freshly loaded
        // bill marked as modified.
        this.setEntryDefSelectRow();
        this.getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String field = e.getProperty().getName();
        // Only a change to the selected currency list resets the grids and the current currency;
        // other fields are ignored here.
        switch (field) {
            case "mulcurrency":
                this.setEntryDefSelectRow();
                break;
            default:
                break;
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int rowIndex = evt.getRow();
        String entryKey = ((EntryGrid) evt.getSource()).getEntryKey();
        // The two grids are treated as index-aligned: a click at row n in one grid reads the
        // currency from that row's own column ("percurrency" or "charcurrency") and selects row n
        // in the other grid.
        switch (entryKey) {
            case "excelcurentry":
                this.setAnotherEntryDefCurrency(rowIndex, "charcurentry", "percurrency");
                break;
            case "charcurentry":
                this.setAnotherEntryDefCurrency(rowIndex, "excelcurentry", "charcurrency");
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "exportentryper":
                // With no current currency the id falls back to 0L, so the query runs with a
                // currency id of 0 instead of failing on null.
                Long currencyId = Optional.ofNullable((DynamicObject) this.getModel().getValue("currency")).map((r) -> r.getLong("id")).orElse(0L);
                List<Long> orgIds = ExRateHelper.getPermOrgList(this.getView(), this.getModel());
                DynamicObjectCollection exGapDtlCol = ExRateHelper.getExGapAnalysisData(this.getModel().getValue("id"), Collections.singletonList(currencyId), orgIds);
                // Cancelling here stops the operation before afterDoOperation, so the confirmation
                // box for a single-currency export is never shown when there is nothing to export.
                if (EmptyUtil.isEmpty(exGapDtlCol)) {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("当前敞口币种无数据。", "ExRateGapMulCurrencyEdit_1", "tmc-mrm-formplugin", new Object[0]));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        OperationResult result = args.getOperationResult();
        // A missing or failed operation result skips every branch, including the export
        // confirmations.
        if (EmptyUtil.isEmpty(result) || !result.isSuccess()) return;
        switch (operateKey) {
            case "exportentryper":
                this.getView().showConfirm(ResManager.loadKDString("将导出当前敞口币种数据，点击“确定”开始导出。", "ExRateGapMulCurrencyEdit_2", "tmc-mrm-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("exportentryper"));
                break;
            case "exportentryall":
                DynamicObjectCollection mulCurrency = (DynamicObjectCollection) this.getModel().getValue("mulcurrency");
                List<Long> currencyIdList = mulCurrency.stream().map((r) -> r.getDynamicObject("fbasedataid")).map((r) -> r.getLong("id")).collect(Collectors.toList());
                List<Long> orgIds = ExRateHelper.getPermOrgList(this.getView(), this.getModel());
                DynamicObjectCollection gapDtlCols = ExRateHelper.getExGapAnalysisData(this.getModel().getValue("id"), currencyIdList, orgIds);
                // When none of the selected currencies has detail rows, the method returns
                // silently without a confirmation box.
                if (EmptyUtil.isEmpty(gapDtlCols)) return;
                // The set holds only distinct currencies that actually have detail rows, so the
                // count in the message can be smaller than the number selected; it is serialised
                // as JSON and handed to confirmCallBack as the box's custom value.
                Set<Long> curIdSet = gapDtlCols.stream().map((r) -> r.getLong("cashflowcurrency")).collect(Collectors.toSet());
                this.getView().showConfirm(ResManager.loadKDString("共%s个敞口币种有数据，点击“确定”开始导出。", "ExRateGapMulCurrencyEdit_3", "tmc-mrm-formplugin", new Object[]{curIdSet.size()}), "", MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                        new ConfirmCallBackListener("exportentryall"), new HashMap<>(), JSON.toJSONString(curIdSet));
                break;
            case "viewrptall":
                DynamicObjectCollection mulCurrencyCol = (DynamicObjectCollection) this.getModel().getValue("mulcurrency");
                List<Long> idList = mulCurrencyCol.stream().map((r) -> r.getDynamicObject("fbasedataid")).map((r) -> r.getLong("id")).collect(Collectors.toList());
                // The detail list opens only when at least one currency is selected, filtered to
                // all of them at once.
                if (EmptyUtil.isNoEmpty(idList)) {
                    QFilter qFilter = new QFilter("cashFlowCurrency", "in", idList);
                    ExRateGapAnalysisHelper.showExRateGapDetailList(this.getView(), qFilter);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        // Any answer other than Yes (Cancel or closing the box) ends the callback without
        // exporting.
        if (MessageBoxResult.Yes != result) return;
        List<Long> orgIds = ExRateHelper.getPermOrgList(this.getView(), this.getModel());
        switch (callBackId) {
            case "exportentryper":
                DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
                String path = this.doExport(Collections.singletonList(currency), orgIds);
                this.getView().download(path);
                break;
            case "exportentryall":
                String customValue = event.getCustomVaule();
                // Restores the currency-id set that afterDoOperation stored as JSON in the
                // confirmation's custom value.
                Set<Long> curIdSet = JSON.parseObject(customValue, new TypeReference<Set<Long>>() {
                });
                DynamicObjectCollection mulCurrency = (DynamicObjectCollection) this.getModel().getValue("mulcurrency");
                // Keeps the order of the mulcurrency selection but drops currencies without detail
                // rows, so the workbook gets no empty sheets.
                List<DynamicObject> needExportList = mulCurrency.stream().map((r) -> r.getDynamicObject("fbasedataid")).filter((r) -> curIdSet.contains(r.getLong("id"))).collect(Collectors.toList());
                String path2 = this.doExport(needExportList, orgIds);
                this.getView().download(path2);
                break;
            default:
                break;

        }

    }

    /**
     * 导出数据
     * @param currencyList
     * @param orgIds
     * @return
     */
    private String doExport(List<DynamicObject> currencyList, List<Long> orgIds) {
        // Columns come from the gap entry's own fields, so the export shows the same fields,
        // labels and order as the on-screen entry.
        List<Pair<String, String>> pairList = this.getExportEntryProps();
        Pattern pattern = Pattern.compile("^amount[\\d]+$");
        // maxIndex is the zero-based index of the last section: the largest N among columns named
        // "amountN", minus one. For example, columns amount1..amount6 give 6 - 1 = 5, and sections
        // 0..5 map to amount1..amount6.
        int maxIndex = pairList.stream().map(Pair::getKey).filter(r -> pattern.matcher(r).matches())
                .map(r -> Integer.parseInt(r.substring(6))).max(Integer::compareTo).get() - 1;//区间的索引
        List<Long> currIdList = currencyList.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
        // Data for every exported currency is queried once; getPerCurrencyDs then filters copies
        // of it per sheet.
        Pair<DataSet, DataSet> pairDs = queryAllExportData(orgIds, currIdList, maxIndex);
        //构造导出excel多sheet 多币种
        XSSFWorkbook workbook = new XSSFWorkbook();
        for (DynamicObject currency : currencyList) {
            String currencyName = currency.getString("name");
            // Each currency gets its own sheet named after the currency.
            XSSFSheet sheet = workbook.createSheet(currencyName);//币种名称-sheet名称
            //首部条件项数据
            this.createSheetRowTitle(workbook, sheet, currencyName, pairList.size() - 1);
            //创建头行。起始行就是第4行开始
            XSSFRow headRow = sheet.createRow(3);
            //<cell列序号，cell列字段>
            Map<Integer, String> index2KeyMap = new HashMap<>(16);
            for (int i = 0; i < pairList.size(); i++) {
                Pair<String, String> pair = pairList.get(i);
                XSSFCell headCell = headRow.createCell(i);
                headCell.setCellValue(pair.getValue());//头列名称
                headCell.setCellStyle(getHeadStyle(workbook, IndexedColors.BLACK.getIndex(), HorizontalAlignment.CENTER));
                // Remembers which field key feeds each column index, so data rows can be filled by
                // position.
                index2KeyMap.put(i, pair.getKey());
            }
            DataSet exportDataDs = this.getPerCurrencyDs(pairDs, currency, maxIndex);
            //从第五行开始数据
            int rowIndex = 4;
            Iterator<Row> bodyIte = exportDataDs.iterator();
            String[] fieldNames = exportDataDs.getRowMeta().getFieldNames();
            // Header columns that the data set does not contain (such as "pid" or other
            // non-queried fields) are left as empty cells below.
            List<String> dataFieldList = Arrays.stream(fieldNames).collect(Collectors.toList());
            // Amounts are rounded to the currency's amount precision.
            int scale = Optional.ofNullable(currency.getInt("amtprecision")).orElse(2);
            while (bodyIte.hasNext()) {
                Row row = bodyIte.next();
                XSSFRow perRow = sheet.createRow(rowIndex);
                for (int j = 0; j < index2KeyMap.size(); j++) {
                    XSSFCell perCell = perRow.createCell(j);
                    String column = index2KeyMap.get(j);
                    if (dataFieldList.contains(column)) {
                        Object cellValue = row.get(column);
                        if (cellValue instanceof BigDecimal) {
                            // For example, with scale 2, 1.235 becomes 1.24 and -1.235 becomes
                            // -1.24 (HALF_UP rounds away from zero on ties).
                            cellValue = ((BigDecimal) cellValue).setScale(scale, RoundingMode.HALF_UP);
                        }
                        if (null == cellValue) {
                            cellValue = "";
                        }
                        // Every value, numbers included, is written as a text cell; null becomes
                        // an empty string rather than the text "null".
                        perCell.setCellValue(String.valueOf(cellValue));
                    }
                }
                rowIndex++;
            }
        }
        return this.upload(workbook);
    }

    /**
     * Returns the subject tree rows of the bill's subject system on the left and, on the right,
     * detail amounts pivoted into one row per subject, currency and in/out direction.
     */
    private Pair<DataSet, DataSet> queryAllExportData(List<Long> orgIds, List<Long> currIdList, int maxIndex) {
        DynamicObject subjectDyn = (DynamicObject) this.getModel().getValue("subjectsystem");
        QFilter qFilter1 = new QFilter("id", "=", subjectDyn.getPkValue());
        DataSet subjectSysDs = QueryServiceHelper.queryDataSet("querySubjectSystem", "mrm_subject_system", "subjecttreeentry.id as id,subjecttreeentry.pid as pid,subjecttreeentry.seq as seq,subjecttreeentry.subject as subject,subjecttreeentry.subject.name as subjectname,subjecttreeentry.direct as direct,subjecttreeentry.level as level,subjecttreeentry.isleaf as isleaf", new QFilter[]{qFilter1}, "");
        QFilter qFilter = new QFilter("srcBill", "=", this.getModel().getValue("id"));
        qFilter.and(new QFilter("cashflowcurrency", "in", currIdList));
        // A null org list means no org restriction; an empty list is still added as an "in"
        // condition.
        if (null != orgIds) qFilter.and(new QFilter("org", "in", orgIds));
        String selectProps = "sectionindex,subject as subjectid,inorout,cashflowcurrency as currency,gapamount";
        DataSet dtlDs = QueryServiceHelper.queryDataSet("queryGapDetail", "mrm_exrate_gap_detail", selectProps, qFilter.toArray(), "");
        String amtUnit = (String) this.getModel().getValue("amtunit");
        // buildSqlStr turns section rows into columns. With maxIndex 1, a detail row with
        // sectionindex 0 adds its gapamount divided by the amount unit to amount1, a row with
        // sectionindex 1 adds to amount2, and every row adds to totalamt.
        String str = "select subjectid,currency,inorout," + buildSqlStr(maxIndex, amtUnit) + " group by subjectid,currency,inorout";
        DataSet switchedDs = dtlDs.executeSql(str);
        return Pair.of(subjectSysDs, switchedDs);
    }

    private DataSet getPerCurrencyDs(Pair<DataSet, DataSet> pairDs, DynamicObject currency, int maxIndex) {
        DataSet subjectSysDs = pairDs.getLeft();
        DataSet allDataDs = pairDs.getRight();
        // Works on copies so the shared data sets from queryAllExportData stay usable for the next
        // currency's sheet.
        DataSet currDs = allDataDs.copy().filter("currency=" + currency.getPkValue());
        // The left join keeps every subject tree node even when it has no detail rows; such nodes
        // get null amounts, which the roll-up below fills from their children.
        DataSet joinedDs = subjectSysDs.copy().leftJoin(currDs).on("subject", "subjectid").select(subjectSysDs.getRowMeta().getFieldNames(), currDs.getRowMeta().getFieldNames()).finish();
        String[] baseFieldArr = joinedDs.getRowMeta().getFieldNames();
        //非区间金额字段
        List<String> notAmtFieldList = Arrays.stream(baseFieldArr).filter(r -> !r.startsWith("amount") && !r.equals("totalamt")).collect(Collectors.toList());
        //得到最大层次
        DataSet maxLevelDs = joinedDs.copy().groupBy().max("level").finish();
        int maxLevel = maxLevelDs.iterator().next().getInteger("level");
        // Rolls amounts up the tree from the deepest level to level 2. Because deeper levels are
        // processed first, a level-2 node's sum already includes values just filled in from level
        // 3. For example, level-3 children of P with amount1 = 5 and 3 give P's amount1 = 8 when P
        // has no own value.
        for (int i = maxLevel; i >= 2; i--) {
            DataSet levelFilterDs = joinedDs.copy().filter("level=" + i);
            String levelStr = "select " + buildLevelSqlStr(maxIndex) + " sum(totalamt) as levtotalamt,pid group by pid";
            // Renames pid to levpid so the join key does not clash with joinedDs's own pid column.
            DataSet upperLevelDs = levelFilterDs.executeSql(levelStr).addField("pid", "levpid").removeFields(new String[]{"pid"});
            joinedDs = joinedDs.copy().leftJoin(upperLevelDs).on("id", "levpid").select(baseFieldArr, upperLevelDs.getRowMeta().getFieldNames()).finish();
            // A parent's own non-null amount wins; the child sum is used only where the parent's
            // amount is null. The generated select ends with a comma that the joined field list
            // completes.
            String levStr = "select " + buildLevelJoinSqlStr(maxIndex) + String.join(",", notAmtFieldList);
            // Restores the original column order and the tree's seq order after the SQL
            // projection.
            joinedDs = joinedDs.executeSql(levStr).select(String.join(",", baseFieldArr)).orderBy(new String[]{"seq"});
        }
        String pureStr = "select " + buildPureSqlStr(maxIndex);
        // The net-gap row sums every top-level subject's section amounts and total into a single
        // row.
        DataSet pureDs = joinedDs.copy().filter("level=1").executeSql(pureStr);
        for (String field : notAmtFieldList) {
            // Null columns give the net row the same fields as the tree rows, which the union
            // requires.
            pureDs = pureDs.addNullField(field);
        }
        // The label comes from buildPureName, whose resource text includes its own single quotes
        // so updateField reads it as a string literal.
        pureDs = pureDs.updateField("subjectname", this.buildPureName()).select(baseFieldArr);
        // The net row follows all subject tree rows in the sheet.
        return joinedDs.union(pureDs);
    }

    //表格首部说明信息
    private void createSheetRowTitle(XSSFWorkbook workbook, XSSFSheet sheet, String currencyName, int cellNum) {
        //sheet第1-3行为币种名称、组织视图、分析时间点信息，行宽为总列宽
        for (int i = 0; i < 3; i++) {
            // Only the first cell of each title row is written; the merge below spans it across
            // the table.
            XSSFRow titleRow = sheet.createRow(i);
            XSSFCell cell = titleRow.createCell(0);
            String titleValue = this.getSheetRowTitleValue(i, currencyName);
            cell.setCellValue(titleValue);
            cell.setCellStyle(this.getHeadStyle(workbook, IndexedColors.BLUE.getIndex(), HorizontalAlignment.LEFT));
            // Row i, columns 0 to cellNum inclusive.
            sheet.addMergedRegion(new CellRangeAddress(i, i, 0, cellNum));

        }
    }

    /**
     * Builds the text of the three title rows, labelling each value with its field control's
     * display name. Row 0 holds the currency and the amount unit, row 1 the analysis object's
     * number and name and the draft's creation date, and row 2 the org view and the selected orgs.
     */
    private String getSheetRowTitleValue(int rowIndex, String currencyName) {
        StringBuilder sb = new StringBuilder();
        switch (rowIndex) {
            case 0:
                FieldEdit fieldEdit = this.getControl("mulcurrency");
                String fieldName = fieldEdit.getDisplayName().getLocaleValue();
                sb.append(fieldName).append("：");
                // Uses the mulcurrency label but only the single currency of this sheet.
                sb.append(currencyName).append("； ");
                FieldEdit unitField = this.getControl("amtunit");
                String unitFldName = unitField.getDisplayName().getLocaleValue();
                sb.append(unitFldName).append("：");
                String amtUnit = (String) this.getModel().getValue("amtunit");
                String unitName = AmountUnitEnum.getName(amtUnit);
                sb.append(unitName);
                break;
            case 1:
                FieldEdit anaField = this.getControl("currentanalysisobj");
                String anaFieldName = anaField.getDisplayName().getLocaleValue();
                sb.append(anaFieldName).append("：");
                DynamicObject analysisObj = (DynamicObject) this.getModel().getValue("currentanalysisobj");
                sb.append(analysisObj.getString("number")).append("  ").append(analysisObj.getString("name")).append("； ");
                FieldEdit dateField = this.getControl("drafttimeprop");
                String dateFieldName = dateField.getDisplayName().getLocaleValue();
                sb.append(dateFieldName).append("：");
                DynamicObject draftDyn = (DynamicObject) this.getModel().getValue("draft");
                Date draftDate = draftDyn.getDate("draftcreatedate");
                sb.append(DateUtils.formatString(draftDate, "yyyy-MM-dd"));
                break;
            case 2:
                FieldEdit orgViewField = this.getControl("orgview");
                String orgViewFieldName = orgViewField.getDisplayName().getLocaleValue();
                sb.append(orgViewFieldName).append("：");
                DynamicObject orgView = (DynamicObject) this.getModel().getValue("orgview");
                // An empty org view still prints its label followed by the separator.
                if (EmptyUtil.isNoEmpty(orgView)) sb.append(orgView.getString("name"));
                sb.append("； ");
                FieldEdit orgField = this.getControl("orgs");
                String orgFieldName = orgField.getDisplayName().getLocaleValue();
                sb.append(orgFieldName).append("：");
                DynamicObjectCollection orgCols = (DynamicObjectCollection) this.getModel().getValue("orgs");
                if (EmptyUtil.isNoEmpty(orgCols)) {
                    List<String> orgNameList = orgCols.stream().map((r) -> r.getDynamicObject("fbasedataid")).map((r) -> r.getString("name")).collect(Collectors.toList());
                    // Org names are joined with ";" without spaces.
                    sb.append(String.join(";", orgNameList));
                }
                break;
            default:
                break;
        }
        return sb.toString();
    }

    /**
     * Collects (field key, display name) pairs in the entry's property order, which fixes the
     * export's column order.
     */
    private List<Pair<String, String>> getExportEntryProps() {
        List<Pair<String, String>> pairList = new ArrayList<>(32);
        DynamicObjectCollection gapEntry = this.getModel().getEntryEntity("gapanalysisentity");
        DataEntityPropertyCollection properties = gapEntry.getDynamicObjectType().getProperties();
        for (int i = 0; i < properties.size(); i++) {
            IDataEntityProperty property = properties.get(i);
            String propKey = property.getName();
            // Internal tree keys are never exported as columns.
            if ("id".equals(propKey) || "seq".equals(propKey) || "pid".equals(propKey))
                continue;
            FieldEdit fieldControl = this.getControl(propKey);
            // Fields without a control on this form, or without a display name, are left out of
            // the export.
            if (EmptyUtil.isEmpty(fieldControl)) continue;
            String localeValue = fieldControl.getDisplayName().getLocaleValue();
            if (EmptyUtil.isNoEmpty(localeValue)) pairList.add(Pair.of(propKey, localeValue));
        }
        return pairList;
    }

    private String buildPureName() {
        // The quotes are part of the resource text because the result is used as an expression by
        // updateField, not as plain text.
        return ResManager.loadKDString("'净敞口'", "ExRateGapMulCurrencyEdit_4", "tmc-mrm-formplugin", new Object[0]);
    }

    /**
     * Builds one coalescing expression per amount column plus totalamt, each taking the node's own
     * value and otherwise the child sum. The trailing comma is needed because the caller appends
     * the non-amount fields right after it.
     */
    private String buildLevelJoinSqlStr(int maxIndex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= maxIndex + 1; i++) {
            sb.append(" case when amount");
            sb.append(i);
            sb.append(" is null then amountlev");
            sb.append(i);
            sb.append(" else amount");
            sb.append(i);
            sb.append(" end as amount");
            sb.append(i);
            sb.append(',');
        }
        sb.append("case when totalamt is null then levtotalamt else totalamt end as totalamt,");
        return sb.toString();
    }

    /**
     * Sums amount1..amount(maxIndex+1) into amountlev columns, with a trailing comma because the
     * caller appends sum(totalamt) and pid.
     */
    private String buildLevelSqlStr(int maxIndex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= maxIndex + 1; i++) {
            sb.append("sum(amount");
            sb.append(i);
            sb.append(") as amountlev");
            sb.append(i);
            sb.append(',');
        }
        return sb.toString();
    }

    /**
     * Unlike buildLevelSqlStr, keeps the original column names so the net row can be unioned with
     * the tree rows.
     */
    private String buildPureSqlStr(int maxIndex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= maxIndex + 1; i++) {
            sb.append("sum(amount");
            sb.append(i);
            sb.append(") as amount");
            sb.append(i);
            sb.append(',');
        }
        sb.append("sum(totalamt) as totalamt");
        return sb.toString();
    }

    /**
     * Section indexes are zero-based, while the column suffixes are one-based: sectionindex i
     * feeds amount(i+1).
     */
    private String buildSqlStr(int maxIndex, String amtUnit) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= maxIndex; i++) {
            sb.append("sum(case when sectionindex=");
            sb.append(i);
            sb.append(" then gapamount/");
            // The amount unit value is inserted as the divisor, so amounts appear already scaled
            // to the chosen unit.
            sb.append(amtUnit);
            sb.append(" else 0 end)");
            sb.append(" as amount");
            sb.append(i + 1);
            sb.append(',');
        }
        sb.append("sum(gapamount/");
        sb.append(amtUnit);
        sb.append(") as totalamt");
        return sb.toString();
    }

    // 获取表格头样式信息
    private CellStyle getHeadStyle(XSSFWorkbook workbook, short clr, HorizontalAlignment alignment) {
        // Each call creates a new style and font in the workbook.
        CellStyle cellStyle = workbook.createCellStyle();
        this.setCommonStyle(cellStyle);
        // 背景色为白色
        cellStyle.setFillForegroundColor(IndexedColors.WHITE.getIndex());
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        // Wrapping lets long title and header text grow the row instead of being cut off.
        cellStyle.setWrapText(true);
        Font headerFont = workbook.createFont();
        headerFont.setColor(clr);// 设置字体颜色
        headerFont.setBold(true);// 加粗
        cellStyle.setFont(headerFont);
        cellStyle.setAlignment(alignment);
        return cellStyle;
    }

    /**
     * Thin borders on all four sides, shared by every header style.
     */
    private void setCommonStyle(CellStyle cellStyle) {
        // 设置边框
        // 底部边框
        cellStyle.setBorderBottom(BorderStyle.THIN);
        // 顶部边框
        cellStyle.setBorderTop(BorderStyle.THIN);
        // 左边边框
        cellStyle.setBorderLeft(BorderStyle.THIN);
        // 右边边框
        cellStyle.setBorderRight(BorderStyle.THIN);
    }

    /**
     * 上传文件到服务器，返回下载地址
     *
     * @param workbook
     * @return
     */
    private String upload(XSSFWorkbook workbook) {
        // The file name is the localized report name plus the draft creation date as yyyyMMdd,
        // with an .xlsx extension.
        String preName = ResManager.loadKDString("汇率敞口分析报表", "ExRateGapMulCurrencyEdit_5", "tmc-mrm-formplugin", new Object[0]);
        DynamicObject draftDyn = (DynamicObject) this.getModel().getValue("draft");
        Date draftDate = draftDyn.getDate("draftcreatedate");
        String draftDateStr = DateUtils.formatString(draftDate, "yyyyMMdd");
        String fileName = preName + "_" + draftDateStr + ".xlsx";
        try {
            OutputStream outputStream = new ByteArrayOutputStream();
            workbook.write(outputStream);
            InputStream inputStream = parse(outputStream);
            // The workbook bytes are saved in the temporary file cache; the returned URL is what
            // getView().download receives.
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inputStream, 5000);
        } catch (Exception e) {
            // Any failure while writing or saving is rethrown as a business exception carrying the
            // original message.
            throw new KDBizException(ResManager.loadKDString("上传文件到服务器失败：%s。", "ExRateGapMulCurrencyEdit_6", "tmc-mrm-formplugin", new Object[]{e.getMessage()}));
        }
    }

    private ByteArrayInputStream parse(OutputStream out) {
        // Requires a ByteArrayOutputStream, which upload always passes; the bytes are copied into
        // a new input stream.
        ByteArrayOutputStream baos = (ByteArrayOutputStream) out;
        return new ByteArrayInputStream(baos.toByteArray());
    }

    //设置明细默认选择行
    private void setEntryDefSelectRow() {
        DynamicObjectCollection mulCurrencyCol = (DynamicObjectCollection) this.getModel().getValue("mulcurrency");
        // With no selected currency, the no-data panels replace the grids, split containers and
        // button panel, and no current currency is set.
        if (EmptyUtil.isEmpty(mulCurrencyCol)) {
            this.getView().setVisible(true, new String[]{"nochartdatapanel", "noreportdatapanel"});//没数据面板显示
            this.getView().setVisible(false, new String[]{"excelsplitcontainer", "charsplitcontainer", "buttonpanel"});
            return;
        }
        // Delegates to ExRateHelper.setExGapCurrEntryAll before the first row of each grid is
        // selected.
        ExRateHelper.setExGapCurrEntryAll((AbstractFormDataModel) this.getModel(), this.getView());
        int[] selectRow = new int[]{0};
        EntryGrid entryGrid = this.getView().getControl("excelcurentry");
        entryGrid.selectRows(selectRow, 0);
        EntryGrid charEntryGrid = this.getView().getControl("charcurentry");
        charEntryGrid.selectRows(selectRow, 0);
        // true only when exactly one currency is selected, and it is applied to the left side of
        // both split containers.
        boolean showFlag = mulCurrencyCol.size() == 1;
        SplitContainer splitContainer = this.getControl("excelsplitcontainer");
        splitContainer.changeFlexStatus(SplitDirection.left, showFlag);
        SplitContainer charContainer = this.getControl("charsplitcontainer");
        charContainer.changeFlexStatus(SplitDirection.left, showFlag);
        // Clearing "currency" first without a change event makes the next setValue always a real
        // change, so its change handling runs even when the first currency was already current.
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "currency", null);
        this.getModel().setValue("currency", mulCurrencyCol.get(0).getDynamicObject("fbasedataid"));
    }

    /**
     * Makes the currency at rowIndex of the clicked grid current and selects the same row index in
     * the other grid (entryProp).
     */
    private void setAnotherEntryDefCurrency(int rowIndex, String entryProp, String curColumnProp) {
        DynamicObject perCurrency = (DynamicObject) this.getModel().getValue(curColumnProp, rowIndex);
        this.getModel().setValue("currency", perCurrency);
        int[] selectRow = new int[]{rowIndex};
        EntryGrid entryGrid = this.getView().getControl(entryProp);
        entryGrid.selectRows(selectRow, 0);
    }
}
