/* Stand-in of the host platform: OrgViewTypeEnum (skeleton, to be written). */
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {
}
