/*
 * Rejects a push when the chosen contracts span more than one requirement source, and otherwise
 * records that single source. Sources are gathered from the list parameters on a list call and
 * from the open form otherwise, and a null set ends the check with nothing done. Two or more
 * distinct sources fail the context and cancel the operation. One source, or none, is written to
 * the page cache under "source", with null stored when the set is empty.
 */
package kd.scm.src.formplugin.ext;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.contract.SrcContractUtils;

public class SrcContractReqSourceValidator implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    private static final String ENTRY_ENTITY = "entryentity";

    private static final String FIELD_REQ_SOURCE = "reqsource";

    @Override
    public void process(ExtPluginContext context) {
        IFormView view = context.getView();
        if (view == null) {
            return;
        }

        Map<Object, Object> paramMap = context.getParamMap();
        Object isList = paramMap.get("isList");
        Set<String> reqsourceSet;

        // A missing or non-Boolean isList is handled as a form call.
        if (Boolean.TRUE.equals(isList)) {
            reqsourceSet = SrcContractUtils.collectFromList(paramMap);
        } else {
            reqsourceSet = SrcContractUtils.collectFromForm(view);
        }

        if (reqsourceSet == null) {
            return;
        }

        if (reqsourceSet.size() > 1) {
            BeforeDoOperationEventArgs beforeDoOperation = context.getBeforeDoOperationEventArgs();
            context.setSucced(false);
            context.setMessage(new StringBuilder(
                ResManager.loadKDString("不允许跨需求来源下推，请分开下推。", "SrcContractReqSourceValidator_1",
                    "scm-src-formplugin", new Object[0])).append('\n'));
            beforeDoOperation.setCancel(true);
        } else {
            String firstReqSource = reqsourceSet.isEmpty() ? null : reqsourceSet.iterator().next();
            view.getPageCache().put("source", firstReqSource);
        }
    }
}
