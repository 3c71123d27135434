package kd.scm.src.example;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.scm.src.formplugin.edit.SrcBidDocAssClearRowEdit;

/**
 * The start: does the host's part for one bid document. It seeds a document whose attachment entry
 * has three rows, one with neither a file type nor an attachment, opens it with
 * SrcBidDocAssClearRowEdit, submits it and prints the rows that are left.
 */
public class ClearEmptyRowsExample {

    public static void main(String[] args) {
        DynamicObject doc = BusinessDataServiceHelper.newDynamicObject("src_biddoc");
        doc.set("billno", "BD-001");
        DynamicObjectCollection rows = doc.getDynamicObjectCollection("entryentity");
        addRow(rows, "1", "");
        addRow(rows, "", "");
        addRow(rows, "", "tender.pdf");
        SaveServiceHelper.save(new DynamicObject[] {doc});

        BillView view = Host.openBill("src_biddoc", doc.getPkValue(), new SrcBidDocAssClearRowEdit());
        view.invokeOperation("submit");

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(doc.getPkValue(), "src_biddoc");
        DynamicObjectCollection left = stored.getDynamicObjectCollection("entryentity");
        System.out.println(stored.getString("billno") + " submitted (status " + stored.getString("billstatus")
                + "), attachment rows left: " + left.size());
        for (DynamicObject row : left) {
            System.out.println("  row " + row.getInt("seq") + ": packfiletype=" + row.getString("packfiletype")
                    + ", bidattach=" + row.getString("bidattach"));
        }
    }

    private static void addRow(DynamicObjectCollection rows, String packFileType, String bidAttach) {
        DynamicObject row = rows.addNew();
        row.set("packfiletype", packFileType);
        row.set("bidattach", bidAttach);
    }
}
