/* Replacement of the shared sourcing library: attachments of sourcing bills (panels and attachment fields) and their files. */
package kd.scm.pds.common.attach;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FileStore;

/**
 * Attachments come in two kinds. A panel attachment (of a form's attachment panel, kept by
 * AttachmentServiceHelper per form, bill and panel) is a map: uid, name, url, size, createdate,
 * createUserId... An attachment field (bidattach, voucher...) is a multi-select of bd_attachment
 * records: rows whose "fbasedataid" is the record (uid, name, url, size, creator, createtime).
 * A url is the path of the file on the file server, or a download link "...download.do?path=<path>";
 * a file just uploaded is a temporary file ("tempfile/..."), which is moved onto the file server
 * (under "attachment/...") before it is kept.
 */
public class AttachmentUtils {

    /** The usual attachment panel of a form. */
    public static final String ATTACHMENT_PANEL = "attachmentpanel";

    /** The attachment record entity of attachment fields. */
    public static final String BD_ATTACHMENT = "bd_attachment";

    private static final String TEMP_FILE_MARK = "tempfile/";

    /**
     * Moves the temporary files of the attachment field's rows onto the file server: each record
     * whose url is a temporary file gets the file's new path as its url and is stored (as is a
     * record that was not stored yet).
     */
    public static void convertTempAttachments(DynamicObjectCollection attachRows) {
        if (attachRows == null) {
            return;
        }
        for (DynamicObject row : attachRows) {
            DynamicObject attachment = row.getDynamicObject("fbasedataid");
            if (attachment == null) {
                continue;
            }
            String url = attachment.getString("url");
            boolean isTemp = isTempFile(url);
            if (isTemp) {
                attachment.set("url", uploadTempFile(url, attachment.getString("name"), null));
            }
            if (isTemp || !attachment.getDataEntityState().getFromDatabase()) {
                SaveServiceHelper.save(new DynamicObject[] {attachment});
                row.set("fbasedataid", attachment);
            }
        }
    }

    /**
     * Puts the file at the url onto the file server and answers its path there: a temporary file is
     * copied under "attachment/<folder>/<unique>/<name>" (folder "pds" when null); a file already on
     * the server answers its own path.
     */
    public static String uploadTempFile(String url, String name, String folder) {
        String path = getPath(url);
        if (!isTempFile(path)) {
            return path;
        }
        byte[] content = FileStore.get(path);
        if (content == null) {
            content = FileStore.get(url);
        }
        if (content == null) {
            return path;
        }
        String fileName = name == null || name.isEmpty() ? path.substring(path.lastIndexOf('/') + 1) : name;
        String newPath = "attachment/" + (folder == null || folder.isEmpty() ? "pds" : folder) + '/'
                + UUID.randomUUID() + '/' + fileName;
        FileStore.put(newPath, content);
        return newPath;
    }

    /** The names of the attachments of the field's rows, comma-separated ("" for none). */
    public static String getAttachFileName(DynamicObjectCollection attachRows) {
        StringBuilder names = new StringBuilder();
        if (attachRows == null) {
            return "";
        }
        for (DynamicObject row : attachRows) {
            DynamicObject attachment = row.getDynamicObject("fbasedataid");
            String name = attachment == null ? "" : attachment.getString("name");
            if (name.isEmpty()) {
                continue;
            }
            if (names.length() > 0) {
                names.append(',');
            }
            names.append(name);
        }
        return names.toString();
    }

    /** Sets the row's "packfilename" to the names of its "bidattach" attachments. */
    public static void setAttachFileName(IFormView view, int index) {
        setAttachFileName(view, "packfilename", "bidattach", index);
    }

    /** Sets the row's file-name field to the names of the attachments in its attachment field. */
    public static void setAttachFileName(IFormView view, String fileNameKey, String attachKey, int index) {
        IDataModel model = view.getModel();
        Object attachRows = model.getValue(attachKey, index);
        String names = attachRows instanceof DynamicObjectCollection
                ? getAttachFileName((DynamicObjectCollection) attachRows) : "";
        model.setValue(fileNameKey, names, index);
    }

    /**
     * Sets the attachment field key (of the entry row index, or of the header when index is -1) to
     * the attachments of the given field's rows.
     */
    public static void setMultiBasedataForModel(AbstractFormDataModel model, DynamicObjectCollection sourceRows,
            String key, int index) {
        List<Object> attachments = new ArrayList<>();
        if (sourceRows != null) {
            for (DynamicObject row : sourceRows) {
                Object attachment = row.get("fbasedataid");
                if (attachment instanceof DynamicObject || attachment != null && !"0".equals(String.valueOf(attachment))) {
                    attachments.add(attachment);
                }
            }
        }
        DynamicObject holder = getHolder(model, key, index);
        if (holder != null) {
            // Makes the field known as a multi-select one, so that the model sets its rows.
            holder.getDynamicObjectCollection(key);
        }
        model.setValue(key, attachments, index);
    }

    /** The object that holds the field: the header, or the row of the entry that holds it. */
    private static DynamicObject getHolder(IDataModel model, String key, int index) {
        if (index < 0) {
            return model.getDataEntity();
        }
        IDataEntityProperty property = model.getProperty(key);
        IDataEntityType parent = property == null ? null : property.getParent();
        String entryKey = parent != null && parent != model.getDataEntity().getDynamicObjectType() ? parent.getName()
                : "entryentity";
        return model.getEntryRowEntity(entryKey, index);
    }

    /**
     * The attachments of the bill billId in the panel of the attachment form formId, with their
     * preview urls.
     */
    public static List<Map<String, Object>> getAttachments(IFormView view, long billId, String formId) {
        List<Map<String, Object>> attachments = new ArrayList<>(
                AttachmentServiceHelper.getAttachments(formId, billId, ATTACHMENT_PANEL, false));
        setAttachPreviewUrl(attachments);
        return attachments;
    }

    /**
     * The attachments that the bill's archive scheme ("filescheme") names: each row of the scheme's
     * "entryentity" names a form ("formid", a form number or a record with one) and optionally its
     * panel ("attachkey", default "attachmentpanel"); the bill's attachments in those panels are
     * collected once each. Empty when the bill has no archive scheme.
     */
    public static List<Map<String, Object>> getAttachmentsByArchiveScheme(IFormView view, DynamicObject billObj) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        if (billObj == null || !billObj.containsProperty("filescheme")) {
            return attachments;
        }
        DynamicObject scheme = billObj.getDynamicObject("filescheme");
        if (scheme == null) {
            return attachments;
        }
        if (!scheme.containsProperty("entryentity")) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(scheme.getPkValue(),
                    scheme.getDynamicObjectType().getName());
            scheme = stored == null ? scheme : stored;
        }
        Object billId = billObj.getPkValue();
        Map<Object, Map<String, Object>> byUid = new LinkedHashMap<>();
        for (DynamicObject row : scheme.getDynamicObjectCollection("entryentity")) {
            Object form = row.get("formid");
            String formId = form instanceof DynamicObject ? ((DynamicObject) form).getString("number")
                    : form == null ? "" : String.valueOf(form);
            if (formId.isEmpty()) {
                continue;
            }
            String attachKey = row.getString("attachkey").isEmpty() ? ATTACHMENT_PANEL : row.getString("attachkey");
            for (Map<String, Object> attachment : AttachmentServiceHelper.getAttachments(formId, billId, attachKey,
                    false)) {
                byUid.putIfAbsent(uidOf(attachment), attachment);
            }
        }
        attachments.addAll(byUid.values());
        setAttachPreviewUrl(attachments);
        return attachments;
    }

    /**
     * All the attachments of the bill in the view: those of its own panel (attachKey, the usual
     * panel when null) and those of the attachment form attachFormId kept for the bill, once each.
     */
    public static List<Map<String, Object>> getAllAttachList(String attachKey, IFormView view, String attachFormId) {
        String panel = attachKey == null || attachKey.isEmpty() ? ATTACHMENT_PANEL : attachKey;
        Object billId = view.getModel().getDataEntity().getPkValue();
        Map<Object, Map<String, Object>> byUid = new LinkedHashMap<>();
        for (Map<String, Object> attachment : AttachmentServiceHelper.getAttachments(view.getEntityId(), billId,
                panel, false)) {
            byUid.putIfAbsent(uidOf(attachment), attachment);
        }
        if (attachFormId != null && !attachFormId.equals(view.getEntityId())) {
            for (Map<String, Object> attachment : AttachmentServiceHelper.getAttachments(attachFormId, billId,
                    ATTACHMENT_PANEL, false)) {
                byUid.putIfAbsent(uidOf(attachment), attachment);
            }
        }
        return new ArrayList<>(byUid.values());
    }

    /** Gives each attachment a "previewurl": its url with the download link turned into a preview link. */
    public static void setAttachPreviewUrl(List<Map<String, Object>> attachments) {
        if (attachments == null) {
            return;
        }
        for (Map<String, Object> attachment : attachments) {
            Object url = attachment.get("url");
            if (url != null) {
                attachment.put("previewurl", String.valueOf(url).replace("download.do", "preview.do"));
            }
        }
    }

    /**
     * Turns a panel attachment's url into the path of its file on the file server, as an attachment
     * record keeps it: a download link gives its path, a temporary file is moved onto the server.
     */
    public static void resetAttachUrl(Map<String, Object> attachment) {
        Object url = attachment.get("url");
        if (url == null) {
            return;
        }
        Object name = attachment.get("name");
        attachment.put("url", uploadTempFile(String.valueOf(url), name == null ? null : String.valueOf(name), null));
    }

    /**
     * Binds to the view's panel targetPanelKey the attachments of the panel sourcePanelKey of the
     * quote bills (tnd_quotebill) that the filter selects, bill after bill, with their preview urls.
     */
    public static void setQuoteBillAttachment(IFormView view, QFilter filter, String sourcePanelKey,
            String targetPanelKey) {
        DynamicObject[] bills = BusinessDataServiceHelper.load("tnd_quotebill", "id",
                filter == null ? null : filter.toArray(), "id");
        Object[] billIds = new Object[bills.length];
        for (int i = 0; i < bills.length; i++) {
            billIds[i] = bills[i].getPkValue();
        }
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (List<Map<String, Object>> billAttachments : AttachmentServiceHelper
                .getAttachments("tnd_quotebill", billIds, sourcePanelKey, false).values()) {
            attachments.addAll(billAttachments);
        }
        setAttachPreviewUrl(attachments);
        AttachmentPanel panel = view.getControl(targetPanelKey);
        panel.bindData(attachments);
    }

    /** The file path of a url: a download link's "path" parameter (decoded), else the url itself. */
    private static String getPath(String url) {
        if (url == null) {
            return "";
        }
        int at = url.indexOf("path=");
        if (at < 0) {
            return url;
        }
        String path = url.substring(at + "path=".length());
        int end = path.indexOf('&');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        try {
            return URLDecoder.decode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return path;
        }
    }

    private static boolean isTempFile(String url) {
        return url != null && url.contains(TEMP_FILE_MARK);
    }

    private static Object uidOf(Map<String, Object> attachment) {
        Object uid = attachment.get("uid");
        return uid == null ? attachment.get("id") : uid;
    }
}
