/* Replacement of the shared sourcing library: base of the bills that a sourcing flow node shows through a template of components. */
package kd.scm.pds.formplugin.edit;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * Base of the bill plug-ins of a sourcing project's flow nodes (purchase list, evaluation,
 * comparison, decision, negotiation, scorer task). Such a bill is laid out from a template of
 * components, each shown on its own page that keeps itself up to date with the bill; the node
 * plug-ins extend this class and add their own buttons and operations through the host events,
 * calling the base first. The host stand-in has no component layout, so the base adds no work of
 * its own to those events.
 */
public class PdsBillCompTplEdit extends AbstractBillPlugIn {
}
