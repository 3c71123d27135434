/*
 * Part of the host stand-in: makes the control a form view hands out for a key. The control
 * classes form one chain (see kd.bos.form.control.Control), and the last one is handed out, so a
 * plug-in may cast it to whichever control class its form holds under that key.
 */
package kd.bos.standin;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.report.ReportList;

public final class Controls {

    private Controls() {
    }

    public static Control create(String key, IFormView view) {
        Control control = new ReportList();
        control.setKey(key);
        control.setView(view);
        return control;
    }
}
