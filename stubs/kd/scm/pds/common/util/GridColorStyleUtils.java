/*
 * Replacement of the shared sourcing library: colours the rows of an entry grid whose field value
 * is one of the given values (a reference compares by its id).
 */
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;

public class GridColorStyleUtils {

    /** Gives the matching rows the background colour; returns their indexes. */
    public static int[] setGridRowColor(GridColorStyleData styleData) {
        if (styleData == null || styleData.getView() == null || styleData.getCondition().isEmpty()) {
            return new int[0];
        }
        DynamicObjectCollection rows = styleData.getView().getModel().getEntryEntity(styleData.getEntryName());
        List<Integer> matches = new ArrayList<>();
        for (int index = 0; index < rows.size(); index++) {
            Object value = rows.get(index).get(styleData.getFieldName());
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            if (value != null && styleData.getCondition().contains(String.valueOf(value))) {
                matches.add(index);
            }
        }
        int[] rowIndexes = new int[matches.size()];
        for (int i = 0; i < rowIndexes.length; i++) {
            rowIndexes[i] = matches.get(i);
        }
        EntryGrid grid = styleData.getView().getControl(styleData.getEntryName());
        if (grid != null && rowIndexes.length > 0) {
            grid.setRowBackcolor(styleData.getBackColor(), rowIndexes);
        }
        return rowIndexes;
    }
}
