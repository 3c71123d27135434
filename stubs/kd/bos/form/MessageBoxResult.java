/* Stand-in of the host platform: the MessageBoxResult values. */
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, OK, Cancel, None
}
