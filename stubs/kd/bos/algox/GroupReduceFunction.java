/* Stand-in of the host platform: GroupReduceFunction (skeleton, to be written). */
package kd.bos.algox;

public class GroupReduceFunction {
}
