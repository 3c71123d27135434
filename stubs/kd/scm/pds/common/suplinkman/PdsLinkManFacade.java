/*
 * Replacement of the shared sourcing library: the contact person of a supplier. A supplier
 * (bd_supplier) keeps its contacts in the entry "entry_linkman" (contactperson, phone, email,
 * isdefault); the default contact, else the first, is the supplier's link man. A registered
 * supplier (src_supplier) has one contact on its header: linkman, phone, email. A supplier user
 * (bos_user) has name and phone.
 */
package kd.scm.pds.common.suplinkman;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PdsLinkManFacade {

    /** {linkman, phone, email} of the supplier; empty values when it has no contact. */
    public static HashMap<String, String> getSupplierLinkMan(DynamicObject supplier) {
        return toLinkMan(getDefaultContact(supplier));
    }

    /** {linkman, phone, email} of the supplier (bd_supplier) with the id; empty values when there is none. */
    public static HashMap<String, String> getSupplierLinkMan(Long supplierId) {
        DynamicObject supplier = supplierId == null ? null : BusinessDataServiceHelper.loadSingle(supplierId, "bd_supplier");
        return getSupplierLinkMan(supplier);
    }

    /** {linkman, phone, email} by supplier id, for the suppliers (bd_supplier) that have a contact. */
    public static Map<Long, Map<String, String>> getSupplierLinkMans(Set<Long> supplierIds) {
        Map<Long, Map<String, String>> linkMans = new HashMap<>();
        for (DynamicObject supplier : loadSuppliers("bd_supplier", supplierIds)) {
            DynamicObject contact = getDefaultContact(supplier);
            if (contact != null) {
                linkMans.put(supplier.getLong("id"), toLinkMan(contact));
            }
        }
        return linkMans;
    }

    /** {linkman, phone, email} by supplier id, for the registered suppliers (src_supplier) that name a contact. */
    public static Map<Long, Map<String, String>> getRegSupplierLinkMans(Set<Long> supplierIds) {
        Map<Long, Map<String, String>> linkMans = new HashMap<>();
        for (DynamicObject supplier : loadSuppliers("src_supplier", supplierIds)) {
            if (supplier.getString("linkman").trim().isEmpty()) {
                continue;
            }
            Map<String, String> linkMan = new HashMap<>(3);
            linkMan.put("linkman", supplier.getString("linkman"));
            linkMan.put("phone", supplier.getString("phone"));
            linkMan.put("email", supplier.getString("email"));
            linkMans.put(supplier.getLong("id"), linkMan);
        }
        return linkMans;
    }

    /**
     * {linkman, phone} of the chosen supplier users (a multi-value field: rows whose "fbasedataid" is
     * the user): their names and their phones, each joined by ","; an empty map when none is chosen.
     */
    public static Map<String, String> getLinkManBySupplierUser(DynamicObjectCollection users) {
        Map<String, String> linkMan = new HashMap<>(2);
        if (users == null || users.isEmpty()) {
            return linkMan;
        }
        List<String> names = new ArrayList<>();
        List<String> phones = new ArrayList<>();
        for (DynamicObject row : users) {
            DynamicObject user = row.getDataEntityType().getProperties().containsKey("fbasedataid")
                    ? row.getDynamicObject("fbasedataid") : row;
            if (user == null) {
                continue;
            }
            if (!user.getString("name").trim().isEmpty()) {
                names.add(user.getString("name").trim());
            }
            if (!user.getString("phone").trim().isEmpty()) {
                phones.add(user.getString("phone").trim());
            }
        }
        if (names.isEmpty() && phones.isEmpty()) {
            return linkMan;
        }
        linkMan.put("linkman", String.join(",", names));
        linkMan.put("phone", String.join(",", phones));
        return linkMan;
    }

    private static DynamicObject[] loadSuppliers(String entityName, Set<Long> supplierIds) {
        if (supplierIds == null || supplierIds.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(entityName, "id,linkman,phone,email,entry_linkman",
                new QFilter("id", "in", supplierIds).toArray());
    }

    /** The default contact of the supplier, else its first, else null. */
    private static DynamicObject getDefaultContact(DynamicObject supplier) {
        DynamicObject contact = null;
        if (supplier != null) {
            DynamicObjectCollection contacts = supplier.getDynamicObjectCollection("entry_linkman");
            for (DynamicObject row : contacts) {
                if (contact == null || row.getBoolean("isdefault") && !contact.getBoolean("isdefault")) {
                    contact = row;
                }
            }
        }
        return contact;
    }

    private static HashMap<String, String> toLinkMan(DynamicObject contact) {
        HashMap<String, String> linkMan = new HashMap<>(3);
        linkMan.put("linkman", contact == null ? "" : contact.getString("contactperson"));
        linkMan.put("phone", contact == null ? "" : contact.getString("phone"));
        linkMan.put("email", contact == null ? "" : contact.getString("email"));
        return linkMan;
    }
}
