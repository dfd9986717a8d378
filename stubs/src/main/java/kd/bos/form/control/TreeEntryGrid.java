// Stand-in for the host platform's tree entry grid: keeps the expanded rows.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
    private int[] expandedRows = new int[0];

    public void expand(int[] rows) {
        expandedRows = rows.clone();
    }

    public int[] getExpandedRows() {
        return expandedRows;
    }
}
