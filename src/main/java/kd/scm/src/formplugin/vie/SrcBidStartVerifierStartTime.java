/*
 * Checks whether bidding may start on a compete bill. It requires a positive bidding duration and
 * a planned start time that is not later than now. It returns a localized message on failure and
 * the literal "succed" on success.
 */
package kd.scm.src.formplugin.vie;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.DateUtil;

public class SrcBidStartVerifierStartTime implements ISrcBidStartVerifier {

	private static final long serialVersionUID = 1L;

    @Override
    public String verify(long projectId) {
        QFilter qfilters = new QFilter("id", "=", projectId);
        DynamicObject competeBillObj = QueryServiceHelper.queryOne("src_competebill",
                "planopendate,bidtime", qfilters.toArray());
        // A bidtime of zero or less fails before the start date is checked.
        if (competeBillObj.getInt("bidtime") <= 0) return ResManager.loadKDString("该项目未设置竞价时长，请设置后再启动竞价。", "SrcBidStartVerifierStartTime_2", "scm-src-formplugin", new Object[0]);
        // 竞价预计开始时间
        Date openDate = competeBillObj.getDate("planopendate");
        // A missing planned start is treated as now, so that case passes the time check.
        if( openDate == null ) {
            openDate = TimeServiceHelper.now();
        }
        // 判断预计开始时间是否晚于当前时间，如果晚于当前时间则不许启动。
        if( openDate.after(TimeServiceHelper.now()) ) return String.format(ResManager.loadKDString("该项目还没到预计竞价开始时间为%1$s。", "SrcBidStartVerifierStartTime_1", "scm-src-formplugin", new Object[0]), DateUtil.date2str(openDate, "yyyy-MM-dd HH:mm:ss"));
        // Callers must compare the result with this exact string to tell a pass from a message.
        return "succed";
    }
	
}
