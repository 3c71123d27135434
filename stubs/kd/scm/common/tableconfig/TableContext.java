/* Replacement of the shared SCM library: what a configurable table is built from (entity, bill, filter, scheme and parameters). */
package kd.scm.common.tableconfig;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * The input of a table data handle: the entity whose rows fill the table, the bill they belong
 * to, the filter that selects them, the number of the table scheme (pbd_tableconfig) that names
 * the columns, the global parameters and the user's own settings (for example "hideFields", a
 * list of column keys the user has hidden).
 */
public class TableContext {

    private String entityKey;
    private Long billId;
    private QFilter dataFilter;
    private String tableConfigNumber;
    private Map<String, Object> params = new HashMap<String, Object>();
    private Map<String, Object> userConfigParams = new HashMap<String, Object>();

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public QFilter getDataFilter() {
        return dataFilter;
    }

    public void setDataFilter(QFilter dataFilter) {
        this.dataFilter = dataFilter;
    }

    public String getTableConfigNumber() {
        return tableConfigNumber;
    }

    public void setTableConfigNumber(String tableConfigNumber) {
        this.tableConfigNumber = tableConfigNumber;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params == null ? new HashMap<String, Object>() : params;
    }

    public Map<String, Object> getUserConfigParams() {
        return userConfigParams;
    }

    public void setUserConfigParams(Map<String, Object> userConfigParams) {
        this.userConfigParams = userConfigParams == null ? new HashMap<String, Object>() : userConfigParams;
    }
}
