/*
 * Form plugin for a risk-factor system: a tree entry "subjecttreeentry" whose rows link to a
 * parent row via pid, with pid 0 marking top-level rows. After adding, inserting or deleting rows,
 * or picking a subject, refreshTree rewrites every row's ordernum, level and isleaf from the pid
 * links. The "map" button opens the modal "mrm_subject_map" form for a leaf row. Its returned
 * condition JSON is stored in mapping_tag and its readable description in map; setFields rebuilds
 * that text on load. Opening for edit is downgraded to view when other analysis bills reference
 * the system. The "tipStr" custom parameter then carries the message from preOpenForm to
 * afterBindData.
 */
package kd.tmc.mrm.formplugin.subject;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.helper.GapAnalysisHelper;

/**
 * @description: *风险分析管理模块*，风险因子体系定义页面功能处理
 */
public class SubjectSystemEdit extends AbstractFormPlugin implements BeforeF7SelectListener, AfterF7SelectListener{

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        // Only edit-mode opens of a base-data form are checked; new and view opens skip the
        // reference lookup.
        if (formShowParameter instanceof BaseShowParameter && OperationStatus.EDIT == formShowParameter.getStatus()) {
            // 判断是否被引用
            String tipStr = this.validateReference(((BaseShowParameter) formShowParameter).getPkId());
            if (tipStr != null) {
                // Setting the status here, before the form exists, makes the whole session
                // read-only.
                formShowParameter.setStatus(OperationStatus.VIEW);
                formShowParameter.setCustomParam("tipStr", tipStr);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // "map" opens the mapping dialog and "hide" closes the DCEP panel; the subject field gets
        // both a before-select listener for exclusion and an after-select listener for
        // renumbering.
        this.addClickListeners("map");
        BasedataEdit subject = this.getControl("subject");
        subject.addBeforeF7SelectListener(this);
        subject.addAfterF7SelectListener(this);
        this.addItemClickListeners("advcontoolbarap");
        this.addClickListeners("hide");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String ctrlName = source.getKey();
        if ("map".equals(ctrlName)) {
            String risktype = (String) this.getModel().getValue("risktype");
            // The risk type decides which draft-data entity's fields the dialog offers, so it must
            // be chosen first.
            if (EmptyUtil.isEmpty(risktype)){
                IDataEntityProperty prop = getModel().getDataEntityType().findProperty("risktype");
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“%s”。",
                        "SubjectSystemEdit_0",
                        "tmc-mrm-formplugin",
                        new Object[] { prop.getDisplayName().getLocaleValue() }));
                return;
            }
            EntryGrid treeentryentity = this.getControl("subjecttreeentry");
            // Only the first selected row is used; closedCallBack reads the selection again, so
            // the same row must still be selected when the dialog returns.
            int[] selectRows = treeentryentity.getSelectRows();
            if (selectRows.length == 0) {
                return;
            }
            //必须是叶子节点才能映射
            Boolean isleaf = (Boolean) getModel().getValue("isleaf", selectRows[0]);
            if (!isleaf){
                return;
            }
            //把所有的映射字段取出来，给到所选单据配置页面
            String mapping = (String) getModel().getValue("mapping_tag", selectRows[0]);

            // Any risk type other than "exrate" falls to the rate entity here.
            String entity = "exrate".equals(risktype) ? "mrm_exrate_draft_data" : "mrm_rate_draft_data";
            openFilter(entity, mapping);
        }
        //点击隐藏，将DCEP取数信息隐藏
        else if ("hide".equals(ctrlName)){
            this.getView().setVisible(false, new String[] { "flex_dcepinfo" });
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The status field is set to SAVE on every bind, before data reaches the controls.
        getModel().setValue("status", BillStatusEnum.SAVE);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (OperationStatus.VIEW == formShowParameter.getStatus()) {
            String tipStr = (String) formShowParameter.getCustomParam("tipStr");
            // The message stored by preOpenForm is shown only when the form actually opened in
            // view mode.
            if (tipStr != null){
                this.getView().showTipNotification(tipStr);
            }
        }
        DynamicObjectCollection entryEntities = getModel().getEntryEntity("subjecttreeentry");
        //使得所有的一级分组展开
        if(!entryEntities.isEmpty()) {
            TreeEntryGrid subjectTree = this.getControl("subjecttreeentry");
            // Top-level rows have pid 0 and seq is 1-based, so top-level rows at seq 1 and 4
            // expand grid rows 0 and 3.
            List<DynamicObject> collect = entryEntities.stream().filter(a ->a.getLong("pid") == 0L).collect(Collectors.toList());
            int[] rows = new int[collect.size()];
            for(int i =0;i<collect.size();i++){
                rows[i] = collect.get(i).getInt("seq")-1;
            }
            subjectTree.expand(rows);
        }
        //把所有的筛选表达式的描述固定在行上
        setFields();
        //显示或隐藏DCEP取数信息
        this.getView().setVisible(showFlexDcepInfo(), new String[] { "flex_dcepinfo" });
        // Cleared last so the description values written by setFields on load do not mark the form
        // as changed.
        this.getModel().setDataChanged(false);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change in the set gives the row index.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if ("map".equals(name)) {
            String map = (String) getModel().getValue("map");
            // Emptying the map text also drops the stored condition in mapping_tag on that row,
            // written without raising another property change.
            if (EmptyUtil.isEmpty(map)) {
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), "mapping_tag", null, rowIndex);
            }
        }
        //风险类型改变，清空分录数据
        if ("risktype".equals(name)) {
            // All tree rows are removed because mappings built against one risk type's draft
            // entity do not fit the other.
            getModel().deleteEntryData("subjecttreeentry");
        }
    }


    private void setFields(){
        // Rebuilds each row's map text from its stored mapping_tag; rows without a mapping are
        // left as they are.
        DynamicObjectCollection entryEntities = getModel().getEntryEntity("subjecttreeentry");
        for (int i = 0;i<entryEntities.size();i++){
            DynamicObject entryEntity = entryEntities.get(i);
            String mappingTag = entryEntity.getString("mapping_tag");
            //string字段转换为过滤条件
            if (EmptyUtil.isNotEmpty(mappingTag)){
                FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(mappingTag, FilterCondition.class);
                List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
                // No simple filter rows means the condition was built as an expression, so its
                // stored description is shown instead.
                if (EmptyUtil.isEmpty(filterRow)){
                    //说明款项类型列使用复杂表达式构造，直接显示description即可
                    setFilterDescribe(mappingTag, i);
                }
                else {
                    //映射字段处显示为 款项类型列对应的对象类型的名称
                    //对象类型
                    for (SimpleFilterRow simpleFilterRow : filterRow) {
                        List<FilterValue> baseDataIds = simpleFilterRow.getBaseDataIds();
                        // Each base-data value is cast to String and treated as a bos_objecttype
                        // number.
                        List<String> objectTypeNumber = baseDataIds.stream().map(e ->(String) e.getValue()).collect(Collectors.toList());
                        QFilter qFilter = new QFilter("number","in", objectTypeNumber);
                        DynamicObject[] objectType = TmcDataServiceHelper.load("bos_objecttype", "name", new QFilter[]{qFilter});
                        // Names are joined with commas, e.g. two matched types give "A,B"; with
                        // several filter rows each pass overwrites map, so the last row's names
                        // remain.
                        String name = Arrays.stream(objectType)
                                .map(e -> e.getString("name"))
                                .collect(Collectors.joining(","));
                        //赋值
                        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), "map", name, i);
                    }
                }
            }

        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "delentry":
                // The delete runs first so renumbering sees only the remaining rows.
                getView().invokeOperation("delentry");
                //重新编码
                refreshTree();
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String operateKey = event.getOperateKey();
        // Row additions are renumbered after the operation has created the row; deletion is
        // handled in itemClick instead.
        switch(operateKey){
            //新增行和插入行，需要重新编号
            case "newentry":          //新增
            case "insertentry":           //插行
                refreshTree();
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // "map" matches the CloseCallBack set in showConditionForm.
        if ("map".equals(actionId)) {
            String returnData = (String) event.getReturnData();
            // An empty return, for example a cancelled dialog, leaves the row unchanged.
            if (EmptyUtil.isEmpty(returnData)){
                return;
            }
            EntryGrid treeentryentity = this.getControl("subjecttreeentry");
            int[] selectRows = treeentryentity.getSelectRows();
            //允许多选，强制选择第一个
            int selectRow = selectRows[0];
            // The JSON is stored first, then the description is derived from the same JSON for the
            // map column.
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "mapping_tag", returnData, selectRow);
            setFilterDescribe(returnData, selectRow);
        }
    }

    /**
    *@description: 筛选出树分录中已经使用的风险因子，避免再次选择
    *@return : void
    */
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        if ("subject".equals(name)){
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("subjecttreeentry");
            if (!entryEntity.isEmpty()){
                //获取所有的分录中的风险因子id，进行排除
                Object[] ids =  entryEntity.stream().filter(e -> e.getDynamicObject("subject") != null)
                        .map(e ->  e.getDynamicObject("subject").getPkValue())
                        .toArray();
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                // The lookup's own filter list is extended in place, so the exclusion applies to
                // this F7 only.
                qFilters.add(new QFilter("id", "not in", ids));
            }
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        String actionId = ((BasedataEdit) afterF7SelectEvent.getSource()).getKey();
        if ("subject".equals(actionId)){
            // Picking a subject changes the tree content, so codes and leaf flags are recomputed.
            this.refreshTree();
        }
    }

    /**
    * 如果新增分组、删除、插入，或者新增风险因子后，都需要重新编码
    */
     private void refreshTree(){
         // Rows must be in display order, with each top-level row followed by its whole subtree
         // until the next top-level row.
         DynamicObjectCollection entryEntity = getModel().getEntryEntity("subjecttreeentry");
         if (entryEntity == null){
             return;
         }
         /**
         * 1级节点的编号
         */
         int firstLevelSeq = 1;
         //获取所有一级节点
         List<DynamicObject> firstLevels = entryEntity.stream().filter(e -> e.getLong("pid") == 0L).collect(Collectors.toList());
         //对每个一级节点和它下面的分录进行重新编号
         for(int i =0;i<firstLevels.size();i++){
             //（当前一级节点的起始行（seq），下一个一级节点的起始行（end））
             int seq =firstLevels.get(i).getInt("seq")-1;
             // Each block spans from its top-level row to the row before the next top-level row,
             // or to the end for the last block.
             int end = 0;
             if (i == firstLevels.size()-1){
                 end = entryEntity.size();
             }
             else {
                 end  = firstLevels.get(i + 1).getInt("seq") - 1;
             }
             //遍历从当前节点到下一个一级节点 即[seq, end - 1]
             for (int j = seq; j <= end -1; j++) {
                 DynamicObject currEntry = entryEntity.get(j);
                 //是否为叶子节点，查找当前的id是否不是其他id的父id
                 boolean isGroupNode = entryEntity.stream().anyMatch(e -> e.getLong("pid") == currEntry.getLong("id"));
                 getModel().setValue("isleaf", !isGroupNode, j);
                 //说明是当前节点的第一行数据，直接赋值seq
                 if(j == seq){
                     String ordernum = String.valueOf(firstLevelSeq);
                     getModel().setValue("ordernum", ordernum, j);
                     getModel().setValue("level", ordernum.split("\\.").length, j);

                 }
                 else {
                     DynamicObject leftEntry = entryEntity.get(j - 1);
                     long pid = currEntry.getLong("pid");
                     String leftOrderNum = leftEntry.getString("ordernum");
                     //判断当前分录行的父id是否为左边行的id，是：说明为左边ordernum+".1"的关系
                     if (pid == leftEntry.getLong("id")){
                         String ordernum = leftOrderNum+ ".1";
                         getModel().setValue("ordernum", ordernum, j);
                         getModel().setValue("level", ordernum.split("\\.").length, j);
                     }
                     //判断当前的父id是否和左边的pid相等，相等，左边数据的最后一位+1,即可；否则，往上查找找到和pid相等的父id，
                     else if (pid == leftEntry.getLong("pid")){
                         String[] split = leftOrderNum.split("\\.");
                         String lastIndex =  split[split.length-1];
                         int newLastIndex = Integer.parseInt(lastIndex) +1;
                         getModel().setValue("ordernum", leftOrderNum.substring(0, leftOrderNum.lastIndexOf("."))+"."+newLastIndex, j);
                         getModel().setValue("level", split.length, j);
                     }
                     else {
                         // Walks upward until a parent or sibling is found; for rows 2, 2.1, 2.1.1
                         // followed by a child of "2", row "2.1" matches as sibling and the new
                         // row becomes "2.2".
                         for (int k = j-1; k >0 ; k--) {
                             DynamicObject upperEntry = entryEntity.get(k - 1);
                             String upperOrderNum = upperEntry.getString("ordernum");
                             if (pid == upperEntry.getLong("id")){
                                 String ordernum = upperOrderNum+ ".1";
                                 getModel().setValue("ordernum", ordernum, j);
                                 getModel().setValue("level", ordernum.split("\\.").length, j);
                                 break;
                             }
                             else if (pid == upperEntry.getLong("pid")){
                                 String[] split = upperOrderNum.split("\\.");
                                 String lastIndex =  split[split.length-1];
                                 int newLastIndex = Integer.parseInt(lastIndex) +1;
                                 getModel().setValue("ordernum", upperOrderNum.substring(0, upperOrderNum.lastIndexOf("."))+"."+newLastIndex, j);
                                 getModel().setValue("level", split.length, j);
                                 break;
                             }
                         }
                     }
                 }
             }
             // The next block's top-level row takes the next integer code.
             firstLevelSeq ++;
         }
     }

     /**
     * @description: 风险因子体系是否被其他单据引用，被引用时返回提示信息
     * @return : java.lang.String
     */
    private String validateReference(Object id) {
        // An empty id, as for an unsaved record, yields no message.
        if (EmptyUtil.isNoEmpty(id)) {
            // 判断是否被引用
            List<BaseDataRefenceKey> list = BaseDataRefrenceHelper.getAllRefs("mrm_subject_system", id);
            if (!list.isEmpty()) {
                // 获取被引用的实体
                Set<String> refEntitySet = list.stream().map(o -> o.getRefEntityKey()).collect(Collectors.toSet());
                Set<String> bills = new HashSet<>(3);
                if (refEntitySet.contains("mrm_gap_analysis")) {
                    bills.add(MetadataServiceHelper.getDataEntityType("mrm_gap_analysis").getDisplayName().getLocaleValue());
                }
                if (refEntitySet.contains("mrm_exrate_gap_analysis")) {
                    bills.add(MetadataServiceHelper.getDataEntityType("mrm_exrate_gap_analysis").getDisplayName().getLocaleValue());
                }
                if (refEntitySet.contains("mrm_exrate_sensitivity")) {
                    bills.add(MetadataServiceHelper.getDataEntityType("mrm_exrate_sensitivity").getDisplayName().getLocaleValue());
                }
                if (!bills.isEmpty()) {
                    // Each display name is wrapped in quotes and joined with "、"; the set gives no
                    // fixed order.
                    bills = bills.stream().map(o -> "“" + o + "”").collect(Collectors.toSet());
                    return ResManager.loadKDString("该风险分析科目体系已被%s引用，不允许修改。", "SubjectSystemSaveValidator_11",
                            "tmc-mrm-business",
                     new Object[]{String.join("、", bills)});
                }
            }
        }
        return null;
    }

    /**
     * @description: 打开筛选条件页面
     * @return : void
     */
    private void openFilter(String billEntity, String conditionJson){
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(billEntity);
        PropTreeBuildOption option = new PropTreeBuildOption();
        option.setCurrentEntity(billEntity);
        // The draft entity's property tree is serialized to JSON and sent to the dialog as
        // "treenodes".
        TreeNode billTreeNode = FormTreeBuilder.buildDynamicPropertyTree(mainType, option);
        String fieldNodes = SerializationUtils.toJsonString(billTreeNode);
        showConditionForm(conditionJson, mainType.getName(), fieldNodes);
    }


    /**
     * @description: 弹出筛选条件表达式表单页面
     * @return : void
     */
    private void showConditionForm(String conditionJson, String entityName, String fieldNodes){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("mrm_subject_map");
        // "formula" and "risktype" are the keys SubjectMappingEdit reads when binding its filter
        // grid.
        showParameter.getCustomParams().put("formula",conditionJson);
        showParameter.getCustomParams().put("entitynumber", entityName);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        showParameter.getCustomParams().put("hiddenexpression","true");
        String risktype = (String) getModel().getValue("risktype");
        showParameter.setCustomParam("risktype",risktype);
        // The action id "map" routes the returned JSON to closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, "map"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * @description: 设置表达式的描述部分
     * @param: returnData:筛选条件json
     * @return : void
     */
    private void setFilterDescribe(Object returnData, int rowIndex){
        CRCondition condition = (CRCondition) SerializationUtils.fromJsonString(returnData.toString(),
                CRCondition.class);
        String desc = condition.getExprDesc();
        // Written without property change events so an empty description does not make
        // propertyChanged clear mapping_tag.
        TmcViewInputHelper.setValWithoutPropChgEvt( getView(), this.getModel(), "map", desc, rowIndex);
    }

    /**
     * @description: 是否显示DCEP取数信息
     * @return : boolean
     */
    private boolean showFlexDcepInfo(){
        boolean isAddNew = OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus();
        DynamicObject subjectSys = getModel().getDataEntity();
        boolean refrenced = BaseDataRefrenceHelper.isRefrenced("mrm_subject_system", subjectSys.getPkValue());
        // Shown only for existing records that are not referenced and that
        // GapAnalysisHelper.judgeIsOld accepts.
        return !isAddNew&&!refrenced&& GapAnalysisHelper.judgeIsOld(subjectSys);
    }

}
