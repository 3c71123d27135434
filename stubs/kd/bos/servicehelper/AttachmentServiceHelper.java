/*
 * Stand-in of the host platform: the attachments of a form's attachment panel. They are kept in the
 * store as "bos_attachment" rows: formid, pkid (the bill id as text), attachkey (the panel), and the
 * attachment's own values (uid, name, url, size, createdate, createUserId, ...).
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.MemoryStore;
import kd.bos.standin.Queries;

public class AttachmentServiceHelper {

    public static final String ENTITY = "bos_attachment";

    /**
     * The host's table columns of a panel row that direct queries of bos_attachment read, with the
     * attachment value each holds (column names are case-insensitive on the host, so both spellings
     * in use are kept).
     */
    private static final String[][] COLUMNS = {{"FNUMBER", "uid"}, {"fnumber", "uid"}, {"FFileId", "url"},
        {"FAttachmentName", "name"}, {"FCREATEMEN", "createUserId"}};

    /** The attachments of one bill's panel, in the order they were stored. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey,
            boolean includeTemp) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        QFilter filter = new QFilter("formid", "=", formId).and("pkid", "=", String.valueOf(pkId))
                .and("attachkey", "=", attachKey);
        for (DynamicObject row : Queries.load(ENTITY, filter.toArray(), null)) {
            Map<String, Object> attachment = new LinkedHashMap<>(row.getValues());
            attachment.remove("formid");
            attachment.remove("pkid");
            attachment.remove("attachkey");
            for (String[] column : COLUMNS) {
                attachment.remove(column[0]);
            }
            attachments.add(attachment);
        }
        return attachments;
    }

    /** The attachments of several bills' panels, by bill id (as text); bills with none are left out. */
    public static Map<String, List<Map<String, Object>>> getAttachments(String formId, Object[] pkIds,
            String attachKey, boolean includeTemp) {
        Map<String, List<Map<String, Object>>> result = new LinkedHashMap<>();
        for (Object pkId : pkIds) {
            List<Map<String, Object>> attachments = getAttachments(formId, (Object) pkId, attachKey, includeTemp);
            if (!attachments.isEmpty()) {
                result.put(String.valueOf(pkId), attachments);
            }
        }
        return result;
    }

    /** Adds attachments (their values: uid, name, url, size, ...) to one bill's panel. */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        for (Map<String, Object> attachment : attachments) {
            DynamicObject row = MemoryStore.newObject(ENTITY);
            for (Map.Entry<String, Object> value : attachment.entrySet()) {
                if (!"id".equals(value.getKey())) {
                    row.set(value.getKey(), value.getValue());
                }
            }
            row.set("formid", formId);
            row.set("pkid", String.valueOf(pkId));
            row.set("attachkey", attachKey);
            for (String[] column : COLUMNS) {
                row.set(column[0], attachment.get(column[1]));
            }
            MemoryStore.save(row);
        }
    }

    /** Removes the attachment with this uid from one bill's panels. */
    public static void remove(String formId, Object pkId, Object uid) {
        QFilter filter = new QFilter("formid", "=", formId).and("pkid", "=", String.valueOf(pkId))
                .and("uid", "=", uid);
        for (DynamicObject row : Queries.load(ENTITY, filter.toArray(), null)) {
            MemoryStore.delete(ENTITY, row.getPkValue());
        }
    }

    /**
     * The url to hand to a client: the url with its path encrypted into the "kdedcba" parameter
     * (the mobile attachment handler leaves urls that have it alone). The stand-in encodes the url.
     */
    public static String getEncreptURL(String url) {
        if (url == null || url.contains("kdedcba")) {
            return url;
        }
        String token = java.util.Base64.getUrlEncoder()
                .encodeToString(url.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return url + (url.contains("?") ? "&" : "?") + "kdedcba=" + token;
    }
}
