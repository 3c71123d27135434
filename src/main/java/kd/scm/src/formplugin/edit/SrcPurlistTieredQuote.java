/*
 * Handles tiered pricing on a purchase list: each "entryentity" row carries "subentryentity" tiers
 * with quantity ranges and prices. The tiered type read from the component view controls layout.
 * Blank or "1" hides all tier controls, "2" hides only "tieredadvconap", and "3"/"4" hide the
 * row-level qtyfrom/qtyto and may let suppliers edit tier quantities. Editing a tier price fills
 * the other price through the parent row's tax rate, then passes the tier and its parent row to
 * the SrcPurlistTieredPriceCalc extension to update the row price; quantity edits and tier
 * deletions also run that extension. Before save or submit, types "3" and "4" give every tier its
 * parent's unit, currency and project and recalculate its prices.
 */
package kd.scm.src.formplugin.edit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.extplugin.purlist.SrcPurlistTieredPriceCalc;

/**
 * 阶梯报价插件 
 */
public class SrcPurlistTieredQuote extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setTieredVisibleAndEditable();
    }

	@Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String fieldName = args.getProperty().getName();
        
        switch (fieldName) {
	        case "materialnane":
	        	// Only tiered type "2" chains quantities here, using the row-level qtyfrom/qtyto
	        	// fields.
	        	if ("2".equals(PdsCommonUtils.getTieredTypeByCompView(this.getView()))) {
	                for (int i = 0; i < args.getChangeSet().length; i++) {
	                    // The key passed is "materialnane", so a row's qtyfrom is copied only when
	                    // it has the same material as the row above.
	                    this.setQtyFromDefaultValue(args.getProperty().getName(), args.getChangeSet()[i].getRowIndex(), "qtyfrom", "qtyto");
	                }
	            }
	        	break;
	        case "taxitem":
	            // Recalculates every tier of the current row only, since a tax change affects all
	            // of that row's tier prices.
	            int currRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
	            DynamicObject entryRowObj = (DynamicObject)this.getModel().getEntryRowEntity("entryentity", currRowIndex);
	            DynamicObjectCollection subCols = entryRowObj.getDynamicObjectCollection("subentryentity");
	            for (DynamicObject subCol : subCols) {
	                this.calcTieredPrice(entryRowObj, subCol);
	            }
	            this.getView().updateView("subentryentity");
	            break;
	        case "tieredprice":
	        case "tieredtaxprice":
	            DynamicObject parentRowObj = (DynamicObject)this.getModel().getEntryRowEntity("entryentity", this.getModel().getEntryCurrentRowIndex("entryentity"));
	            DynamicObjectCollection subEntryCols = parentRowObj.getDynamicObjectCollection("subentryentity");
	            int subIndex = getModel().getEntryCurrentRowIndex("subentryentity");
	            
	            // Returns from the whole handler when the current tier index lies past the end of
	            // this row's tiers.
	            if (subEntryCols.size() < subIndex + 1) {
	                return;
	            }
	            //目标：避免未展开阶梯报价时更新报价的值
	            DynamicObject subRowObj = subIndex < 0 ? new DynamicObject() : (DynamicObject)this.getModel().getEntryRowEntity("subentryentity", subIndex);
	            this.calcTieredPrice(parentRowObj, subRowObj);
	            // Only the edited tier row is refreshed before the row price is recalculated from
	            // it.
	            this.getView().updateView("subentryentity", getModel().getEntryCurrentRowIndex("subentryentity"));
	            this.updateEntryPrice(parentRowObj, subRowObj);
	            break;
	        case "tieredqtyfrom":
	        case "tieredqtyto":
	            this.updateEntryPriceByQty();
	            break;
	        default:
	            break;
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs evt) {
        if ("subentryentity".equals(evt.getEntryProp().getName())) {
        	// A new tier is the last row; its tieredqtyfrom is copied from the previous tier's
        	// tieredqtyto with no key check, e.g. previous tieredqtyto 100 gives the new tier a
        	// tieredqtyfrom of 100.
        	this.setQtyFromDefaultValue(null, this.getModel().getEntryRowCount("subentryentity")-1, "tieredqtyfrom", "tieredqtyto");
            this.setNewSubEntryDefaultValue();
        }
    }
    
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs args) {
        super.afterDeleteRow(args);
        if ("subentryentity".equals(args.getEntryProp().getName())) {
            // Removing a tier changes the price bands, so the row price is recalculated from the
            // tier that is now current.
            this.updateEntryPriceByQty();
        }
    }
    
    private void setQtyFromDefaultValue(String key, int index, String qtyFromField, String qtyToField) {
        // The first row (index 0) has no previous row and keeps its own start quantity.
        if (index <= 0) {
            return;
        }
        if(null != key) {
        	// Values are compared as strings, with null read as "", so two empty keys count as
        	// equal and the copy goes ahead.
        	if(!PdsCommonUtils.object2String(this.getModel().getValue(key, index - 1), "").equals(PdsCommonUtils.object2String(this.getModel().getValue(key, index), ""))) {
        		return;
        	}
	        
        }
        this.getModel().setValue(qtyFromField, this.getModel().getValue(qtyToField, index-1), index);
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        String opKey = ((AbstractOperate)evt.getSource()).getOperateKey();
        // Only save and submit fill tier defaults and recalculate prices before the operation
        // runs.
        if (opKey.equals("save") || opKey.equals("submit")) {
            this.setSubEntryDefaultValue();
        }
    }
    
    private void setNewSubEntryDefaultValue() {
        // Defaults come from the current parent row, which owns the tier grid being added to.
        DynamicObject parentRowObj = (DynamicObject)this.getModel().getEntryRowEntity("entryentity", this.getModel().getEntryCurrentRowIndex("entryentity"));
        int index = this.getModel().getEntryRowCount("subentryentity") - 1;
        if (index < 0) {
            return;
        }
        this.getModel().setValue("tieredunit", parentRowObj.get("unit"), index);
        this.getModel().setValue("tieredcurr", parentRowObj.get("currency"), index);
        this.getModel().setValue("tieredproject", PdsCommonUtils.getProjectIdByCompView(this.getView()), index);
    }
    
    private void setSubEntryDefaultValue() {
    	IFormView parentView = this.getView().getParentView();
        if (Objects.isNull(parentView)) {
        	return;
        }
        String tieredType = PdsCommonUtils.getTieredTypeByCompView(this.getView());
        
        if (!"3".equals(tieredType) && !"4".equals(tieredType)) {
            return;
        }
        
        
        // Walks every parent row, not only the current one, so tiers on rows never opened in the
        // UI are filled too.
        DynamicObjectCollection parentRowObjs = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        for (int parentRow = 0; parentRow < parentRowObjs.size(); ++parentRow) {
        	DynamicObject parentRowObj = (DynamicObject)parentRowObjs.get(parentRow);
        	DynamicObjectCollection subRowObjs = parentRowObj.getDynamicObjectCollection("subentryentity");
            for (DynamicObject subRowObj : subRowObjs) {
	            // These values are written straight onto the row objects rather than through
	            // model.setValue.
	            subRowObj.set("tieredunit", parentRowObj.get("unit"));
	            subRowObj.set("tieredcurr", parentRowObj.get("currency"));
	            subRowObj.set("tieredproject", PdsCommonUtils.getProjectIdByCompView(this.getView()));
	            this.calcTieredPrice(parentRowObj, subRowObj);
        	}
        	
        }
    }
    
    private void calcTieredPrice(DynamicObject parentRowObj, DynamicObject subRowObj) {
        // Tax type "2" treats tieredprice as the input; e.g. price 100 at rate 13 gives
        // tieredtaxprice 100 × 1.13 = 113 and, at qty 10, tieredtaxamount 1130.
        if ("2".equals(PdsCommonUtils.getTaxTypeByCompView(this.getView()))) {
            subRowObj.set("tieredtaxprice", subRowObj.getBigDecimal("tieredprice").multiply(this.getTaxRate(parentRowObj)));
            subRowObj.set("tieredtaxamount", subRowObj.getBigDecimal("tieredqty").multiply(subRowObj.getBigDecimal("tieredtaxprice")));
        }
        else {
            // Otherwise tieredtaxprice is the input: 113 ÷ 1.13 gives tieredprice 100.0000000000
            // (10 decimals, HALF_DOWN), and the amount is qty × tieredprice.
            subRowObj.set("tieredprice", subRowObj.getBigDecimal("tieredtaxprice").divide(this.getTaxRate(parentRowObj), 10, RoundingMode.HALF_DOWN));
            subRowObj.set("tieredamount", subRowObj.getBigDecimal("tieredqty").multiply(subRowObj.getBigDecimal("tieredprice")));
        }
    }
    
    private void updateEntryPrice(DynamicObject parentRowObj, DynamicObject subRowObj) {
        ExtPluginContext context = new ExtPluginContext();
        context.setView(this.getView());
        context.setTargetRow(parentRowObj);
        context.setSourceRow(subRowObj);
        ExtPluginFactory.executeExtplugin(SrcPurlistTieredPriceCalc.class.getSimpleName(), context, true);
    }
    
    private void updateEntryPriceByQty() {
        DynamicObject parentRowObj = (DynamicObject)this.getModel().getEntryRowEntity("entryentity", this.getModel().getEntryCurrentRowIndex("entryentity"));
        DynamicObjectCollection subEntryCols = parentRowObj.getDynamicObjectCollection("subentryentity");
        int subIndex = this.getModel().getEntryCurrentRowIndex("subentryentity");
        if (subEntryCols.size() < subIndex + 1) {
            return;
        }
        DynamicObject subRowObj = subIndex < 0 ? new DynamicObject() : (DynamicObject)this.getModel().getEntryRowEntity("subentryentity", subIndex);
        this.updateEntryPrice(parentRowObj, subRowObj);
    }
    
    private BigDecimal getTaxRate(DynamicObject parentRowObj) {
        BigDecimal taxRate = parentRowObj.getBigDecimal("taxrate");
        // A zero or negative rate returns 1, so the net and gross prices come out equal and no
        // division by zero can occur.
        if (taxRate.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ONE;
        }
        // Turns a percentage into a multiplier, e.g. 13 gives 1 + 13/100 = 1.13; dividing by 100
        // is always exact.
        return new BigDecimal(1).add(taxRate.divide(new BigDecimal("100")));
    }
    
    private void setTieredVisibleAndEditable() {
    	IFormView parentView = this.getView().getParentView();
        if (Objects.isNull(parentView)) {
        	return;
        }
        // In the form designer the layout is left unchanged.
        if(Objects.equals("ide_formdesigner", parentView.getEntityId())){
        	return;
        }
        String tieredType = PdsCommonUtils.getTieredTypeByCompView(this.getView());
        
        // Blank or "1" means no tiered pricing and falls to the else branch, which hides all tier
        // controls.
        if (!StringUtils.isBlank(tieredType) && (!"1".equals(tieredType))) {
        
            if ("2".equals(tieredType)) {
                this.getView().setVisible(Boolean.FALSE, new String[] { "tieredadvconap" });
                return;
            }
            if ("3".equals(tieredType) || "4".equals(tieredType)) {
            	applySupplierTieredQtySetting();
            	this.getView().setVisible(Boolean.FALSE, new String[] { "qtyfrom" ,"qtyto" });
                DynamicObjectCollection rows = getModel().getEntryEntity("entryentity");
                // With no parent rows there is nothing to tier, so the advanced tier panel is
                // hidden as well.
                if(null == rows || rows.size() == 0) {
                	this.getView().setVisible(Boolean.FALSE, new String[] { "tieredadvconap" });
                	return;
                }
                
            }
        }
        else {
            this.getView().setVisible(Boolean.FALSE, new String[] { "tieredadvconap" ,"qtyfrom" ,"qtyto"});
        }
    }
    
    private void applySupplierTieredQtySetting() {       	
    	String pEntityKey = this.getView().getParentView().getEntityId();
    	// Only tender and quote bill parents are affected; under any other parent the tier
    	// quantity controls keep their current state.
    	if("tnd_tenderbill".equals(pEntityKey) || "tnd_quotebill".equals(pEntityKey)) {
    		// The flag is the flow's "isSupplierSetTieredQty" extension parameter for this
    		// project, defaulting to false.
    		boolean isSupplierSetTieredQty = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById("pds_flowconfig",
					PdsCommonUtils.getSourceFlowIdByCompView(this.getView()),
					"isSupplierSetTieredQty", false, PdsCommonUtils.getProjectIdByCompView(this.getView())));
    		if(isSupplierSetTieredQty) {
    			this.getView().setEnable(Boolean.TRUE, -1, new String [] {"tieredqtyfrom","tieredqtyto"});
    			this.getView().setVisible(Boolean.TRUE, "newentrysub", "deleteentrysub");
    		}
    		else {
    			this.getView().setEnable(Boolean.FALSE, -1, new String [] {"tieredqtyfrom","tieredqtyto"});
    			this.getView().setVisible(Boolean.FALSE, "newentrysub", "deleteentrysub");
    		}
    	}
    	
    }
}
