/*
 * Downloads attachments from the selected entry rows of the current view, or from all rows when
 * none are selected, as zip archives. Each archive is built in memory by the attachment file
 * service and handed to the browser through a temporary cache URL. Archives are split whenever the
 * running attachment size reaches the configured maximum. The context carries state to later
 * handlers: success starts false, and at the end the rows that had attachments are stored as
 * source objects and success becomes true. The project and, for origin "2", the parent bill are
 * also set on the context.
 */
package kd.scm.src.formplugin.compext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.BizLog;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.attach.AttachmentUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.ComboEditUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 批量下载附件
 **/
public class SrcBatchDownloadDocHandler implements IExtPluginHandler{

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        // Reset first so that an early return, such as when no rows exist, leaves success false
        // for the after-handler.
        context.setSucced(false);
        batchDownloadDoc(context);
    }

    // 招标项目批量下载原文件
    public void batchDownloadDoc(ExtPluginContext context) {
        // Both property checks guard against entities that lack projectf7 or origin fields.
        boolean isProjectF7 = null != context.getView().getModel().getDataEntity().getDataEntityType()
                .getProperties().get("projectf7");

        boolean isOrgin = null != context.getView().getModel().getDataEntity().getDataEntityType()
                .getProperties().get("origin");

        DynamicObject projectObj = !isProjectF7 ? null : context.getView().getModel().getDataEntity().getDynamicObject("projectf7");

        // Falls back to the project of the first entry row when the header has no projectf7. If
        // neither exists, the project stays null.
        if (null == projectObj) {
            DynamicObjectCollection rows = context.getView().getModel().getEntryEntity("entryentity");
            if (rows.size() > 0) {
                projectObj = ((DynamicObject) rows.get(0)).getDynamicObject("project");
            }
        }
        context.setProjectObj(projectObj);
        context.setProjectId(SrmCommonUtil.getPkValue(context.getProjectObj()));

        DynamicObjectCollection selectRows = this.getSelectRows(context);
        DynamicObjectCollection validSelectRows = new DynamicObjectCollection();

        if (CollectionUtils.isEmpty(selectRows)) {
            return;
        }

        if (isOrgin
                && "2".equals(context.getView().getModel().getDataEntity().getString("origin"))) {
            // The parent view's data entity becomes the bill object, whose supplier id the
            // after-handler uses.
            context.setBillObj(context.getView().getParentView().getModel().getDataEntity());
        }

        // Maps each packfiletype combo value to its display name. getAttachFileName adds fixed
        // entries to this map for certain entity ids.
        Map<String, Object> fileTypeNameMap = ComboEditUtils
                .getComboKeyValueMapFromEntry(context.getView().getEntityId(), "entryentity", "packfiletype");

        long maxFileSize = this.getMaxFileSize();// 最大的文件大小
        List<BatchDownloadRequest.Dir> dirList = new ArrayList<>(selectRows.size());
        long sumFileSize = 0L;

        // The attachment field name comes from the "attachment" parameter and defaults to
        // bidattach.
        String attachField = PdsCommonUtils.object2String(context.getParamMap().get("attachment"), "bidattach");

        for (int index = 0; index < selectRows.size(); index++) {
        	DynamicObject row = (DynamicObject) selectRows.get(index);
        	DynamicObjectCollection attachRows = row.getDynamicObjectCollection(attachField);
        	// Rows without attachments are skipped, but index still counts them, so if row 0 is
        	// empty the next row's folder is still prefixed "(2)".
        	if(null == attachRows || attachRows.size() == 0) {
        		continue;
        	}
            validSelectRows.add(row);
            String fileName = getAttachFileName(context, row, fileTypeNameMap, index);
        	for(DynamicObject attachRow : attachRows) {
        		DynamicObject attachInfo = attachRow.getDynamicObject("fbasedataid");
				if (null == attachInfo) {
					continue;
				}
				// Each attachment gets its own directory named after its row, so a row with three
				// attachments adds three directories with the same name.
				List<BatchDownloadRequest.File> fileList = new ArrayList<>(1);
				this.getAttachFileList(fileList, attachInfo);
				BatchDownloadRequest.Dir tempDir = new BatchDownloadRequest.Dir(fileName);
				tempDir.setFiles(fileList.toArray(new BatchDownloadRequest.File[0]));
				dirList.add(tempDir);
                // The size is checked after adding, so one archive can exceed the limit by up to
                // one file. For example, with a 1024 MB limit, files of 400, 400 and 400 MB reach
                // 1200 MB and are flushed as one archive, after which the count restarts at zero.
                sumFileSize += PdsCommonUtils.object2Long(attachInfo.get("size"));

                if (sumFileSize >= maxFileSize) {
                    this.batchDownload(context, dirList);
                    sumFileSize = 0L;
                }
        	}
        	// 当一个分录的多个文件大于或等于最大限制，则下载
            if (sumFileSize >= maxFileSize) {
                this.batchDownload(context, dirList);
                sumFileSize = 0L;
            }
        }
        // Flushes whatever remains, and batchDownload returns at once if the list is empty.
        this.batchDownload(context, dirList);
        // Only rows that had attachments are passed on, and the after-handler derives its package
        // filter from them.
        context.setSourceObjs(validSelectRows);
        context.setSucced(true);
    }

    // 批量下载附件
    public void batchDownload(ExtPluginContext context,
                              List<BatchDownloadRequest.Dir> dirList) {
        // An empty list produces no archive and no download.
        if (CollectionUtils.isEmpty(dirList)) {
            return;
        }
        String billNo = context.getProjectObj().getString("billno");

        long timeMillis = System.currentTimeMillis();

        // The archive name joins the project bill number with the current time in milliseconds
        // through a localized format string.
        String fileName = String
                .format(ResManager.loadKDString("%1$s_全部附件_%2$s.zip", "SrcBatchDownloadDocHandler_0", "scm-src-formplugin"), billNo, timeMillis);

        BatchDownloadRequest bdr = new BatchDownloadRequest(fileName);
        bdr.setDirs(dirList.toArray(new BatchDownloadRequest.Dir[0]));

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        FileService fs = FileServiceFactory.getAttachmentFileService();

        // The whole archive is written into a ByteArrayOutputStream, so its size is bounded by
        // memory before it is cached.
        fs.batchDownload(bdr, out, RequestContext.getOrCreate().getUserAgent());

        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory()
                .getTempFileCache();

        // The timeout of 7200 is passed to saveAsUrl together with the cached stream, and the
        // returned URL is handed to the view for download.
        int timeout = 7200;
        String tempUrl = tempFileCache.saveAsUrl(fileName, in, timeout);
        context.getView().download(tempUrl);

        // Empties the caller's list in place, because batchDownloadDoc keeps adding to the same
        // list for the next archive.
        dirList.removeAll(dirList);
    }
    
    // 获取列表
  	public void getAttachFileList(List<BatchDownloadRequest.File> fileList, DynamicObject attachInfo) {
  		// The path is first taken from AttachmentUtils.uploadTempFile and is replaced by the text
  		// after "path=" when the URL contains one. It is then UTF-8 decoded, so "?path=a%2Fb.pdf"
  		// yields "a/b.pdf". A decoding failure is logged and the undecoded path is kept.
  		if (null == attachInfo) {
  			return;
  		}
  		String url = attachInfo.getString("url");
  		String name = attachInfo.getString("name");
  		String path = AttachmentUtils.uploadTempFile(url, name, null);
  		if (url.contains("path=")) {
  			path = StringUtils.substringAfter(url, "path=");
  		}
  		try {
  			path = URLDecoder.decode(path, "UTF-8");
  		} catch (UnsupportedEncodingException e) {
  			BizLog.log(String.format("URLdecode error:%s;path:%s", e.getMessage(), url));
  		}
  		BizLog.log("###SrcBatchDownloadDocEdit batchdown path:" + url);
  		BatchDownloadRequest.File aFile = new BatchDownloadRequest.File(name, path);
  		fileList.add(aFile);
  	}

    // 功能描述: 获取要下载的文件名称
    public String getAttachFileName(ExtPluginContext context, DynamicObject row,
                                     Map<String, Object> fileTypeNameMap, int index) {
        DynamicObject supplier = null;
        String packfiletype = "";
        // Three entity ids fix the supplier source and file type and put their label into the
        // caller's map, so later rows reuse that entry. Other views read packfiletype and supplier
        // from the row.
        if ("src_aptitudedetail".equals(context.getView().getEntityId())) {
            supplier = row.getDynamicObject("billid.supplier");
            packfiletype = "5";
            fileTypeNameMap.put(packfiletype, new LocaleString(ResManager.loadKDString("资质审查标书", "SrcBatchDownloadDocHandler_2", "scm-src-formplugin")));
        } else if ("src_paymanage_entry".equals(context.getView().getEntityId())) {
            supplier = row.getDynamicObject("supplier");
            packfiletype = "9";
            fileTypeNameMap.put(packfiletype, new LocaleString(ResManager.loadKDString("收费凭证", "SrcBatchDownloadDocHandler_3", "scm-src-formplugin")));
        } else if ("tnd_vie_online".equals(context.getView().getEntityId())) {
            supplier = row.getDynamicObject("supplier");
            packfiletype = "9";
            fileTypeNameMap.put(packfiletype, new LocaleString(ResManager.loadKDString("采购方附件", "SrcBatchDownloadDocHandler_4", "scm-src-formplugin")));
        } else {
            packfiletype = row.getString("packfiletype");
            supplier = row.getDynamicObject("supplier");
        }

        DynamicObject packageObj = null == row.getDynamicObjectType().getProperties().get("package") ? null : row.getDynamicObject("package");
        String packageName = "";
        if (null != packageObj) {
            packageName = packageObj.getString("packagename");
        }

        // A package named "ByItem" is treated as having no package, so no package suffix is added.
        if ("ByItem".equals(packageName)) {
            packageName = "";
        }

        String supplierName = "";
        boolean isProjectF7 = null != context.getView().getModel().getDataEntity().getDataEntityType()
                .getProperties().get("projectf7");

        // When the project has ishidesupplier set, the row's supplier code replaces the supplier
        // name.
        if (isProjectF7 && context.getView().getModel().getDataEntity().getBoolean("projectf7.ishidesupplier")) {
            supplierName = row.getString("suppliercode");
        } else if (supplier != null) {
            supplierName = supplier.getString("name");
        }

        if ("src_biddoc_src".equals(context.getView().getEntityId())) {
            supplierName = ResManager.loadKDString("采购方招标文件", "SrcBatchDownloadDocHandler_1", "scm-src-formplugin");
        }

        supplierName = StringUtils.isEmpty(supplierName) ? "" : supplierName + "-";
        packageName = StringUtils.isEmpty(packageName) ? "" : "-" + packageName;
        LocaleString filetypeName = (LocaleString) fileTypeNameMap.get(packfiletype);
        // For example, index 0, supplier "S1", type label "Quote" and package "P1" give
        // "(1)S1-Quote-P1". With no supplier or package, only "(1)Quote" remains.
        return "(" + (index + 1) + ")" + supplierName + filetypeName + packageName;
    }

    // 功能描述: 获取选中的分录行，未选中时返回全部分录
    public DynamicObjectCollection getSelectRows(ExtPluginContext context) {
        // Grid selection indexes point into this entry collection, which is returned whole when
        // nothing is selected.
        DynamicObject billObj = context.getView().getModel().getDataEntity(true);

        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");

        EntryGrid entryGrid = (EntryGrid) context.getView().getControl("entryentity");

        int[] selectIndexs = entryGrid.getSelectRows();

        if (selectIndexs.length == 0) {
            return rows;
        }

        DynamicObjectCollection selectRows = new DynamicObjectCollection();
        for (int index : selectIndexs) {
            DynamicObject selectRow = (DynamicObject) rows.get(index);
            selectRows.add(selectRow);
        }
        return selectRows;
    }

    /* 获取设定的最大文件大小 */
    public long getMaxFileSize() {
        //获取最大文件大小参数(单位是M)
        long maxFileSize = PdsCommonUtils.object2Long(ParamUtil.getParamObj("0DUM2+6E41IA", "maxfilesize"));

        // The parameter is in megabytes. For example, 100 becomes 100 × 1024 × 1024 = 104857600
        // bytes, and zero becomes 1024 MB, which is 1073741824 bytes.
        if (maxFileSize == 0) {
            // 当单位等于零时，默认为1G, 1*1024M
            maxFileSize = 1024;
        }

        // 转化为字节单位
        return maxFileSize * 1024 * 1024;
    }
}
