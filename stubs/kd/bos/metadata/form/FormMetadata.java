/* Stand-in of the host platform: the layout metadata of a form (its control layouts). */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

public class FormMetadata {

    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
