/* Stand-in of the host platform: SrcBlockConf (skeleton, to be written). */
package kd.bplat.scmc.report.conf;

public class SrcBlockConf {
}
