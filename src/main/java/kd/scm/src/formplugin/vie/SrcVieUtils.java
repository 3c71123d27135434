/*
 * Helper routines for online price comparison on sourcing projects and negotiation bills. A status
 * context is taken from the extension plugin factory and filled from the current form's data
 * entity. It is then passed to an ISrcVieOperateStatus extension, or to SrcVieOperateStatusStand
 * when none is registered, which sets whether vie again, bid start and the vie hall are allowed,
 * with tip messages. setVieOperateVisible turns those flags into button visibility, and
 * vieOperateHandle turns them into opened pages or tips. Other routines join bid-start verifier
 * results, limit the negotiate-type combo, run the timeout plugin and build round fields into a
 * map.
 */
package kd.scm.src.formplugin.vie;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.entity.PdsObjectPools;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.enums.SrcNegotiatetypeEnums;
import kd.scm.pds.common.enums.SrcVieStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsMetadataUtil;
import kd.scm.pds.common.util.SrcCompeteUtils;
import kd.scm.pds.common.vie.PdsVieHelper;
import kd.scm.src.common.vie.SrcVieRestoftimeOutOpenVieHall;

/**
 * description: 在线比价工具类
 */
public class SrcVieUtils {
	
	/**
	 * Looks up the context registered as an extension under the context class's simple name, with
	 * the class name as the default implementation; callers must set the view before filling it.
	 */
	public static SrcVieOperateStatusContext getContextInstance(){
		return (SrcVieOperateStatusContext) ExtPluginFactory.getInstance().getExtPluginInstance(
				SrcVieOperateStatusContext.class.getSimpleName(), SrcVieOperateStatusContext.class.getName());
	}
	
	/**
	 * description: 获取在线比价单据列表的操作状态
	 *
	 * @param context 上下文
	 */
	public static void getListVieOperateStatus(SrcVieOperateStatusContext context) {
		// The interface's simple name is the plugin key; a null result means no extension is
		// registered, so the standard implementation is used.
		ISrcVieOperateStatus vieStatus = (ISrcVieOperateStatus) ExtPluginFactory.getInstance().getExtPluginInstance(ISrcVieOperateStatus.class.getSimpleName());
		if (null == vieStatus) {
			vieStatus = new SrcVieOperateStatusStand();
		}
		vieStatus.getListVieOperateStatus(context);
	}
	
	/**
	 * description:获取在线比价单据编辑界面的操作状态
	 *
	 * @param context: SrcVieOperateStatusContext
	 */
	public static void getEditVieOperateStatus(final SrcVieOperateStatusContext context){
		ISrcVieOperateStatus vieStatus = (ISrcVieOperateStatus) ExtPluginFactory.getInstance().getExtPluginInstance(ISrcVieOperateStatus.class.getSimpleName());
		if (null == vieStatus) {
			vieStatus = new SrcVieOperateStatusStand();
		}
		vieStatus.getEditVieOperateStatus(context);
	}
	
	/**
	 * 根据在线比价单据状态，设置在线比价相关按钮可见
	 */
	public static void setVieOperateVisible(IFormView view) { 
		// Order matters: the view must be set before setVieOperateStatusContext reads the data
		// entity, and the status plugin runs only after the context is filled.
		SrcVieOperateStatusContext context = getContextInstance();
		context.setView(view);
		setVieOperateStatusContext(context);
		getEditVieOperateStatus(context);
		
		//设置再次比价按钮是否可见
		view.setVisible(context.isVieAgain(), "bar_vieagain");
		//设置开始比价按钮是否可见
		view.setVisible(context.isBidStart(), "bar_bidstart");
		//设置进入比价大厅按钮是否可见
		view.setVisible(context.isVieHall(), "bar_viehall");
	}
	
	/**
	 * description:设置在线比价操作上下文相关信息
	 *
	 * @return: kd.scm.src.formplugin.vie.SrcVieOperateStatusContext
	 */
	private static SrcVieOperateStatusContext setVieOperateStatusContext(SrcVieOperateStatusContext context) {
		// A negotiation bill reaches project fields through its "project" reference; any other
		// entity is treated as the project itself, so bill id and project id are equal and the
		// negotiate type is fixed to online vie.
		if ("src_negotiatebill".equals(context.getView().getEntityId())) {
			context.setBillId(SrmCommonUtil.getPkValue(context.getView().getModel().getDataEntity()));
			context.setProjectId(SrmCommonUtil.getPkValue(context.getView().getModel().getDataEntity().getDynamicObject("project")));
			context.setBillStatus(context.getView().getModel().getDataEntity().getString("billstatus"));
			context.setBizStatus(context.getView().getModel().getDataEntity().getString("bizstatus"));
			context.setBidStatus(context.getView().getModel().getDataEntity().getString("project.bidstatus"));
			context.setSourceType(context.getView().getModel().getDataEntity().getString("project.sourcetype.number"));
			context.setSrctypeId(context.getView().getModel().getDataEntity().getLong("project.srctype.id"));
			context.setNegotiateType(context.getView().getModel().getDataEntity().getString("negotiatetype"));
		} else {
			context.setBillId(SrmCommonUtil.getPkValue(context.getView().getModel().getDataEntity()));
			context.setProjectId(SrmCommonUtil.getPkValue(context.getView().getModel().getDataEntity()));
			context.setBillStatus(context.getView().getModel().getDataEntity().getString("billstatus"));
			context.setBizStatus(context.getView().getModel().getDataEntity().getString("bizstatus"));
			context.setBidStatus(context.getView().getModel().getDataEntity().getString("bidstatus"));
			context.setSourceType(context.getView().getModel().getDataEntity().getString("sourcetype.number"));
			context.setSrctypeId(context.getView().getModel().getDataEntity().getLong("srctype.id"));
			context.setNegotiateType(SrcNegotiatetypeEnums.ONLINE_VIE.getValue());
		}
		
		return context;
	}

	/**
	 * 在线比价操作处理
	 */
	public static void vieOperateHandle(IFormView view, BeforeItemClickEvent evt, long billId, CloseCallBack closeCallBack) {
		// Both list toolbar keys (tbl prefix) and bill toolbar keys (bar_ prefix) are accepted;
		// any other key returns at once without cancelling the click.
		String opkey = evt.getItemKey();
		List<String> opkeys = new ArrayList<String>(6);
		//列表
		opkeys.add("tblvieagain");
		opkeys.add("tblbidstart");
		opkeys.add("tblviehall");
		//单据
		opkeys.add("bar_vieagain");
		opkeys.add("bar_bidstart");
		opkeys.add("bar_viehall");
		opkeys.add("tblvieanalyse");
		opkeys.add("bar_vieanalyse");
		
		if (!opkeys.contains(opkey)) {
			return;
		}
		
		// Outside negotiation bills the passed billId already is the project id.
		long projectId = billId;
		if ("src_negotiatebill".equals(view.getEntityId())) {
			projectId = SrmCommonUtil.getPkValue(view.getModel().getDataEntity().getDynamicObject("project")); 
		}
		
		// The result map carries a boolean "succed" and a "message"; on failure the click is
		// cancelled. On success the same map is reused as the page parameters, with the bill id
		// added as "srcbillid".
		Map<String, Object> paraMap = SrcCompeteUtils.getValidProjectId(projectId);
		if (!(boolean)paraMap.get("succed")) {
			view.showTipNotification(paraMap.get("message").toString());
			evt.setCancel(true);
			return;
		}
		paraMap.put("srcbillid", billId);
		
		SrcVieOperateStatusContext context = getContextInstance();
		context.setView(view);
		context.setOpKey(evt.getItemKey());
		context.setBillId(billId);
		context.setProjectId(projectId);
		// A list view has no single data entity to read, so the list status path works from the
		// ids alone, while edit views fill the context from the entity first.
		if ("bos_list".equals(view.getEntityId())) {
			getListVieOperateStatus(context);
		} else {
			setVieOperateStatusContext(context);
			getEditVieOperateStatus(context);
		}
		
		switch (opkey) {
		case "tblvieagain":
		case "bar_vieagain"://再次比价
			if (context.isVieAgain()) {
				// A region-controlled rule opens the region variant of the vie-again page;
				// otherwise the plain page opens.
				if (isRegionControl(context)) {
					OpenFormUtils.openDynamicPage(view, "src_vie_again_region", ShowType.Modal, paraMap, closeCallBack);
				} else {
					OpenFormUtils.openDynamicPage(view, "src_vie_again", ShowType.Modal, paraMap, closeCallBack);
				}
			} else {
				view.showTipNotification(context.getVieAgainMsg());
			}
			break;
		case "tblbidstart":
		case "bar_bidstart":
			if (context.isBidStart()) {
				OpenFormUtils.openDynamicPage(view, "src_vie_start", ShowType.Modal, paraMap, closeCallBack);
			} else {
				view.showTipNotification(context.getBidStartMsg());
			}
			break;
		case "tblviehall":
		case "bar_viehall":
			if (context.isVieHall()) {
				// The page-id key joins project id and latest round, e.g. project 1001 in round
				// "2" gives "1001_2", so a hall tab already open for that project and round is
				// targeted instead of a new one.
				String vieturns = PdsVieHelper.getLastVieTurns(projectId, null);
				paraMap.put("vieturns", vieturns);
				String targetPageId = PdsCommonUtils.object2String(
						PdsObjectPools.getInstance(PdsCommonUtils.getPageIdKey(view, "src_compete",
								PdsCommonUtils.object2String(projectId, "") + '_' + vieturns)),
						"");
				OpenFormUtils.openDynamicPage(view, "src_vie_online", ShowType.MainNewTabPage, paraMap, closeCallBack, targetPageId);
			} else {
				view.showTipNotification(context.getVieHallMsg());
			}
			break;
		case "tblvieanalyse":
		case "bar_vieanalyse":
			// Analysis needs no status check; it opens the analysis list filtered to the project.
			QFilter qfilter = new QFilter("project", "=", context.getProjectId());
			OpenFormUtils.openListPage(view, "src_vieanalyze", ShowType.MainNewTabPage, null, qfilter, null);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 判断是否区域控制
	 */
	private static boolean isRegionControl(SrcVieOperateStatusContext context) {
		// The rule record is looked up by the project id; no record means false, and only the
		// value "1" means true.
		DynamicObject vieBillObj = QueryServiceHelper.queryOne("src_vie_rule", "isregioncontrol", 
				new QFilter[] {new QFilter("id", "=", context.getProjectId())});
		if (null == vieBillObj) {
			return false;
		}
		if (vieBillObj.getString("isregioncontrol").equals("1")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 检测是否满足发布比价条件，若满足，返回"succed"，否则返回失败原因。<br>
	 * 被调用的插件需要实现ISrcBidStartVerifier接口的verify(long projectId)方法<br>
	 * 
	 * @param projectId 寻源项目id
	 */
	public static String verifyBidStart(long projectId){
		// Every registered verifier is called; with none registered the check passes.
		List<ISrcBidStartVerifier> verifiers =ExtPluginFactory.getInstance().getExtPluginInstancesSingle(ISrcBidStartVerifier.class.getSimpleName(), null); 
		if (null == verifiers || verifiers.size() == 0) {
			return "succed";
		}
		StringBuilder sb = new StringBuilder();
		for (ISrcBidStartVerifier verifier : verifiers) {
			String result = verifier.verify(projectId);
			// Failure messages are joined with newlines, e.g. two failing verifiers returning "A"
			// and "B" give "A\nB"; "succed" is returned only when all verifiers return it.
			if (!"succed".equals(result)) {
				if (sb.length() > 0) {
					sb.append('\n').append(result);
				} else {
					sb.append(result);
				}
			}
		}
		if (sb == null || sb.length() == 0) {
			return "succed";
		} else {
			return sb.toString();
		}
	}
	
	/**
	 * description:筛选出在线比价界面的谈判类型（1:线上议价；2:线下议价（标的）；4:电子竞价 ）
	 */
	public static void setNegotiatetypeCombList(IFormView view) {
		// Options 1 and 2 are always offered; the map keys are the stored combo values.
		Map<String, String> combListMap = new HashMap<>(4);
		combListMap.put("1", ResManager.loadKDString("线上议价", "SrcVieUtils_0", "scm-src-formplugin", new Object[0]));
		combListMap.put("2", ResManager.loadKDString("线下议价(标的)", "SrcVieUtils_1", "scm-src-formplugin", new Object[0]));
		boolean isViePublish = view.getModel().getDataEntity().getBoolean("project.isviepublish");
		String sourceType = view.getModel().getDataEntity().getString("project.sourcetype.number");
		// Electronic auction (4) is added only when the project is published for vie or its source
		// type is vie or electronic auction.
		if (isViePublish || 
				SourceTypeEnums.getValues(SourceTypeEnums.VIE.getValue(), SourceTypeEnums.ELECTRONIC_AUCTION.getValue()).contains(sourceType)) {			
			combListMap.put("4", ResManager.loadKDString("电子竞价", "SrcVieUtils_3", "scm-src-formplugin", new Object[0]));
		}
		List<ComboItem> combList = PdsMetadataUtil.buildPropComboItems(combListMap);
		// An empty item list leaves the combo's current items untouched.
		if (null == combList || combList.size() == 0) {
			return;
		}
		ComboEdit fieldsCombo = (ComboEdit) view.getControl("negotiatetype");
		if (null != fieldsCombo) {
			fieldsCombo.setComboItems(combList);
		}
	}
	
	/**
	 * description:执行剩余时间超时打开比价大厅的扩展插件
	 *
	 * @param view:表单页面行为
	 * @param entityId:实体id
	 * @param pluginName ：调用方插件名
	 */
	public static void openVieHallIfRestoftimeOut(IFormView view, String entityId, String pluginName) {
		ExtPluginContext context = new ExtPluginContext();
		if ("src_negotiatebill".equals(entityId)) {//取单据上的寻源项目id
			context.setProjectId(view.getModel().getDataEntity().getLong("project.id"));
		} else {//寻源项目id为当前单据id
			context.setProjectId(view.getModel().getDataEntity().getLong("id"));
		}
		// A zero id means the bill has no project yet, so the plugin is not run.
		if (context.getProjectId() == 0) {
			return;//寻源项目id为0，直接返回
		}
		context.setView(view);
		context.setEntityId(entityId);
		context.setSourceBill(pluginName);
		// Runs the extension plugins registered under the timeout class's simple name with this
		// context.
		ExtPluginFactory.executeExtplugin(SrcVieRestoftimeOutOpenVieHall.class.getSimpleName(), context, true);
	}
	
	/**
	 * description:根据单据相关信息组装轮次相关字段，并存在map中。
	 *
	 * @return: java.util.Map<java.lang.String,java.lang.Object>
	 */
	public static Map<String, Object> getTurnsMap(DynamicObject projectObj, DynamicObject vieBillObj, 
			DynamicObject turnsObj, String turns) {
		// Null vie bill, round object or turns are loaded here, so callers may pass only the
		// project; a null project yields an empty map. Keys produced: entryid, turnsopendate,
		// turnsbidtime, turns, vieturns, turnsbidstatus.
		Map<String, Object> turnsMap = new HashMap<>(4);
		if (null == projectObj) {
			return turnsMap;
		}
		String bidStatus = projectObj.getString("bidstatus");
		long projectId = SrmCommonUtil.getPkValue(projectObj);
		//比价单
		if (null == vieBillObj) {
			// The compete bill is loaded with the project's id, so the two share a primary key.
			vieBillObj = BusinessDataServiceHelper.loadSingle(projectId, "src_competebill");
		}
		//当前轮次对象
		if (null == turnsObj) {
			turnsObj = PdsVieHelper.getLastVieTurnsObj(vieBillObj, null);
		}
		//当前谈判轮次
		if (null == turns) {
			turns = PdsVieHelper.getLastNegTurns(PdsVieHelper.getLastNegTurnsObj(projectId)); 
		}
		turnsMap.put("entryid", null); //明细id
		turnsMap.put("turnsopendate", null); //开标时间 
		turnsMap.put("turnsbidtime", null); //答复时间（分钟） 
		turnsMap.put("turns", turns);
		// No round entry: a project already evaluating or confirmed is treated as round 2 awaiting
		// examination with the bill's bid time, any other status as round 1 read from the compete
		// bill header.
		if (null == turnsObj) {
			if (SrcVieStatusEnums.EVALUATING.getValue().equals(bidStatus) || 
					SrcVieStatusEnums.CONFIRMED.getValue().equals(bidStatus)) {
				turnsMap.put("vieturns", "2");
				turnsMap.put("turnsbidstatus", SrcVieStatusEnums.BEENEXAMINED.getValue());
				turnsMap.put("turnsbidtime", vieBillObj.getInt("bidtime"));
			} else {
				turnsMap.put("vieturns", "1");
				//第一轮
				DynamicObject competeBillObj = BusinessDataServiceHelper.loadSingle(projectId, "src_competebill");
				turnsMap.put("turnsopendate", competeBillObj.getDate("opendate"));
				turnsMap.put("turnsbidtime", competeBillObj.getInt("bidtime"));
				turnsMap.put("turnsbidstatus", competeBillObj.getString("bidstatus"));
			}
		} else {
			// The round entry's own status replaces the project status for the switch below.
			bidStatus = turnsObj.getString("turnsbidstatus"); 
			String vieturns = turnsObj.getString("vieturns");
			turnsMap.put("entryid", turnsObj.get("id")); //明细id
			turnsMap.put("vieturns", turnsObj.getString("vieturns"));
			turnsMap.put("turnsopendate", turnsObj.getDate("turnsopendate")); //开标时间 
			turnsMap.put("turnsbidtime", turnsObj.getInt("turnsbidtime")); //答复时间（分钟） 
			turnsMap.put("turnsbidstatus", bidStatus);
			// Status "D" opens the next round: vieturns "3" becomes 4 (stored as Integer here, a
			// String in other branches), entry id and open date are cleared and the bid time is
			// kept; "B", "C" and other statuses keep the entry's values.
			switch (bidStatus) {
			case "D": //进入下一轮次
				turnsMap.put("entryid", null); //明细id
				turnsMap.put("vieturns", Integer.parseInt(vieturns) + 1);
				turnsMap.put("turnsbidstatus", SrcVieStatusEnums.BEENEXAMINED.getValue());
				turnsMap.put("turnsopendate", null); //开标时间 
				break;
			case "B": 
			case "C":
				break;
			default:
				break;
			}
		}
		return turnsMap;
	}
	
}
