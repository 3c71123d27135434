/* Stand-in of the host platform: listens to F7 pickers after rows were picked. */
package kd.bos.form.field.events;

public interface AfterF7SelectListener {

    void afterF7Select(AfterF7SelectEvent evt);
}
