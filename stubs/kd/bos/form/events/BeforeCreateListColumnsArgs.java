/* Stand-in of the host platform: fired before a list builds its columns. */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

public class BeforeCreateListColumnsArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final List<String> listColumns;

    public BeforeCreateListColumnsArgs(Object source, List<String> listColumns) {
        super(source);
        this.listColumns = listColumns;
    }

    /** The field keys of the list's columns. */
    public List<String> getListColumns() {
        return listColumns;
    }
}
