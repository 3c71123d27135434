/* Stand-in of the host platform: a data source of a print template. */
package kd.bos.print.core.data.datasource;

public class PrtDataSource {

    private final String dsName;

    public PrtDataSource(String dsName) {
        this.dsName = dsName;
    }

    public String getDsName() {
        return dsName;
    }
}
