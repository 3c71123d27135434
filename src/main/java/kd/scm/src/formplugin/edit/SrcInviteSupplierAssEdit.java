/*
 * Drives the supplier-invitation entry form, which opens inside a parent sourcing bill and reads
 * that bill's values throughout. Before F7 lookups it narrows the supplier, supplier contact and
 * purchase-list choices using the parent's scene, the supplier's business partner, the project,
 * the package and the row's purchase scope. During binding it copies values and visibility rules
 * from the parent. Field changes are passed to SupplierUtil, and the isPuragentChange flag keeps
 * agent-flag handling from re-entering itself. Operations handle batch invite or not-invite, Excel
 * export and, on save or submit, removal of entry rows that have no supplier.
 */
package kd.scm.src.formplugin.edit;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.common.util.excel.ExcelDataEntity;
import kd.scm.common.util.excel.ExcelUtil;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.supplierfilter.SupplierFilterUtils;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SupplierUtil;
import kd.scm.src.common.srcbotp.SrcProjectBotpSupplier;
import kd.scm.src.common.util.SrcAptitudeUtils;
import kd.scm.src.common.util.SrcSaveDate2CacheUtil;

public class SrcInviteSupplierAssEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

  // 防止字段联动处理重复触发
  private boolean isPuragentChange = false;

  @Override
  public void registerListener(EventObject e) {
    // The same plugin instance listens on all three lookup fields, and beforeF7Select tells them
    // apart by property name. Each control is null-checked so the plugin also works on layouts
    // that lack one of these fields.
    super.registerListener(e);

    // 供应商
    final BasedataEdit basedataEdit = this.getView().getControl("supplier");
    if (null != basedataEdit) {
      basedataEdit.addBeforeF7SelectListener(this);
    }

    // 供应商联系人
    final BasedataEdit supplierUserEdit = this.getView().getControl("supplieruser");
    if (null != supplierUserEdit) {
      supplierUserEdit.addBeforeF7SelectListener(this);
    }

    // 采购清单
    final BasedataEdit purlistEdit = this.getView().getControl("purlists");
    if (null != purlistEdit) {
      purlistEdit.addBeforeF7SelectListener(this);
    }
  }

  @Override
  public void propertyChanged(PropertyChangedArgs evt) {
    super.propertyChanged(evt);
    final String property = evt.getProperty().getName();
    // Each entry of the change set supplies a row index in turn, and every handler below acts on
    // that row.
    for (int i = 0; i < evt.getChangeSet().length; i++) {
      final int currIndex = evt.getChangeSet()[i].getRowIndex();
      switch (property) {
          case "supplier":
              SupplierUtil.supplierChangedHandle(this.getModel(), evt);
              // A new supplier recalculates all three agent/aptitude flags. Each single-flag case
              // below passes only its own field name and null for the other two.
              this.resetPurAgentValues(currIndex, "ispuragent", "isfeeagent", "ispuraptitude");
              break;
          case "ispuragent":
              this.resetPurAgentValues(currIndex, "ispuragent", null, null);
              break;
          case "isfeeagent":
              this.resetPurAgentValues(currIndex, null, "isfeeagent", null);
              break;
          case "ispuraptitude":
              this.resetPurAgentValues(currIndex, null, null, "ispuraptitude");
              break;
          case "supplieruser":
              SupplierUtil.resetLinkManInfo(this.getView(), evt);
              break;
          default:
              break;
      }
    }
  }

  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
    final IFormView parentView = this.getView().getParentView();
    // All parent-driven initialisation is skipped when PdsCommonUtils rejects the parent view's
    // bill type, including when the form has no parent.
    if (!PdsCommonUtils.isValidBillType(parentView)) {
      return;
    }
    // The parent's purdecision value is copied into this form. The cast unboxes it, so the parent
    // field must hold a Boolean.
    final boolean isdecision = (boolean) parentView.getModel().getValue("purdecision");
    this.getModel().setValue("purdecision", isdecision);
    SrcSaveDate2CacheUtil.saveDate2Cache(this.getView(), "src_supplier_invite", "src_invitesupplier");
    setRiskinfoVisiable();
    final FieldEdit manageType = this.getControl("managetype");
    manageType.setFieldKey(null);

    // 寻源需求带入拟参与供应商
    this.loadSupplierFromDemand();
  }

  private void loadSupplierFromDemand() {
    ExtPluginContext context = new ExtPluginContext();
    context.setView(getView());
    // Extension plugins are looked up by the simple class name of SrcProjectBotpSupplier, with its
    // full class name also passed. The context carries only this view.
    ExtPluginFactory.executeExtplugin(SrcProjectBotpSupplier.class.getSimpleName(), context, true, SrcProjectBotpSupplier.class.getName());
  }

  private void setRiskinfoVisiable() {
    final IFormView parentView = this.getView().getParentView();
    if (parentView == null) {
      return;
    }
    final String EntityId = parentView.getEntityId();
    // The riskinfo field is hidden only when the parent bill is src_bidpublish. It stays visible
    // for any other parent and when there is no parent.
    if (StringUtils.equals(EntityId, "src_bidpublish")) {
      this.getView().setVisible(Boolean.FALSE, new String[] { "riskinfo" });
    }
  }

  private List<String> getPackageName() {
    List<String> packagelist = new ArrayList<>();
    // parentid is stored as a string, and Long.parseLong below throws if it is not numeric.
    final Object parentId = this.getModel().getDataEntity().getString("parentid");
    final QFilter qFilter = new QFilter("project.id", "=", Long.parseLong(parentId.toString()));
    final DynamicObjectCollection rows = QueryServiceHelper.query("src_packagef7", "id,packagename", new QFilter[] { qFilter });
    // Package names come from src_packagef7 rows of this project. Duplicates are dropped and query
    // order is kept, so getRowDataByIndex lists each name once.
    packagelist = rows.stream().map(row -> row.getString("packagename")).distinct()
                      .collect(Collectors.toList());
    return packagelist;
  }

  /**
   * 批量（不）邀请功能
   *
   * @param isinvite 是否邀请
   */
  private void batchinvite(Boolean isinvite) {
      final EntryGrid grid = this.getView().getControl("entrysupplier");
      final int[] selectedIds = grid.getSelectRows();
      // At least two rows must be selected. A single row is edited directly instead.
      if (selectedIds == null || selectedIds.length < 2) {
          this.getView().showErrorNotification(
                  ResManager.loadKDString("请至少选择两条分录。", "SrcInviteSupplierAssEdit_0", "scm-src-formplugin",
                          new Object[0]));
          return;
      }

      String note = "";
      // The note copied to every selected row is the first non-empty one in selection order. For
      // example, with selected rows [2,5,7] whose notes are "", "A", "B", the note becomes "A". If
      // all notes are empty it stays "".
      for (int i = 0; i < selectedIds.length; i++) {
          note = this.getView().getModel().getEntryRowEntity("entrysupplier", selectedIds[i]).getString("note");
          if (!StringUtils.isEmpty(note)) {
              break;
          }
      }
      for (int i = 0; i < selectedIds.length; i++) {
          this.getModel().setValue("isinvite", isinvite, selectedIds[i]);
          // Every selected row gets the isinvite value, but the note is copied only when it is not
          // the localized auto-recommended text. This keeps that marker from spreading to rows
          // that were not recommended.
          if (!note.equals(ResManager.loadKDString("系统自动推荐入围", "SrcInviteSupplierAssEdit_11",
              "scm-src-formplugin", new Object[0]))) {
              this.getModel().setValue("note", note, selectedIds[i]);
          }
      }
  }

  /**
   * 操作前事件
   *
   * @param e
   */
  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs e) {
      super.beforeDoOperation(e);
      final String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
      final IFormView parentView = this.getView().getParentView();
      // Without a parent view none of the operations below get extra handling, including the row
      // cleanup on save.
      if (parentView == null) {
          return;
      }
      switch (operateKey) {
          case "batchinvite":
              batchinvite(Boolean.TRUE);
              break;
          case "batchnotinvite":
              batchinvite(Boolean.FALSE);
              break;
          case "export":
              exportTpl();
              break;
          case "save":
          case "submit":
              // The full data entity, including its entry rows, is loaded so deleteInvalidRows can
              // prune the supplier entry before the save or submit goes ahead.
              final DynamicObject billObj = (DynamicObject) this.getModel().getDataEntity(true);
              this.deleteInvalidRows(billObj);
              break;
          default:
              break;
      }
  }

  /**
   * 导出模板
   */
  protected void exportTpl() {
      // The export builds one sheet. The header row comes from ExcelUtil.setExcelHeader based on
      // the model, and the body from setEexclBody in the same column order. Any IOException along
      // the way is reported as a failed export rather than thrown.
      final IFormView view = this.getView();
      try {
          final ExcelDataEntity excelDataEntity = new ExcelDataEntity();
          excelDataEntity.createSheet();
          final String entityKey = this.getModel().getDataEntityType().getName();
          String fileName = ResManager.loadKDString("邀请供应商名单", "SrcInviteSupplierAssEdit_2",
              "scm-src-formplugin", new Object[0]);
          final MainEntityType type = MetadataServiceHelper.getDataEntityType(entityKey);
          // The localized default file name is replaced by the entity's display name plus a
          // 14-digit yyyyMMddHHmmss timestamp whenever metadata for the entity is found.
          if (entityKey != null && null != type) {
              fileName = type.getDisplayName().toString() + DateUtil.date2str(new Date(), "yyyyMMddHHmmss");
          }
          // The composed name plus ".xlsx" is passed as the default text of a resource lookup.
          excelDataEntity.setFileName(ResManager.loadKDString(fileName + ".xlsx",
              "SrcInviteSupplierAssEdit_3", "scm-src-formplugin", new Object[0]));
          excelDataEntity.setEntityKey(entityKey);
          excelDataEntity.setEntryKey("entrysupplier");
          ExcelUtil.setExcelHeader(excelDataEntity, this.getModel());
          this.setEexclBody(excelDataEntity);
          ExcelUtil.exportExcel(view, excelDataEntity);
      } catch (IOException e) {
          this.getView()
              .showMessage(ResManager.loadKDString("导出失败。", "SrcInviteSupplierAssEdit_4", "scm-src-formplugin", new Object[0]));
      }

  }

  private void setEexclBody(final ExcelDataEntity excelDataEntity) throws IOException {
      // 设置表体内容
      final int rowCount = this.getModel().getEntryRowCount("entrysupplier");
      final List<String> columnKeyList = excelDataEntity.getColumnKeyList();
      for (int i = 0; i < rowCount; i++) {
          final List<String> rowData = this.getRowDataByIndex(columnKeyList, i);
          excelDataEntity.createRow(0, i + 1);
          excelDataEntity.setRowValue(0, rowData, i + 1);
      }
  }

  /**
   * Each column value is turned into display text according to its type. A null package becomes
   * the project's package names; basedata becomes the supplier number or package name; zero
   * amounts become blank; booleans become localized yes/no; source becomes its label; anything
   * else is used as is. The method returns null only when a package cell is empty and there is no
   * parent view.
   */
  private List<String> getRowDataByIndex(List<String> columnKeyList, int i) {
      final List<String> rowData = new ArrayList<String>(columnKeyList.size());
      final DynamicObject dyObj = this.getModel().getEntryRowEntity("entrysupplier", i);
      Object val;
      for (final String column : columnKeyList) {
          final Object columnVal = dyObj.get(column);
          val = "";
          // 标段为空时取项目下的标段名称
          if (columnVal == null) {
              if ("package".equals(column)) {
                  final IFormView parentView = this.getView().getParentView();
                  if (parentView == null) {
                      return null;
                  }
                  final String managetype = parentView.getModel().getDataEntity().getString("managetype");
                  // Package names are filled in only for parent management types "1" and "3". Each
                  // name is followed by two spaces, so ["P1","P2"] becomes "P1  P2  ". Other types
                  // leave the cell blank.
                  if ("1".equals(managetype) || "3".equals(managetype)) {
                      final List<String> packageNameList = this.getPackageName();
                      for (int j = 0; j < packageNameList.size(); j++) {
                          val = val + packageNameList.get(j) + "  ";
                      }
                  }
              } else {
                  val = "";
              }
          }
          // 基础资料取编码或名称
          else if (null != columnVal && columnVal instanceof DynamicObject) {
              // Only supplier and package basedata produce text. Any other basedata column keeps
              // the empty default.
              if ("supplier".equals(column)) {
                  val = ((DynamicObject) columnVal).get("number");
              }
              if ("package".equals(column)) {
                  val = ((DynamicObject) columnVal).get("packagename");
              }
          }
          // 金额为零时置空
          else if (columnVal instanceof BigDecimal) {
              if (((BigDecimal) columnVal).compareTo(BigDecimal.ZERO) == 0) {
                  val = "";
              } else {
                  val = columnVal;
              }
          }
          // 布尔值转换
          else if (columnVal instanceof Boolean) {
              if ((Boolean) columnVal) {
                  val = ResManager.loadKDString("是", "SrcInviteSupplierAssEdit_5",
                      "scm-src-formplugin", new Object[0]);
              } else {
                  val = ResManager.loadKDString("否", "SrcInviteSupplierAssEdit_6",
                      "scm-src-formplugin", new Object[0]);
              }
          }
          // 来源字段转换
          else if ("source".equals(column)) {
              // A source of "1" gets the committee label. Every other value, including null, gets
              // the project-added label.
              if ("1".equals(columnVal)) {
                  val = ResManager.loadKDString("来源采委会", "SrcInviteSupplierAssEdit_7",
                      "scm-src-formplugin", new Object[0]);
              } else {
                  val = ResManager.loadKDString("立项新增", "SrcInviteSupplierAssEdit_8",
                      "scm-src-formplugin", new Object[0]);
              }
          } else {
              val = columnVal;
          }
          // String.valueOf is applied to each cell, so every entry in the row list is a string.
          rowData.add(String.valueOf(val));
      }
      return rowData;
  }

  /**
   * Collects the distinct supplier ids from the entrysupplier entry of the parent's scene,
   * skipping rows with no supplier. It returns null when there is no parent, no scene or no scene
   * rows, and the caller treats null and an empty list alike as no restriction.
   */
  private List<Object> getSupListByScene() {
      final IFormView parentView = this.getView().getParentView();
      if (parentView == null) {
          return null;
      }
      final DynamicObject sceneobj = parentView.getModel().getDataEntity().getDynamicObject("scene");
      if (sceneobj == null) {
          return null;
      }
      List<Object> suplist = new ArrayList<>();
      final DynamicObjectCollection rows = sceneobj.getDynamicObjectCollection("entrysupplier");
      if (rows == null || rows.size() == 0) {
          return null;
      }
      suplist = rows.stream().filter((row) -> {
          return row.getDynamicObject("supplier") != null;
      })
                    .map(row -> row.getLong("supplier.id")).distinct().collect(Collectors.toList());
      return suplist;
  }

  @Override
  public void beforeF7Select(BeforeF7SelectEvent evt) {
    String key = evt.getProperty().getName();
    ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
    QFilter qFilter = null;
    switch (key) {
    case "supplier":
        SupplierFilterUtils.addShowAllSupFilter(evt);

        // 若情景中带入供应商，则限制供应商列表展示
        List<Object> suplist = this.getSupListByScene();
        // 列表展示
        if (suplist != null && suplist.size() > 0) {
            // Suppliers are restricted to the scene's list only when the scene actually supplies
            // some. Otherwise the lookup stays unrestricted apart from the other filters.
            qFilter = new QFilter("id", "in", suplist);
            showParameter.getListFilterParameter().setFilter(qFilter);
        }

        SupplierFilterUtils.addShowAllSupFilter(evt);

        // 供应商F7选择信息设置
        final String supplierType = SupplierFilterUtils.inviteSupplierType();
        // A null supplier type means no project-specific filter is applied. A type t selects the
        // filter key src_project_t_filter, evaluated against this bill's projectf7.
        if (null != supplierType) {
            // 直接输入值的供应商必须已经存在
            final Map<String, Object> paramMap = new HashMap<>(1);
            paramMap.put("ismustinput", Boolean.TRUE);
            SupplierFilterUtils.setSupplierF7Filter(evt, this.getModel().getDataEntity()
                    .getDynamicObject("projectf7"), "src_project_" + supplierType + "_" + "filter", paramMap);
        }
        break;

    // 供应商联系人按照关联关系去过滤
    case "supplieruser": 
      // Contacts can only be chosen for a row that already has a supplier. Otherwise the lookup is
      // cancelled with a tip.
      final Object currSupObj = getModel().getValue("supplier", evt.getRow());
      if (null == currSupObj) {
          getView().showTipNotification(ResManager.loadKDString("请先选择供应商。", "SrcInviteSupplierAssEdit_10", "scm-src-formplugin", new Object[0]));
          evt.setCancel(true);
          return;
      }
      // 供应商对应的伙伴
      long bizPartnerId = BizPartnerUtil.getBizPartnerBySupplier(((DynamicObject)currSupObj).getLong("id"));
      // Contacts are matched on the business partner that BizPartnerUtil maps from the row's
      // supplier id, not on the supplier itself.
      qFilter = new QFilter("bizpartner", "=", bizPartnerId);
      showParameter.getListFilterParameter().setFilter(qFilter);
      break;
      
    // 采购清单
    case "purlists":  
        // 本项目生成的采购清单
        QFilter purlistFilter = new QFilter("project", "=", this.getModel().getDataEntity().getLong("projectf7.id"));
        purlistFilter.and("billtype", "=", "1");
        
        // 项目管理方式为 2 时标段必填
        if ("2".equals(this.getModel().getDataEntity().getString("projectf7.managetype"))) {
            Object packageObj = this.getModel().getValue("package", evt.getRow());
            if(null == packageObj) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择标段。", "SrcInviteSupplierAssEdit_12", "scm-src-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            purlistFilter.and("package", "=", Long.valueOf(SrmCommonUtil.getPkValue((DynamicObject)packageObj)));
        }
        
        // 供应商必选
        Object supplierObj = this.getModel().getValue("supplier", evt.getRow());
        // A supplier is required on the row, but it serves only as a precondition and is not added
        // to the filter.
        if (null == supplierObj) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择供应商。", "SrcInviteSupplierAssEdit_10", "scm-src-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        
        // 判断采购清单是否存在，不存在则提示并取消选择
        if (!QueryServiceHelper.exists("src_purlistf7", purlistFilter.toArray())) {
            this.getView().showTipNotification(ResManager.loadKDString("没有符合条件的标的，请先填写通用报价单并保存单据，再进行选择。", "SrcInviteSupplierAssEdit_13", "scm-src-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        
        // - 存在采购范围时：匹配符合条件的采购清单
        Set<Long> purlistIds = MultiBasedataUtils.getBasedataIdSet(this.getModel()
                                                                       .getEntryRowEntity("entrysupplier", evt.getRow()), "purlistscope");

        if (null != purlistIds && purlistIds.size() > 0) {
            // The row's purlistscope ids narrow the choice only when the scope is non-empty. An
            // empty scope leaves every list of the project selectable.
            purlistFilter = purlistFilter.and("id", "in", purlistIds);
        }
        
        showParameter.getListFilterParameter().setFilter(purlistFilter);
        break;
      default :
          break;
    }
  }
  
  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    final IFormView parentView = this.getView().getParentView();
    if (!PdsCommonUtils.isValidBillType(parentView)) {
      return;
    }
    final String entityId = parentView.getEntityId();
    // 采购立项
    if ("src_project".equals(entityId)) {
        // When the project's suppliers come from a source, the advanced toolbar is hidden. The
        // package, supplier, note and confirm fields are also disabled on every row, which is what
        // index -1 means here.
        final boolean isSourceSupplier = parentView.getModel()
            .getDataEntity().getBoolean("issourcesupplier");
        if (isSourceSupplier) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "advcontoolbarap" });
            // 锁定分录的标段、供应商、备注、确认字段
            this.getView().setEnable(Boolean.FALSE, -1, new String[] { "package", "supplier", "note", "isconfirm" });
        }
    }

    // 多标段且按标段维护时隐藏标段字段，非多标段时同样隐藏
    if ("src_invitesupplier".equals(entityId)) {
        // This applies when the parent's entity is src_invitesupplier. Package stays visible only
        // for a multi-package bill that is not maintained by package. Both values are unboxed
        // Booleans.
        final Boolean isMultiPackage = (Boolean) this.getModel().getValue("ismultipackage");
        if (isMultiPackage) {
            final Boolean isByPackage = (Boolean) parentView.getModel().getValue("isbypackage");
            if (isByPackage) {
                this.getView().setVisible(Boolean.FALSE, new String[] { "package" });
            }
        } else {
            // 隐藏标段字段
            this.getView().setVisible(Boolean.FALSE, new String[] { "package" });
        }
    }

    // 设置供应商是否需要回复资质文件字段是否显示
    if (!SrcAptitudeUtils.isSupplierReplyAptitude(parentView.getModel().getDataEntity())) {
        this.getView().setVisible(Boolean.FALSE, new String[] { "ispuraptitude" });
    }
    
    // 回写寻源类别属性值
    DynamicObject sourceClassObj = 
            ExtFilterUtils.getBaseObjFromBillObj(this.getView().getParentView().getModel().getDataEntity(), "sourceclass");
    this.getModel().setValue("sourceclass", sourceClassObj);
    
    // Values set programmatically during binding, such as sourceclass, are reset as unchanged so
    // the form does not count them as user edits.
    this.getModel().setDataChanged(false);
  }
  
  /**
   * 删除无效的分录数据
   *
   * @param billObj 
   */
  private void deleteInvalidRows(final DynamicObject billObj) {
      // Removes entry rows whose supplier is missing or has id 0, unless a supname was typed.
      // Given rows [A, empty, empty with supname "X"], only the second is removed. The grid is
      // refreshed only if something was removed.
      final DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entrysupplier");
      if (rows == null || rows.size() == 0) {
          return;
      }
      boolean isChanged = false;
      final Iterator<DynamicObject> ite = rows.iterator();
      while (ite.hasNext()) {
          final DynamicObject obj = ite.next();
          if (obj.getDynamicObject("supplier") == null || obj.getLong("supplier.id") == 0) {
              if (!StringUtils.isBlank(obj.getString("supname"))) {
                  continue;
              }
              // Rows are removed through the iterator so the collection can be changed while it is
              // being walked.
              ite.remove();
              isChanged = true;
          }
      }
      if (isChanged) {
          this.getView().updateView("entrysupplier");
      }
  }
  
  /**
   * 处理 ispuragent、isfeeagent、ispuraptitude 字段变化，防止联动时重复触发
   * 
   * @param currIndex 发生数据变化的行索引
   * @param isPurAgentField ispuragent 字段标识，可为 null
   * @param isFeeAgentField isfeeagent 字段标识，可为 null
   * @param isPurAptitudeField ispuraptitude 字段标识，可为 null
   */
  private void resetPurAgentValues(int currIndex, String isPurAgentField, String isFeeAgentField, String isPurAptitudeField) {
      // The flag is set before the handler runs and cleared after it returns. Values the handler
      // writes may fire propertyChanged again, and those nested calls do nothing while the flag is
      // true.
      if(!this.isPuragentChange) {
          isPuragentChange = true;
          SupplierUtil.isPuragentChangedHandle(this.getView(), currIndex, isPurAgentField, isFeeAgentField, isPurAptitudeField);
          isPuragentChange = false;
      }
  }
}
