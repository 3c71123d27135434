/* Stand-in of the host platform: the MessageBoxOptions values. */
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo, YesNoCancel
}
