/*
 * Drives a dialog for handling one payment record. The dialog serves six operations: confirm,
 * reject, exempt, return, transfer and carryover. The caller passes the payment's data and the
 * operation key "opkey" as custom show parameters. When the form is created, those values fill the
 * fields, and only the button and amount field of the chosen operation are shown. Before an
 * operation runs, it passes two checks: an amount check on the form, then a payment-status check
 * against the stored "src_payment" record. For any of the six keys, the opinion, confirmer, date,
 * amounts and voucher attachment ids are added to the same parameter map. That map goes to
 * FeeManageUtils.updatePaymentStatus in a new transaction, and then the parent view is refreshed
 * and this page closed.
 */
package kd.scm.src.formplugin;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.UserEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.pds.common.attach.AttachmentUtils;
import kd.scm.pds.common.feemanage.FeeManageUtils;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 概要: 付款处理
 */
public class SrcPayMenthandlePlugin extends AbstractFormPlugin {
	
    /**
     * Runs once when the dialog's data is created. It does nothing without custom parameters;
     * otherwise it sets the caption, fills the fields and then adapts the controls to the
     * operation key.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
    	
    	FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> dataMap = parameter.getCustomParams();
        if (null == dataMap) {
            return;
        }
        // A missing key becomes "", so getOpTitle never switches on null; an unknown key gives an
        // empty title and a caption of only the handle word.
        String opKey = PdsCommonUtils.object2String(dataMap.get("opkey"), "");
        String opTitle = getOpTitle(opKey);
        String opHandle = ResManager.loadKDString("处理", "SrcPayMenthandlePlugin_16", "scm-src-formplugin", new Object[0]);
        // For opkey "return", the caption is the return title followed by the handle word.
        getView().getFormShowParameter().setCaption(opTitle + opHandle);
        // 给字段赋值
        setDefaultValue(dataMap);
        //根据操作标识显示相应的按钮
        setControlByOpKey(opKey);  
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    	super.beforeDoOperation(args);
    	    	
    	// Checks run in a fixed order: first the amount check on the form values, then the status
    	// check that loads the stored payment; either failure cancels the operation before
    	// anything is written.
    	String opKey = ((AbstractOperate) args.getSource()).getOperateKey();
    	// 数据检查
    	if (!dataVerify(opKey)) {
    		args.setCancel(true);
    		return;
    	}
    	
    	// 付款单的状态检查 (not on the close this plug-in fires once the status has changed)
    	if (!"close".equals(opKey) && !verifyPayStatus()) {
    		args.setCancel(true);
    		return;
    	}
    	
    	// All six handling keys fall through to one shared branch; any other key (such as "close")
    	// passes straight through without writing.
    	switch (opKey) {
			case "confirm":
				// 确认
			case "reject": 
				// 打回
			case "exempt": 
				// 免交
			case "return":
				// 退还
			case "transfer":
				// 结余
			case "carryover": {
				// 转履约
				FormShowParameter parameter = this.getView().getFormShowParameter();
		        Map<String, Object> dataMap = parameter.getCustomParams();
		        if (null == dataMap) {
		        	return;
		        }
		        // 校验意见
		        String cfmOpinion = getModel().getDataEntity().getString("cfmopinion");
				// Every one of the six operations needs a non-empty opinion, not only the
				// amount-based ones; the tip names the operation, e.g. the return opinion.
				if (StringUtils.isEmpty(cfmOpinion)) {
					this.getView().showTipNotification(String.format(
							ResManager.loadKDString("%1$s意见不能为空。", "SrcPayMenthandlePlugin_0", "scm-src-formplugin", new Object[0]), getOpTitle(opKey)));
					args.setCancel(true);
					return;
				}
				// 意见，意见人，意见时间
				dataMap.put("cfmopinion", cfmOpinion);
				// The confirmer is sent as the user id read from the basedata field "cfm", which
				// setDefaultValue set to the current user.
				dataMap.put("cfm", getModel().getDataEntity().getLong("cfm.id"));
				dataMap.put("cfmdate", getModel().getValue("cfmdate"));
				// 退还金额，结余金额，转履约金额
				dataMap.put("returnamount", getModel().getValue("returnamount"));
				dataMap.put("transferamount", getModel().getValue("transferamount"));
				dataMap.put("carryoveramount", getModel().getValue("carryoveramount"));
				// 结余类型
				dataMap.put("surplustype", "2");
				//凭证附件
				DynamicObjectCollection attachRows = (DynamicObjectCollection)this.getModel().
		        		getDataEntity(true).getDynamicObjectCollection("voucher2");
		        // Temporary uploads are converted before the ids are read, so newly added vouchers
		        // get their stored ids; rows whose id is still 0 or less are left out of the set.
		        AttachmentUtils.convertTempAttachments(attachRows);
		        String fieldName = "fbasedataid.id";
		        Set<Long> bdSet = attachRows.stream()
		        		                    .filter(e -> e.getLong(fieldName) > 0L)
		                                    .map(e -> e.getLong(fieldName))
		                                    .collect(Collectors.toSet());
		        dataMap.put("voucher2", bdSet);
				// 更新付款状态
				TXHandle tx = TX.requiresNew();
				try {
					FeeManageUtils.updatePaymentStatus(dataMap);
				} catch (Exception e) {
					this.getView().showMessage(e.getMessage());
					tx.markRollback();
				} finally {
					tx.close();
				}
		        // These two calls come after the try block, so they run whatever the outcome of
		        // the update.
		        PdsCommonUtils.refreshParentView(getView()); // 刷新父页面
		        this.getView().invokeOperation("close");	 // 关闭本页面
			} 
			break;
    		
			default:
				break;
    	}  	
    }
    
    // 校验付款单的状态，合法才往下走
    private boolean verifyPayStatus() {
    	// Status check used by beforeDoOperation. It takes the operation key and "entryid" from
    	// the custom parameters, loads that "src_payment" record and lets
    	// FeeManageUtils.verifyPayStatus decide. It returns false when there are no parameters.
    	FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> dataMap = parameter.getCustomParams();
        if (null == dataMap) {
        	return false;
        }
        String opKey = (String)dataMap.get("opkey");
    	DynamicObject paymentObj = BusinessDataServiceHelper.loadSingle(
				PdsCommonUtils.object2Long(dataMap.get("entryid")), "src_payment");
    	if (!FeeManageUtils.verifyPayStatus(opKey, paymentObj, this.getView())) {
    		return false;
    	}
    	return true;
    }
    
    // 数据校验	 	
    private boolean dataVerify(String opKey) {

    	// 校验是否大于实收金额+本次使用余额    
        BigDecimal usesurplus = getModel().getDataEntity().getBigDecimal("usesurplus");
        // The upper bound for return, transfer and carryover is payamount plus usesurplus. For
        // example, with 1000 paid and 200 surplus used, 1200 passes, while 1300 or 0 is rejected
        // with an error notification.
        BigDecimal payamount = getModel().getDataEntity().getBigDecimal("payamount");
    	// Only the three amount-based keys are checked; confirm, reject, exempt and any other key
    	// always pass.
    	switch (opKey) {
    	    case "return":
    	    	// 退还金额必须大于零
    	    	BigDecimal returnamount = getModel().getDataEntity().getBigDecimal("returnamount");
    	    	if (returnamount.compareTo(BigDecimal.ZERO) <= 0) {
                	this.getView().showErrorNotification(
                    		ResManager.loadKDString("请输入退还金额。", "SrcPayMenthandlePlugin_1", "scm-src-formplugin", new Object[0]));
                    return false;
                }
    	    	
				if (returnamount.compareTo(payamount.add(usesurplus)) > 0) {
                	this.getView().showErrorNotification(
                    		ResManager.loadKDString("退还金额不允许大于实收金额+本次使用余额。", "SrcPayMenthandlePlugin_2", "scm-src-formplugin", new Object[0]));
                    return false;
                }
    	    	break;
    	    case "transfer":
    	    	// 结余金额必须大于零
    	    	BigDecimal transferamount = getModel().getDataEntity().getBigDecimal("transferamount");
    	    	if (transferamount.compareTo(BigDecimal.ZERO) <= 0) {
                	this.getView().showErrorNotification(
                    		ResManager.loadKDString("请输入结余金额。", "SrcPayMenthandlePlugin_3", "scm-src-formplugin", new Object[0]));
                    return false;
                }
    	    	
				if (transferamount.compareTo(payamount.add(usesurplus)) > 0) {
                	this.getView().showErrorNotification(
                    		ResManager.loadKDString("结余金额不允许大于实收金额+本次使用余额。", "SrcPayMenthandlePlugin_4", "scm-src-formplugin", new Object[0]));
                    return false;
                }
    	    	break;
    	    case "carryover":
    	    	// 转履约金额必须大于零
    	    	BigDecimal carryamount = getModel().getDataEntity().getBigDecimal("carryoveramount");
    	    	if (carryamount.compareTo(BigDecimal.ZERO) <= 0) {
                	this.getView().showErrorNotification(
                    		ResManager.loadKDString("请输入转履约金额。", "SrcPayMenthandlePlugin_5", "scm-src-formplugin", new Object[0]));
                    return false;
                }
  
				if (carryamount.compareTo(payamount.add(usesurplus)) > 0) {
                	this.getView().showErrorNotification(
                    		ResManager.loadKDString("转履约金额不允许大于实收金额+本次使用余额。", "SrcPayMenthandlePlugin_6", "scm-src-formplugin", new Object[0]));
                    return false;
                }   	
    	    	break;
    	    default:
    	    	break;
    	}
    	
    	
    	return true;
    }
      	
  
    // 给字段赋值
    private void setDefaultValue(Map<String, Object> dataMap) {
    	
    	// 操作
    	getModel().setValue("opkey", dataMap.get("opkey"));
    	// 确认人默认当前登录人
    	getModel().setValue("cfm", RequestContext.get().getCurrUserId());
    	// 金额
    	getModel().setValue("amount", dataMap.get("amount"));
    	// 实收金额
    	getModel().setValue("payamount", dataMap.get("payamount"));
    	// 付款日期
    	getModel().setValue("paydate", dataMap.get("paydate"));
    	// 供应商类型
    	getModel().setValue("suppliertype", dataMap.get("suppliertype"));
    	// 供应商
    	getModel().setValue("supplier", dataMap.get("supplier"));
    	// 币种
    	getModel().setValue("currency", dataMap.get("currency"));  	
    	// 使用余额
    	BigDecimal usesurplus = PdsCommonUtils.object2BigDecimal(dataMap.get("usesurplus"));   	
    	// Filling the fields: usesurplus is converted to BigDecimal here because it is added to
    	// the paid amount further down.
    	getModel().setValue("usesurplus", usesurplus);
    	// 费用金额
    	getModel().setValue("feeamount", dataMap.get("feeamount"));

        // The voucher id lists arrive as List<Long> and are turned into sets before binding, so
        // duplicate ids bind only once.
        if (null != dataMap.get("voucher")) {
            List<Long> attachIds = (List<Long>) dataMap.get("voucher");
            MultiBasedataUtils.setMultiBasedataForModel(getModel(), attachIds.stream().collect(Collectors.toSet()), "voucher");
        }
        if (null != dataMap.get("voucher2")) {
            List<Long> attachIds = (List<Long>) dataMap.get("voucher2");
            MultiBasedataUtils.setMultiBasedataForModel(getModel(), attachIds.stream().collect(Collectors.toSet()), "voucher2");
        }  	
    	
    	// 退还金额，结余金额，转履约金额默认实收金额加使用余额
    	Object payAmount = dataMap.get("payamount");
    	// Without a paid amount, the three amount fields keep no default; dataVerify will then
    	// reject 0 for the amount-based operations.
    	if (null == payAmount) {
    		return;
    	}
		// The three amount fields all default to paid plus surplus, e.g. 1000 + 200 = 1200, which
		// is exactly the largest value dataVerify accepts.
		BigDecimal amount = PdsCommonUtils.object2BigDecimal(payAmount).add(usesurplus);
    	getModel().setValue("returnamount", amount);
    	getModel().setValue("transferamount", amount);
    	getModel().setValue("carryoveramount", amount);
    }
    

    // 根据操作标识控制控件的显示、必录和标题
    private void setControlByOpKey(String opKey) {
        // Controls: the control lookups must happen before the switch, because the amount controls
        // are given must-input flags there and the three opinion-related controls are recaptioned
        // at the end.
        if (null == opKey) {
            return;
        }
        final UserEdit cfm = this.getView().getControl("cfm");
        final DateTimeEdit cfmdate = this.getView().getControl("cfmdate");
        final TextEdit cfmopinion = this.getView().getControl("cfmopinion");
        final DecimalEdit returnamt = this.getView().getControl("returnamount");
        final DecimalEdit transferamt = this.getView().getControl("transferamount");
        final DecimalEdit carryamount = this.getView().getControl("carryoveramount");
        
        // 先隐藏所有相关控件
        getView().setVisible(false, "returnamount", "transferamount", "carryoveramount");
        // Every button and amount field is hidden first, so after the switch at most one operation
        // button and one amount field are visible.
        getView().setVisible(false, "bar_confirm", "bar_reject", "bar_exempt", "bar_return", "bar_transfer", "bar_carryover");

        switch (opKey) {
			case "confirm":
				// 确认
				getView().setVisible(true, "bar_confirm");
				break;
			case "reject":
				// 打回
				getView().setVisible(true, "bar_reject");				
				break;
			case "exempt":
				// 免交
				getView().setVisible(true, "bar_exempt");
				break;
			case "return":
				// 退还
				getView().setVisible(true, "bar_return");				
				getView().setVisible(true, "returnamount");	
				// Only return, transfer and carryover make their own amount field visible and
				// required; confirm, reject and exempt show no amount field.
				returnamt.setMustInput(true);
				break;
			case "transfer":
				// 结余
				getView().setVisible(true, "bar_transfer");
				getView().setVisible(true, "transferamount");
				transferamt.setMustInput(true);
				break;
			case "carryover":
				// 转履约
				getView().setVisible(true, "bar_carryover");
				getView().setVisible(true, "carryoveramount");
				carryamount.setMustInput(true);
				break;
			default:
				break;
        }
        
        // 动态修改字段名称
        String opTitle = getOpTitle(opKey);
        // The three captions are built from the operation title; with "return" they read as return
        // person, return time and return opinion.
        LocaleString localUser = new LocaleString(String.format(ResManager.loadKDString("%1$s人", "SrcPayMenthandlePlugin_7", "scm-src-formplugin", new Object[0]), opTitle));
        LocaleString localDate = new LocaleString(String.format(ResManager.loadKDString("%1$s时间", "SrcPayMenthandlePlugin_8", "scm-src-formplugin", new Object[0]), opTitle));
        LocaleString localOpinion = new LocaleString(String.format(ResManager.loadKDString("%1$s意见", "SrcPayMenthandlePlugin_9", "scm-src-formplugin", new Object[0]), opTitle));
        cfm.setCaption(localUser);
        cfmdate.setCaption(localDate);
        cfmopinion.setCaption(localOpinion);
    }

    

    // 获取操作的标题
    private String getOpTitle(String operation) {
    	// Title lookup used for the caption, the field labels and the missing-opinion tip; any key
    	// outside the six gives "".
    	String opTitle = "";
        switch (operation) {
			case "confirm":
				// 确认
				opTitle = ResManager.loadKDString("确认", "SrcPayMenthandlePlugin_10", "scm-src-formplugin", new Object[0]);
				break;
			case "reject":
				// 打回
				opTitle = ResManager.loadKDString("打回", "SrcPayMenthandlePlugin_11", "scm-src-formplugin", new Object[0]);
				break;
			case "exempt":
				// 免交
				opTitle = ResManager.loadKDString("免交", "SrcPayMenthandlePlugin_12", "scm-src-formplugin", new Object[0]);
				break;
			case "return":
				// 退还
				opTitle = ResManager.loadKDString("退还", "SrcPayMenthandlePlugin_13", "scm-src-formplugin", new Object[0]);
				break;
			case "transfer":
				// 结余
				opTitle = ResManager.loadKDString("结余", "SrcPayMenthandlePlugin_14", "scm-src-formplugin", new Object[0]);
				break;
			case "carryover":
				// 转履约
				opTitle = ResManager.loadKDString("转履约", "SrcPayMenthandlePlugin_15", "scm-src-formplugin", new Object[0]);
				break;
		    default:
			break;
        }
        return opTitle;
    }




  
}
