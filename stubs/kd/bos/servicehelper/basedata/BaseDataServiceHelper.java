/* Stand-in of the host platform: BaseDataServiceHelper (skeleton, to be written). */
package kd.bos.servicehelper.basedata;

public class BaseDataServiceHelper {
}
