/*
 * Replacement of the shared sourcing library: the contact person of a supplier. A supplier keeps
 * its contacts in the entry "entry_linkman" (contactperson, phone, email, isdefault); the default
 * contact, else the first, is the supplier's link man.
 */
package kd.scm.pds.common.suplinkman;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class PdsLinkManFacade {

    /** {linkman, phone, email} of the supplier; empty values when it has no contact. */
    public static HashMap<String, String> getSupplierLinkMan(DynamicObject supplier) {
        HashMap<String, String> linkMan = new HashMap<>(3);
        DynamicObject contact = null;
        if (supplier != null) {
            DynamicObjectCollection contacts = supplier.getDynamicObjectCollection("entry_linkman");
            for (DynamicObject row : contacts) {
                if (contact == null || row.getBoolean("isdefault") && !contact.getBoolean("isdefault")) {
                    contact = row;
                }
            }
        }
        linkMan.put("linkman", contact == null ? "" : contact.getString("contactperson"));
        linkMan.put("phone", contact == null ? "" : contact.getString("phone"));
        linkMan.put("email", contact == null ? "" : contact.getString("email"));
        return linkMan;
    }
}
