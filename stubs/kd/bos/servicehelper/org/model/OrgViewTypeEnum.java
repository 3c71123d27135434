/* Stand-in of the host platform: the org views (the purchase view, ...). */
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {
    IS_PURCHASE("02");

    private final String viewType;

    OrgViewTypeEnum(String viewType) {
        this.viewType = viewType;
    }

    public String getViewType() {
        return viewType;
    }
}
