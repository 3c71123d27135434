package kd.scm.src.common.score;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * Opens scoring by supplier (src_scorebysupplier) from the scoring assistant (the context's view). It
 * is given the assistant's project (projectid), the score type of the current row ("1" fit items, "2"
 * scored items), the suppliers of the scorer's rows of the project (supplier: id text -&gt; name, in
 * row order; supplierList: their ids) and the fit items among them (isfitted: index id text -&gt; true).
 */
public class SrcScoreOpenBySup implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    private static final String FORM_ID = "src_scorebysupplier";

    @Override
    public void process(ExtPluginContext context) {
        IFormView view = context.getView();
        IDataModel model = view.getModel();
        long projectId = PdsCommonUtils.object2Long(model.getValue("project"));
        LinkedHashMap<String, String> suppliers = new LinkedHashMap<>();
        Map<String, Object> fitted = new HashMap<>();
        for (DynamicObject row : model.getEntryEntity(SrcScoreFacade.SCORE_ENTRY)) {
            DynamicObject supplier = row.getDynamicObject("supplier");
            if (supplier == null || row.getLong("project.id") != projectId) {
                continue;
            }
            suppliers.put(String.valueOf(supplier.getPkValue()), supplier.getString("name"));
            if (isFitItem(row)) {
                fitted.put(String.valueOf(row.getLong("index.id")), Boolean.TRUE);
            }
        }
        DynamicObject current = model.getEntryRowEntity(SrcScoreFacade.SCORE_ENTRY,
                model.getEntryCurrentRowIndex(SrcScoreFacade.SCORE_ENTRY));
        Map<String, Object> params = new HashMap<>(8);
        params.put("projectid", projectId);
        params.put("scoretype", current != null && isFitItem(current) ? "1" : "2");
        params.put("supplier", suppliers);
        params.put("supplierList", new ArrayList<>(suppliers.keySet()));
        params.put("isfitted", fitted);
        OpenFormUtils.openDynamicPage(view, FORM_ID, ShowType.Modal, params, null);
    }

    /** Whether the score row's index is scored as fit or not (isfitted), as the assistant tells them. */
    static boolean isFitItem(DynamicObject scoreRow) {
        DynamicObject index = scoreRow.getDynamicObject("index");
        return index != null && index.getBoolean("isfitted");
    }
}
