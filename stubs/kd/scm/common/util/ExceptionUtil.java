/* Replacement of the shared SCM library: exceptions and operation errors as text. */
package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;

public class ExceptionUtil {

    /** The exception's stack trace, as printStackTrace writes it; "" for none. */
    public static String getStackTrace(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }

    /** The messages of an operation's errors, one a line; "" when there are none. */
    public static String getErrorInfoDetails(List<IOperateInfo> errors) {
        StringBuilder details = new StringBuilder();
        if (errors == null) {
            return "";
        }
        for (IOperateInfo error : errors) {
            if (error == null || error.getMessage() == null) {
                continue;
            }
            if (details.length() > 0) {
                details.append('\n');
            }
            details.append(error.getMessage());
        }
        return details.toString();
    }
}
