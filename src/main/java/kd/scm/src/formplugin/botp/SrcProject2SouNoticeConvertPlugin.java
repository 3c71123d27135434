/*
 * Conversion plugin that fills the content of sou_notice bills created from a project or decision
 * bill. For each target bill it reloads the first source bill and picks a notice template from
 * configuration, falling back to the template mapped onto the target. It then reuses the newest
 * content of an earlier notice with the same source, business type and template. Only when that is
 * blank does it render the template through the plugin from PdsNoticeTplFactory. Finally it
 * records the source bill number and id on the target.
 */
package kd.scm.src.formplugin.botp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.noticetpl.IPdsNoticeInterface;
import kd.scm.pds.common.noticetpl.PdsNoticeTplContext;
import kd.scm.pds.common.noticetpl.PdsNoticeTplFactory;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsDefaultConfigUtil;

import org.apache.commons.collections.CollectionUtils;

public class SrcProject2SouNoticeConvertPlugin extends AbstractConvertPlugIn {

  @Override
  public void afterFieldMapping(AfterFieldMappingEventArgs e) {
    afterFieldMappingByTemplate(e);
  }

  /**
   * @Description 根据通知单模板进行转单
   * @param e 字段映射后事件类
   */
  private void afterFieldMappingByTemplate(AfterFieldMappingEventArgs e) {
    ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
    ExtendedDataEntity[] entityRows = entitySet.FindByEntityKey("sou_notice");
    if (entityRows.length > 0) {
      // srcbilltype is read from the first target row only and used as the source entity name for
      // every row in this conversion.
      String srcType = (String) entityRows[0].getValue("srcbilltype");
      if (StringUtils.isBlank(srcType)) {
        return;
      }
      DynamicObject srcBillObj;
      DynamicObject noticeTpl;
      for (ExtendedDataEntity entityRow : entityRows) {
        // 目标数据 一一对应 key="sou_notice"
        DynamicObject targetRow = (DynamicObject) entityRow.getDataEntity();
        List<DynamicObject> dynamicObjectList = (List<DynamicObject>) entityRow.getValue("ConvertSource");
        if (CollectionUtils.isEmpty(dynamicObjectList)) {
          // An empty source list returns from the whole method, so this row and any later rows
          // keep only their mapped fields.
          return;
        }
        // 取第一条来源数据
        DynamicObject obj = dynamicObjectList.get(0);
        // The full source bill is loaded by id under srcType; the template lookup, the content
        // query and srcbillno all read from this loaded object.
        srcBillObj = BusinessDataServiceHelper.loadSingle(obj.getLong("id"), srcType);
        noticeTpl = getDefaultNoticeTpl(srcType, srcBillObj, targetRow);

        // Without a template no content can be built, and the method stops here for all remaining
        // rows.
        if (Objects.isNull(noticeTpl)) {
          return;
        }

        String contents = getPreNoticeContext(srcBillObj, targetRow, noticeTpl);
        if(StringUtils.isBlank(contents)){
          PdsNoticeTplContext noticeContext = new PdsNoticeTplContext(noticeTpl, srcBillObj);
          IPdsNoticeInterface pdsNoticePlugin = PdsNoticeTplFactory.getPdsNoticePluginInstance(noticeContext);
          contents = pdsNoticePlugin.decorateContent(noticeContext);
        }
        // 内容
        targetRow.set("content", contents);
        // 单据编号
        targetRow.set("srcbillno", srcBillObj.getString("billno"));
        // 单据id
        targetRow.set("srcbillid", obj.getLong("id"));
      }
    }
  }

  /**
   * @Description 获取公告模板，从配置中获取，如果没有，则从转换数据中获取
   * @param srcType       来源单据类型
   * @param srcBillObj    来源单据
   * @param targetRow      目标单据动态对象
   * @return DynamicObject 公告模板
   */
  private DynamicObject getDefaultNoticeTpl(String srcType, DynamicObject srcBillObj, 
          DynamicObject targetRow) {
    // Starts from the template the field mapping set on the target. A configured default for
    // src_project or src_decision replaces it and is written back to the target; any other source
    // type keeps the mapped one. For example, a src_project source whose configuration gives
    // template id 7 puts pds_noticetpl 7 into noticetpl.
    DynamicObject noticeTpl = targetRow.getDynamicObject("noticetpl");
    // 设置公告模板
    // 公告模板业务类型
    String biztype = targetRow.getString("biztype");
    // 根据配置获取公告模板
    Map<String, Object> paramMap = new HashMap<>(4);
    // The target's business type is passed so the default lookup can choose a template per
    // business type.
    paramMap.put("biztype", biztype);// 业务类型
    Object noticeTplId = null;// 公告模板id
    // 判断当前单据是什么类型
    switch (srcType) {
      // 单据类型是项目
      case "src_project":
        // 获取默认值
        noticeTplId = PdsDefaultConfigUtil.getDefaultValue(srcBillObj, "src_publishnotice", 
                "src_sourcenotice", "noticetpl", null, paramMap);
        break;
      case "src_decision":
        noticeTplId = PdsDefaultConfigUtil.getDefaultValue(srcBillObj, "src_publishwinnotice", 
                "src_decisionnotice", "noticetpl", null, paramMap);
        break;
      default:
        break;
    }
    if (null != noticeTplId) {
      noticeTpl = BusinessDataServiceHelper.loadSingle(PdsCommonUtils.object2Long(noticeTplId), "pds_noticetpl");
      targetRow.set("noticetpl", noticeTpl);
    }
    return noticeTpl;
  }

  /**
   * @Description 获取已存在的内容记录(忽略掉模板或业务类型不一样的)
   * @param srcBillObj    来源单据
   * @param targetBillObj 目标单据
   * @param noticeTpl     目标公告模板
   * @return String 最近一条公告内容
   */
  private String getPreNoticeContext(DynamicObject srcBillObj, DynamicObject targetBillObj, DynamicObject noticeTpl) {
    // Matches earlier notices of this source bill with the same business type and template.
    // Sorting by createtime descending makes row 0 the most recent, so of two earlier notices the
    // later one's content is returned.
    QFilter qfilters = new QFilter("srcbilltype", "=", srcBillObj.getDynamicObjectType().getName());
    qfilters.and("srcbillid", "=", srcBillObj.getLong("id"));
    qfilters.and("biztype", "=", targetBillObj.getString("biztype"));
    qfilters.and("noticetpl", "=", noticeTpl.getLong("id"));
    DynamicObjectCollection rows = QueryServiceHelper.query("sou_notice", "content", qfilters.toArray(),
            "createtime desc");
    if (rows.size() > 0) {
      return rows.get(0).getString("content");
    } else {
      return null;
    }
  }
}
