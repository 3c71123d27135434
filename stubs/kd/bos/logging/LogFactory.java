/* Stand-in of the host platform: LogFactory (skeleton, to be written). */
package kd.bos.logging;

public class LogFactory {
}
