/* Stand-in of the host platform: Collector (skeleton, to be written). */
package kd.bos.algox;

public class Collector {
}
