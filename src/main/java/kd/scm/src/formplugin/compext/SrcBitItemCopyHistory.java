package kd.scm.src.formplugin.compext;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 商务项：复制历史
 * <p>
 * Run on "copyhistory" of the business-item component of a negotiation bill; the context carries
 * the component page and the project. The page's rows are replaced by the business items of the
 * project's latest earlier bill that has any: the earlier negotiation bills of the project, newest
 * first, and at last the project itself. The items are read from the stored data of the same
 * component (its rows belong to a bill through "parentid"); ids and sequence numbers are not
 * copied, so the rows become new rows of this bill.
 */
public class SrcBitItemCopyHistory implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        IFormView view = context.getView();
        if (null == view) {
            return;
        }
        long projectId = SrmCommonUtil.getPkValue(context.getProjectObj());
        if (projectId == 0L) {
            return;
        }
        long billId = getBillId(view);
        String entryKey = getEntryEntityId(view);
        DynamicObjectCollection historyRows = getHistoryRows(view.getEntityId(), entryKey, projectId, billId);
        if (null == historyRows) {
            view.showTipNotification(ResManager.loadKDString("没有可复制的历史商务项。", "SrcBitItemCopyHistory_0",
                    "scm-src-formplugin", new Object[0]));
            return;
        }
        copyRows(view, entryKey, historyRows);
        view.showSuccessNotification(ResManager.loadKDString("复制历史商务项成功。", "SrcBitItemCopyHistory_1",
                "scm-src-formplugin", new Object[0]));
    }

    /**
     * 当前单据id：父页面单据，没有父页面时取组件的 parentid
     */
    private long getBillId(IFormView view) {
        if (null != view.getParentView()) {
            return SrmCommonUtil.getPkValue(view.getParentView().getModel().getDataEntity());
        }
        return view.getModel().getDataEntity().getLong("parentid");
    }

    /**
     * 历史商务项：项目较早的议价单（由新到旧），最后为项目本身
     */
    private DynamicObjectCollection getHistoryRows(String entityId, String entryKey, long projectId, long billId) {
        List<Long> historyBillIds = new ArrayList<>();
        QFilter qfilter = new QFilter("project", "=", projectId);
        qfilter.and("id", billId == 0L ? "!=" : "<", billId);
        for (DynamicObject bill : QueryServiceHelper.query("src_negotiatebill", "id", qfilter.toArray(), "id desc")) {
            historyBillIds.add(bill.getLong("id"));
        }
        historyBillIds.add(projectId);

        String selectFields = DynamicObjectUtil.getSelectfields(entityId, false);
        for (Long historyBillId : historyBillIds) {
            DynamicObject[] objs = BusinessDataServiceHelper.load(entityId, selectFields,
                    new QFilter("parentid", "=", historyBillId).toArray());
            for (DynamicObject obj : objs) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(entryKey);
                if (!rows.isEmpty()) {
                    return rows;
                }
            }
        }
        return null;
    }

    /**
     * 用历史商务项替换当前分录
     */
    private void copyRows(IFormView view, String entryKey, DynamicObjectCollection historyRows) {
        TableValueSetter ts = new TableValueSetter();
        for (int i = 0; i < historyRows.size(); i++) {
            DynamicObject row = historyRows.get(i);
            for (String pro : DynamicObjectUtil.getDynamicAllProperties(row)) {
                if ("id".equals(pro) || "seq".equals(pro) || "fseq".equals(pro)) {
                    continue;
                }
                Object value = row.get(pro);
                if (value instanceof DynamicObjectCollection) {
                    continue;
                }
                ts.set(pro, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value, i);
            }
        }
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        model.deleteEntryData(entryKey);
        model.beginInit();
        model.batchCreateNewEntryRow(entryKey, ts);
        model.endInit();
        view.updateView(entryKey);
    }

    private String getEntryEntityId(IFormView view) {
        if ("src_purlist_item".equals(view.getEntityId())) {
            return "itementity";
        }
        return "entryentity";
    }
}
