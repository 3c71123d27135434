package kd.scm.src.common.score;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * Scoring by supplier, loading: one row of the form's score_entry per package and index of the
 * scorer's rows in the parent scoring assistant that belong to the form's project and are of its
 * score type ("1" fit items, else scored items). groupkey is "package id_index id".
 */
public class SrcScoreBySupLoadData implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        IFormView view = context.getView();
        if (view.getParentView() == null) {
            return;
        }
        IDataModel model = view.getModel();
        long projectId = PdsCommonUtils.object2Long(model.getValue("project"));
        boolean fitItems = "1".equals(PdsCommonUtils.object2String(model.getValue("scoretype"), ""));
        Map<String, DynamicObject> items = new LinkedHashMap<>();
        for (DynamicObject row : view.getParentView().getModel().getEntryEntity(SrcScoreFacade.SCORE_ENTRY)) {
            if (row.getLong("project.id") == projectId && SrcScoreOpenBySup.isFitItem(row) == fitItems) {
                items.putIfAbsent(PdsCommonUtils.object2Long(row.get("package")) + "_" + row.getLong("index.id"), row);
            }
        }
        model.beginInit();
        model.deleteEntryData(SrcScoreFacade.SCORE_ENTRY);
        if (!items.isEmpty()) {
            model.batchCreateNewEntryRow(SrcScoreFacade.SCORE_ENTRY, items.size());
        }
        int rowIndex = 0;
        for (Map.Entry<String, DynamicObject> item : items.entrySet()) {
            DynamicObject row = model.getEntryRowEntity(SrcScoreFacade.SCORE_ENTRY, rowIndex++);
            row.set("package", item.getValue().get("package"));
            row.set("index", item.getValue().get("index"));
            row.set("indexid", item.getValue().getLong("index.id"));
            row.set("groupkey", item.getKey());
        }
        model.endInit();
    }
}
