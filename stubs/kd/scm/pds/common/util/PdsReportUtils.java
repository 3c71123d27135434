/*
 * Replacement of the shared sourcing library: PDF files of sourcing bills. The PDF lists the
 * bill's header values and its entry rows as text (one page per 50 lines). It is kept in the temp
 * file cache (2 hours) and either downloaded (openCreatePdf) or bound as an attachment to the
 * view's attachment panel (createCompPdfAttach; a file of the same name is replaced).
 */
package kd.scm.pds.common.util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

public class PdsReportUtils {

    public static final String DEFAULT_PANEL = "attachmentpanel";
    public static final String PARAM_FILENAME = "filename";
    public static final String PARAM_PANEL = "attachpanel";
    public static final String PARAM_URL = "url";

    private static final int TIMEOUT_SECONDS = 7200;
    private static final int LINES_PER_PAGE = 50;

    /**
     * Makes the PDF of the view's bill and downloads it; with isAttach it is also bound to the
     * view's attachment panel. fileName null means "<billno>.pdf". Returns the file's URL.
     */
    public static String openCreatePdf(IFormView view, boolean isAttach, String fileName) {
        DynamicObject billObj = view.getModel().getDataEntity(true);
        String name = fileName == null || fileName.trim().isEmpty() ? defaultFileName(billObj) : fileName;
        String url = saveFile(name, createPdf(billObj));
        view.download(url);
        if (isAttach) {
            bindAttachment(view, DEFAULT_PANEL, name, url);
        }
        return url;
    }

    /**
     * Runs the handlers registered under extName on a context with the view and its bill (they
     * may set paramMap "filename" or refuse with succed false), then attaches the PDF of the bill
     * to the panel.
     */
    public static void createCompPdfAttach(IFormView view, String panelKey, String extName) {
        ExtPluginContext context = new ExtPluginContext();
        context.setView(view);
        context.setBillObj(view.getModel().getDataEntity(true));
        context.getParamMap().put(PARAM_PANEL, panelKey);
        if (extName != null) {
            ExtPluginFactory.executeExtplugin(extName, context, false);
        }
        if (context.isSucced()) {
            createCompPdfAttach(context);
        }
    }

    /**
     * Attaches the PDF of the context's bill (else the view's) to the view's attachment panel
     * (paramMap "attachpanel", default attachmentpanel) under paramMap "filename" (default
     * "<billno>.pdf"). The file's URL goes back in paramMap "url".
     */
    public static void createCompPdfAttach(ExtPluginContext context) {
        IFormView view = context.getView();
        DynamicObject billObj = context.getBillObj() != null ? context.getBillObj()
                : view.getModel().getDataEntity(true);
        Object fileName = context.getParamMap().get(PARAM_FILENAME);
        String name = fileName == null || fileName.toString().trim().isEmpty() ? defaultFileName(billObj)
                : fileName.toString();
        Object panel = context.getParamMap().get(PARAM_PANEL);
        String url = saveFile(name, createPdf(billObj));
        bindAttachment(view, panel == null ? DEFAULT_PANEL : panel.toString(), name, url);
        context.getParamMap().put(PARAM_URL, url);
        context.setSucced(true);
    }

    private static String defaultFileName(DynamicObject billObj) {
        String billNo = billObj.getString("billno");
        return (billNo.isEmpty() ? String.valueOf(billObj.getPkValue()) : billNo) + ".pdf";
    }

    private static String saveFile(String name, byte[] content) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        return cache.saveAsUrl(name, new ByteArrayInputStream(content), TIMEOUT_SECONDS);
    }

    private static void bindAttachment(IFormView view, String panelKey, String name, String url) {
        AttachmentPanel panel = view.getControl(panelKey);
        if (panel == null) {
            return;
        }
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (Map<String, Object> attachment : panel.getAttachmentData()) {
            if (!name.equals(attachment.get("name"))) {
                attachments.add(attachment);
            }
        }
        Map<String, Object> attachment = new HashMap<>();
        attachment.put("uid", UUID.randomUUID().toString());
        attachment.put("name", name);
        attachment.put("url", url);
        attachment.put("type", "pdf");
        attachment.put("createdate", TimeServiceHelper.now().getTime());
        attachment.put("createUserId", RequestContext.get().getCurrUserId());
        attachments.add(attachment);
        panel.bindData(attachments);
    }

    /** The text lines of the bill: "field: value" for the header, then each entry row. */
    private static List<String> describe(DynamicObject billObj) {
        List<String> lines = new ArrayList<>();
        lines.add(billObj.getDataEntityType().getName() + " " + billObj.getString("billno"));
        List<String> entries = new ArrayList<>();
        for (IDataEntityProperty property : billObj.getDynamicObjectType().getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                entries.add(property.getName());
            } else {
                lines.add(property.getName() + ": " + text(billObj.get(property.getName())));
            }
        }
        for (String entry : entries) {
            int seq = 1;
            for (DynamicObject row : billObj.getDynamicObjectCollection(entry)) {
                StringBuilder line = new StringBuilder(entry).append(" #").append(seq++).append(':');
                for (IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
                    if (!(property instanceof DynamicCollectionProperty)) {
                        line.append(' ').append(property.getName()).append('=').append(text(row.get(property.getName())));
                    }
                }
                lines.add(line.toString());
            }
        }
        return lines;
    }

    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            String name = ref.containsProperty("name") ? ref.getString("name") : "";
            return name.isEmpty() ? String.valueOf(ref.getPkValue()) : name;
        }
        return value == null ? "" : value.toString();
    }

    /** A plain PDF 1.4 file showing the bill's lines in Helvetica. */
    static byte[] createPdf(DynamicObject billObj) {
        List<String> lines = describe(billObj);
        List<List<String>> pages = new ArrayList<>();
        for (int i = 0; i < lines.size(); i += LINES_PER_PAGE) {
            pages.add(lines.subList(i, Math.min(lines.size(), i + LINES_PER_PAGE)));
        }
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        int fontObj = 3;
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add(null);
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (List<String> page : pages) {
            StringBuilder stream = new StringBuilder("BT /F1 10 Tf 40 800 Td 14 TL\n");
            for (String line : page) {
                stream.append('(').append(escape(line)).append(") Tj T*\n");
            }
            stream.append("ET");
            int contentObj = objects.size() + 1;
            objects.add("<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream");
            int pageObj = objects.size() + 1;
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 " + fontObj
                    + " 0 R >> >> /Contents " + contentObj + " 0 R >>");
            kids.append(pageObj).append(" 0 R ");
        }
        objects.set(1, "<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages.size() + " >>");
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The line as PDF string text: Latin-1 only (others become "?"), with (, ) and \ escaped. */
    private static String escape(String line) {
        StringBuilder text = new StringBuilder();
        for (char c : line.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') {
                text.append('\\').append(c);
            } else if (c < 32 || c > 255) {
                text.append('?');
            } else {
                text.append(c);
            }
        }
        return text.toString();
    }
}
