/*
 * Conversion plugin that fills a notice bill's supplier entry after field mapping. For each target
 * bill it treats srcbillid as the project id and takes suppliers from that project's
 * src_bidopensupplier rows. When there are none, it uses the project's src_purlistf7 rows that
 * have a supplier. It adds one entry row per distinct supplier, with that supplier's contact name,
 * phone and email from PdsLinkManFacade.
 */
package kd.scm.src.formplugin.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.suplinkman.PdsLinkManFacade;

public class SrcSupplier2SouNoticeConvertPlugin extends AbstractConvertPlugIn {

	@Override
	public void afterFieldMapping(AfterFieldMappingEventArgs evt) {
		String  targetEntityNumber = this.getTgtMainType().getName();
		ExtendedDataEntity[] targetDataEntitys = evt.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
		for (ExtendedDataEntity targetDataEntity : targetDataEntitys) {
			DynamicObjectCollection targetSupObjs = targetDataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
			long projectId = targetDataEntity.getDataEntity().getLong("srcbillid");
			DynamicObject[] sourceSupObjs = BusinessDataServiceHelper.load("src_bidopensupplier",
					"supplier", new QFilter[] {new QFilter("billid", "=", projectId) });
			
			if (sourceSupObjs.length == 0) {
				QFilter qfilter = new QFilter("project", "=", projectId);
				qfilter.and("supplier.id", ">", 0L);
				sourceSupObjs = BusinessDataServiceHelper.load("src_purlistf7",
						"suppliertype,supplier", qfilter.toArray());
			}
			if (sourceSupObjs.length == 0)
				continue;
			
			// Collecting into a set drops repeats; for example, source rows for suppliers 11, 11
			// and 12 add two entry rows.
			Set<Long> supplierIds = Arrays.stream(sourceSupObjs).map(e -> e.getLong("supplier.id"))
					.collect(Collectors.toSet());
			
			for (Long l : supplierIds) {
				long supplierId = l;
				DynamicObject targetSupObj = targetSupObjs.addNew();
				targetSupObj.set("supplier_id",supplierId);
				// Each supplier is loaded under the entity type of the first source row's
				// supplier, so all suppliers are taken to share that type.
				DynamicObject loadSup = BusinessDataServiceHelper.loadSingle(supplierId,sourceSupObjs[0].getDynamicObject("supplier").getDynamicObjectType().getName());
				HashMap<String,String> supMap =  PdsLinkManFacade.getSupplierLinkMan(loadSup);
				targetSupObj.set("supcontacter",supMap.get("linkman"));
				targetSupObj.set("supphone",supMap.get("phone"));
				targetSupObj.set("supemail",supMap.get("email"));
			}
		}
	}

}
