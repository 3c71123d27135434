/*
 * Drives the inquiry question bill by passing each form event to PdsQuestionFacade. Page setup
 * runs after binding and F7 filters come from the same facade. Save and submit are handled both
 * before and after they run: before, both go to queryHandle; after, submit runs
 * doSubmitAfterSubmit and save runs auditAfterSave.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.scm.pds.common.question.PdsQuestionFacade;

/**
 * 询价问题单插件
 */
public class SrcQueryEdit  extends AbstractBillPlugIn implements BeforeF7SelectListener{

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		PdsQuestionFacade.queryPageInit(this.getView());
		// Clearing the changed flag after page init means values written during setup don't count
		// as unsaved user edits.
		this.getModel().setDataChanged(false);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
	    PdsQuestionFacade.queryFilter(this.getView(), evt);
		
	}

	@Override
	public void propertyChanged(PropertyChangedArgs evt) {
		// Every field change goes to the facade; the base handler is not called.
		PdsQuestionFacade.queryPrgChg(this.getView(), evt);		
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		super.beforeDoOperation(evt);
		String opKey = ((AbstractOperate)evt.getSource()).getOperateKey();
		switch (opKey) {
		case "submit":
			case "save":
				// Save and submit share one check before the operation, while afterDoOperation
				// treats them differently.
				PdsQuestionFacade.queryHandle(this.getView(), evt);
				break;
			default :
		}
	}
	
	/**
	 * 按钮操作后事件
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {

		super.afterDoOperation(args);
		String opKey = args.getOperateKey();
		switch (opKey) {
			case "submit":
				PdsQuestionFacade.doSubmitAfterSubmit(this.getView(), args);
				break;
			case "save":
				PdsQuestionFacade.auditAfterSave(this.getView(), args);
				break;
			default :
		}
	}

	@Override
	public void registerListener(EventObject evt) {
		super.registerListener(evt);
	    // Each listener is added only when its control exists, so forms without project, package
	    // or supplierscope still load.
	    BasedataEdit projectBase  =  (BasedataEdit) this.getView().getControl("project");
	    if(null != projectBase){
	    	projectBase.addBeforeF7SelectListener(this);
	    }
	    
	    BasedataEdit packageBase  =  (BasedataEdit) this.getView().getControl("package");
	    if(null != packageBase){
	    	packageBase.addBeforeF7SelectListener(this);
	    }
	    
	    BasedataEdit supplierscope  =  (BasedataEdit) this.getView().getControl("supplierscope");
	    if(null != supplierscope){
	    	supplierscope.addBeforeF7SelectListener(this);
	    }
	}
	
}
