/*
 * Replacement of the shared sourcing library: the standard notice content. The template's
 * "content" may name fields of the bill as ${field} (paths like ${org.name} too); each is
 * replaced by the bill's value.
 */
package kd.scm.pds.common.noticetpl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class PdsNoticeTplStandard implements IPdsNoticeInterface {

    private static final long serialVersionUID = 1L;

    private static final Pattern FIELD = Pattern.compile("\\$\\{([A-Za-z0-9_.]+)}");

    @Override
    public String decorateContent(PdsNoticeTplContext context) {
        String content = context.getNoticeTpl().getString("content");
        DynamicObject bill = context.getBillObj();
        Matcher matcher = FIELD.matcher(content);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = bill == null ? "" : bill.getString(matcher.group(1));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
