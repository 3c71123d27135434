/*
 * Manages the bid-document association form. It caches related bill data and copies managetype
 * from a project or bid-document parent. It refreshes attachment file names when a bid attachment
 * changes. When the form opens under a supplier-side tender bill, it runs the
 * SrcBidDocDownloadValidator plugins in order. If validation fails or reports package ids, it
 * shows a message and clears the attachment and file name of the affected rows.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.scm.pds.common.attach.AttachmentUtils;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.util.SrcSaveDate2CacheUtil;

/**
 * 标文件关联
 */
public class SrcPurBidDocAssEdit extends AbstractBillPlugIn {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Data for both src_biddoc and src_project is saved to the cache under the src_biddoc_src
        // form.
        SrcSaveDate2CacheUtil.saveDate2Cache(this.getView(), "src_biddoc_src", "src_biddoc");
        SrcSaveDate2CacheUtil.saveDate2Cache(this.getView(), "src_biddoc_src", "src_project");
        // 从项目或标书页面带出管理类型
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        // managetype is copied only for src_biddoc_src forms whose parent is a project or a bid
        // document.
        if (this.getView().getEntityId().equals("src_biddoc_src")) {
            String entityId = this.getView().getParentView().getEntityId();
            if (Objects.equals("src_project", entityId) || Objects.equals("src_biddoc", entityId)) {
                this.getModel().setValue("managetype", this.getView().getParentView().getModel().getValue("managetype"));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);

        setBidattachVisible();
        // The data-changed flag is reset after binding, so values set while loading do not count
        // as user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String keyName = e.getProperty().getName();
        // Only the first change in the set is read; a null new value, such as a cleared
        // attachment, leaves the file name untouched.
        Object newValue = e.getChangeSet()[0].getNewValue();
        int index = this.getModel().getEntryCurrentRowIndex("entryentity");
        if (null == newValue) {
            return;
        }

        switch (keyName) {
            case "bidattach":
                // The current entryentity row index selects the row whose file name is refreshed
                // from the attachment.
                AttachmentUtils.setAttachFileName(this.getView(), index);
                break;
            case "bidattach_new":
                AttachmentUtils.setAttachFileName(this.getView(), "packfilename_new", "bidattach_new", index);
            default:
                break;

        }
    }

    /**
     * 在供应商端页面校验未通过时，清空标书附件，不能查看和下载标书
     */
    private void setBidattachVisible() {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        // Hiding applies only to the src_biddoc_src form opened under tnd_apply, tnd_tenderbill or
        // tnd_quotebill.
        if (!this.getView().getEntityId().equals("src_biddoc_src")) {
            return;
        }
        if (!parentView.getEntityId().equals("tnd_apply")
                && !parentView.getEntityId().equals("tnd_tenderbill")
                && !parentView.getEntityId().equals("tnd_quotebill")) {
            return;
        }
        // If no validator plugins are registered, the attachments stay visible.
        List<ISrcValidator> validators = ExtPluginFactory.getInstance().getExtPluginInstancesSingle("SrcBidDocDownloadValidator", null);
        if (null == validators || validators.size() == 0) {
            return;
        }
        SrcValidatorData context = new SrcValidatorData();
        // 设置校验单据
        context.setBillObj((DynamicObject) parentView.getModel().getDataEntity());
        // 设置校验成功
        context.setSucced(true);
        context.setOperation("biddoc");
        // Validators run in order, and once one marks the context as failed the rest are skipped.
        for (ISrcValidator validator : validators) {
            if (context.isSucced()) {
                validator.validate(context);
            }
        }
        // The form returns early only when validation succeeded and no package ids came back; a
        // failure or any returned package id leads to the message and the clearing below.
        if (context.isSucced() && (null == context.getPackageIds() || context.getPackageIds().size() <= 0)) {
            return;
        }

        this.getView().showMessage(
                ResManager.loadKDString(
                        "本项目暂时不能查看和下载标书，请及时处理。",
                        "SrcPurBidDocAssEdit_0",
                        "scm-src-formplugin",
                        new Object[0]),
                context.getMessage(),
                MessageTypes.Default);

        int index = 0;
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
        // The values are set inside beginInit/endInit, and updateView then redraws the grid so the
        // cleared cells are shown.
        this.getModel().beginInit();
        Set<Long> packages = context.getPackageIds();
        for (DynamicObject row : rows) {
            // A null package set clears every row; otherwise only rows whose package is listed are
            // cleared, so with packages {7} only rows for package 7 are cleared.
            if (Objects.isNull(packages) || packages.contains(row.getLong("package.id"))) {
                this.getModel().setValue("bidattach", null, index);
                this.getModel().setValue("packfilename", null, index);
                row.getDataEntityState().setRemovedItems(Boolean.FALSE);
            }
            index++;
        }
        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }
}
