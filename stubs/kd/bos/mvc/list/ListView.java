/*
 * Stand-in of the host platform: an opened bill list. kd.bos.standin.Host.openList fires the list
 * plug-ins' events (setFilter, beforeCreateListColumns, beforeCreateListDataProvider); getListRows
 * reads the rows the list shows through the data provider; the caller selects rows on the
 * "billlistap" control; an operation works on the selected bills.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Operations;

public class ListView extends FormView {

    public static final String BILL_LIST_KEY = "billlistap";

    private final List<String> listColumns = new ArrayList<>();
    private ListDataProvider dataProvider;

    public ListView(ListShowParameter parameter) {
        super(parameter);
    }

    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    public BillList getBillList() {
        return getControl(BILL_LIST_KEY);
    }

    /** The field keys the list shows ("id" is always read). */
    public List<String> getListColumns() {
        return listColumns;
    }

    /** The host's part on opening: setFilter, beforeCreateListColumns, beforeCreateListDataProvider. */
    public void prepare() {
        ListShowParameter parameter = getFormShowParameter();
        List<QFilter> filters = new ArrayList<>();
        if (parameter.getListFilterParameter().getFilter() != null) {
            filters.add(parameter.getListFilterParameter().getFilter());
        }
        filters.addAll(parameter.getListFilterParameter().getQFilters());
        List<QFilter> customFilters = new ArrayList<>();
        SetFilterEvent setFilter = new SetFilterEvent(getBillList(), filters, customFilters);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.setFilter(setFilter);
        }
        filters.addAll(customFilters);
        BeforeCreateListColumnsArgs columns = new BeforeCreateListColumnsArgs(this, listColumns);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.beforeCreateListColumns(columns);
        }
        BeforeCreateListDataProviderArgs provider = new BeforeCreateListDataProviderArgs(this);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.beforeCreateListDataProvider(provider);
        }
        dataProvider = provider.getListDataProvider() == null ? new ListDataProvider() : provider.getListDataProvider();
        dataProvider.setEntityId(getBillFormId());
        dataProvider.setQFilters(filters);
        dataProvider.setOrderBy(parameter.getListFilterParameter().getOrderBy());
        StringBuilder select = new StringBuilder("id");
        for (String column : listColumns) {
            if (!"id".equals(column)) {
                select.append(',').append(column);
            }
        }
        dataProvider.setSelectFields(select.toString());
    }

    /** The rows the list shows. */
    public DynamicObjectCollection getListRows() {
        return dataProvider.getData(0, Integer.MAX_VALUE);
    }

    /** Packs a cell for display as the host does; returns the event with the value after the plug-ins. */
    public PackageDataEvent firePackageData(Object source, DynamicObject rowData, Object formatValue) {
        PackageDataEvent event = new PackageDataEvent(source, rowData, formatValue);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.packageData(event);
        }
        return event;
    }

    /** Clicks a hyperlink cell of the list as the user would. */
    public HyperLinkClickArgs fireBillListHyperLinkClick(String fieldName, int row) {
        HyperLinkClickArgs args = new HyperLinkClickArgs(getBillList(), fieldName, row);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.billListHyperLinkClick(args);
        }
        return args;
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> result = new ArrayList<>();
        for (IFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                result.add((AbstractListPlugin) plugin);
            }
        }
        return result;
    }

    @Override
    protected BeforeDoOperationEventArgs newBeforeOperationArgs(FormOperate operate) {
        return new BeforeDoOperationEventArgs(operate, getBillList().getSelectedRows());
    }

    /** "refresh" sets the list up again, so its rows are read anew; other operations work on the selected bills. */
    @Override
    protected OperationResult perform(String operateKey, OperateOption option) {
        if ("refresh".equals(operateKey)) {
            prepare();
            return new OperationResult();
        }
        Object[] pks = getBillList().getSelectedRows().getPrimaryKeyValues();
        DynamicObject[] bills = BusinessDataServiceHelper.load(pks,
                kd.bos.entity.EntityMetadataCache.getDataEntityType(getBillFormId()));
        return Operations.execute(operateKey, getBillFormId(), bills, option);
    }
}
