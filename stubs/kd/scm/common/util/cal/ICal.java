/* Replacement of the shared SCM library: the price and amount calculator of a bill's entry. */
package kd.scm.common.util.cal;

import kd.bos.entity.datamodel.IDataModel;

/**
 * Recalculates the prices and amounts of an entry row (and the bill's totals) after one of its
 * fields changed. Implemented by the sourcing library's calculator (kd.scm.pds.common.util.SrcCalImpl).
 */
public interface ICal {

    /**
     * Called after the field fieldKey changed: recalculates the current row of the entry entryKey
     * in the model and the totals that depend on it. A field that no price or amount depends on
     * changes nothing.
     */
    void proChanged(IDataModel model, String entryKey, String fieldKey);
}
