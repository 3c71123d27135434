/* Stand-in of the host platform: the MessageTypes values. */
package kd.bos.form;

public enum MessageTypes {
    Default, Commit, Save
}
