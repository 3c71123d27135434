/* Stand-in of the host platform: fired after rows were picked in an F7 picker. */
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public AfterF7SelectEvent(Object source) {
        super(source);
    }
}
