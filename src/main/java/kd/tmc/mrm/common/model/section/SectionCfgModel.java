package kd.tmc.mrm.common.model.section;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 区间配置模型
 */
public class SectionCfgModel {
    private final List<String> titles = new ArrayList<>();
    /** The closing term of each closed section, as {term, unit}. */
    private final List<Object[]> ends = new ArrayList<>();
    private boolean open;

    /**
     * Each row closes a section that starts where the previous one closed (the first at 0D); a
     * row without a term opens the last section.
     */
    public SectionCfgModel(DynamicObject sectionCfg) {
        String start = "0D";
        for (DynamicObject row : sectionCfg.getDynamicObjectCollection("entryentity")) {
            int term = row.getInt("term");
            if (term <= 0) {
                titles.add(start + "-");
                open = true;
                break;
            }
            String end = term + row.getString("unit");
            titles.add(start + "-" + end);
            ends.add(new Object[]{term, row.getString("unit")});
            start = end;
        }
    }

    public String[] getTitles() {
        return titles.toArray(new String[0]);
    }

    /**
     * The section of a date counted from the base date: a section holds the dates up to its end,
     * earlier dates fall in the first; past a closed last section gives -1.
     */
    public int getSectionIndex(Date baseDate, Date date) {
        for (int i = 0; i < ends.size(); i++) {
            Calendar end = Calendar.getInstance();
            end.setTime(baseDate);
            String unit = (String) ends.get(i)[1];
            end.add("D".equals(unit) ? Calendar.DAY_OF_MONTH : "M".equals(unit) ? Calendar.MONTH : Calendar.YEAR, (Integer) ends.get(i)[0]);
            if (!date.after(end.getTime())) {
                return i;
            }
        }
        return open ? ends.size() : -1;
    }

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
