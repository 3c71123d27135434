/*
 * Restricts the lookup (F7) lists of a score task tool form to records tied to the current header,
 * and fills header values into rows added to its two entry grids. registerListener attaches this
 * plugin to each of seven basedata fields that exist on the form, so beforeF7Select receives their
 * lookup events and sets a list filter chosen by the field name. afterAddRow copies the same
 * header fields that the filters use (project, package, purchase list, org) into new "subentry"
 * rows, so those rows start out matching what the sub-field lookups allow.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class SrcScoreTaskToolEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Each control is looked up separately and skipped when null, so the plugin can sit on
        // forms that lack some of these fields without failing at registration.
        BasedataEdit index = getView().getControl("index");
        if (index != null) {
            index.addBeforeF7SelectListener(this);
        }

        BasedataEdit subindex2 = getView().getControl("subindex2");
        if (subindex2 != null) {
            subindex2.addBeforeF7SelectListener(this);
        }

        BasedataEdit packageEdit = getView().getControl("package");
        if (packageEdit != null) {
            packageEdit.addBeforeF7SelectListener(this);
        }
        
        BasedataEdit subpackage = getView().getControl("subpackage");
        if (subpackage != null) {
            subpackage.addBeforeF7SelectListener(this);
        }

        BasedataEdit purlist = getView().getControl("purlist");
        if (purlist != null) {
            purlist.addBeforeF7SelectListener(this);
        }

        BasedataEdit subpurlist = getView().getControl("subpurlist");
        if (subpurlist != null) {
            subpurlist.addBeforeF7SelectListener(this);
        }

        BasedataEdit suborg = getView().getControl("suborg");
        if (suborg != null) {
            suborg.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The cast assumes the lookup opens a list; setFilter sets a single condition per case
        // rather than adding to any filter the list already has.
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter().getShowParameter();
        String property = beforeF7SelectEvent.getProperty().getName();
        switch (property) {
            case "index":
            case "subindex2":
                // Both index fields list only entries whose billid equals the header's scheme id,
                // e.g. scheme 1001 gives billid = 1001.
                QFilter indexFilter = new QFilter("billid", "=", getModel().getDataEntity().getLong("scheme.id"));
                showParameter.getListFilterParameter().setFilter(indexFilter);
                break;
            case "package":
                QFilter packageFilter = new QFilter("project", "=", getModel().getDataEntity().getLong("project.id"));
                showParameter.getListFilterParameter().setFilter(packageFilter);
                break;
            case "subpackage":
                // Filtering on id with the header's package id leaves at most that one package
                // selectable, so a sub-row can only pick the package already chosen on the header;
                // the subpurlist and suborg cases below work the same way with the purchase list
                // and org.
                QFilter subPackageFilter = new QFilter("id", "=", getModel().getDataEntity().getLong("package.id"));
                showParameter.getListFilterParameter().setFilter(subPackageFilter);
                break;
            case "purlist":
                QFilter purlistFilter = new QFilter("project", "=", getModel().getDataEntity().getLong("project.id"));
                showParameter.getListFilterParameter().setFilter(purlistFilter);
                break;
            case "subpurlist":
                QFilter subPurlistFilter = new QFilter("id", "=", getModel().getDataEntity().getLong("purlist.id"));
                showParameter.getListFilterParameter().setFilter(subPurlistFilter);
                break;
            case "suborg":
                QFilter orgFilter = new QFilter("id", "=", getModel().getDataEntity().getLong("org.id"));
                showParameter.getListFilterParameter().setFilter(orgFilter);
                break;
            default :
                break;
        }
    }

    public void afterAddRow(AfterAddRowEventArgs evt){
    	 String entryName = evt.getEntryProp().getName();
         // Only the "entry" and "subentry" grids are filled; rows added to any other entry are
         // left untouched.
         if (!StringUtils.equals("entry", entryName)&& !StringUtils.equals("subentry", entryName)) {
             return;
         }
         RowDataEntity[] rowEntitys = evt.getRowDataEntities();
         if (rowEntitys.length == 0) {
             return;
         }
         for (RowDataEntity rowDataEntity : rowEntitys) {
             int index = rowDataEntity.getRowIndex();
             if (index == -1) {
                 // 行号无效时取分录当前行
                 index = getModel().getEntryCurrentRowIndex(entryName);
             }
             // A row whose index is still negative after the fallback is skipped, since setValue
             // needs a real row position.
             if (index >= 0) {
            	 //指标维度
            	 if(StringUtils.equals("entry", entryName)) {
            		 // New indicator rows start with the header's billindexscore as their weight.
            		 getModel().setValue("indexweight", getModel().getDataEntity().get("billindexscore"), index);
            	 }else {//子指标维度
            		 // Sub-indicator rows get the header's primary key plus its project, package,
            		 // purchase list, org and srcentryid, so each row refers back to this header.
            		 getModel().setValue("subparentid", getModel().getDataEntity().getPkValue(), index);
            		 getModel().setValue("subproject", getModel().getDataEntity().getLong("project.id"), index);
            		 getModel().setValue("subpackage", getModel().getDataEntity().getLong("package.id"), index);
            		 getModel().setValue("subpurlist", getModel().getDataEntity().getLong("purlist.id"), index);
            		 getModel().setValue("suborg", getModel().getDataEntity().getLong("org.id"), index);
            		 getModel().setValue("subsrcentryid",
                             getModel().getDataEntity().getLong("srcentryid"), index);
            	 }
             }
         }
    	
    }
}
