/*
 * Stand-in of the host platform: stores attachments for attachment fields as bd_attachment objects
 * (uid, name, url, size, type, createtime, creator), which the fields then refer to.
 */
package kd.bos.servicehelper.attachment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AttachmentFieldServiceHelper {

    /** Stores one bd_attachment per attachment map and returns them, in order. */
    public static List<DynamicObject> saveAttachments(String formId, String pkId, List<Map<String, Object>> attachments) {
        List<DynamicObject> saved = new ArrayList<>(attachments.size());
        for (Map<String, Object> attachment : attachments) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
            for (String key : new String[] {"uid", "name", "url", "size", "type"}) {
                obj.set(key, attachment.get(key));
            }
            obj.set("createtime", TimeServiceHelper.now());
            obj.set("creator", RequestContext.get().getCurrUserId());
            saved.add(obj);
        }
        SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
        return saved;
    }
}
