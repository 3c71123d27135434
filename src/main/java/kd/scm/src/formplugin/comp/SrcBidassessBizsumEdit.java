/*
 * Business bid assessment summary page. Before binding, it replaces the entry grid with rows
 * queried from src_bidassess_biz for this record, copying each property the two types share. After
 * binding, it hides supplier names, sets up the other-score ratio, locks basevalue unless the
 * parent allows manual base values, and flags repeated supplier IPs. After a save, when manual
 * base values apply, it puts one row per supplier, package and purchase-list combination into
 * PdsObjectPools under a key built from this record's id.
 */
package kd.scm.src.formplugin.comp;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.entity.PdsObjectPools;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsOrderByUtils;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.bidopen.SrcBidOpenUtils;

/**
 * 描述: 商务标评审汇总
 */
public class SrcBidassessBizsumEdit extends AbstractBillPlugIn {
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 供应商限定后隐藏供应商名称
		SrcBidOpenFacade.hideSupplierName(getView(),
				PdsCommonUtils.object2Long(getModel().getValue("parentid")));
		PdsCommonUtils.isEnableOthRatio(getView(), "othscore");
		IFormView parentView = this.getView().getParentView();
		// Without a parent view, basevalue stays editable, and the IP flags and the unchanged mark
		// are skipped.
		if (null == parentView) {
			return;
		}

		if (!SrcBidOpenUtils.isManualBidBaseValue(parentView.getModel().getDataEntity(),
				getModel().getDataEntity().getDynamicObject("scheme"))) {
			getView().setEnable(Boolean.valueOf(false), -1, new String[] { "basevalue" });
		}
		SrcBidOpenUtils.setIPRepeated(this.getView(), "supplierip", "isrepeated", "entryentity");
		this.getModel().setDataChanged(false);
	}
	@Override
    public void beforeBindData(EventObject evt) {
    	super.beforeBindData(evt);
    	// The rows are rebuilt before binding, so the grid binds the queried data.
    	this.createNewEntryRow();
    }
    private void createNewEntryRow() {
		// The record's own primary key is the billid to match, so an unsaved record with id 0
		// loads nothing.
		long projectId=SrmCommonUtil.getPkValue(this.getModel().getDataEntity());
		if(projectId==0){
			return ;
		}
		String selectFields=DynamicObjectUtil.getSelectfields("src_bidassess_biz", true);
		QFilter qFilter=new QFilter("billid","=", projectId);
		String orderBy = PdsOrderByUtils.getOrderByString("orderby013");
		DynamicObjectCollection rows = QueryServiceHelper.query("src_bidassess_biz", selectFields, new QFilter[] {qFilter },
				orderBy);
		// If no rows match, the existing entries are left as they are, because deletion happens
		// only after this check.
		if(rows==null||rows.size()==0){
			return ;
		}
		AbstractFormDataModel model=(AbstractFormDataModel) this.getModel();
		model.deleteEntryData("entryentity");
		DynamicObject dataEntity=this.getModel().getDataEntity(true);
		DynamicObjectCollection cols=dataEntity.getDynamicObjectCollection("entryentity");
		EntryGrid entryGrid=getView().getControl("entryentity");
		List<String> properties=DynamicObjectUtil.getContainerProperties(entryGrid);
		TableValueSetter ts=new TableValueSetter(new String[] {});
		int index=0;
		for(DynamicObject row:rows) {
			for(String pro:properties) {
				// A property is copied only if it exists both in the query result and in the entry
				// type, and any other property is skipped without notice.
				DynamicProperty property=row.getDynamicObjectType().getProperty(pro);
				if(null==property) {
					continue;
				}
				property=cols.getDynamicObjectType().getProperty( pro);
				if(null==property) {
					continue;
				}
				try {
					// Base-data references are copied as the id read through pro.id, and plain
					// values are copied as they are. A property that fails is logged, and the rest
					// of the row is still copied.
					if(row.get(pro) instanceof DynamicObject) {
						ts.set( pro, row.getLong(pro+".id"), index);
					}else {
						ts.set( pro, row.get(pro), index);
					}
				} catch (Exception e) {
					BizLog.log("###exception:"+e.getMessage());
				}
			}
			// Row ids are carried over from the source rows, so the entries keep the primary keys
			// of src_bidassess_biz.
			ts.set( "id", row.getPkValue(), index);
			index++;
		}
		// All rows are created in one batch after the loop, indexed 0 to n-1 in query order.
		model.batchCreateNewEntryRow("entryentity", ts);
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        switch (opKey) {
            case "save":
                this.save2ObjectPool();
                break;
        }
    }
    protected void save2ObjectPool() {
		IFormView parentView = this.getView().getParentView();
		// Publishing is skipped only when a parent exists and does not allow manual base values;
		// with no parent it still goes ahead.
		if (null != parentView && !SrcBidOpenUtils.isManualBidBaseValue(parentView.getModel().getDataEntity(),
				getModel().getDataEntity().getDynamicObject("scheme"))) {
			return;
		}

		DynamicObjectCollection rows = getModel().getEntryEntity("entryentity");
		if (rows.size() == 0) {
			return;
		}

		// Rows are grouped by their supplier, package and purchase-list ids joined with |, and
		// only the first row of each group is kept. For example, two rows with key 12|5|0 keep the
		// earlier one.
		Map<String, DynamicObject> valueMap = (Map) rows.stream()
				.collect(Collectors.groupingBy(e -> String.valueOf(e.getLong("supplier.id")) + '|'
						+ String.valueOf(e.getLong("package.id")) + '|' + String.valueOf(e.getLong("purlist.id")),
						Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));

		// The pool key joins the record id, the entity name and basevalue with underscores; for
		// example, id 1001 gives 1001_src_bidassess_bizsum_basevalue.
		String key = new StringBuilder()
				.append(String.valueOf(PdsCommonUtils.object2Long(getModel().getDataEntity().getPkValue()))).append('_')
				.append("src_bidassess_bizsum").append('_').append("basevalue").toString();
		PdsObjectPools.putInstance(key, valueMap);
	}
}
