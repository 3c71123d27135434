/*
 * Tells whether a score-entry bill uses offline scoring, judged by its parent entity key. The two
 * aptitude audits read aptitudetype; expert evaluation and the online bills src_bidassess,
 * src_scorertask, src_compare and src_decision read scoretype. The result is true only when that
 * field equals "2"; any other value, a null field or an unlisted parent key gives false.
 */
package kd.scm.src.formplugin.compext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.scm.pds.common.extplugin.IExtendPlugin;

import org.apache.commons.lang3.StringUtils;

public class SrcBidassessTecsumOfflineValidator implements IExtendPlugin {
	private static final long serialVersionUID = 1L;

	/**
	 * Reads the bill from the view's model and applies the same rules as the bill overload.
	 */
	public boolean isOfflineScore(IFormView view) {
		return isOfflineScore(view.getModel().getDataEntity());
	}

	public boolean isOfflineScore(DynamicObject billObj) {
	    String pentitykey = billObj.getString("pentitykey");
	    String scoretype = null;
	    if (pentitykey.equals("src_aptitudeaudit") || pentitykey.equals("src_aptitudeaudit2")) {
	        scoretype = billObj.getString("aptitudetype");
	        if(!StringUtils.equals("2",scoretype)) {
	            return false;
	        }
	        else {
	            return true;
	        }
	    }
	    else if(pentitykey.equals("src_expertevaluate")){
	        scoretype = billObj.getString("scoretype");
            if(!StringUtils.equals("2",scoretype)) {
                return false;
            }
            else {
                return true;
            }
	    }
	    // 线上评分单据支持扩展线下评分
	    else if (StringUtils.equals("src_bidassess", pentitykey)
	    		|| StringUtils.equals("src_scorertask", pentitykey)
	    		|| StringUtils.equals("src_compare", pentitykey)
	    		|| StringUtils.equals("src_decision", pentitykey)) {
	    	scoretype = billObj.getString("scoretype");
	        if(!StringUtils.equals("2",scoretype)) {
	            return false;
	        } else {
	            return true;
	        }
	    }
	    return false;
	}
}
