/*
 * Fills a sourcing project's srctype from its chosen sourcetype and leaves any value already set
 * untouched. It queries the flows of that type ordered by number. It takes the only flow if there
 * is one, else the first flow flagged isdefault, and otherwise leaves the field empty.
 */
package kd.scm.src.common.extplugin.project;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.SrcTypeUtil;

/**
 * 寻源项目选择寻源方式后，自动带出该寻源方式的寻源流程（srctype）：只有一个流程时取它，
 * 有多个时取默认流程（isdefault），没有默认流程时留空由用户选择。
 */
public class SrProjectSourceFlowHandler implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        IFormView view = context.getView();
        if (view == null) {
            return;
        }
        IDataModel model = view.getModel();
        // A flow already chosen is never replaced.
        if (model.getValue("srctype") != null) {
            return;
        }
        DynamicObject sourceType = model.getDataEntity().getDynamicObject("sourcetype");
        if (sourceType == null) {
            return;
        }
        DynamicObjectCollection flows = QueryServiceHelper.query(SrcTypeUtil.ENTITY, "id,number,isdefault",
                new QFilter("sourcetype", "=", sourceType.getPkValue()).toArray(), "number");
        Object flowId = null;
        // A single flow is taken even when it is not flagged default; with zero flows the loop
        // finds nothing and flowId stays null.
        if (flows.size() == 1) {
            flowId = flows.get(0).get("id");
        } else {
            for (DynamicObject flow : flows) {
                // Flows come sorted by number, so if several are flagged default the one with the
                // lowest number wins.
                if (flow.getBoolean("isdefault")) {
                    flowId = flow.get("id");
                    break;
                }
            }
        }
        if (flowId != null) {
            model.setValue("srctype", flowId);
        }
    }
}
