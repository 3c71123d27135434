/* Stand-in of the host platform: PushArgs (skeleton, to be written). */
package kd.bos.entity.botp.runtime;

public class PushArgs {
}
