/*
 * Holds one route from the login data, with a selected flag that TicketInfoActivity.setTripDetails
 * uses to choose which trip to display. Fields start as 0, empty strings and false, so a new Trip
 * returns no nulls until a setter stores one.
 */
package gr.lanlaza.atticabtscheckin;

public class Trip {

    private int sceId = 0;
    private String phaCode = "";
    private String phaDescr = "";
    private String sepDate = "";
    private String sceDescr = "";
    private String ObjDescr = "";
    /**
     * When more than one trip is selected, setTripDetails shows the last one it iterates over.
     */
    private boolean selected = false;

    public int getSceId() {
        return sceId;
    }

    public void setSceId(int sceId) {
        this.sceId = sceId;
    }

    public String getPhaCode() {
        return phaCode;
    }

    public void setPhaCode(String phaCode) {
        this.phaCode = phaCode;
    }

    public String getPhaDescr() {
        return phaDescr;
    }

    public void setPhaDescr(String phaDescr) {
        this.phaDescr = phaDescr;
    }

    public String getSepDate() {
        return sepDate;
    }

    public void setSepDate(String sepDate) {
        this.sepDate = sepDate;
    }

    public String getSceDescr() {
        return sceDescr;
    }

    public void setSceDescr(String sceDescr) {
        this.sceDescr = sceDescr;
    }

    public String getObjDescr() {
        return ObjDescr;
    }

    public void setObjDescr(String objDescr) {
        ObjDescr = objDescr;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Lists every field for logging, with string values in single quotes.
     */
    @Override
    public String toString() {
        return "Trip{" +
                "sceId=" + sceId +
                ", phaCode='" + phaCode + '\'' +
                ", phaDescr='" + phaDescr + '\'' +
                ", sepDate='" + sepDate + '\'' +
                ", sceDescr='" + sceDescr + '\'' +
                ", ObjDescr='" + ObjDescr + '\'' +
                ", selected=" + selected +
                '}';
    }
}
