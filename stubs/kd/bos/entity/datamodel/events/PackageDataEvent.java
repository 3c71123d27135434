/* Stand-in of the host platform: PackageDataEvent (skeleton, to be written). */
package kd.bos.entity.datamodel.events;

public class PackageDataEvent {
}
