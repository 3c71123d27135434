/*
 * Drives a plan form whose rounds entry "entryentity2" holds one row per bidding round. Before
 * binding, an extension plugin fills the tendency dropdown. Adding a round copies its values from
 * the header for the first row or from the row above for later rows. It then sets the round
 * numbers and starts the row in status "A". Rows whose status is not "A" cannot be deleted, and
 * edits to the first row are mirrored into the header while the header's bidstatus is "A" or "B".
 */
package kd.scm.src.formplugin.comp;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.vie.PdsVieHelper;
import kd.scm.src.formplugin.edit.SrcSetTendencyTypeCombo;

public class SrcViePlanEdit extends AbstractBillPlugIn {
  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
    //设置招标方式下拉框
    setTendencyTypeCombo(this.getView());
  }

  @Override
  public void afterAddRow(AfterAddRowEventArgs evt) {
    // Rows added to any other entry keep their defaults.
    if (!evt.getEntryProp().getName().equals("entryentity2")) {
      return;
    }
    // The field writes up to endInit run in init mode, so the new row is refreshed explicitly by
    // updateView at the end.
    this.getModel().beginInit();
    // The count already includes the new row, so its index is count - 1 and the row above it is
    // count - 2.
    int count = this.getModel().getEntryRowCount("entryentity2");
    DynamicObject row = evt.getRowDataEntities()[0].getDataEntity();
    // When the new row is the only one (count 1, index 0), the header bill is the source and "2"
    // and "turns" are passed to the copy helper. Later rows copy the previous row but clear
    // turnsopendate2.
    if (count == 1) {
      List<String> properties = DynamicObjectUtil.getDynamicAllProperties(this.getModel()
          .getDataEntity());
      PdsCommonUtils.copyDynamicObjectValue(this.getModel().getDataEntity(), row, properties,
          new HashSet<>(), count - 1, "2", "turns", "", "");
    } else {
      DynamicObject preRow = this.getModel().getEntryRowEntity("entryentity2", count - 2);
      List<String> properties = DynamicObjectUtil.getDynamicAllProperties(preRow);
      PdsCommonUtils.copyDynamicObjectValue(preRow, row, properties, new HashSet<>(), count - 1, "", "",
          "", "");
      row.set("turnsopendate2", null);
    }

    // turns2 takes the turns value of this bill's last negotiation record, or "1" when there is
    // none.
    DynamicObject turnsObj = PdsVieHelper.getLastNegTurnsObj(SrmCommonUtil.getPkValue(this.getModel()
        .getDataEntity()));
    if (null == turnsObj) {
      row.set("turns2", "1");
    } else {
      row.set("turns2", turnsObj.getString("turns"));
    }
    // The copied vieturns2 is incremented and stored as text, e.g. a row above with 2 gives "3".
    String vieturns = String.valueOf(row.getInt("vieturns2") + 1);
    row.set("vieturns2", vieturns);
    // Status "A" is the only status that beforeDeleteRow lets through.
    row.set("turnsbidstatus2", "A");
    this.getModel().endInit();
    this.getView().updateView("entryentity2", count - 1);
  }

  @Override
  public void beforeDeleteRow(BeforeDeleteRowEventArgs evt) {
    super.beforeDeleteRow(evt);
    if (!evt.getEntryProp().getName().equals("entryentity2")) {
      return;
    }
    // Every selected row is checked before deciding. One blocked row cancels the whole delete.
    int[] rowIndexs = evt.getRowIndexs();
    final StringBuilder sb = new StringBuilder();
    String bidStatus = "";
    for (final int index : rowIndexs) {
      // 设置默认的为未开始
      bidStatus = PdsCommonUtils
          .object2String(this.getModel().getValue("turnsbidstatus2", index), "A");
      if (!"A".equals(bidStatus)) {
        // Blocked rows are listed by 1-based number and separated by tabs, e.g. indexes 0 and 2
        // give "第 1 行\t第 3 行\t".
        sb.append(ResManager.loadKDString("第 ", "SrcViePlanEdit_4", "scm-src-formplugin", new Object[0]))
            .append(index + 1)
            .append(ResManager.loadKDString(" 行", "SrcViePlanEdit_5", "scm-src-formplugin", new Object[0]))
            .append("\t");
      }
    }

    if (sb.length() > 0) {
      this.getView().showMessage(
          ResManager.loadKDString("请勿删除已执行或已关闭的分录。", "SrcViePlanEdit_6", "scm-src-formplugin", new Object[0]),
          sb.toString(), MessageTypes.Default);
      evt.setCancel(true);
    }
  }

  @Override
  public void propertyChanged(PropertyChangedArgs args) {
    super.propertyChanged(args);
    // Header field changes are ignored here; all changes of one event share the field.
    if (!"entryentity2".equals(args.getChangeSet()[0].getDataEntity().getDataEntityType()
        .getName())) {
      return;
    }
    //竞价状态为撤销以及未开始状态时，竞价开始时间可以联动
    String bidStatus = this.getModel().getDataEntity().getString("bidstatus");
    if (!"A".equals(bidStatus) && !"B".equals(bidStatus)) {
      return;
    }
    // Only edits to the first round (index 0) are copied to the header; other rows are skipped.
    for (int i = 0; i < args.getChangeSet().length; i++) {
      int index = args.getChangeSet()[i].getRowIndex();
      if (index != 0) {
        continue;
      }

      // The header field name is derived by removing "turns" and dropping the last character, e.g.
      // "turnsopendate2" becomes "opendate2" and then "opendate". Nothing is copied if the header
      // has no such property.
      String turnsField = args.getProperty().getName();
      String ruleField = turnsField.replace("turns", "");
      ruleField = ruleField.substring(0, ruleField.length() - 1);
      if (null != this.getModel().getDataEntityType().getProperty(ruleField)) {

        DynamicObject row = this.getModel().getEntryRowEntity("entryentity2", index);
        this.getModel().beginInit();
        this.getModel().setValue(ruleField, row.get(turnsField));
        // The first round's open date also sets planopendate.
        if ("turnsopendate2".equals(turnsField)) {
          this.getModel().setValue("planopendate", row.get(turnsField));
        }
        this.getModel().endInit();
        this.getView().updateView(ruleField);
        this.getView().updateView("planopendate");
      }
    }
  }

  /**
   * 设置招标方式下拉框
   */
  private void setTendencyTypeCombo(IFormView view) {
    ExtPluginContext context = new ExtPluginContext();
    context.setView(view);
    ExtPluginFactory.executeExtplugin(SrcSetTendencyTypeCombo.class.getSimpleName(), context, true);
  }
}
