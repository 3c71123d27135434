/*
 * Replacement of the shared sourcing library: fills part of a mobile form. The mobile form runs each
 * of its handlers in three steps on one PdsMobDataContext: initContext (name the entry and the field
 * suffix), getData (read the rows), setData (show them).
 */
package kd.scm.pds.common.mob;

import kd.scm.pds.common.extplugin.IExtendPlugin;

public interface IPdsMobDataHandler extends IExtendPlugin {

    void initContext(PdsMobDataContext context);

    void getData(PdsMobDataContext context);

    void setData(PdsMobDataContext context);
}
