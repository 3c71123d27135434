/*
 * Replacement of the shared sourcing library: questions about the source flow of a bill. The nodes
 * of a flow are the rows of its "entrynode" entry (biznode: a pds_biznode, whose number names the
 * node) with their "subentrynode" rows (subbiznode). A bill that holds its own "entrynode" rows
 * answers from them; otherwise its srctype (pds_flowconfig) answers.
 */
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class PdsFlowConfigUtils {

    /** Whether the bill's flow has a node (or sub-node) whose biznode number (or id) is nodeValue. */
    public static boolean existsSpecificNode(DynamicObject billObj, String nodeValue) {
        if (billObj == null || nodeValue == null) {
            return false;
        }
        DynamicObject flow = billObj;
        if (!billObj.containsProperty("entrynode") || billObj.getDynamicObjectCollection("entrynode").isEmpty()) {
            DynamicObject srcType = billObj.containsProperty("srctype") ? billObj.getDynamicObject("srctype") : null;
            flow = srcType == null ? null : SrcTypeUtil.getSrcTypeObjById(srcType.getPkValue());
        }
        if (flow == null || !flow.containsProperty("entrynode")) {
            return false;
        }
        for (DynamicObject node : flow.getDynamicObjectCollection("entrynode")) {
            if (isNode(node.getDynamicObject("biznode"), nodeValue)) {
                return true;
            }
            if (node.containsProperty("subentrynode")) {
                DynamicObjectCollection subNodes = node.getDynamicObjectCollection("subentrynode");
                for (DynamicObject subNode : subNodes) {
                    if (isNode(subNode.getDynamicObject("subbiznode"), nodeValue)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean isNode(DynamicObject bizNode, String nodeValue) {
        if (bizNode == null) {
            return false;
        }
        return nodeValue.equals(bizNode.getString("number")) || nodeValue.equals(String.valueOf(bizNode.getPkValue()));
    }
}
