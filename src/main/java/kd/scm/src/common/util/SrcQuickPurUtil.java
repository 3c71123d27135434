package kd.scm.src.common.util;

import static kd.scm.src.common.util.SrcPurListUtil.hasProperty;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.scm.pds.common.enums.PdsFlowConfigEnum;

/**
 * Small purchases (快速采购): projects whose source class is the quick-purchase class.
 */
public class SrcQuickPurUtil {

    /**
     * Whether the page sits under one of the bills named (e.g. src_decision) and that bill is a
     * small purchase: its source class number is the quick-purchase code.
     */
    public static boolean isQuickPurchase(IFormView view, List<String> parentEntities) {
        if (null == view) {
            return false;
        }
        IFormView parentView = view.getParentView();
        if (null == parentView || null == parentEntities || !parentEntities.contains(parentView.getEntityId())) {
            return false;
        }
        return isQuickPurchase(parentView.getModel().getDataEntity());
    }

    /**
     * Whether the page sits under a small-purchase decision whose tender type is public ("2"),
     * where the buyer adds the suppliers and their rows himself.
     */
    public static boolean isPublicQuickPurchase(IFormView view) {
        if (!isQuickPurchase(view, Collections.singletonList("src_decision"))) {
            return false;
        }
        DynamicObject billObj = view.getParentView().getModel().getDataEntity();
        String tenderType = hasProperty(billObj, "tendertype") ? billObj.getString("tendertype") : "";
        if (tenderType.isEmpty()) {
            tenderType = billObj.getString("srctype.tendertype");
        }
        return "2".equals(tenderType);
    }

    private static boolean isQuickPurchase(DynamicObject billObj) {
        Object sourceClass = hasProperty(billObj, "sourceclass") ? billObj.get("sourceclass") : null;
        if (!(sourceClass instanceof DynamicObject)) {
            return false;
        }
        return PdsFlowConfigEnum.QUICK_PUR.getCode().equals(((DynamicObject) sourceClass).getString("number"));
    }
}
