/*
 * Runs after a batch download and marks matching records of three entities as downloaded by
 * setting isdownload to "1". It acts only when the context reports success and the view's data
 * entity has an origin field whose value is "2". The three updates share one filter from
 * getQFilter and run inside one required transaction, so any exception rolls all of them back and
 * is rethrown as KDBizException carrying the stack trace.
 */
package kd.scm.src.formplugin.compext;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 下载后设置单据下载状态
 */
public class SrcBatchDownloadDocAfterHandler implements IExtPluginHandler {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        // SrcBatchDownloadDocHandler sets success to false first and to true only after its loop
        // completes, so an early return there skips this update.
        if (!context.isSucced()) {
            return;
        }

        // Checks that the property exists before reading it, so entities without an origin field
        // skip the update entirely.
        boolean isOrgin = null != context.getView().getModel().getDataEntity().getDataEntityType()
                .getProperties().get("origin");
        if (isOrgin
                && "2".equals(context.getView().getModel().getDataEntity().getString("origin"))) {
            // TX.required joins or opens a transaction, and close in finally always runs whether
            // the updates commit or roll back.
            TXHandle txHandle = TX.required();
            try {
                this.updateDocDownStatus(context);
            } catch (Exception ex) {
                txHandle.markRollback();
                throw new KDBizException("###SrcBatchDownloadDocAfterHandler exception:" + ExceptionUtil.getStackTrace(ex));

            } finally {
                if (txHandle != null) {
                    txHandle.close();
                }
            }
        }

    }

    // 更新单据下载状态
    private void updateDocDownStatus(ExtPluginContext context) {
        // One filter object is reused for all three entities, so each must expose billid,
        // supplier, package_id and isdownload.
        QFilter qfilter = this.getQFilter(context);

        this.updateDownloadStatus(qfilter, "src_enrollsupplier");

        // 供应商确认标书领取
        this.updateDownloadStatus(qfilter, "src_supplierinvite");

        // 开标记录表供应商
        this.updateDownloadStatus(qfilter, "src_bidopensupplier");
    }

    private QFilter getQFilter(ExtPluginContext context) {
        // The package ids come from the source rows the download handler stored, which are only
        // the rows that actually had attachments.
        Set<Long> packageSet = context.getSourceObjs().stream().map(e -> e.getLong("package.id")).collect(Collectors.toSet());

        QFilter qfilter = new QFilter("billid", "=", context.getProjectId());

        // With a supplier on the bill object the filter targets that supplier alone. Otherwise it
        // uses the suppliers BizPartnerUtil returns for the current user with the set {"1"}.
        long supplierId = context.getBillObj().getLong("supplier.id");
        if (supplierId > 0) {
            qfilter.and("supplier", "=", supplierId);
        } else {
            List<Long> supplierIds = BizPartnerUtil
                    .getSupplierByUserOfBizPartner(PdsCommonUtils.buildSet(new String[]{"1"}), null);
            qfilter.and("supplier", "in", supplierIds);
        }

        String manageType = context.getProjectObj().getString("managetype");
        // Packages are filtered only when managetype is "2" and at least one source row supplied a
        // package.
        if (packageSet.size() > 0 && "2".equals(manageType)) {
            qfilter.and("package_id", "in", packageSet);
        }
        // Only rows still at "0" are loaded, so repeating the download finds nothing and skips the
        // save.
        qfilter.and("isdownload", "=", "0");
        return qfilter;
    }

    /**
     * Loads just the isdownload field, flips each row to "1" and saves them in one call. An empty
     * result returns without saving.
     */
    private void updateDownloadStatus(QFilter qfilter, String entityName) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityName,
                "isdownload", qfilter.toArray());
        if (rows.length == 0) {
            return;
        }

        for (DynamicObject row : rows) {
            row.set("isdownload", "1");
        }

        // 保存
        PdsCommonUtils.saveDynamicObjects(rows);
    }

}
