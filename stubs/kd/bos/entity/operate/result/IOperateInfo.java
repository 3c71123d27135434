/* Stand-in of the host platform: one error or validation message of an operation. */
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    String getMessage();

    Object getPkValue();
}
