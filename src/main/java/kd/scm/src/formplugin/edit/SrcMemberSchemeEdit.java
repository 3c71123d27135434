package kd.scm.src.formplugin.edit;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.scm.src.common.util.SrcUsualUserUtils;

public class SrcMemberSchemeEdit extends AbstractBillPlugIn {


    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);

        switch (evt.getProperty().getName()) {
            // Choosing a bidder fills that row's user details. The row index comes from the first
            // change only.
            case "bidder":
                SrcUsualUserUtils.getUserInfo(getView(), evt.getChangeSet()[0].getRowIndex());
                break;

            default:
                break;
        }
    }

}
