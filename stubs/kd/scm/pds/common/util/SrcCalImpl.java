/*
 * Replacement of the shared sourcing library: the price calculator of sourcing bills. A change of
 * a price field on the current entry row recomputes the row's other prices and amounts:
 * taxprice = price * (1 + taxrate/100), actprice/acttaxprice = price/taxprice * (1 - dctrate/100),
 * amount = qty * actprice, taxamount = qty * acttaxprice, tax = taxamount - amount,
 * dctamount = qty * (taxprice - acttaxprice) and, with an exrate, the local amounts. A change of
 * amount, taxamount, actprice or acttaxprice works back to the unit prices. The bill's
 * sumamount/sumtaxamount, where the bill has them, are the totals of the rows.
 */
package kd.scm.pds.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.scm.common.util.cal.ICal;

public class SrcCalImpl implements ICal {

    private static final int PRICE_SCALE = 10;
    private static final int AMOUNT_SCALE = 2;
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /** The fields whose change starts a recalculation. */
    private static final Set<String> CAL_FIELDS = new HashSet<>(Arrays.asList("qty", "price", "taxprice", "taxrate",
            "taxitem", "dctrate", "dctamount", "actprice", "acttaxprice", "amount", "taxamount", "exrate", "currency",
            "price_uom"));

    @Override
    public void proChanged(IDataModel model, String entryKey, String fieldKey) {
        if (model == null || fieldKey == null || !CAL_FIELDS.contains(fieldKey)) {
            return;
        }
        int rowIndex = model.getEntryCurrentRowIndex(entryKey);
        DynamicObject row = model.getEntryRowEntity(entryKey, rowIndex);
        if (row == null) {
            return;
        }
        model.beginInit();
        try {
            calcRow(row, fieldKey);
            calcTotal(model, entryKey);
        } finally {
            model.endInit();
        }
    }

    private void calcRow(DynamicObject row, String fieldKey) {
        if ("taxitem".equals(fieldKey)) {
            DynamicObject taxItem = row.getDynamicObject("taxitem");
            if (taxItem != null) {
                row.set("taxrate", taxItem.getBigDecimal("taxrate"));
            }
        }
        BigDecimal qty = row.getBigDecimal("qty");
        BigDecimal taxFactor = BigDecimal.ONE.add(row.getBigDecimal("taxrate").divide(HUNDRED));
        BigDecimal dctFactor = BigDecimal.ONE.subtract(row.getBigDecimal("dctrate").divide(HUNDRED));
        BigDecimal price = row.getBigDecimal("price");
        BigDecimal taxPrice = row.getBigDecimal("taxprice");
        switch (fieldKey) {
            case "taxprice":
                price = divide(taxPrice, taxFactor);
                break;
            case "actprice":
                price = divide(row.getBigDecimal("actprice"), dctFactor);
                taxPrice = price.multiply(taxFactor);
                break;
            case "acttaxprice":
                taxPrice = divide(row.getBigDecimal("acttaxprice"), dctFactor);
                price = divide(taxPrice, taxFactor);
                break;
            case "amount":
                if (qty.signum() != 0) {
                    price = divide(divide(row.getBigDecimal("amount"), qty), dctFactor);
                    taxPrice = price.multiply(taxFactor);
                }
                break;
            case "taxamount":
                if (qty.signum() != 0) {
                    taxPrice = divide(divide(row.getBigDecimal("taxamount"), qty), dctFactor);
                    price = divide(taxPrice, taxFactor);
                }
                break;
            case "dctamount":
                BigDecimal gross = qty.multiply(taxPrice);
                if (gross.signum() != 0) {
                    dctFactor = BigDecimal.ONE.subtract(divide(row.getBigDecimal("dctamount"), gross));
                    row.set("dctrate", scale(BigDecimal.ONE.subtract(dctFactor).multiply(HUNDRED), PRICE_SCALE));
                }
                break;
            case "price":
                taxPrice = price.multiply(taxFactor);
                break;
            default:
                // taxrate, taxitem, qty, dctrate, exrate, currency: a net price is kept and the
                // gross one follows; a row priced gross only keeps its gross price.
                if (price.signum() == 0 && taxPrice.signum() != 0) {
                    price = divide(taxPrice, taxFactor);
                } else {
                    taxPrice = price.multiply(taxFactor);
                }
                break;
        }
        BigDecimal actPrice = price.multiply(dctFactor);
        BigDecimal actTaxPrice = taxPrice.multiply(dctFactor);
        BigDecimal amount = scale(qty.multiply(actPrice), AMOUNT_SCALE);
        BigDecimal taxAmount = scale(qty.multiply(actTaxPrice), AMOUNT_SCALE);
        row.set("price", scale(price, PRICE_SCALE));
        row.set("taxprice", scale(taxPrice, PRICE_SCALE));
        row.set("actprice", scale(actPrice, PRICE_SCALE));
        row.set("acttaxprice", scale(actTaxPrice, PRICE_SCALE));
        row.set("amount", amount);
        row.set("taxamount", taxAmount);
        row.set("tax", taxAmount.subtract(amount));
        if (!"dctamount".equals(fieldKey)) {
            row.set("dctamount", scale(qty.multiply(taxPrice.subtract(actTaxPrice)), AMOUNT_SCALE));
        }
        BigDecimal exRate = row.getBigDecimal("exrate");
        if (exRate.signum() != 0) {
            BigDecimal locAmount = scale(amount.multiply(exRate), AMOUNT_SCALE);
            BigDecimal locTaxAmount = scale(taxAmount.multiply(exRate), AMOUNT_SCALE);
            row.set("locamount", locAmount);
            row.set("loctaxamount", locTaxAmount);
            row.set("loctax", locTaxAmount.subtract(locAmount));
        }
    }

    /** The bill's totals over all rows of the entry, for a bill that holds them. */
    private void calcTotal(IDataModel model, String entryKey) {
        DynamicObject bill = model.getDataEntity();
        boolean hasSum = bill.containsProperty("sumamount");
        boolean hasTaxSum = bill.containsProperty("sumtaxamount");
        if (!hasSum && !hasTaxSum) {
            return;
        }
        BigDecimal sumAmount = BigDecimal.ZERO;
        BigDecimal sumTaxAmount = BigDecimal.ZERO;
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        for (DynamicObject row : rows) {
            sumAmount = sumAmount.add(row.getBigDecimal("amount"));
            sumTaxAmount = sumTaxAmount.add(row.getBigDecimal("taxamount"));
        }
        if (hasSum) {
            model.setValue("sumamount", sumAmount);
        }
        if (hasTaxSum) {
            model.setValue("sumtaxamount", sumTaxAmount);
        }
    }

    private static BigDecimal divide(BigDecimal value, BigDecimal divisor) {
        if (divisor.signum() == 0) {
            return value;
        }
        return value.divide(divisor, PRICE_SCALE, RoundingMode.HALF_UP);
    }

    private static BigDecimal scale(BigDecimal value, int scale) {
        return value.setScale(scale, RoundingMode.HALF_UP);
    }
}
