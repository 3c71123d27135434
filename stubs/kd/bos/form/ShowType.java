/* Stand-in of the host platform: the ShowType values. */
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal, NonModal, NewWindow, InContainer, InCurrentForm, Floating
}
