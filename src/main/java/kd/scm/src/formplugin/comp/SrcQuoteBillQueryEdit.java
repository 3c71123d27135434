/*
 * Fills a summary grid with the tender and quote records of the parent form's project, then shows
 * component forms for the selected row in up to five tab pages. afterBindData reads the parent
 * entity and stops while bidding is not opened or is in negotiation. Otherwise it loads both
 * record types into "entryentity" with one filter, hides every tab and opens the components of row
 * 0. A row click hides the tabs again and reopens the components of that row's source record
 * through openPurlistComp, which fills the pages from tabpageap0 upward through showComponent.
 * getMaxSize caps both hiding and opening at five pages.
 */
package kd.scm.src.formplugin.comp;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.enums.SrcBizStatusEnum;

/**
* @description: 综合查询投标总表FormPlugin
*/
public class SrcQuoteBillQueryEdit extends AbstractFormPlugin implements RowClickEventListener {

	// 组件容器页签前缀
	public static final String TABPAGEAP = "tabpageap";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IFormView view = this.getView();
		IFormView parentView = view.getParentView();
		if (parentView == null) {
			return;
		}
		DynamicObject billObj = (DynamicObject) parentView.getModel().getDataEntity(true);
		if (BidOpenStatusEnums.NOOPEN.getValue().equals(billObj.getString("openstatus")) || BidOpenStatusEnums.NEGOTIATE.getValue().equals(billObj.getString("openstatus"))) {
			return;
		}

		// 本次投标
		long projectId = SrmCommonUtil.getPkValue(billObj);
		// One filter serves both entity types: records of this project with billstatus "C" whose
		// bizstatus differs from the closed value.
		QFilter qFilter = new QFilter("project", "=", projectId);
		qFilter.and("billstatus", "=", "C");
		qFilter.and("bizstatus", "!=", SrcBizStatusEnum.CLOSED.getVal());

		// 设置分录控件
		Set<String> excFields = new HashSet<String>();
		excFields.add("id");
		excFields.add("seq");

		String orderBy = "turns,supplier,billdate";
		// Tender records load first and quote records second, with the same filter, field set and
		// ordering by turns, supplier and bill date.
		TemplateUtil.loadCompEntryData(this.getView(), "tnd_tenderbill", qFilter, excFields,
				"entryentity", orderBy, true);
		TemplateUtil.loadCompEntryData(this.getView(), "tnd_quotebill", qFilter, excFields,
				"entryentity", orderBy, true);

		// 隐藏容器控件
		this.hideContainer(TABPAGEAP);

		// 打开第一行单据的组件
		int rowCount = getModel().getEntryRowCount("entryentity");
		// With no rows, no component opens and every page stays hidden.
		if (rowCount > 0) {// 如有行
			EntryGrid entryGrid = this.getControl("entryentity");
			entryGrid.selectRows(0);
			// The cast requires row 0 to carry a srcbillid; together with srcentitykey it names
			// the source record and its entity.
			long billId = (long) this.getModel().getValue("srcbillid", 0);
			String entityKey = (String) this.getModel().getValue("srcentitykey", 0);
			this.openPurlistComp(billId, entityKey);
		}
		// Resetting the flag keeps the programmatic fill from counting as an unsaved change.
		this.getModel().setDataChanged(false);
	}

	/**
	 * 隐藏容器的标签页
	 * @param tarKey
	 */
	public void hideContainer(String tarKey) {
		// Hides the pages named tarKey plus 0 to getMaxSize()-1, e.g. "tabpageap0" through
		// "tabpageap4".
		IFormView view = this.getView();
		for (int i = 0; i < getMaxSize(); ++i) {
			String targetPage = tarKey + i;
			view.setVisible(false, new String[] { targetPage });
		}
	}

	private void openPurlistComp(long billId, String entityKey) {
		// A zero id means there is no source record, so no page opens.
		if (billId == 0) {
			return;
		}
		Set<String> compKeySet = TemplateUtil.getPurListCompKeySet();
		DynamicObject quoteObj = (DynamicObject) BusinessDataServiceHelper.loadSingle(Long.valueOf(billId), entityKey);
		// index counts only components that have data on the record, so skipped keys leave no gap:
		// if the second key has no data, the third key's component lands in tabpageap1.
		int index = 0;
		for (String compKey : compKeySet) {
			DynamicObject compObj = TemplateUtil.getCompData(quoteObj, compKey);
			if (null == compObj) {
				continue;
			}
			this.showComponent(entityKey, compObj, "tabpageap" + index);
			++index;
			// Stops after the fifth shown component, and any further keys are ignored.
			if (index >= getMaxSize()) {
				return;
			}
		}
	}

	/**
	 * 在容器页签中打开组件
	 * @param entityKey
	 * @param compObj
	 * @param targetPage
	 */
	private void showComponent(String entityKey, DynamicObject compObj, String targetPage) {
		// The component's form id is the type name of its data object.
		String compKey = compObj.getDynamicObjectType().getName();

		BillShowParameter bs = new BillShowParameter();
		bs.setFormId(compKey);
		bs.getOpenStyle().setShowType(ShowType.InContainer);
		bs.getOpenStyle().setTargetKey(targetPage);
		bs.setBillStatus(BillOperationStatus.VIEW);

		DynamicObject compRegObj = PdsCommonUtils.getCompRegData(entityKey, compKey);
		String showTitile = PdsCommonUtils.getShowCompTitle(entityKey, compKey, compRegObj);

		TabPage tabpage = (TabPage) this.getView().getControl(targetPage);
		// The title is set only if the page control exists, but the page is shown and the form
		// opened either way.
		if (tabpage != null) {
			tabpage.setText(new LocaleString(showTitile));
		}

		this.getView().setVisible(true, new String[] { targetPage });
		bs.setPkId(compObj.getPkValue());
		this.getView().showForm(bs);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid entryGrid = this.getView().getControl("entryentity");
		// Row clicks in the grid are routed to entryRowClick.
		entryGrid.addRowClickListener(this);
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		Object billIdObj = this.getModel().getValue("srcbillid", evt.getRow());
		if (billIdObj == null) { // 未生成页签的时候直接返回
			this.hideContainer(TABPAGEAP);
			return;
		}
		long billId = (long) billIdObj;
		String entityKey = (String) this.getModel().getValue("srcentitykey", evt.getRow());
		// A missing entity key returns without hiding anything, so the pages of the previously
		// shown row stay.
		if (entityKey == null) {
			return;
		}

		// Hiding before reopening clears pages left by a previous row that had more components
		// than this one.
		this.hideContainer(TABPAGEAP);
		this.openPurlistComp(billId, entityKey);

	}

	/**
	 * Fixed bound of five, shared by hideContainer and openPurlistComp.
	 */
	private int getMaxSize() {
		return 5;
	}

}
