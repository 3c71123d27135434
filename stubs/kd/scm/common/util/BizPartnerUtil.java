/* Replacement of the shared SCM library: links between suppliers, business partners and their users. */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A supplier (bd_supplier) names its business partner in "bizpartner". The users of a business
 * partner are the rows of bos_bizpartneruser: "user", "bizpartner" and "enable" ("1" in use).
 */
public class BizPartnerUtil {

    /** The business partner id of the supplier (bd_supplier), or 0 when it has none. */
    public static long getBizPartnerBySupplier(long supplierId) {
        if (supplierId == 0L) {
            return 0L;
        }
        DynamicObject supplier = QueryServiceHelper.queryOne("bd_supplier", "bizpartner",
                new QFilter("id", "=", supplierId).toArray());
        return supplier == null ? 0L : supplier.getLong("bizpartner");
    }

    /**
     * The suppliers (bd_supplier ids) of the business partners that the user belongs to, in the
     * order they were stored. enableSet limits the partner users to those whose "enable" is in it
     * (all when empty or null); userId null means the current user.
     */
    public static List<Long> getSupplierByUserOfBizPartner(Set<String> enableSet, Long userId) {
        long user = userId == null ? RequestContext.get().getCurrUserId() : userId;
        QFilter userFilter = new QFilter("user", "=", user);
        if (enableSet != null && !enableSet.isEmpty()) {
            userFilter.and("enable", "in", enableSet);
        }
        Set<Long> partnerIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_bizpartneruser", "bizpartner", userFilter.toArray())) {
            long partnerId = row.getLong("bizpartner");
            if (partnerId != 0L) {
                partnerIds.add(partnerId);
            }
        }
        List<Long> supplierIds = new ArrayList<>();
        if (partnerIds.isEmpty()) {
            return supplierIds;
        }
        for (DynamicObject row : QueryServiceHelper.query("bd_supplier", "id",
                new QFilter("bizpartner", "in", partnerIds).toArray())) {
            supplierIds.add(row.getLong("id"));
        }
        return supplierIds;
    }
}
