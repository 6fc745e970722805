/*
 * Carries one check-in result between screens as a Parcelable. writeToParcel writes status,
 * message and the serialized TicketInfo, and the Parcel constructor reads them back in that same
 * order. Status and message start as empty strings; ticketInfo may be null.
 */
package gr.lanlaza.atticabtscheckin;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The check-in service's answer: status ("1" is success), message and the ticket's details.
 * Travels to TicketInfoActivity as the "ticketinfo" extra.
 */
public class ResponseData implements Parcelable {

    private String status = "";
    private String message = "";
    private TicketInfo ticketInfo;

    public ResponseData() {
    }

    /**
     * Must read in exactly the order writeToParcel writes; swapping two string reads would put the
     * message into status.
     */
    protected ResponseData(Parcel in) {
        status = in.readString();
        message = in.readString();
        // Gives null when null was written, as after empty().
        ticketInfo = (TicketInfo) in.readSerializable();
    }

    public static final Creator<ResponseData> CREATOR = new Creator<ResponseData>() {
        @Override
        public ResponseData createFromParcel(Parcel in) {
            return new ResponseData(in);
        }

        @Override
        public ResponseData[] newArray(int size) {
            return new ResponseData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);
        dest.writeString(message);
        // TicketInfo travels by Java serialization, so it and every one of its fields must stay
        // Serializable.
        dest.writeSerializable(ticketInfo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Clears the previous answer; status and message become "" so callers never compare null.
     */
    public void empty() {
        status = "";
        message = "";
        ticketInfo = null;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public TicketInfo getTicketInfo() {
        return ticketInfo;
    }

    public void setTicketInfo(TicketInfo ticketInfo) {
        this.ticketInfo = ticketInfo;
    }

    @Override
    public String toString() {
        return "ResponseData{" +
                "status='" + status + '\'' +
                ", message='" + message + '\'' +
                ", ticketInfo=" + ticketInfo +
                '}';
    }
}
