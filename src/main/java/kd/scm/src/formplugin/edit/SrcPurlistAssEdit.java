/*
 * Drives the purchase-list entry grid ("entryentity") shown as a child view inside a parent form,
 * choosing its behaviour by the parent's entity id. It keeps the bid-material ids of its rows in
 * the parent's page cache, under "prepurlistcache" plus this view's entity id. That cache is
 * refreshed before binding, after a bid-material pick and after a row is deleted. When bid
 * materials are picked under src_purlist, the caches stored under "prepurlistcache" plus each
 * template component key are merged and those materials are excluded. Other handlers fill row
 * fields derived from a material or unit, lock the grid for read-only parents, hide the parent's
 * submit button after rows change in src_project, and pass quote, discard and submit operations to
 * utility classes.
 */
package kd.scm.src.formplugin.edit;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.util.LowTimer;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsPurlistUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.util.SrcDecisionUtil;
import kd.scm.src.common.util.SrcPurListUtil;

public class SrcPurlistAssEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, AfterF7SelectListener {
    /**
     * Loaded on the first entry change under a decision parent from field mapper "SYS017"; it is
     * fetched again on each such change while it is still null.
     */
    private List<String> reCalcFields = null;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Each control is registered only if this layout has it. bidmaterial also gets the
        // after-select listener so that a pick refreshes the page cache.
        BasedataEdit baseDataEditMaterial = this.getView().getControl("material");
        if (null != baseDataEditMaterial) {
            baseDataEditMaterial.addBeforeF7SelectListener(this);
        }

        BasedataEdit baseDataEditCategory = this.getView().getControl("category");
        if (null != baseDataEditCategory) {
            baseDataEditCategory.addBeforeF7SelectListener(this);
        }

        BasedataEdit bidMaterialEdit = this.getView().getControl("bidmaterial");
        if (null != bidMaterialEdit) {
            bidMaterialEdit.addBeforeF7SelectListener(this);
            bidMaterialEdit.addAfterF7SelectListener(this);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView parentView = this.getView().getParentView();
        if (Objects.isNull(parentView)) {
            return;
        }
        //设置采购清单页面缓存清单物料
        if (Objects.equals(parentView.getEntityId(), "src_purlist")) {
            // Filling the cache before binding means the parent holds this list's materials before
            // any other list opens its bid-material picker.
            setBidMaterial2PageCache(parentView);
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        LowTimer timer = new LowTimer();
        IFormView parentView = this.getView().getParentView();
        if (null != parentView) {
            String entityId = parentView.getEntityId();
            // Only a tnd_tenderbill parent can make isQuote false: number is non-zero and isquote
            // is false, for example number 2 with isquote false, which hides the toolbar and
            // disables the grid.
            boolean isQuote = true;
            if ("tnd_tenderbill".equals(entityId)) {
                isQuote = parentView.getModel().getDataEntity().getInt("number") == 0
                        || parentView.getModel().getDataEntity().getBoolean("isquote");
            }

            if ("src_bidpublish".equals(entityId) || !isQuote) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"advcontoolbarap"});
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"entryentity"});
            } else if ("src_decision".equals(entityId)) {
                // Under a decision parent, rows whose result is "3" get order ratio 0; i follows
                // the row index because the loop is a for-each.
                DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
                int i = 0;
                for (DynamicObject row : rows) {
                    if (Objects.equals("3", row.getString("result"))) {
                        this.getModel().setValue("orderratio", 0, i);
                    }
                    i++;
                }
            }
        }
        // Clears the changed flag after those setValue calls, so opening the view does not look
        // like an edit.
        this.getModel().setDataChanged(false);
        SrcBidOpenFacade.hideSupplierName(this.getView(), PdsCommonUtils.object2Long(this.getModel().getValue("parentid")));
        BizLog.log("###SrcPurlistAssEdit afterbinddata costtime:" + timer.msValue());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        IDataModel model = this.getModel();
        String fieldKey = args.getProperty().getName();
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        // One event can carry several rows, so each change-set entry is handled at its own row
        // index; null new values are skipped.
        for (int i = 0; i < args.getChangeSet().length; i++) {
            Object obj = args.getChangeSet()[i].getNewValue();
            if (null != obj) {
                int changeRow = args.getChangeSet()[i].getRowIndex();
                switch (fieldKey) {
                    case "material":
                        DynamicObject materialObj = (DynamicObject) obj;
                        // Category comes from the material's group and is null when the material
                        // has no group; model number and name are copied into the row as well.
                        model.setValue("category", Optional.ofNullable(materialObj.getDynamicObject("group"))
                                .map(DataEntityBase::getPkValue).orElse(null), changeRow);
                        model.setValue("materialmodel", materialObj.getString("modelnum"), changeRow);
                        model.setValue("materialnane", materialObj.getString("name"), changeRow);
                        break;
                    case "unit":
                        // Re-applies the qty scale that the newly chosen unit calls for, using the
                        // row's current qty.
                        PdsCommonUtils.setScaleByUnit(this.getModel(), (DynamicObject) obj, (BigDecimal) this.getModel().getValue("qty", changeRow), "qty", changeRow);
                        break;
                    case "cfmqty":
                    case "orderratio":
                        SrcPurListUtil.purlistEntryEditHandle(this.getView(), changeRow, fieldKey, args);
                        break;
                    default:
                        break;
                }
            }
        }
        String entityId = parentView.getEntityId();
        // Only decision and pre-decision parents, and only fields of entryentity. If mapper SYS017
        // lists "entryentity." plus the field, the summed tax amount is cleared.
        if ((Objects.equals(entityId, "src_decision") || Objects.equals(entityId, "src_predecision"))
                && "entryentity".equals(args.getProperty().getParent().getName())) {
            if (null == reCalcFields) {
                this.reCalcFields = PdsCommonUtils.getPropertiesFromFieldMapper("SYS017", null, null);
            }
            if (null != reCalcFields && reCalcFields.contains("entryentity." + fieldKey)) {
                SrcDecisionUtil.clearSumTaxAmount(this.getView());
            }
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        int index = beforeF7SelectEvent.getRow();
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        String entityId = parentView.getEntityId();

        //采购清单添加记录，材料需要从准备的清单物料集合中排除
        if ("src_purlist".equals(entityId)) {
            String key = beforeF7SelectEvent.getProperty().getName();
            DynamicObject dataEntity = parentView.getModel().getDataEntity(true);
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            switch (key) {
                case "material":
                    break;
                case "category":
                    // 过 滤 物 料 分 类
                    Set<Object> categoryIds = SrcPurListUtil.getCategoryIds(dataEntity);
                    if (categoryIds.size() > 0) {
                        formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", categoryIds));
                    }
                    break;
                case "bidmaterial":
                    //设置清单物料不可选择
                    List<String> compKeyList = TemplateUtil.getCompKeyListByTplEntry(parentView.getModel().getDataEntity(), false);
                    Set<Long> itemIds = new HashSet<>(16);
                    for (String compKey : compKeyList) {
                        itemIds.addAll(PdsCommonUtils.getPageCache(parentView.getPageCache(), "prepurlistcache" + compKey));
                    }
                    // The base filter from the parent data is always set. The "not in" part is
                    // added only when some material is cached.
                    QFilter qFilter = SrcPurListUtil.getBidMaterialFilter(parentView.getModel().getDataEntity(true), null);
                    if (!CollectionUtils.isEmpty(itemIds)) {
                        DynamicObject col = this.getModel().getEntryRowEntity("entryentity", index);
                        if (Objects.nonNull(col)) {
                            DynamicObject bidObj = col.getDynamicObject("bidmaterial");
                            // The row's own material is removed from the exclusion so reopening
                            // the picker still shows it; for example, with cache {11, 12} and the
                            // row holding 12, only 11 is hidden.
                            if (Objects.nonNull(bidObj)) {
                                //将当前已选物料从集合中排除
                                itemIds.remove(bidObj.getPkValue());
                            }
                        }
                        qFilter.and(new QFilter("id", "not in", itemIds));
                    }
                    formShowParameter.getListFilterParameter().setFilter(qFilter);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperation) {
        super.beforeDoOperation(beforeDoOperation);
        String opKey = ((AbstractOperate) beforeDoOperation.getSource()).getOperateKey();
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        String entityId = parentView.getEntityId();
        switch (opKey) {
            case "lastquotedate":
                // Both quote-date and batch-discard operations work on the project referenced by
                // projectf7 in this list's model.
                PdsPurlistUtils.updateLastPrice(this.getView(), this.getModel().getDataEntity().getDynamicObject("projectf7"));
                break;
            case "batchdiscard":
                PdsPurlistUtils.batchDiscard(this.getView(), this.getModel().getDataEntity().getDynamicObject("projectf7"));
                break;
            case "submit":
                switch (entityId) {
                    case "src_project":
                    case "src_purlist":
                        // Under a project or purchase-list parent, submit first fills srcbillno;
                        // under a decision parent it runs the material-name and supplier
                        // validation on the entry rows.
                        setSrcBillNoValue(parentView);
                        break;
                    case "src_decision":
                        SrcPurListUtil.validatorMaterialNaneSupplier(this.getModel().getDataEntity(true)
                                .getDynamicObjectCollection("entryentity"));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 单据编号赋值
     */
    private void setSrcBillNoValue(IFormView parentView) {
        // Only rows whose reqsource is "4" get the parent's billno as srcbillno; other rows keep
        // their value.
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < rows.size(); i++){
            if (Objects.equals(rows.get(i).getString("reqsource"), "4")) {
                this.getModel().setValue("srcbillno",
                        parentView.getModel().getDataEntity().get("billno"), i);
            }
        }
    }

    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        IFormView parentView = this.getView().getParentView();
        if (Objects.isNull(parentView)) {
            return;
        }
        // The event source is cast to FieldEdit to read which field was picked; only a
        // bid-material pick refreshes the cache.
        String fieldKey = ((FieldEdit) afterF7SelectEvent.getSource()).getFieldKey();
        //设置采购清单页面缓存清单物料
        if (Objects.equals("bidmaterial", fieldKey)) {
            setBidMaterial2PageCache(parentView);
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        IFormView parentView = this.getView().getParentView();
        if (Objects.isNull(parentView)) {
            return;
        }
        String fieldName = e.getEntryProp().getName();
        if ("entryentity".equals(fieldName)) {
            //设置采购清单页面缓存清单物料
            setBidMaterial2PageCache(parentView);

            if (Objects.equals(parentView.getEntityId(), "src_project")) {
                // Under a project parent, adding or deleting rows hides the parent's submit
                // button; sendFormAction is needed because the parent view is changed from this
                // child view.
                parentView.setVisible(Boolean.FALSE, new String[]{"bar_submit"});
                this.getView().sendFormAction(parentView);
            }
        }
    }

    /**
     * 添加采购清单页面控制提交按钮不可用
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        IFormView parentView = this.getView().getParentView();
        if (Objects.isNull(parentView)) {
            return;
        }
        String fieldName = e.getEntryProp().getName();
        if ("entryentity".equals(fieldName) && Objects.equals(parentView.getEntityId(), "src_project")) {
            parentView.setVisible(Boolean.FALSE, new String[]{"bar_submit"});
            this.getView().sendFormAction(parentView);
        }
    }

    /**
     * 缓存清单物料
     *
     * @param parentView 父页面
     */
    private void setBidMaterial2PageCache(IFormView parentView) {
        // Rows without a bid material are skipped and duplicates collapse into one id. The new set
        // replaces whatever was cached under this view's key.
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
        Set<Long> bidIds = rows.stream().map(obj -> obj.getDynamicObject("bidmaterial")).filter(Objects::nonNull)
                .map(DataEntityBase::getPkValue).map(PdsCommonUtils::object2Long).collect(Collectors.toSet());
        //缓存加载的清单物料
        PdsCommonUtils.setPageCache(parentView.getPageCache(), "prepurlistcache" + this.getView().getEntityId(), bidIds);
    }


}
