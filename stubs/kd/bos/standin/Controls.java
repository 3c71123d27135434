/* Part of the host stand-in: makes the control a form view hands out for a key. */
package kd.bos.standin;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public final class Controls {

    private Controls() {
    }

    public static Control create(String key, IFormView view) {
        Control control = new Control();
        control.setKey(key);
        control.setView(view);
        return control;
    }
}
