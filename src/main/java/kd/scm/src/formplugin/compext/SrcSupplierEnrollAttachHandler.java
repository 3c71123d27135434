/*
 * Loads the project's enrollment supplier rows that have attachments into entryentity, ordered by
 * applytime and then fseq. It then copies applytime into any empty billdate on the rows from this
 * load.
 */
package kd.scm.src.formplugin.compext;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * 报名信息
 *
 */
public class SrcSupplierEnrollAttachHandler implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		loadEnrollAttach(context);
	}

	/**
	 * 文件列表
	 * 
	 * @param context
	 * @return void
	 */
	protected void loadEnrollAttach(ExtPluginContext context) {
		IDataModel model = context.getView().getModel();
		QFilter qfilter = new QFilter("billid", "=", context.getProjectId());
		qfilter.and("bidattach.fbasedataid", ">",0);
		if (null != context.getQfilters()) {
			qfilter.and(context.getQfilters());
		}
		String orderBy = "applytime,fseq";
		// Counting rows before the load lets the loop start past rows already present, and a
		// negative count is treated as zero. Example: with 3 existing rows and 2 loaded, the loop
		// visits indexes 3 and 4.
		int beginCount = model.getEntryRowCount("entryentity");
		TemplateUtil.loadCompEntryData(context.getView(), "src_enrollsupplier", qfilter,
				context.getExcludedFields(), "entryentity", orderBy, true);
		for (int i = beginCount < 0 ? 0 : beginCount; i < model.getEntryRowCount("entryentity"); i++) {
			if (null != model.getValue("applytime", i) && null == model.getValue("billdate", i)) {
				model.setValue("billdate", model.getValue("applytime", i), i);
			}
		}
	}
}
