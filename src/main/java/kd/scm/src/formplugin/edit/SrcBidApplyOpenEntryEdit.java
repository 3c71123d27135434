/*
 * When a new form is created, fills its biderqty, validqty and winerqty counts from the project's
 * rule component if any of them is still zero. It caches the parent view in SrcAppCache under
 * src_winnumchg and this page id. It then finds the project by the parent bill's project billno
 * and writes each count to both its current field and its new... counterpart.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.util.SrcAppCache;
import kd.scm.src.common.util.SrcBidChangeUtil;

public class SrcBidApplyOpenEntryEdit extends AbstractBillPlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView parentView = SrcBidChangeUtil.getParentView(getView());
        if (parentView == null) {
            return;
        }
        // The parent view is cached before any lookup, so it is stored even when the project
        // cannot be found.
        SrcAppCache.put("src_winnumchg", getView().getPageId(), parentView);
        DynamicObject dataEntity = parentView.getModel().getDataEntity();
        int biderqty = getModel().getDataEntity().getInt("biderqty");
        int validqty = getModel().getDataEntity().getInt("validqty");
        int winerqty = getModel().getDataEntity().getInt("winerqty");
        String project = dataEntity.getString("project.billno");
        // 如果上述三个字段中任意一个为空 则从对应 项目管理组件中取
        if (biderqty == 0 || validqty == 0 || winerqty == 0) {
            DynamicObject srcProject = QueryServiceHelper.queryOne("src_project",
                    "id,billno,sourcetype.number,managetype",
                    new QFilter[] {new QFilter("billno", "=", project)});
            if (null == srcProject) {
                return;
            }
            // 竞价类寻源方式取竞价规则组件，否则取项目规则组件
            String entityName = "src_project_rule";
            String fieldName = "biderqty";
            if (SourceTypeEnums.getValues(SourceTypeEnums.VIE.getValue())
                    .contains(srcProject.getString("sourcetype.number"))) {
                entityName = "src_vie_rule";
                fieldName = "bidnumber";
            }

            DynamicObject supObject = TemplateUtil.getComponentData(srcProject.getString("id"), entityName);
            // All three counts are overwritten, even if only one was zero. Example: biderqty 5,
            // validqty 0 and winerqty 2 all get replaced by the rule record's values.
            biderqty = supObject.getInt(fieldName);
            getModel().setValue("biderqty", biderqty);
            getModel().setValue("newbiderqty", biderqty);
            // 获取有效投标数
            validqty = supObject.getInt("validqty");
            getModel().setValue("validqty", validqty);
            getModel().setValue("newvalidqty", validqty);
            // 获取入围数
            winerqty = supObject.getInt("winerqty");
            getModel().setValue("winerqty", winerqty);
            getModel().setValue("newwinerqty", winerqty);
        }
    }


}
