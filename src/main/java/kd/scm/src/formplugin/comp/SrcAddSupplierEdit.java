/*
 * Drives a dialog for adding suppliers to a sourcing project. On open it copies the caller's
 * custom parameters into the model, offers a scope combo coded "1" to "4", and fills the entry
 * grid for the chosen scope. Changing the addsupplier combo rebuilds the grid through the same
 * createEntryEntity path, which empties the entries, shows the one matching column and adds one
 * row per scope item. After a successful confirm, the follow-up work goes to an extension plugin.
 * The supplier F7 is filtered through SupplierFilterUtils.
 */
package kd.scm.src.formplugin.comp;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.supplierfilter.SupplierFilterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsPurlistUtils;

public class SrcAddSupplierEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        // The order matters: setComboListValie reads the project that setDefaultValue just put
        // into the model, and createEntryEntity reads addsupplier after the combo items exist.
        setDefaultValue();
        setComboListValie();
        createEntryEntity();
    }

    /**
     * Copies the four custom parameters into same-named model fields; a key the caller did not
     * pass sets that field to null.
     */
    public void setDefaultValue() {
        Map<String, Object> paramMap = getView().getFormShowParameter().getCustomParams();
        getView().getModel().setValue("entityname", paramMap.get("entityname"));
        getView().getModel().setValue("project", paramMap.get("project"));
        getView().getModel().setValue("billid", paramMap.get("billid"));
        getView().getModel().setValue("turns", paramMap.get("turns"));
    }


    /**
     * Options "1" and "4" are always offered. Option "2" appears only for a by-package project.
     * Option "3" appears only when the project is not by package and src_bidpackagef7 has rows
     * under it, so "2" and "3" never appear together.
     */
    public void setComboListValie() {

        List<ComboItem> data = new ArrayList<>(4);
        data.add(new ComboItem(new LocaleString(
                ResManager.loadKDString("按 项目 补充供应商", "SrcAddSupplierEdit_0", "scm-src-formplugin", new Object[0])), "1"));

        // 如果当前项目为分包项目，则不添加按标包补充供应商
        boolean isByPackage = PdsCommonUtils.isByPackage(getModel().getDataEntity().getDynamicObject("project"));
        boolean isByBidPackage = false;
        if (isByPackage) {
            data.add(new ComboItem(new LocaleString(ResManager.loadKDString("按“标段”补充供应商", "SrcAddSupplierEdit_4", "scm-src-formplugin", new Object[0])), "2"));
        } else {
            // The id here comes from the custom parameters rather than the model. It is compared
            // in string form against parentid, the same way createBidPackageEntry does.
            long projectId =
                    PdsCommonUtils.object2Long(PdsCommonUtils.getCustomParamValue(getView(), "project"));
            QFilter qfilter = new QFilter("parentid", "=", String.valueOf(projectId));
            isByBidPackage = QueryServiceHelper.exists("src_bidpackagef7", qfilter.toArray());
            if (isByBidPackage) {
                data.add(new ComboItem(
                        new LocaleString(ResManager.loadKDString("按“标包”补充供应商", "SrcAddSupplierEdit_5", "scm-src-formplugin", new Object[0])), "3"));
            }
        }
        data.add(new ComboItem(new LocaleString(
                ResManager.loadKDString("按“标的”补充供应商", "SrcAddSupplierEdit_6", "scm-src-formplugin", new Object[0])), "4"));
        ComboEdit comboEdit = this.getControl("addsupplier");
        // Setting the items replaces the whole option list, keeping the order project, package or
        // bid package, then purlist.
        comboEdit.setComboItems(data);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String key = args.getProperty().getName();
        // Only addsupplier changes trigger a rebuild; every other field is ignored.
        switch (key) {
            case "addsupplier":
                createEntryEntity();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        FormOperate operate = (FormOperate) evt.getSource();
        String key = operate.getOperateKey();
        switch (key) {
            case "confirm":
                // A failed confirm leaves the dialog as it is, with no value-setting or refresh.
                if (evt.getOperationResult().isSuccess()) {
                    setValueAndRefresh();
                }
                break;
            default:
                break;
        }
    }

    private void setValueAndRefresh() {
        ExtPluginContext context = new ExtPluginContext();
        context.setView(getView());
        // The extension receives only the current view through the context.
        ExtPluginFactory.executeExtplugin("SrcAddSupplierSetValueAndRefresh", context, true);
    }

    /**
     * All four scope columns are hidden and the entries cleared before the project check. A
     * missing project id (0) therefore leaves an empty grid with every column hidden. For example,
     * scope "2" with three package rows shows the package column and creates rows 0 to 2. An
     * unmatched scope value still calls batchCreateNewEntryRow with an empty setter.
     */
    public void createEntryEntity() {
        long projectId = PdsCommonUtils
                .object2Long(PdsCommonUtils.getCustomParamValue(getView(), "project"));
        getView().setVisible(false, "projectid", "package", "packagename", "purlist");
        String addSupplier = this.getModel().getDataEntity().getString("addsupplier");
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData("entryentity");
        if (projectId == 0) {
            return;
        }
        TableValueSetter ts = new TableValueSetter();
        switch (addSupplier) {
            case "1":
                getView().setVisible(true, "projectid");
                createProjectEntry(projectId, ts);
                break;
            case "2":
                getView().setVisible(true, "package");
                createPackageEntry(projectId, ts);
                break;
            case "3":
                getView().setVisible(true, "packagename");
                createBidPackageEntry(projectId, ts);
                break;
            case "4":
                getView().setVisible(true, "purlist");
                createPurlistEntry(projectId, ts);
                break;
            default:
                break;
        }
        model.batchCreateNewEntryRow("entryentity", ts);
    }

    /**
     * Fills exactly one row, at index 0, with the project id.
     */
    public void createProjectEntry(long projectId, TableValueSetter ts) {
        ts.set("projectid", projectId, 0);
    }

    private void createPackageEntry(long projectId, TableValueSetter ts) {
        QFilter qfilter = new QFilter("project", "=", projectId);
        DynamicObjectCollection rows = QueryServiceHelper.query("src_packagef7", "package.id", qfilter.toArray());
        // The query's row index becomes the entry row index, so rows keep the query order.
        for (int i = 0; i < rows.size(); i++) {
            ts.set("package", rows.get(i).getLong("package.id"), i);
        }
    }

    private void createBidPackageEntry(long projectId, TableValueSetter ts) {
        // Uses the same parentid string match that setComboListValie used to decide whether option
        // "3" exists.
        QFilter qfilter = new QFilter("parentid", "=", String.valueOf(projectId));
        DynamicObjectCollection rows = QueryServiceHelper.query("src_bidpackagef7", "packagename", qfilter.toArray());
        for (int i = 0; i < rows.size(); i++) {
            ts.set("packagename", rows.get(i).getString("packagename"), i);
        }
    }

    private void createPurlistEntry(long projectId, TableValueSetter ts) {
        // Only src_purlistf7 rows of this project with supplier 0 and isbizitem "0" are kept. Ids
        // returned by getPurilstEndIds are also excluded.
        Set<Long> purListEndIds = PdsPurlistUtils.getPurilstEndIds(projectId);
        QFilter qfilter = new QFilter("project", "=", projectId).and("supplier", "=", 0L);
        qfilter.and("purlist.id", "not in", purListEndIds);
        qfilter.and("isbizitem", "=", "0");
        DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", "purlist.id", qfilter.toArray());
        for (int i = 0; i < rows.size(); i++) {
            ts.set("purlist", rows.get(i).getLong("purlist.id"), i);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        // Only the supplier F7 gets the extra show-all supplier filter.
        switch (key) {
            case "supplier":
                SupplierFilterUtils.addShowAllSupFilter(evt);
                break;
            default:
                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // The listener is attached only when a supplier control exists; without that control,
        // beforeF7Select is never called.
        super.registerListener(e);
        BasedataEdit basedataEdit = (BasedataEdit) getView().getControl("supplier");
        if (null != basedataEdit) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }
}
