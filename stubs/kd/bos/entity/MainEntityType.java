/* Stand-in of the host platform: the type of a main (stored) entity. */
package kd.bos.entity;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }
}
