/* Replacement of the shared library: PdsObjectPools (skeleton, to be written). */
package kd.scm.pds.common.entity;

public class PdsObjectPools {
}
