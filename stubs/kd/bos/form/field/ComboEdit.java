/* Stand-in of the host platform: a combo field editor; keeps its items. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends DateTimeEdit {

    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<>() : comboItems;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
