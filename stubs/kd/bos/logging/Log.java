/* Stand-in of the host platform: Log (skeleton, to be written). */
package kd.bos.logging;

public class Log {
}
