/*
 * Limits the competitive bidding list to the VIE and ELECTRONIC_AUCTION source types and passes
 * every toolbar click to SrcVieUtils. Each click carries the selected bill id and a close callback
 * keyed by the item. The list refreshes when the forms opened by three of those items close.
 */
package kd.scm.src.formplugin.list;

import java.util.List;
import java.util.Set;

import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.util.ListSelectUtils;
import kd.scm.src.formplugin.vie.SrcVieUtils;

/**
 * 竞价列表插件
 * 
 */
public class SrcCompeteList extends AbstractListPlugin {
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> qFilters = e.getQFilters();
		Set<String> sourcetypeSet = SourceTypeEnums.getValues(new String[]{SourceTypeEnums.VIE.getValue(),SourceTypeEnums.ELECTRONIC_AUCTION.getValue()});
		qFilters.add(new QFilter("sourcetype.number", "in", sourcetypeSet));
	}
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		// Runs for every toolbar item before the key is inspected, so SrcVieUtils receives a
		// selected id whatever item was clicked.
		long billId = ListSelectUtils.selectOne(this.getView());//选择一行记录
		SrcVieUtils.vieOperateHandle(this.getView(),evt,billId,new CloseCallBack(this,evt.getItemKey()));
	}
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		// The action id is the item key given to CloseCallBack in beforeItemClick. Only these
		// three keys trigger a refresh.
		if(evt.getActionId().equals("bar_vieagain")||evt.getActionId().equals("bar_bidstart")||evt.getActionId().equals("bar_viehall")){
			this.getView().invokeOperation("refresh");
		}
	}
}
