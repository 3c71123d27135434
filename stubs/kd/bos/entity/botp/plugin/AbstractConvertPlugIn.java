/* Stand-in of the host platform: the base of conversion (botp) plug-ins; the host sets the source and target types. */
package kd.bos.entity.botp.plugin;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;

public abstract class AbstractConvertPlugIn {

    private BillEntityType srcMainType;
    private BillEntityType tgtMainType;

    public BillEntityType getSrcMainType() {
        return srcMainType;
    }

    public BillEntityType getTgtMainType() {
        return tgtMainType;
    }

    public void initialize(BillEntityType srcMainType, BillEntityType tgtMainType) {
        this.srcMainType = srcMainType;
        this.tgtMainType = tgtMainType;
    }

    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
