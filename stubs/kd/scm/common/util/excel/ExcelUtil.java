/* Replacement of the shared SCM library: builds the header of an entry's Excel sheet, offers a workbook for download and opens uploaded workbooks. */
package kd.scm.common.util.excel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Excel helpers shared by the export and import plug-ins.
 */
public class ExcelUtil {

    /** Seconds a downloaded workbook stays available. */
    private static final int DOWNLOAD_TIMEOUT = 7200;

    /** Properties of an entry row that are never offered as columns. */
    private static final List<String> SYSTEM_PROPERTIES = java.util.Arrays.asList("id", "seq", "pid", "multilanguagetext");

    private ExcelUtil() {
    }

    /**
     * Takes the columns of the entity's entry (excelDataEntity.getEntryKey()) from the model, keeps
     * them as the column key list and writes their display names as the header row.
     */
    public static void setExcelHeader(ExcelDataEntity excelDataEntity, IDataModel model) throws IOException {
        if (excelDataEntity.getEntryKey() == null) {
            throw new IOException("No entry is named for the Excel header.");
        }
        DynamicObjectType rowType = model.getEntryEntity(excelDataEntity.getEntryKey()).getDynamicObjectType();
        List<String> columnKeys = getColumnKeys(rowType);
        List<String> titles = new ArrayList<String>(columnKeys.size());
        for (String columnKey : columnKeys) {
            titles.add(getDisplayName(rowType.getProperty(columnKey), columnKey));
        }
        excelDataEntity.setColumnKeyList(columnKeys);
        excelDataEntity.setExcelHeader(titles);
    }

    /**
     * Writes the workbook to an xlsx file kept by the temporary file cache and lets the view
     * download it under the entity's file name.
     */
    public static void exportExcel(IFormView view, ExcelDataEntity excelDataEntity) throws IOException {
        String fileName = excelDataEntity.getFileName();
        if (fileName == null || fileName.trim().isEmpty()) {
            fileName = (excelDataEntity.getEntityKey() == null ? "export" : excelDataEntity.getEntityKey()) + ".xlsx";
        } else if (!fileName.toLowerCase().endsWith(".xlsx")) {
            fileName = fileName + ".xlsx";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        excelDataEntity.getWorkbook().write(out);
        InputStream in = new ByteArrayInputStream(out.toByteArray());
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String url = tempFileCache.saveAsUrl(fileName, in, DOWNLOAD_TIMEOUT);
        view.download(url);
    }

    /**
     * Opens an uploaded workbook (xlsx or xls) from a local path, a file: or http(s) URL, or the
     * url of a temporary file (such as an exported template).
     */
    public static Workbook openWorkbook(String url) throws IOException {
        if (url == null || url.trim().isEmpty()) {
            throw new IOException("No file was given.");
        }
        String location = url.trim();
        InputStream in;
        File file = new File(location);
        if (file.isFile()) {
            in = new FileInputStream(file);
        } else if (location.startsWith("file:") || location.startsWith("http:") || location.startsWith("https:")) {
            in = new URL(location).openStream();
        } else {
            in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(location);
            if (in == null) {
                throw new IOException("File not found: " + location);
            }
        }
        try {
            return WorkbookFactory.create(in);
        } finally {
            in.close();
        }
    }

    /**
     * The keys of the row type's properties that can be a column: plain fields, references and
     * multi-select references (an entry of "fbasedataid" rows); not ids, sequence or sub-entries.
     */
    public static List<String> getColumnKeys(DynamicObjectType rowType) {
        List<String> columnKeys = new ArrayList<String>();
        if (rowType == null) {
            return columnKeys;
        }
        for (IDataEntityProperty property : rowType.getProperties()) {
            String name = property.getName();
            if (SYSTEM_PROPERTIES.contains(name)) {
                continue;
            }
            if (property instanceof DynamicCollectionProperty && !isMultiBasedata(property)) {
                continue;
            }
            columnKeys.add(name);
        }
        return columnKeys;
    }

    /** Whether the property is a multi-select reference: an entry whose rows hold "fbasedataid". */
    public static boolean isMultiBasedata(IDataEntityProperty property) {
        if (!(property instanceof DynamicCollectionProperty)) {
            return false;
        }
        DynamicObjectType itemType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
        return itemType != null && itemType.getProperty("fbasedataid") != null;
    }

    /** The property's display name, or the fallback when it has none. */
    public static String getDisplayName(IDataEntityProperty property, String fallback) {
        if (property == null) {
            return fallback;
        }
        Object displayName = property.getDisplayName();
        String text = displayName == null ? "" : displayName.toString();
        return text.trim().isEmpty() ? fallback : text;
    }
}
