/*
 * Carries a decision bill's attachment-panel files over to the sourcing contract that has the same
 * id, and takes them back out again. process works out the bill id, stops unless a src_contract
 * record exists for that id, and reads the decision attachments. On submit, copyToContract uploads
 * only attachments whose uid is not already on the contract. On unsubmit, removeFromContract
 * deletes the contract attachments whose uid matches a decision attachment. Both paths match
 * attachments only by their "uid" entry, collected by getUids.
 */
package kd.scm.src.common.attach;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 定标附件带入寻源合同：定标提交后，定标单附件面板的附件复制到同 id 的寻源合同（合同已有的同一附件不重复），
 * 撤销提交后从合同中删去这些附件。上下文：projectObj 为定标单，operationKey 为 submit 或 unsubmit。
 */
public class SrcCreateContractAttachments implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    public static final String DECISION = "src_decision";

    public static final String CONTRACT = "src_contract";

    public static final String ATTACH_PANEL = "attachmentpanel";

    @Override
    public void process(ExtPluginContext context) {
        DynamicObject billObj = context.getProjectObj();
        long billId = context.getProjectId();
        // A context id of 0 falls back to the primary key of the bill object. For example, a
        // context id of 0 and a pk of "123" gives 123.
        if (billId == 0L && billObj != null) {
            billId = Long.parseLong(String.valueOf(billObj.getPkValue()));
        }
        // An id of 0 means no bill to work with, and without a contract of the same id there is
        // nothing to copy into or remove from.
        if (billId == 0L || !QueryServiceHelper.exists(CONTRACT, billId)) {
            return;
        }
        // Attachments are read under the bill's own entity name, so this works for whatever form
        // raised the event; DECISION is used only when no bill object is present.
        String decisionEntity = billObj == null ? DECISION : billObj.getDataEntityType().getName();
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(decisionEntity,
                String.valueOf(billId), ATTACH_PANEL, false);
        // A decision with no attachments does nothing for submit or unsubmit.
        if (attachments == null || attachments.isEmpty()) {
            return;
        }
        // Operation keys other than submit and unsubmit do nothing.
        if ("submit".equals(context.getOperationKey())) {
            copyToContract(billId, attachments);
        } else if ("unsubmit".equals(context.getOperationKey())) {
            removeFromContract(billId, attachments);
        }
    }

    private void copyToContract(long billId, List<Map<String, Object>> attachments) {
        // Uids already on the contract are collected so that a repeated submit does not upload the
        // same attachment twice.
        Set<Object> existing = getUids(AttachmentServiceHelper.getAttachments(CONTRACT, String.valueOf(billId),
                ATTACH_PANEL, false));
        List<Map<String, Object>> copies = new ArrayList<>();
        for (Map<String, Object> attachment : attachments) {
            if (!existing.contains(attachment.get("uid"))) {
                // Each attachment map is copied into a new HashMap before upload, so the upload
                // gets its own maps and not the decision's list entries.
                copies.add(new HashMap<>(attachment));
            }
        }
        if (!copies.isEmpty()) {
            AttachmentServiceHelper.upload(CONTRACT, billId, ATTACH_PANEL, copies);
        }
    }

    /**
     * Only contract attachments whose uid also appears on the decision are removed; files added to
     * the contract by other means stay.
     */
    private void removeFromContract(long billId, List<Map<String, Object>> attachments) {
        Set<Object> decisionUids = getUids(attachments);
        List<Map<String, Object>> contractAttachments = AttachmentServiceHelper.getAttachments(CONTRACT,
                String.valueOf(billId), ATTACH_PANEL, false);
        if (contractAttachments == null) {
            return;
        }
        for (Map<String, Object> attachment : contractAttachments) {
            Object uid = attachment.get("uid");
            // Contract attachments without a uid are never removed.
            if (uid != null && decisionUids.contains(uid)) {
                AttachmentServiceHelper.remove(CONTRACT, billId, uid);
            }
        }
    }

    /**
     * A null list gives an empty set, and entries with a null uid are left out, so callers can
     * call contains without null checks.
     */
    private Set<Object> getUids(List<Map<String, Object>> attachments) {
        Set<Object> uids = new HashSet<>();
        if (attachments != null) {
            for (Map<String, Object> attachment : attachments) {
                if (attachment.get("uid") != null) {
                    uids.add(attachment.get("uid"));
                }
            }
        }
        return uids;
    }
}
