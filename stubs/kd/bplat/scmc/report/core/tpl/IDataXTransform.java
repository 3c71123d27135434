/* Stand-in of the host platform: IDataXTransform (skeleton, to be written). */
package kd.bplat.scmc.report.core.tpl;

public interface IDataXTransform {
}
