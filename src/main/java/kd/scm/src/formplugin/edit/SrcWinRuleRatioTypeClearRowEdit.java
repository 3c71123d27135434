/*
 * On submit, trims the entry rows by the bill's ratio type before the submit goes on. The type is
 * read from newratiotype on src_ratiotypechg bills and from ratiotype otherwise, with "1" passed
 * as the fallback. Type 3 keeps only rows with a package, type 4 keeps only rows with a purchase
 * list, types 1 and 9 drop every row, and any other type leaves the rows untouched.
 */
package kd.scm.src.formplugin.edit;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.util.StringUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * @Description 提交时按比例计算方式清理无效的分录行
 */

public class SrcWinRuleRatioTypeClearRowEdit extends AbstractBillPlugIn {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (operateKey) {
            case "submit":
                deleteInvalidRows();
                break;
        }
    }

    // 删除无效数据行
    private void deleteInvalidRows() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
        // 分录没有数据时不操作
        if (rows == null || rows.size() == 0)
            return;
        DynamicObject billObj = this.getModel().getDataEntity();
        String fieldName = "ratiotype";// 终端比例的值来源字段
        if (billObj.getDataEntityType().getName().equals("src_ratiotypechg"))
            fieldName = "newratiotype";
        String ratioType = PdsCommonUtils.object2String(billObj.get(fieldName), "1");
        // 计算方式
        if ("3".equals(ratioType)) {
            // 删除未选中包号的行
            rows.removeIf(row -> StringUtils.isEmpty(row.getString("package")));
        }
        // 计算方式
        if ("4".equals(ratioType)) {
            // 删除无采购清单的行
            rows.removeIf(row -> StringUtils.isEmpty(row.getString("purlist")));
        }
        if ("1".equals(ratioType) || "9".equals(ratioType)) {
            rows.removeAll(rows);
        }
        // The refresh is needed because rows were removed directly from the model's collection,
        // which the grid does not show until it is updated.
        this.getView().updateView("entryentity");
    }
}
