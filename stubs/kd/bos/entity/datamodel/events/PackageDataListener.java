/* Stand-in of the host platform: listens to grid cells being packed for display. */
package kd.bos.entity.datamodel.events;

public interface PackageDataListener {

    void packageData(PackageDataEvent evt);
}
