/*
 * Bill plug-in that reacts only to a "bidder" change, passing the view and each changed row index
 * to SrcUsualUserUtils.getUserInfo. All other fields are left to the base class handling called
 * first.
 */
package kd.scm.src.formplugin.edit;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.scm.src.common.util.SrcUsualUserUtils;

public class SrcMemberSchemeEdit extends AbstractBillPlugIn {


    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);

        switch (evt.getProperty().getName()) {
            // Choosing a bidder fills the user details of every changed row.
            case "bidder":
                for (int i = 0; i < evt.getChangeSet().length; i++) {
                    SrcUsualUserUtils.getUserInfo(getView(), evt.getChangeSet()[i].getRowIndex());
                }
                break;

            default:
                break;
        }
    }

}
