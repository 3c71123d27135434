/*
 * Fills a mobile bill's attachmentpanel control with its attachments; initContext and getData do
 * nothing, so all the work is in setData. Attachments are sought first by archive scheme, then
 * under the entity's _mov_attach key, then under its _attach key. The first non-empty list has its
 * URLs rewritten by encrptUrl and is bound to the panel; if every lookup is empty, the panel is
 * hidden.
 */
package kd.scm.src.formplugin.mob;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadListener;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.attach.AttachmentUtils;
import kd.scm.pds.common.mob.IPdsMobDataHandler;
import kd.scm.pds.common.mob.PdsMobDataContext;

public class SrcMobAttachHandler implements IPdsMobDataHandler, UploadListener {

    private static final long serialVersionUID = -7273823212019150450L;

    @Override
    public void initContext(PdsMobDataContext context) {
        
    }

    @Override
    public void getData(PdsMobDataContext context) {
        
    }

    @Override
    public void setData(PdsMobDataContext context) {
        AttachmentPanel attachmentPanel = (AttachmentPanel)context.getView().getControl("attachmentpanel");
        // Views without an attachmentpanel control are skipped.
        if (null == attachmentPanel) {
            return;
        }
        long billId = SrmCommonUtil.getPkValue(context.getBillObj());
        // A zero primary key ends setData before any lookup, leaving the panel as it is.
        if (billId == 0) {
            return;
        }
        String entityName = context.getView().getEntityId();
        List<Map<String, Object>> allAttachs = AttachmentUtils.getAttachmentsByArchiveScheme(context.getView(), context.getBillObj());
        if (null == allAttachs || allAttachs.size() == 0) {
            // Fallback keys come from the view's entity id, e.g. entity src_bid gives
            // src_bid_mov_attach and then src_bid_attach.
            allAttachs = AttachmentUtils.getAttachments(context.getView(), billId, entityName + "_mov_attach");
            if (null == allAttachs || allAttachs.size() == 0) {
                allAttachs = AttachmentUtils.getAttachments(context.getView(), billId, entityName + "_attach");
            } 
        }
        
        
        if (allAttachs == null || allAttachs.size() == 0 ) {
            context.getView().setVisible(false, "attachmentpanel");
        } else {
            encrptUrl(allAttachs);
            attachmentPanel.bindData(allAttachs);
        }
    }
    
    
    /**
     * Rewrites url and previewurl of each attachment map in place. Temp-file download or preview
     * links are blanked, and URLs containing kdedcba stay as they are. Every other URL is replaced
     * by AttachmentServiceHelper.getEncreptURL, cached per distinct URL string so that duplicates
     * call the helper only once.
     */
    public void encrptUrl(List<Map<String, Object>> allAttachs) {
        Map<String ,String> encryptCache = new HashMap<>(allAttachs.size());
        for (Map<String, Object> attach : allAttachs) {
            Object url = attach.get("url");
            if (null == url) {
                continue;
            }
            String urlStr = String.valueOf(url);
            if (urlStr.contains("tempfile/download.do?configKey") || urlStr.contains("tempfile/preview.do?configKey")) {
                attach.put("url", "");
                attach.put("previewurl", "");
                continue;
            } else if (urlStr.contains("kdedcba")) {
                continue;
            }
            String encreptUrl = encryptCache.get(urlStr);
            if (encreptUrl == null) {
                encreptUrl = AttachmentServiceHelper.getEncreptURL(urlStr);
                encryptCache.put(urlStr, encreptUrl);
            }
            attach.put("url", encreptUrl);
            Object preViewUrl = attach.get("previewurl");
            // previewurl is written only if the map already had one; it reuses the encrypted link
            // with download.do swapped for preview.do.
            if (null != preViewUrl) {
                attach.put("previewurl", encreptUrl.replace("download.do", "preview.do"));
            } 
        }
    }

}
