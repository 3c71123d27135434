/* Stand-in of the host platform: MapFunction (skeleton, to be written). */
package kd.bos.algox;

public class MapFunction {
}
