/*
 * Fills defaults for a rule component form opened inside a parent bill, usually a "src_project"
 * bill. Before binding, if the parent is still being created, it caches this page's id and sets
 * ratio_biz, vietype, tendency, currency, scheme, isregioncontrol and system parameters. It also
 * unbinds fields that other template components own. Later edits refresh the tendency combo and
 * scheme, switch whether planopendate is required, and reject past open dates. The scheme lookup
 * is filtered and sorted.
 */
package kd.scm.src.formplugin.comp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.carryvalue.PdsCarryValueFacade;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsCompConfigUtil;
import kd.scm.pds.common.util.SrcCurrencyUtil;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.patternfilter.PatternFilterUtils;
import kd.scm.src.common.util.SrcAppCache;
import kd.scm.src.formplugin.edit.SrcSetTendencyTypeCombo;

public class SrcVieRuleEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

  /**
   * Cache key under which this page's id is stored for the parent view.
   */
  private static final String VIE_RULE_PAGE_ID = "vierulepageid";

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // The scheme control may be absent from the layout, so the listener is only attached when it
    // exists.
    BasedataEdit scheme = this.getView().getControl("scheme");
    if (scheme != null) {
      scheme.addBeforeF7SelectListener(this);
    }
  }

  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
    IFormView parentView = this.getView().getParentView();
    if (!PdsCommonUtils.isValidBillType(parentView)) {
      return;
    }
    DynamicObject obj = parentView.getModel().getDataEntity();
    String billStatus = obj.getString("billstatus");
    // A null billstatus counts as a new bill and goes on to the defaulting below.
    if (null != billStatus && !BillStatusEnum.SAVE.getVal().equals(billStatus)) {
      // 非新建状态时，不可编辑
      return;
    }
    // 按父单据缓存当前页面编号
    SrcAppCache.put(SrcVieRuleEdit.VIE_RULE_PAGE_ID, this.getView().getPageId(), parentView);
    // The parent's srctype id selects the flow config that answers both the ismanualscoretask and
    // isregioncontrol lookups.
    long sourceFlowId = SrmCommonUtil.getPkValue(this.getView().getParentView().getModel()
        .getDataEntity().getDynamicObject("srctype"));

    boolean isManualScoreTask = ExtParameterUtils.convertToBoolen(
        ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId,
            "ismanualscoretask", false, SrmCommonUtil.getPkValue(this.getView().getParentView()
                .getModel().getDataEntity())));
    // ratio_biz becomes 100 only when it is zero and the flow does not use a manual score task. A
    // nonzero value is kept.
    if (!isManualScoreTask
        && this.getModel().getDataEntity().getBigDecimal("ratio_biz").compareTo(BigDecimal.ZERO) == 0) {
      this.getModel().setValue("ratio_biz", 100);
    }
    getModel().getDataEntity().getString("vietype");

    // For project parents, vietype is reset on every bind: "B" when the parent's source type is an
    // electronic-auction type, "A" otherwise.
    if (Objects.equals(parentView.getEntityId(), "src_project")) {
      String srcType = parentView.getModel().getDataEntity().getString("sourcetype.number");
      if (SourceTypeEnums.getValues(SourceTypeEnums.ELECTRONIC_AUCTION.getValue()).contains(srcType)) {
        getModel().setValue("vietype", "B");
      } else {
        getModel().setValue("vietype", "A");
      }
    }
    // 来源于标段管理，并且启用种类标段基础
    if ("src_project".equals(parentView.getEntityId())) {
      List<String> compKey = TemplateUtil
          .getCompKeyListByTplEntry(this.getView().getParentView().getModel().getDataEntity(true), false);
      // With the src_project_base component in the template, the tendency and taxtype controls are
      // unbound and hidden. Otherwise, a blank tendency is taken from the parent's srctype, or set
      // to "3" if that is blank too.
      if (compKey.contains("src_project_base")) {
        FieldEdit tendency = this.getView().getControl("tendency");
        tendency.setFieldKey(null);
        tendency.setVisible("visible", false);
        FieldEdit taxType = this.getView().getControl("taxtype");
        taxType.setFieldKey(null);
        taxType.setVisible("visible", false);
      } else {
        //来源于标段管理,招标方式是否从父级获取
        String tendency = this.getModel().getDataEntity().getString("tendency");
        if (null == tendency || "".equals(tendency.trim())) {
          tendency =
              this.getView().getParentView().getModel().getDataEntity().getString("srctype.tendency");
          if (!StringUtils.isBlank(tendency)) {
            this.getModel().setValue("tendency", tendency);
          } else {
            this.getModel().setValue("tendency", "3");
          }
        }
      }
    }
    // 新增时设置默认的币别
    this.setCurrency();
    // 设置默认方案
    PatternFilterUtils.setSchemeDefaultValue(this.getView());
    String isRegionControl = this.getModel().getDataEntity().getString("isregioncontrol");
    // Only a blank value is filled: "1" when the flow config's isregioncontrol flag is true, "2"
    // otherwise.
    if (null == isRegionControl || "".equals(isRegionControl.trim())) {
      if (ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById(
          "pds_flowconfig", sourceFlowId, "isregioncontrol", false,
          SrmCommonUtil.getPkValue(this.getView().getParentView().getModel().getDataEntity())))) {
        this.getModel().setValue("isregioncontrol", "1");
      } else {
        this.getModel().setValue("isregioncontrol", "2");
      }
    }
    // After a template change on a project parent, srctype values are carried into this component
    // alone.
    if (PdsCompConfigUtil.parentIsProject(getView()) && PdsCompConfigUtil.isTemplateChanged(getView())) {
      List<String> defaultCompKeyList = new ArrayList<>(1);
      defaultCompKeyList.add(this.getView().getEntityId());
      PdsCarryValueFacade.carryValueToComponent(this.getView().getParentView(), "srctype",
          defaultCompKeyList);
    }

    // Field unbinding and system parameters come last, after all defaults above have been written.
    setFieldKey();
    setSysVieParam();
  }

  /**
   * Unbinds scheme and winerqty when the parent template holds src_project_rule, and ratio_biz
   * when it holds src_bidopen_config. Unbound fields are no longer tied to this form's data.
   */
  private void setFieldKey() {
    IFormView parentView = this.getView().getParentView();
    if (Objects.isNull(parentView)) {
      return;
    }
    if (!Objects.equals("src_project", parentView.getEntityId())) {
      return;
    }
    List<String> compKeys =
        TemplateUtil.getCompKeyList(this.getView().getParentView().getModel().getDataEntity(true));
    if (compKeys.contains("src_project_rule")) {
      FieldEdit scheme = (FieldEdit) this.getControl("scheme");
      scheme.setFieldKey(null);
      FieldEdit winerQty = (FieldEdit) this.getControl("winerqty");
      winerQty.setFieldKey(null);
    }
    if (compKeys.contains("src_bidopen_config")) {
      FieldEdit ratio_biz = (FieldEdit) this.getControl("ratio_biz");
      ratio_biz.setFieldKey(null);
    }

  }

  /**
   * 在新增页面设置币别
   */
  private void setCurrency() {
    IFormView parentView = this.getView().getParentView();
    if (Objects.isNull(parentView)) {
      return;
    }
    // Currency is filled only when it is empty and the parent has an org_tmp. It takes that org's
    // base currency.
    if (parentView.getEntityId().equals("src_project")) {
      DynamicObject currencyObject = this.getModel().getDataEntity().getDynamicObject("currency");
      DynamicObject orgObj = parentView.getModel().getDataEntity().getDynamicObject("org_tmp");
      if (Objects.isNull(currencyObject) && Objects.nonNull(orgObj)) {
        this.getModel().setValue("currency", SrcCurrencyUtil.getBaseCurrIdByOrg(orgObj.getPkValue()));
      }
    }
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    // Only the first entry of the change set supplies the new value.
    Object newValue = e.getChangeSet()[0].getNewValue();
    switch (e.getProperty().getName()) {
      case "vietype":
        // 设置组件的招标方式
        this.setTendencyTypeCombo(this.getView());
        // 联动方案默认值
        PatternFilterUtils.setSchemeDefaultValue(this.getView());
        break;
      case "autoconfirm":
        this.setOpenDateMustInput();
        break;
      case "planopendate":
        // A cleared date needs no check.
        if (Objects.isNull(newValue)) {
          return;
        }
        Date openDate = (Date) newValue;
        Date nowDate = TimeServiceHelper.now();
        // A time equal to now passes. An earlier time is cleared and the user is told both times.
        // Clearing it re-enters this case, which stops at the null check.
        if (nowDate.after(openDate)) {
          this.getModel().setValue("planopendate", null);
          this.getView().showMessage(String.format(ResManager.loadKDString("预计竞价开始时间(%1$s)应大于当前时间(%2$s)。",
              "SrcVieRuleEdit_9", "scm-src-formplugin", new Object[0]), DateUtil.getFormatEndDate(openDate),
              DateUtil.getFormatEndDate(nowDate)));
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void beforeF7Select(BeforeF7SelectEvent evt) {
    String key = evt.getProperty().getName();
    switch (key) {
      case "scheme":
        // Without a filter, the lookup opens unfiltered with its default order.
        QFilter qfilter = PatternFilterUtils.getSchemeFilter(this.getView());
        if (qfilter == null) {
          return;
        }
        ListShowParameter schemeFormShowParameter = (ListShowParameter) evt.getFormShowParameter();
        schemeFormShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        // Best field matches come first, then ascending priority, then the most recently modified.
        String orderBy = "matchfield desc,priority,modifytime desc";
        schemeFormShowParameter.getListFilterParameter().setOrderBy(orderBy);
        break;
      default:
        break;
    }
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    // Called after binding so that the loaded autoconfirm value decides whether planopendate is
    // required. The autoconfirm case in propertyChanged keeps it in step afterwards.
    this.setOpenDateMustInput();
  }

  /**
   * 自动确认则为必录
   */
  private void setOpenDateMustInput() {
    DateTimeEdit planOpenDate = (DateTimeEdit) this.getControl("planopendate");
    // The mandatory flag is on when autoconfirm is ticked and off when it is unticked.
    if ((Boolean) this.getModel().getValue("autoconfirm")) {
      planOpenDate.setMustInput(true);
    } else {
      planOpenDate.setMustInput(false);
    }
  }

  /**
   * 设置系统参数
   */
  private void setSysVieParam() {
    // Only project parents get these defaults. vie_purlist and submittype are filled from the same
    // system parameter object, and only when blank.
    IFormView parentView = this.getView().getParentView();
    if (Objects.isNull(parentView)) {
      return;
    }
    if (parentView.getEntityId().equals("src_project")) {
      Object vie_purlist = this.getModel().getDataEntity().get("vie_purlist");
      if (StringUtils.isBlank(vie_purlist)) {
        this.getModel().setValue("vie_purlist",
            ParamUtil.getParamObj("0DUM2+6E41IA", "vie_purlist"));
      }
      Object submittype = this.getModel().getDataEntity().get("submittype");
      if (StringUtils.isBlank(submittype)) {
        this.getModel().setValue("submittype",
            ParamUtil.getParamObj("0DUM2+6E41IA", "submittype"));
      }
    }

  }

  /**
   * 设置招标方式
   */
  private void setTendencyTypeCombo(IFormView view) {
    // Runs the extension plugin registered under SrcSetTendencyTypeCombo's simple class name
    // against the given view.
    ExtPluginContext context = new ExtPluginContext();
    context.setView(view);
    ExtPluginFactory.executeExtplugin(SrcSetTendencyTypeCombo.class.getSimpleName(), context, true);
  }
}
