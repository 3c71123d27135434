/*
 * Sets the page caption from the basetype custom parameter before the scorer score analysis list
 * opens. Before the return operation runs, it hands that operation to SrcScoreFacade together with
 * the selected rows. After a successful scorehelper or scoretask operation, it opens a follow-up
 * page for the project picked from the list. It also installs its own data provider, which fills
 * each fetched row's supplier column with either the supplier code or the supplier name.
 */
package kd.scm.src.formplugin.list;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.util.ListSelectUtils;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.score.SrcScoreFacade;

/**
 * 评委评分列表
 *
 */
public class SrcScoreAnalyseList extends AbstractListPlugin {

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		FormShowParameter showParameter = (FormShowParameter) e.getSource();
		// A missing basetype becomes the empty string, so neither branch matches and the caption
		// already on the parameter stays.
		String baseType = PdsCommonUtils.object2String(showParameter.getCustomParams().get("basetype"), "");
		if ("4".equals(baseType)) {
			showParameter.setCaption(ResManager.loadKDString("资质预审分析", "SrcScoreAnalyseList_2", "scm-src-formplugin"));
		} else if ("7".equals(baseType)) {
			showParameter.setCaption(ResManager.loadKDString("资质后审分析", "SrcScoreAnalyseList_3", "scm-src-formplugin"));
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Only the return operation is handled here. Every other key falls to the default branch
		// and proceeds untouched.
		String opKey = ((AbstractOperate) args.getSource()).getOperateKey();
		switch (opKey) {
		case "return":
			scoreReturn(args);
			break;
		default:
			break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		OperationResult result = afterDoOperationEventArgs.getOperationResult();
		// A null result is treated as success; only an explicit failure stops the follow-up page
		// from opening.
		if (null != result && !result.isSuccess()) {
			return;
		}
		Map<String, Object> paramMap = this.getView().getFormShowParameter().getCustomParams();
		// Works on a copy so that adding project below never alters the list's own custom params;
		// a null map becomes an empty one.
		paramMap = null == paramMap ? new HashMap<>() : new HashMap<>(paramMap);
		switch (operateKey) {
		case "scorehelper":
			// A result above zero means a project was picked; otherwise the assist page opens
			// without a project entry in its params.
			long projectId = ListSelectUtils.selectOneFromScorerF7(getView());
			if (projectId > 0) {
				paramMap.put("project", projectId);
			}
			OpenFormUtils.openDynamicPage(this.getView(), "src_scoreassist", ShowType.MainNewTabPage,
					paramMap, null);
			break;
		case "scoretask":
			projectId = ListSelectUtils.selectOneFromScorerF7(getView());
			// With no project picked the filter stays null and is passed to openListPage as null.
			QFilter qFilter = null;
			if (projectId > 0) {
				qFilter = new QFilter("id", "=", projectId);
			}
			// Here a missing basetype defaults to "5" rather than the empty string, so it falls to
			// the else branch and opens src_scorertask. Only "4" or "7" open src_aptitudeaudit.
			String baseType = PdsCommonUtils.object2String(paramMap.get("basetype"), "5");
			if ("4".equals(baseType)
					|| "7".equals(baseType)) {
				OpenFormUtils.openListPage(this.getView(), "src_aptitudeaudit",
						ShowType.MainNewTabPage, null, qFilter, null);
			} else {
				OpenFormUtils.openListPage(this.getView(), "src_scorertask", ShowType.MainNewTabPage,
						null, qFilter, null);
			}
			break;
		default:
			break;
		}
	}

	private void scoreReturn(BeforeDoOperationEventArgs args) {
		// Takes the primary keys of the rows selected in the billlistap control and passes them,
		// with the event args, to SrcScoreFacade.scoreReturn.
		BillList list = (BillList) this.getView().getControl("billlistap");
		Object[] objects = list.getSelectedRows().getPrimaryKeyValues();
		SrcScoreFacade.scoreReturn(this.getView(), args, objects);
	}

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
	}
	
	@Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new MyListDataProvider());
    }
	
	/**
	 * Data provider that edits each fetched page in place, so the returned collection keeps the
	 * order given by super.getData.
	 */
	static class MyListDataProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int count) {
        	
        	 DynamicObjectCollection rows = super.getData(start, count);
        	 // An empty page is handed back as is, skipping all per-row work.
        	 if (rows.isEmpty()) {
        		 return rows;
        	 }
             for (DynamicObject row : rows) {
                 // When the row's project has ishidesupplier set, supplier gets the bill's
                 // supplier code; otherwise it gets the name of the bill's supplier.
                 boolean ishidesupplier = row.getBoolean("project.ishidesupplier");
                 if (ishidesupplier) {
                     row.set("supplier", row.get("billid.suppliercode"));
                 } else {
                     row.set("supplier", row.get("billid.supplier.name"));
                 }
             }
             Function<DynamicObject, String> function = (row) -> row.getString("entryid.id");
             List<DynamicObject> sList = rows.stream().sorted(Comparator.comparing(function)
            		 .thenComparing((row) -> row.getString("billid.id"))
            		 .thenComparing((row) -> row.getString("project.id"))).collect(Collectors.toList());
        	 boolean isSetColor = false;
        	 String preKey = null;
        	 Set<String> pkSet = new HashSet<>();
        	 // 按业务关联行分组，交替标记行
        	 for (DynamicObject row : sList) {
        		 String key = row.getString("project.id") + "|" + row.getString("billid.id") + "|" + row.getLong("entryid.id");
        		 if (null == preKey) {
        			 preKey = key;
        		 }
        		 if (!StringUtils.equals(key, preKey)) {
        			 isSetColor = !isSetColor;
        			 preKey = key;
        		 }
        		 if (isSetColor) {
        			 pkSet.add(String.valueOf(row.getPkValue()));
        		 }
        	 }
        	 return rows;
        }
    }
}
