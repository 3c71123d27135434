/* Replacement of the shared SCM library: recalculates the amounts of a bill held as a data entity. */
package kd.scm.common.util.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Amounts of a bill computed from quantities, on the data entity itself (no model events). An
 * entry row has qty, price (without tax), taxprice (with tax) and taxrate (a percentage); it gets
 * amount = qty * price, taxamount = qty * taxprice and tax = taxamount - amount. A missing price
 * is derived from the other one and the tax rate. The bill gets the totals sumamount,
 * sumtaxamount and sumtax. Amounts are rounded half up to the bill currency's "amtprecision"
 * ("curr", else "currency"; 2 when it has none).
 */
public class Cal4DynamicObj {

    private static final int PRICE_SCALE = 10;
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /** Recalculates every row of the entry from its quantity, and the bill's totals. */
    public static void calByQty(DynamicObject bill, String entryKey) {
        if (bill == null) {
            return;
        }
        int amountScale = getAmountScale(bill);
        BigDecimal sumAmount = BigDecimal.ZERO;
        BigDecimal sumTaxAmount = BigDecimal.ZERO;
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
        for (DynamicObject row : rows) {
            BigDecimal qty = row.getBigDecimal("qty");
            BigDecimal rate = BigDecimal.ONE.add(row.getBigDecimal("taxrate").divide(HUNDRED, PRICE_SCALE,
                    RoundingMode.HALF_UP));
            BigDecimal price = row.getBigDecimal("price");
            BigDecimal taxPrice = row.getBigDecimal("taxprice");
            if (price.signum() == 0 && taxPrice.signum() != 0) {
                price = strip(taxPrice.divide(rate, PRICE_SCALE, RoundingMode.HALF_UP));
                row.set("price", price);
            } else if (taxPrice.signum() == 0 && price.signum() != 0) {
                taxPrice = strip(price.multiply(rate));
                row.set("taxprice", taxPrice);
            }
            BigDecimal amount = qty.multiply(price).setScale(amountScale, RoundingMode.HALF_UP);
            BigDecimal taxAmount = qty.multiply(taxPrice).setScale(amountScale, RoundingMode.HALF_UP);
            row.set("amount", amount);
            row.set("taxamount", taxAmount);
            row.set("tax", taxAmount.subtract(amount));
            sumAmount = sumAmount.add(amount);
            sumTaxAmount = sumTaxAmount.add(taxAmount);
        }
        bill.set("sumamount", sumAmount);
        bill.set("sumtaxamount", sumTaxAmount);
        bill.set("sumtax", sumTaxAmount.subtract(sumAmount));
    }

    /** The number without trailing zeros after the decimal point (10.50 gives 10.5, 10.00 gives 10). */
    private static BigDecimal strip(BigDecimal value) {
        BigDecimal stripped = value.stripTrailingZeros();
        return stripped.scale() < 0 ? stripped.setScale(0) : stripped;
    }

    private static int getAmountScale(DynamicObject bill) {
        for (String key : new String[] {"curr", "currency"}) {
            DynamicObject currency = bill.containsProperty(key) ? bill.getDynamicObject(key) : null;
            if (currency != null && currency.containsProperty("amtprecision")
                    && currency.get("amtprecision") != null) {
                return currency.getInt("amtprecision");
            }
        }
        return 2;
    }
}
