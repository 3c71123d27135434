/*
 * Form plugin for the supplier-limited review result page, and its setup runs only when the page
 * is opened under a parent view. Before binding, it stores the parent view in SrcAppCache under
 * this page's entity id and page id. It then copies the parent's aptitudetype into this model and
 * makes inputscore mandatory when that type is "2". Later edits to inputscore, and the submit
 * operation, are handed to extension validators looked up by class simple name, so the checks
 * themselves live in those plugins.
 */
package kd.scm.src.formplugin.comp;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.util.SrcAppCache;
import kd.scm.src.common.util.SrcBidAssessUtils;
import kd.scm.src.formplugin.compext.SrcBidassessTecsumAttachValidator;
import kd.scm.src.formplugin.compext.SrcBidassessTecsumScoreValidator;

/**
 * 
 * 描述: 评审结果（供应商限定）-表单插件
 */
public class SrcAptitudeResultEdit extends AbstractBillPlugIn {
	
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		IFormView todoListView = this.getView().getParentView();
		// If there is no parent view, or the parent's bill type fails the check, nothing is
		// cached, aptitudetype stays unset and inputscore stays optional.
		if (todoListView == null || !PdsCommonUtils.isValidBillType(todoListView)) {
			return;
		}

		SrcAppCache.put(getView().getEntityId(), getView().getPageId(), todoListView);
		// 资格审查类型
		String aptitudeType = todoListView.getModel().getDataEntity().getString("aptitudetype");
		this.getModel().setValue("aptitudetype", aptitudeType);

		// Objects.equals keeps a null type from throwing, and only the exact string "2" makes the
		// score mandatory.
		if (Objects.equals(aptitudeType, "2")) {
			TextEdit inputScore = this.getControl("inputscore");
			inputScore.setMustInput(true);
		}
		SrcBidAssessUtils.setUnFinishScorer(this.getView());
	}

	@Override
	public void propertyChanged(PropertyChangedArgs evt) {
		super.propertyChanged(evt);

		IFormView todoListView = this.getView().getParentView();
		// Unlike beforeBindData, this only checks that a parent exists, not its bill type, before
		// the validators run.
		if (todoListView == null) {
			return;
		}
		String key = evt.getProperty().getName();

		switch (key) {
			case "inputscore":
				// 大倍数校验
				verifyLargeRatio(this.getView(), evt);
				break;

			default:
				break;
		}

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The operation key is read by casting the event source to AbstractOperate, and only
		// "submit" triggers the attachment check.
		String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();

		switch (operateKey) {
			case "submit":
				// 校验附件上传
				this.verifyAttachmentUpload(this.getView(), args);
				break;

			default:
				break;
		}
	}

	/**
	 * 大倍数验证
	 * 
	 * @param view
	 * @param evt
	 */
	private void verifyLargeRatio(IFormView view, PropertyChangedArgs evt) {

		// Each registered score validator receives the view and the change event in list order,
		// and if none are registered the edit goes unchecked.
		List<SrcBidassessTecsumScoreValidator> validators = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(
				SrcBidassessTecsumScoreValidator.class.getSimpleName(), null);

		for (SrcBidassessTecsumScoreValidator validator : validators) {
			validator.validate(view, evt);
		}
	}

	/**
	 * 校验附件上传
	 * 
	 * @param view
	 * @param args
	 */
	private void verifyAttachmentUpload(IFormView view, BeforeDoOperationEventArgs args) {
		// The view and the operation args travel in one context, so each attachment handler works
		// on the same submit call.
		ExtPluginContext context = new ExtPluginContext();
		context.setView(view);
		context.setBeforeDoOperationEventArgs(args);

		List<IExtPluginHandler> validators = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(
				SrcBidassessTecsumAttachValidator.class.getSimpleName(), null);

		for (IExtPluginHandler validator : validators) {
			validator.process(context);
		}
	}

}
