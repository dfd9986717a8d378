package kd.tmc.mrm.common.model.section;

/**
 * 区间配置模型
 */
public class SectionCfgModel {
    /**
     * Turns a section code into its display name: "1M-3M" gives "1个月-3个月", an open "3M-" gives "3个月以上".
     */
    public static String generateTitlesName(String title) {
        String[] bounds = title.split("-", -1);
        if (bounds.length < 2 || bounds[1].isEmpty()) {
            return termName(bounds[0]) + "以上";
        }
        return termName(bounds[0]) + "-" + termName(bounds[1]);
    }

    private static String termName(String term) {
        String unit = term.substring(term.length() - 1);
        String name = "D".equals(unit) ? "天" : "M".equals(unit) ? "个月" : "年";
        return term.substring(0, term.length() - 1) + name;
    }
}
