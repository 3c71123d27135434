/* Stand-in of the host platform: fired after a conversion mapped the source fields onto the targets. */
package kd.bos.entity.botp.plugin.args;

import kd.bos.entity.ExtendedDataEntitySet;

public class AfterFieldMappingEventArgs {

    private final ExtendedDataEntitySet targetExtDataEntitySet;

    public AfterFieldMappingEventArgs(ExtendedDataEntitySet targetExtDataEntitySet) {
        this.targetExtDataEntitySet = targetExtDataEntitySet;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetExtDataEntitySet;
    }
}
