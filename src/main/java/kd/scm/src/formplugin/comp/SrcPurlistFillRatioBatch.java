package kd.scm.src.formplugin.comp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 中标份额批量处理
 * <p>
 * Run by the award-share dialog ({@link SrcPurlistFillRatio}) on its "process" operation, with the
 * dialog's view and data entity. It fills the shares of every item in one go, so that the dialog's
 * save check passes:
 * <ul>
 * <li>rows are grouped by item (the purlist's own purlist, as the save check totals them);</li>
 * <li>the awarded rows of an item (result in the "orderratio" parameter, ",1,2,5," by default) keep
 * their shares when these are all above zero and total 100; otherwise 100 is split evenly among
 * them, the last row taking the rounding rest;</li>
 * <li>every awarded row gets cfmqty = qty x share / 100, every other row share 0 and cfmqty 0.</li>
 * </ul>
 * Rows without a purlist are left as they are.
 */
public class SrcPurlistFillRatioBatch implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    @Override
    public void process(ExtPluginContext context) {
        IFormView view = context.getView();
        DynamicObject billObj = context.getBillObj();
        if (null == billObj && null != view) {
            billObj = view.getModel().getDataEntity(true);
        }
        if (null == billObj) {
            return;
        }
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
        if (rows.isEmpty()) {
            return;
        }
        Set<String> awardedResults = getAwardedResults();
        Map<Object, List<DynamicObject>> itemRows = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            DynamicObject purlist = row.getDynamicObject("purlist");
            if (null == purlist) {
                continue;
            }
            DynamicObject item = purlist.getDynamicObject("purlist");
            Object itemKey = null == item ? purlist.getPkValue() : item.getPkValue();
            itemRows.computeIfAbsent(String.valueOf(itemKey), key -> new ArrayList<>()).add(row);
        }
        if (null != view) {
            view.getModel().beginInit();
        }
        for (List<DynamicObject> groupRows : itemRows.values()) {
            List<DynamicObject> awardedRows = new ArrayList<>();
            for (DynamicObject row : groupRows) {
                if (awardedResults.contains(row.getString("result"))) {
                    awardedRows.add(row);
                } else {
                    row.set("orderratio", BigDecimal.ZERO);
                    row.set("cfmqty", BigDecimal.ZERO);
                }
            }
            fillAwardedRows(awardedRows);
        }
        if (null != view) {
            view.getModel().endInit();
            view.updateView("entryentity");
        }
    }

    /**
     * 中标/备选行份额：已填且合计为100时保留，否则平均分配
     */
    private void fillAwardedRows(List<DynamicObject> awardedRows) {
        if (awardedRows.isEmpty()) {
            return;
        }
        BigDecimal sum = BigDecimal.ZERO;
        boolean hasEmpty = false;
        for (DynamicObject row : awardedRows) {
            BigDecimal ratio = row.getBigDecimal("orderratio");
            if (ratio.compareTo(BigDecimal.ZERO) <= 0) {
                hasEmpty = true;
            }
            sum = sum.add(ratio);
        }
        if (hasEmpty || sum.compareTo(HUNDRED) != 0) {
            int count = awardedRows.size();
            BigDecimal share = HUNDRED.divide(new BigDecimal(count), 2, RoundingMode.DOWN);
            BigDecimal rest = HUNDRED.subtract(share.multiply(new BigDecimal(count - 1)));
            for (int i = 0; i < count; i++) {
                awardedRows.get(i).set("orderratio", i == count - 1 ? rest : share);
            }
        }
        for (DynamicObject row : awardedRows) {
            BigDecimal qty = row.getBigDecimal("qty");
            BigDecimal cfmQty = qty.multiply(row.getBigDecimal("orderratio")).divide(HUNDRED,
                    Math.max(qty.scale(), 2), RoundingMode.HALF_UP);
            row.set("cfmqty", cfmQty);
        }
    }

    /**
     * 计算份额的结果类型：参数 orderratio（逗号分隔），未配置时为 ",1,2,5,"
     */
    private Set<String> getAwardedResults() {
        Object orderRatioObj = ParamUtil.getParamObj("0DUM2+6E41IA", "orderratio");
        String orderRatio = String.valueOf(null == orderRatioObj ? ",1,2,5," : orderRatioObj);
        return Arrays.stream(orderRatio.split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
    }
}
