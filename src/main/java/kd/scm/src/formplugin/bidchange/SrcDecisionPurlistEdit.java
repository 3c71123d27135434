/*
 * Drives the purchase-list picker shown under a bid change whose decision type is the purchase
 * list. The package and purlist fields are alternative filters: choosing one clears the other and
 * reloads entryentity from src_purlistf7. Only rows of the parent's project that are opened,
 * ranked above zero and not yet decided are loaded. The same filter, built by
 * getValidPurlistFilter from the parent view's data, also bounds both F7 pickers. The isChanging
 * flag is the shared state that keeps the clearing of one field from reloading the grid a second
 * time.
 */
package kd.scm.src.formplugin.bidchange;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * @desc 标段变更,变更决策类型为采购清单编辑插件类
 */
public class SrcDecisionPurlistEdit extends AbstractFormPlugin implements BeforeF7SelectListener {
    // 是否正在变更状态
    private boolean isChanging = false;

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView parentView = getView().getParentView();

        // Without a parent view, or when the parent is not an accepted bill type, the layout is
        // left as it is; setPackageVisible itself reads the parent's project.
        if (null == parentView || !PdsCommonUtils.isValidBillType(parentView)) {
            return;
        }

        setPackageVisible();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Stays null for any other property, and also for the event raised by the clearing below,
        // so the grid reloads only when the user changes a field.
        QFilter qfilter = null;

        String proName = e.getProperty().getName();

        switch (proName) {
            case "package":

                // 如果没开启状态变更
                if (!isChanging) {
                    // 每次切换重新取值才是最新的
                    Set<Long> packageIds = MultiBasedataUtils.getBasedataIdSet(getModel().getDataEntity(),
                            "package");
                    // The selected packages narrow the valid purchase-list rows; the ids are read
                    // again from the data entity on every change, so the latest selection is used.
                    qfilter = getValidPurlistFilter().and("package", "in", packageIds);
                    // 打开状态变更
                    isChanging = true;
                    // Clearing purlist raises propertyChanged for purlist; with isChanging true
                    // that nested call builds no filter, so the grid loads once, from the packages
                    // only.
                    getModel().setValue("purlist", null);
                    // 关闭状态变更
                    isChanging = false;
                }
                break;
            case "purlist":
                // 如果没开启状态变更
                if (!isChanging) {
                    // 每次切换重新取值才是最新的
                    Set<Long> purlistIds = MultiBasedataUtils.getBasedataIdSet(getModel().getDataEntity(),
                            "purlist");
                    // Mirrors the package branch: the selected purchase lists narrow the rows, and
                    // the package selection is then cleared under the same flag.
                    qfilter = getValidPurlistFilter().and("purlist", "in", purlistIds);

                    // 打开状态变更
                    isChanging = true;
                    getModel().setValue("package", null);
                    // 关闭状态变更
                    isChanging = false;
                }
                break;
            default:
                break;
        }
        // 加载分录数据
        if (null != qfilter) {
            // Rows are grouped by package name first, then ordered by materialnane, rank and
            // turns.
            String orderBy = "packagename,materialnane,rank,turns";
            TemplateUtil.loadCompEntryData(getView(), "src_purlistf7", qfilter, getExcFields(), "entryentity", orderBy,
                    false);
        }
    }

    /**
     * @desc 获取需要排除掉的字段
     * @return Set 排除的字段集合
     */
    private Set<String> getExcFields() {
        // Collects the 23 fields that loadCompEntryData is told to exclude: id, seq, packagename
        // and property01 to property20.
        Set<String> excFields = new HashSet<>();

        excFields.add("id");
        excFields.add("seq");
        excFields.add("packagename");

        for (int i = 1; i <= 20; i++) {
            // Numbers below 10 get a leading zero, so i = 7 gives property07 and i = 15 gives
            // property15.
            if (i < 10) {
                excFields.add("property0" + i);
            } else {
                excFields.add("property" + i);
            }
        }
        return excFields;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both pickers are routed to beforeF7Select; a control that is absent from the layout is
        // skipped.
        BasedataEdit packageControl = (BasedataEdit) this.getView().getControl("package");

        if (null != packageControl) {
            packageControl.addBeforeF7SelectListener(this);
        }
        BasedataEdit purlistControl = (BasedataEdit) this.getView().getControl("purlist");

        if (null != purlistControl) {
            purlistControl.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propertyName = evt.getProperty().getName();

        switch (propertyName) {
            case "package":
                // 只能选择有效采购清单所在的标段
                QFilter packageFilter = new QFilter("id", "in", getValidPackageIds());
                evt.getCustomQFilters().add(packageFilter);

                break;

            case "purlist":
                // 只能选择有效的采购清单
                QFilter purlistFilter = new QFilter("id", "in", getValidPurlistIds());
                evt.getCustomQFilters().add(purlistFilter);
                break;

            default:
                break;
        }
    }

    /**
     * 布局控制
     */
    private void setPackageVisible() {
        // The package columns appear only for projects that are split into several packages.
        if (isMultipackage()) {
            this.getView().setVisible(Boolean.TRUE, "package", "packagename");
        } else {
            this.getView().setVisible(Boolean.FALSE, "package", "packagename");
        }
    }

    /**
     * 是否按标段
     */
    private boolean isMultipackage() {
        IFormView parentView = getView().getParentView();
        // Without a parent there is no project to read, so the form behaves as single-package.
        if (parentView == null) {
            return false;
        }

        DynamicObject bidChangeObj = (DynamicObject) parentView.getModel().getDataEntity();

        if (bidChangeObj.getBoolean("project.ismultipackage")) {
            return true;
        }

        return false;
    }

    /**
     * @desc 获取项目下已开启、有排名且未决策的采购清单过滤条件
     */
    private QFilter getValidPurlistFilter() {
        // Assumes a parent view exists; the project id comes from the bid change being edited.
        DynamicObject bidChangeObj =
                (DynamicObject) getView().getParentView().getModel().getDataEntity();
        QFilter qfilter =
                new QFilter("project", "=", bidChangeObj.getLong("project.id"));
        // A valid row is opened, ranked above zero and not yet decided, with isdecision compared
        // as the string "0".
        qfilter.and("entrystatus", "=", ProjectStatusEnums.OPENED.getValue());
        qfilter.and("rank", ">", 0);
        qfilter.and("isdecision", "=", "0");

        return qfilter;
    }

    /**
     * @desc 获取有效的品目ID
     * @return Set
     */
    private Set<Long> getValidPurlistIds() {
        DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", "purlist.id",
                getValidPurlistFilter().toArray());

        if (rows.size() == 0) {
            return Collections.emptySet();
        }
        // Several rows can carry the same purchase list, so collecting into a set keeps each id
        // only once.
        return rows.stream().map(e -> e.getLong("purlist.id")).collect(Collectors.toSet());
    }

    /**
     * @desc 获取有效的标段ID
     * @return Set
     */
    private Set<Long> getValidPackageIds() {
        DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", "package.id",
                getValidPurlistFilter().toArray());

        if (rows.size() == 0) {
            return Collections.emptySet();
        }
        // Rows that belong to the same package collapse into one id here.
        return rows.stream().map(e -> e.getLong("package.id")).collect(Collectors.toSet());
    }


}
