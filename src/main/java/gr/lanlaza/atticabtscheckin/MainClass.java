/*
 * Gson fills the non-transient fields from settings.json once, and every activity then shares this
 * one instance through CHECKIN.getMain. The transient fields are session state that Gson neither
 * reads nor writes. Activities store the chosen Trip and the time of the last good check-in there,
 * so both survive moving between screens but not a new process. isNetworkAvailable gates calls on
 * a connected network, and createProgressDialog builds a spinner the user cannot dismiss.
 */
package gr.lanlaza.atticabtscheckin;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;

import java.util.Map;

/**
 * Settings read from res/raw/settings.json, plus the session state the screens share: the
 * selected route and the time of the last successful check-in.
 */
public class MainClass {

    private Map<String, String> appStrings;
    private String URL;
    private String NAMESPACE;
    private String SOAP_CHECKIN_ACTION;
    private int barcodemaxlength;
    private int hourInterval;
    private LoginData loginData;

    /**
     * transient keeps these fields out of Gson, so a settings key with the same name can never
     * overwrite them.
     */
    private transient Trip selectedTrip;
    /**
     * 0 means no check-in yet; CheckinTest shows it stays 0 after a failed check-in.
     */
    private transient long lastCheckinMillis = 0;
    private transient Gson gs = new Gson();

    public Map<String, String> getAppStrings() {
        return appStrings;
    }

    public String getURL() {
        return URL;
    }

    public String getNAMESPACE() {
        return NAMESPACE;
    }

    public String getSOAP_CHECKIN_ACTION() {
        return SOAP_CHECKIN_ACTION;
    }

    public int getBarcodemaxlength() {
        return barcodemaxlength;
    }

    public int getHourInterval() {
        return hourInterval;
    }

    public LoginData getLoginData() {
        return loginData;
    }

    public Trip getSelectedTrip() {
        return selectedTrip;
    }

    public void setSelectedTrip(Trip selectedTrip) {
        this.selectedTrip = selectedTrip;
    }

    public long getLastCheckinMillis() {
        return lastCheckinMillis;
    }

    public void setLastCheckinMillis(long lastCheckinMillis) {
        this.lastCheckinMillis = lastCheckinMillis;
    }

    public Gson getGs() {
        return gs;
    }

    /**
     * Returns false both when there is no active network at all (getActiveNetworkInfo gives null)
     * and when one exists but is not connected.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The dialog is not cancelable, so Back cannot dismiss it and the caller must dismiss it
     * itself.
     */
    public static ProgressDialog createProgressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setIndeterminate(true);
        return dialog;
    }
}
