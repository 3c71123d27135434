/*
 * Replacement of the shared sourcing library: exchange rates of purchase-list rows. An org's rate
 * table is named by its accounting book (bd_accountbook.exratetable, see SrcCurrencyUtil). The
 * rates are bd_exrate_tree rows (exctable, orgcur, cur, excval: 1 orgcur = excval cur, enable "1",
 * effectdate, expirydate); the rate of a date is the one with the latest effectdate on or before
 * it that has not expired. A pair found only the other way round gives 1/excval.
 */
package kd.scm.pds.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

public class SrcExchangeRateUtils {

    public static final String RATE_ENTITY = "bd_exrate_tree";

    private static final int RATE_SCALE = 10;

    /** The id of the org's rate table, 0 when it has none. */
    public static long getRateTableIdByOrg(long orgId) {
        DynamicObject book = SrcCurrencyUtil.getAccountBook(orgId);
        return book == null ? 0L : book.getLong("exratetable");
    }

    /**
     * Sets the row's exrate: the rate from its currency to its loccurr in its rate table
     * (exratetable) at its exratedate (today when empty). The same or a missing currency gives 1;
     * no rate found leaves exrate as it is. cacheMap keeps the rates already looked up.
     */
    public static void setExchangeRate(DynamicObject row, Map<String, Object> cacheMap) {
        long currencyId = PdsCommonUtils.object2Long(row.get("currency"));
        long locCurrencyId = PdsCommonUtils.object2Long(row.get("loccurr"));
        if (currencyId == 0L || locCurrencyId == 0L || currencyId == locCurrencyId) {
            row.set("exrate", BigDecimal.ONE);
            return;
        }
        long tableId = PdsCommonUtils.object2Long(row.get("exratetable"));
        if (tableId == 0L) {
            tableId = PdsCommonUtils.object2Long(row.get("exratetable_id"));
        }
        Date date = row.getDate("exratedate");
        if (date == null) {
            date = TimeServiceHelper.now();
        }
        String key = tableId + "_" + currencyId + "_" + locCurrencyId + "_" + date.getTime();
        Object rate = cacheMap == null ? null : cacheMap.get(key);
        if (rate == null) {
            rate = getExchangeRate(tableId, currencyId, locCurrencyId, date);
            if (rate != null && cacheMap != null) {
                cacheMap.put(key, rate);
            }
        }
        if (rate != null) {
            row.set("exrate", rate);
        }
    }

    /** 1 fromCurrency in toCurrency by the table at the date, or null when no rate applies. */
    public static BigDecimal getExchangeRate(long tableId, long fromCurrency, long toCurrency, Date date) {
        BigDecimal rate = findRate(tableId, fromCurrency, toCurrency, date);
        if (rate != null) {
            return rate;
        }
        BigDecimal inverse = findRate(tableId, toCurrency, fromCurrency, date);
        if (inverse == null || inverse.signum() == 0) {
            return null;
        }
        return BigDecimal.ONE.divide(inverse, RATE_SCALE, RoundingMode.HALF_UP);
    }

    private static BigDecimal findRate(long tableId, long orgCurrency, long currency, Date date) {
        QFilter filter = new QFilter("exctable", "=", tableId);
        filter.and("orgcur", "=", orgCurrency);
        filter.and("cur", "=", currency);
        filter.and("enable", "=", "1");
        filter.and("effectdate", "<=", date);
        for (DynamicObject row : QueryServiceHelper.query(RATE_ENTITY, "excval,expirydate", filter.toArray(),
                "effectdate desc")) {
            Date expiry = row.getDate("expirydate");
            if (expiry == null || !expiry.before(date)) {
                return row.getBigDecimal("excval");
            }
        }
        return null;
    }
}
