/* Stand-in of the host platform (report template): a step that makes a new data set from the report's data. */
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algox.DataSetX;

public interface IDataXTransform {

    DataSetX doTransform(DataSetX srcData);
}
