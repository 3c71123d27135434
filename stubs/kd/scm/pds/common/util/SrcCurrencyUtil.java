/*
 * Replacement of the shared sourcing library: the base (local) currency of an org. An org's
 * accounting book (bd_accountbook: org, basecurrency, exratetable) names it.
 */
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SrcCurrencyUtil {

    public static final String BOOK_ENTITY = "bd_accountbook";

    /** The id (Long) of the org's base currency, or null when the org has none. */
    public static Object getBaseCurrIdByOrg(Object orgId) {
        DynamicObject book = getAccountBook(orgId);
        if (book == null) {
            return null;
        }
        long currencyId = book.getLong("basecurrency");
        return currencyId > 0 ? Long.valueOf(currencyId) : null;
    }

    /** The org's accounting book row (basecurrency, exratetable as ids), or null. */
    static DynamicObject getAccountBook(Object orgId) {
        Object id = orgId instanceof DynamicObject ? ((DynamicObject) orgId).getPkValue() : orgId;
        if (id == null || "0".equals(String.valueOf(id)) || String.valueOf(id).trim().isEmpty()) {
            return null;
        }
        return QueryServiceHelper.queryOne(BOOK_ENTITY, "id,basecurrency,exratetable",
                new QFilter("org", "=", id).toArray());
    }
}
