// Stand-in for the host platform's conversion rule service: rules are botp_convertrule records (name, enabled, and mappings as a JSON object of target field -> source field).
package kd.bos.servicehelper.botp;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.orm.Store;

public class ConvertMetaServiceHelper {
    public static ConvertRuleElement loadRule(String ruleId) {
        DynamicObject record = Store.get("botp_convertrule", ruleId);
        if (record == null) {
            return null;
        }
        ConvertRuleElement rule = new ConvertRuleElement();
        rule.setName(new LocaleString(record.getString("name")));
        rule.setEnabled(record.getBoolean("enabled"));
        String mappings = record.getString("mappings");
        if (mappings != null) {
            JSON.parseObject(mappings).forEach((k, v) -> rule.getFieldMappings().put(k, String.valueOf(v)));
        }
        return rule;
    }
}
