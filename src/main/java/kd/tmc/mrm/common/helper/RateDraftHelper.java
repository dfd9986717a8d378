package kd.tmc.mrm.common.helper;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 汇率底稿帮助类
 */
public class RateDraftHelper {
    /**
     * number: the data source's source bill; baseDataNumber: its source entity, else the source bill.
     */
    public static Map<String, String> getSourceBillNumber(DynamicObject dataSource) {
        DynamicObject bill = dataSource.getDynamicObject("sourcebill");
        DynamicObject entity = dataSource.getDynamicObject("sourceentity");
        String number = bill == null ? null : bill.getString("number");
        Map<String, String> map = new HashMap<>(2);
        map.put("number", number);
        map.put("baseDataNumber", entity == null ? number : entity.getString("number"));
        return map;
    }

    /**
     * Converts the records of each row's source bill by the row's rule into the data of a new
     * example draft; gives "rateDraftId", or "error" when a rule is missing or disabled or
     * nothing is converted (then nothing is saved).
     */
    public static Map<String, Object> genExRateDraftDataExample(DynamicObject config) {
        Map<String, Object> result = new HashMap<>(1);
        List<DynamicObject> dataList = new ArrayList<>();
        DynamicObjectCollection rows = config.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            ConvertRuleElement rule = ConvertMetaServiceHelper.loadRule(row.getString("ruleid"));
            if (rule == null || !rule.isEnabled()) {
                result.put("error", ResManager.loadKDString("维度配置第%s行的匹配规则不存在或已禁用。", "RateDraftHelper_0",
                        "tmc-mrm-business", i + 1));
                return result;
            }
            DynamicObject dataSource = row.getDynamicObject("sourcebill");
            // Source fields may be paths; each mapping is read under its target field's name
            StringBuilder fields = new StringBuilder("id as srcbillid,billno as srcbillno");
            rule.getFieldMappings().forEach((target, source) -> fields.append(',').append(source).append(" as ").append(target));
            String entity = getSourceBillNumber(dataSource).get("number");
            // A source without a source bill has nothing to convert
            if (entity == null) {
                continue;
            }
            for (DynamicObject src : QueryServiceHelper.query(entity, fields.toString(), null)) {
                DynamicObject data = BusinessDataServiceHelper.newDynamicObject("mrm_exrate_draft_data");
                data.set("billtype", dataSource.get("sourcebill"));
                data.set("sourcebillid", src.get("srcbillid"));
                data.set("bizbillno", src.get("srcbillno"));
                rule.getFieldMappings().keySet().forEach(f -> data.set(f, src.get(f)));
                dataList.add(data);
            }
        }
        if (dataList.isEmpty()) {
            result.put("error", ResManager.loadKDString("来源单据中没有可生成底稿的数据。", "RateDraftHelper_1", "tmc-mrm-business"));
            return result;
        }
        DynamicObject draft = BusinessDataServiceHelper.newDynamicObject("mrm_exrate_draft");
        draft.set("number", config.getString("number") + "-" + System.currentTimeMillis());
        draft.set("draftcreatedate", Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()));
        draft.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {draft});
        dataList.forEach(d -> d.set("exratedraft", draft));
        SaveServiceHelper.save(dataList.toArray(new DynamicObject[0]));
        result.put("rateDraftId", draft.getLong("id"));
        return result;
    }
}
