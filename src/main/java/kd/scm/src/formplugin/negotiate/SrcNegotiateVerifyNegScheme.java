/*
 * Checks the project's negotiation scheme before rows are added to a bill. The scheme comes from
 * src_project_base for the current project; no scheme, or scheme type "3", lets the operation
 * pass. A scheme that lists business nodes rejects calls from a bill entity mapped to a node
 * outside that list. Type "1" always rejects, and type "2" rejects selected rows whose
 * purchase-list and supplier pair has already reached the scheme's "count" of negotiation records.
 * Failures are written to the context.
 */
package kd.scm.src.formplugin.negotiate;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.QuoteTurnsEnums;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 *	校验议价方案是否允许议价
 *
 */
public class SrcNegotiateVerifyNegScheme implements IExtPluginHandler, ISrcNegotiateVerify {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		verifyNegScheme(context);
	}

	/**
	 * 验证议价方案是否允许议价
	 * 
	 * @param context
	 */
	protected void verifyNegScheme(ExtPluginContext context) {
		StringBuilder message = new StringBuilder();
		DynamicObject negSchemeObj = getNegSchemeObj(context);
		// With no scheme on the project there is no restriction, and the context is left
		// untouched.
		if (null == negSchemeObj) {
			return;
		}
		if ("3".equals(negSchemeObj.getString("negotiatetype"))) {// 不校验业务范围
			return;
		}
		Set<Long> bizNodeSet = MultiBasedataUtils.getBasedataIdSet(negSchemeObj, "biznode");
		// A null or empty node set means the scheme applies to every business node.
		if (null != bizNodeSet && bizNodeSet.size() > 0) {
			String entityName = context.getBillObj().getDataEntityType().getName();
			long bizNodeId = ExtFilterUtils.getBizNodeId(entityName);
			// A node id of zero or less means the entity has no business node, so the node check
			// is skipped.
			if (bizNodeId > 0 && !bizNodeSet.contains(bizNodeId)) {
				context.setSucced(false);
				message.append(negSchemeObj.getString("name"));
				message.append(ResManager.loadKDString(" 没有包含当前业务节点，不允许发起议价。", "SrcNegotiateVerifyNegScheme_7", "scm-src-formplugin", new Object[0]));
				context.setMessage(message.toString());
				return;
			}
		}
		if ("1".equals(negSchemeObj.getString("negotiatetype"))) {
			message.append(negSchemeObj.getString("name"));
			message.append(ResManager.loadKDString(" 不允许议价。", "SrcNegotiateVerifyNegScheme_1", "scm-src-formplugin", new Object[0]));
			getUnSuccedResult(context, message.toString());
			return;
		} else if ("2".equals(negSchemeObj.getString("negotiatetype"))) {
			// The result lists one line per offending row, and the failure message becomes the
			// scheme name, a newline and those lines.
			StringBuilder sb = veriryNegTurns(context, negSchemeObj.getInt("count"));
			if (null != sb && sb.length() > 0) {
				message = new StringBuilder(negSchemeObj.getString("name")).append("\n").append(sb);
				getUnSuccedResult(context, message.toString());
				return;
			}
		}
	}

	/**
	 * 获取当前项目的议价方案对象
	 * 
	 * @param context
	 * @return
	 */
	public DynamicObject getNegSchemeObj(ExtPluginContext context) {
		DynamicObject negSchemeObj = null;
		// The base-info record shares the project's primary key, so a project without one yields a
		// null scheme.
		QFilter qfilter = new QFilter("id", "=", SrmCommonUtil.getPkValue(context.getProjectObj()));
		DynamicObject baseInfoObj = BusinessDataServiceHelper.loadSingle("src_project_base", "negscheme",
				qfilter.toArray());
		if (null != baseInfoObj && null != baseInfoObj.get("negscheme")) {
			negSchemeObj = baseInfoObj.getDynamicObject("negscheme");
		}
		return negSchemeObj;
	}

	/**
	 * 验证选中的行是否已经有达到允许议价次数的，有则返回提示信息
	 * 
	 * @param context
	 * @param count 允许议价次数
	 * @return
	 */
	public StringBuilder veriryNegTurns(ExtPluginContext context, int count) {
		IFormView view = context.getView();
		IDataModel model = view.getModel();
		// A null model returns null, which verifyNegScheme treats as a pass.
		if (null == model) {
			return null;
		}
		EntryGrid entryGrid = (EntryGrid) view.getControl("entryentity");
		StringBuilder sb = new StringBuilder();
		int[] selectRows = entryGrid.getSelectRows();
		Set<Long> purlistIds = new HashSet<>(32);
		Set<Long> supplierIds = new HashSet<>(32);
		for (int i = 0; i < selectRows.length; i++) {
			DynamicObject row = model.getEntryRowEntity("entryentity", selectRows[i]);
			purlistIds.add(row.getLong("purlist.id"));
			supplierIds.add(row.getLong("supplier.id"));
		}
		// Both id sets are matched with "in", so pairs that were never selected together can be
		// returned; the pair key below only counts matching pairs.
		QFilter qfilter = new QFilter("purlist", "in", purlistIds);
		qfilter.and("supplier", "in", supplierIds);
		qfilter.and("billtype", "in", PdsCommonUtils.buildSet(new String[] { "2", "4" }));
		qfilter.and("turns", "!=", QuoteTurnsEnums.NEGOTIATE00.getValue());
		DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", "purlist.id,supplier.id",
				qfilter.toArray());
		if (rows.size() == 0) {
			return null;
		}
		// Groups the records by a "purlistId_supplierId" key and counts them; for example, two
		// records for list 101 and supplier 7 give "101_7" -> 2.
		Map<String, Integer> countMap = rows.stream().collect(Collectors.groupingBy(
				e -> e.getString("purlist.id") + '_' + e.getString("supplier.id"),
				Collectors.collectingAndThen(Collectors.toList(), value -> value.size())));
		for (int i = 0; i < selectRows.length; i++) {
			DynamicObject row = model.getEntryRowEntity("entryentity", selectRows[i]);
			String purSupKey = row.getString("purlist.id") + '_' + row.getString("supplier.id");
			// A pair with no prior record counts as 0, so with count 0 every selected row is
			// rejected.
			int turns = null == countMap.get(purSupKey) ? 0 : countMap.get(purSupKey);
			// Example: with turns 2 and count 2, the check 2 >= 2 rejects the row, and the message
			// shows selectRows[i] + 1 as a 1-based row number.
			if (turns >= count) {
				String materialnane = row.getString("materialnane");
				sb = sb.append(String.format(
						ResManager.loadKDString("第%1$s行（%2$s）：已议价次数(%3$s)大于等于允许议价次数(%4$s)，请勿添加到议价单。", "SrcNegotiateVerifyNegScheme_6",
								"scm-src-formplugin", new Object[0]),
						selectRows[i] + 1, materialnane, turns, count));
				sb.append('\n');
			}
		}
		// An empty builder means no row exceeded the limit; callers check its length, not null.
		return sb;
	}
}
