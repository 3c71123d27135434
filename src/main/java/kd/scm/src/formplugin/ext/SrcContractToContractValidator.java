package kd.scm.src.formplugin.ext;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;

/**
 * 采购合同下推EAS采购合同校验
 * <p>
 * Checks a contract page before "toeascontract" and answers "EAS" when the push may go on, or null
 * when it is refused (the operation is then cancelled with a tip). The push needs the EAS
 * integration, an audited contract and entries to push (the selected ones, else all); the pushed
 * entry ids are kept in the page cache as JSON ("selectRows") for the conversion's callback.
 */
public class SrcContractToContractValidator extends SrcContractToOrderValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public String validate(IFormView view, BeforeDoOperationEventArgs args) {
        DynamicObjectCollection rows = getPushRows(view, args, SOURCE_EAS);
        if (null == rows) {
            return null;
        }
        cacheSelectRows(view, rows);
        return SOURCE_EAS;
    }
}
