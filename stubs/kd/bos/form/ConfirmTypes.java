/* Stand-in of the host platform: the ConfirmTypes values. */
package kd.bos.form;

public enum ConfirmTypes {
    Default, Delete, Save, Wait
}
