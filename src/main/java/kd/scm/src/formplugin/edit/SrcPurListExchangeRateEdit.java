/*
 * Gives each row of entryentity default currency and exchange-rate values, and limits which
 * currencies can be picked for a row. The defaults come from the parent view's bill. The rate
 * table is chosen by the parent's org. The currency is taken from the parent's currency, then from
 * the cached src_project_base component, then from the org's base currency when the parent is
 * src_project. Defaults are applied on new data, on added rows, and again over all rows before
 * save and submit. Each pass builds one cacheMap and shares it across its rows when calling
 * SrcExchangeRateUtils.setExchangeRate.
 */
package kd.scm.src.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.SrcCurrencyUtil;
import kd.scm.pds.common.util.SrcExchangeRateUtils;
import kd.scm.src.common.util.SrcAppCache;

/**
 * 货币和汇率插件
 */
public class SrcPurListExchangeRateEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this registration beforeF7Select is never called; a form without a currency
		// control simply gets no filter.
		BasedataEdit currency = (BasedataEdit) this.getView().getControl("currency");
		if (currency != null) {
			currency.addBeforeF7SelectListener(this);
		}
	}

	/**
	 * 新建数据后触发
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Only the last existing row is filled here; with no rows the index is -1 and nothing
		// happens.
		int index = this.getModel().getEntryRowCount("entryentity") - 1;
		if (index >= 0) {
			BizLog.log("###SrcPurListExchangeRateEdit afterCreateNewData setDefaultVal.");
			Map<String, Object> cacheMap = new HashMap<>(8);
			setDefaultValue(index, getDefaultRateTableId(), getDefaultCurrencyId(), cacheMap);
		}
	}

	/**
	 * 增加行时触发
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs evt) {
		if (Objects.equals(evt.getEntryProp().getName(), "entryentity")) {
			Map<String, Object> cacheMap = new HashMap<>(8);
			int index = evt.getInsertRow();
			// When rows are inserted after the first position, the defaults are computed once and
			// applied to every row in the event. Otherwise a single row uses its own index and
			// several rows use only the current row; for example, two rows inserted at 0 fill just
			// the current row.
			if (index > 0) {
				RowDataEntity[] rowDataEntitys = evt.getRowDataEntities();
				long currencyId = getDefaultCurrencyId();
				long rateTableId =getDefaultRateTableId();
				for (RowDataEntity row : rowDataEntitys) {
					index = row.getRowIndex();
					setDefaultValue(index, rateTableId, currencyId, cacheMap);
				}
			}
			else {
				RowDataEntity[] rowDataEntitys = evt.getRowDataEntities();
				if (rowDataEntitys.length == 1) {
					index = rowDataEntitys[0].getRowIndex();
				}
				else {
					index = this.getModel().getEntryCurrentRowIndex("entryentity");
				}
				if (index >= 0) {
					setDefaultValue(index, getDefaultRateTableId(), getDefaultCurrencyId(), cacheMap);
				}
			}
		}
	}

	/**
	 * 操作触发
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		super.beforeDoOperation(evt);
		String operateKey = ((AbstractOperate) evt.getSource()).getOperateKey();
		switch (operateKey) {
			case "save":
			case "submit":
				// Filling all rows again catches rows that were never defaulted; empty fields are
				// filled, while loccurr is rewritten on every row.
				setDefaultValue();
				break;
			default:
				break;
		}
	}

	/**
	 * 保存和提交赋值用的
	 * 
	 */
	private void setDefaultValue() {
		int count = this.getModel().getEntryRowCount("entryentity");
		long rateTableId = getDefaultRateTableId();
		long currencyId = getDefaultCurrencyId();
		// 用于缓存，提高效率
		Map<String, Object> cacheMap = new HashMap<>(8);
		for (int index = 0; index < count; index++) {
			setDefaultValue(index, rateTableId, currencyId, cacheMap);
		}
	}

	/**
	 * 设置默认数据
	 * 
	 * @param index        实体行索引
	 * @param rateTableId  汇率体系
	 * @param currencyId   本位币
	 * @param cacheMap     缓存Map
	 */
	private void setDefaultValue(int index, long rateTableId, long currencyId, Map<String, Object> cacheMap) {
		// The rate table and rate date are set on the row before setExchangeRate is called with
		// that same row, and the currency fields are set afterwards.
		setDefaultRateTableId(index, rateTableId, cacheMap);
		setDefaultCurrency(index, currencyId);
		setDefaultLocCurrency(index, currencyId);
	}

	/**
	 * 设置默认汇率体系
	 * 
	 * @param index        实体行索引
	 * @param rateTableId  汇率体系Id
	 * @param cacheMap     缓存Map
	 */
	private void setDefaultRateTableId(int index, long rateTableId, Map<String, Object> cacheMap) {
		DynamicObject row = this.getModel().getEntryRowEntity("entryentity", index);
		// The id is written straight onto the row object and may be 0L when the parent has no org
		// field.
		if (null == row.getDynamicObject("exratetable")) {
			row.set("exratetable_id", rateTableId);
		}
		// The rate date is copied from the parent's billdate only when a parent view exists;
		// without one it stays null.
		if (null == row.getDate("exratedate") && null != this.getView().getParentView()) {
			row.set("exratedate", this.getView().getParentView().getModel().getDataEntity().getDate("billdate"));
		}
		// A rate is looked up only when the current rate is zero, so a non-zero rate already on
		// the row is kept.
		if (row.getBigDecimal("exrate").compareTo(BigDecimal.ZERO) == 0) {
			// 设置默认汇率
			SrcExchangeRateUtils.setExchangeRate(row, cacheMap);
		}
	}

	/**
	 * 设置默认币种
	 * 
	 * @param index      实体行索引
	 * @param currencyId 寻源币种
	 */
	private void setDefaultCurrency(int index, long currencyId) {
		Object currency = this.getModel().getValue("currency", index);
		if (null == currency) {
			// The row currency is filled only when empty, unlike loccurr below.
			this.getModel().setValue("currency", currencyId, index);
		}
	}

	/**
	 * 设置默认本位币
	 * 
	 * @param index      实体行索引
	 * @param currencyId 寻源币种
	 */
	private void setDefaultLocCurrency(int index, long currencyId) {
		// Always overwrites loccurr, including with 0L when no currency could be found.
		this.getModel().setValue("loccurr", currencyId, index);
	}

	/**
	 * 获取默认汇率体系
	 */
	private long getDefaultRateTableId() {
		// Returns 0L when the parent has no usable org field, for example when there is no parent
		// view.
		if (!isExistsData("org")) {
			return 0L;
		}
		DynamicObject dataObj = this.getView().getParentView().getModel().getDataEntity();
		return SrcExchangeRateUtils.getRateTableIdByOrg(dataObj.getLong("org.id"));
	}

	/**
	 * 获取寻源币种
	 */
	private long getDefaultCurrencyId() {
		if (!isExistsData("currency")) {
			return 0L;
		}
		IFormView pview = this.getView().getParentView();
		DynamicObject dataObj = pview.getModel().getDataEntity();
		long currencyId = dataObj.getLong("currency.id");
		// Example fallback: the parent's currency id is 0 and the base component's is also 0; if
		// the parent has an org and is src_project, the org's base currency id is parsed from its
		// string form, and other parents return 0.
		if (currencyId == 0L) {
			DynamicObject baseObj = SrcAppCache.getOtherCompObjByCache(this.getView(), null, "src_project_base");
			if (null != baseObj) {
				currencyId = baseObj.getLong("currency.id");
			}

			if (currencyId == 0L) {
				DynamicObject org = dataObj.getDynamicObject("org");
				// A parent without an org stops the fallback and returns 0L.
				if (Objects.isNull(org)) {
					return currencyId;
				}
				// 仅采购项目单按组织带出本位币
				if (pview.getEntityId().equals("src_project")) {
					Object currencyObj = SrcCurrencyUtil.getBaseCurrIdByOrg(SrmCommonUtil.getPkValue(org));
					if (null != currencyObj) {
						currencyId = Long.parseLong(String.valueOf(currencyObj));
					}
				}
			}
		}
		return currencyId;
	}

	/**
	 * 判断父页面单据是否存在相应的字段
	 */
	private boolean isExistsData(String fieldName) {
		// All four checks must pass: a parent exists, the parent is not the form designer, it has
		// a control with this name, and its data type has a property with this name.
		IFormView parentView = this.getView().getParentView();
		if (Objects.isNull(parentView)) {
			return false;
		}

		// 表单设计器中不处理
		if (Objects.equals("ide_formdesigner", parentView.getEntityId())) {
			return false;
		}

		Control control = parentView.getControl(fieldName);
		if (Objects.isNull(control)) {
			return false;
		}

		DynamicProperty property = parentView.getModel().getDataEntity().getDynamicObjectType().getProperty(fieldName);
		if (Objects.isNull(property)) {
			return false;
		}
		return true;
	}

	/**
	 * 输入币别过滤，要过滤的汇率表中存在该币别
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		if ("currency".equals(name)) {

			int rowIndex = beforeF7SelectEvent.getRow();
			DynamicObject row = this.getModel().getEntryRowEntity("entryentity", rowIndex);
			// The currency is read from this form's header, while the rate table is read from the
			// row; if either is missing, no extra filter is added and the full list is shown.
			DynamicObject curr = this.getModel().getDataEntity().getDynamicObject("curr");
			DynamicObject exchtype = row.getDynamicObject("exratetable");
			if (exchtype == null || curr == null) {
				return;
			}
			QFilter qFilter = new QFilter("exctable", "=", exchtype.getLong("id"));// 汇率表
			// Matches rate rows in that table where the header currency is on either side, the row
			// is enabled, and the row is in effect on or before the rate date, or now when the row
			// has no date.
			qFilter.and(new QFilter("orgcur", "=", curr.getLong("id")).or("cur", "=", curr.getLong("id")));// 币种（基础资料：币别）
			qFilter.and("enable", "=", "1");// 可用
			// 生效日期<=汇率日期
			Date rateDate = row.getDate("exratedate");
			if (rateDate == null) {
				rateDate = TimeServiceHelper.now();
			}
			qFilter.and("effectdate", "<=", rateDate);
			// 失效日期
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(exchtype.getLong("id"), "bd_exratetable", "expirydate");
			// The rate table's expirydate flag decides whether rate rows must also not have
			// expired by the rate date.
			boolean isExpiryOn = dynamicObject != null && dynamicObject.getBoolean("expirydate");// 利用失效日期控制汇率的可用性，true为启用、则限制在有效期内
			if (isExpiryOn) {
				qFilter.and(new QFilter("expirydate", ">=", rateDate));
			}
			List<Long> currs = new ArrayList<>();
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_exrate_tree", "orgcur,cur", new QFilter[] { qFilter }, null)) {
				if (dataSet != null) {
					// Both currencies of each matching rate row are collected, so the list can
					// hold duplicates.
					dataSet.forEach((info) -> {
						currs.add(info.getLong("orgcur"));
						currs.add(info.getLong("cur"));
					});
				}
			}
			// The header currency is always added, so with no matching rates it is the only
			// currency that can be picked.
			currs.add(curr.getLong("id"));
			beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", currs));
		}
	}

}
