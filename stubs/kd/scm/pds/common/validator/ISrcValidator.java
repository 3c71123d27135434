/* Replacement of the shared sourcing library: a validator of a bill, run by name over SrcValidatorData. */
package kd.scm.pds.common.validator;

import kd.scm.pds.common.extplugin.IExtendPlugin;

public interface ISrcValidator extends IExtendPlugin {

    /** Checks data.getBillObj(); on failure sets succed false and a message (and may name packages). */
    void validate(SrcValidatorData data);
}
