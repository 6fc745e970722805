/*
 * Shows the result of one ticket scan and lets the operator retry the check-in for that ticket.
 * onCreate reads a ResponseData and the scanned barcode from the launching Intent. It translates
 * the labels through the shared MainClass string table and fills the views. Tapping the check-in
 * control runs forcecallTicketInfoWS, which checks the session age and the network, then calls the
 * SOAP check-in service on a background thread through forcecallCheckinWS. That call writes the
 * reply into the same resp object the UI thread later reads to colour the status bar and play a
 * tone.
 */
package gr.lanlaza.atticabtscheckin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class TicketInfoActivity extends AppCompatActivity {

    /**
     * Application-wide state taken from CHECKIN in onCreate. It supplies translated strings, login
     * data, the selected trip, service endpoints and the last check-in time.
     */
    MainClass main;
    /**
     * Progress dialog shown while the check-in call runs; it is created in onPreExecute and
     * cleared through progressDialogNull once dismissed.
     */
    ProgressDialog pd;
    ToneGenerator toneG;
    private String noNetworkFoundStr;
    private String unexpectedErrorFoundStr;
    /**
     * Ticket result shared between threads: forcecallCheckinWS writes it from the background task,
     * while onPostExecute, createSuccessSound and fillData read it on the UI thread.
     */
    ResponseData resp;
    /**
     * Ticket number from the "lastrequest" extra; it is sent as pTicketno on every retried
     * check-in.
     */
    private String lastBarcode = "";

    String time_limit_exceededStr;
    String restartappStr;
    String okStr;

    ImageView backImage;
    TextView backImageText;
    ImageView checkinImage;
    TextView checkinImageText;
    TextView statusText;

    LinearLayout covid19section;
    ImageView covid19StatusImage;
    TextView covid19InfoText;
    TextView aneksmartView;
    LinearLayout aneksmartsection;
    TextView checkinPort;
    TextView routeDetails;

    TextView surnameLabel;
    TextView firstnameLabel;
    TextView ticketNoLabel;
    TextView carNoLabel;
    TextView genderLabel;
    TextView ageCategoryLabel;
    TextView nationalityLabel;
    TextView discountLabel;
    TextView statusLabel;

    TextView surnameView;
    TextView firstnameView;
    TextView ticketNoView;
    TextView carNoView;
    TextView genderView;
    TextView ageCategoryView;
    TextView nationalityView;
    TextView discountView;
    TextView statusView;

    String successStr;
    String errorMessStr;
    String successMessStr;
    String closeStr;
    String moreInfoStr;

    /**
     * Prefix for the port line built in setTripDetails, giving text of the form "<checkin_port> :
     * <port description>".
     */
    String checkinPortStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, or the request is rejected.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ticket_info);
        // Every later step reads strings or session data from main, so it is fetched first.
        main = ((CHECKIN) getApplication()).getMain();

        // Label views are looked up here, before translateFields, because that method sets their
        // text; the value views are looked up later in initComponents.
        surnameLabel = findViewById(R.id.surnameLabel);
        firstnameLabel = findViewById(R.id.firstnameLabel);
        ticketNoLabel = findViewById(R.id.ticketNoLabel);
        carNoLabel = findViewById(R.id.carNoLabel);
        genderLabel = findViewById(R.id.genderLabel);
        ageCategoryLabel = findViewById(R.id.ageCategoryLabel);
        nationalityLabel = findViewById(R.id.nationalityLabel);
        discountLabel = findViewById(R.id.discountLabel);
        statusLabel = findViewById(R.id.statusLabel);

        translateFields();

        // The check-in beeps play on the alarm stream at full volume.
        toneG = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);

        // initListeners attaches handlers to views that initComponents looks up, so this order
        // must hold.
        initComponents();
        initListeners();
        Intent intent = getIntent();
        // resp and lastBarcode come only from the Intent, and fillData below draws on both.
        resp = intent.getParcelableExtra("ticketinfo");
        lastBarcode = intent.getExtras().getString("lastrequest");
        fillData();
    }

    @Override
    protected void onDestroy() {
        // the native tone generator goes with the screen that made it
        toneG.release();
        super.onDestroy();
    }

    /**
     * Copies translated text from main's string table by fixed keys. The message strings are kept
     * in fields for later dialogs, and the nine label captions are set directly.
     */
    public void translateFields(){
        successStr = main.getAppStrings().get("checkinsuccess");
        errorMessStr = main.getAppStrings().get("error");
        successMessStr = main.getAppStrings().get("success");
        closeStr = main.getAppStrings().get("close");
        moreInfoStr = main.getAppStrings().get("more_info");
        okStr = main.getAppStrings().get("ok");
        time_limit_exceededStr = main.getAppStrings().get("time_limit_exceeded");
        restartappStr = main.getAppStrings().get("restart_app");
        noNetworkFoundStr = main.getAppStrings().get("no_network_found");
        unexpectedErrorFoundStr = main.getAppStrings().get("unexpected_error");
        checkinPortStr = main.getAppStrings().get("checkin_port");

        surnameLabel.setText(main.getAppStrings().get("surname"));
        firstnameLabel.setText(main.getAppStrings().get("firstname"));
        ticketNoLabel.setText(main.getAppStrings().get("ticketno"));
        carNoLabel.setText(main.getAppStrings().get("carlabel"));
        genderLabel.setText(main.getAppStrings().get("gender"));
        ageCategoryLabel.setText(main.getAppStrings().get("agecategory"));
        nationalityLabel.setText(main.getAppStrings().get("nationality"));
        discountLabel.setText(main.getAppStrings().get("discount"));
        statusLabel.setText(main.getAppStrings().get("status"));

    }

    /**
     * Both back controls call the superclass back handling directly, and both check-in controls
     * start the same retry, so each image and its caption act as one button.
     */
    public void initListeners(){
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TicketInfoActivity.super.onBackPressed();
            }
        });

        backImageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TicketInfoActivity.super.onBackPressed();
            }
        });

        checkinImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forcecallTicketInfoWS();
            }
        });

        checkinImageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forcecallTicketInfoWS();
            }
        });
    }

    /**
     * Reports whether the last successful check-in is older than the allowed window. A stored time
     * of 0 means no check-in yet, so the session never expires then. With an hour interval of 2
     * the limit is 2 × 3,600,000 = 7,200,000 ms: a check-in 7,200,001 ms ago counts as expired,
     * while one exactly 7,200,000 ms ago does not.
     */
    public boolean sessionExpired(){
        if(main.getLastCheckinMillis() == 0) return false;
        long millis = System.currentTimeMillis();
        if(millis - main.getLastCheckinMillis() > main.getHourInterval() * DateUtils.HOUR_IN_MILLIS) return true;
        else return false;
    }

    /**
     * Turns a value into an int through its string form. Null and empty both give 0, and so does
     * text that is not a plain integer, such as "12a".
     */
    public int getInt(Object obj){
        if(getValue(obj).equals("")) return 0;
        try {
            return Integer.parseInt(getValue(obj));
        } catch( NumberFormatException e ) {
            return 0;
        }
    }

    /**
     * Runs on the AsyncTask worker thread, so it must not touch views. It sends a SOAP 1.1
     * docheckinElement request with five fields, then copies status, message and parsed ticket
     * data from the reply into resp.
     */
    public void forcecallCheckinWS(){
        try {
            String methodName = "docheckinElement";
            final SoapObject request = new SoapObject(main.getNAMESPACE(), methodName);

            PropertyInfo prop1 = new PropertyInfo();
            prop1.setName("pBtuid");
            prop1.setNamespace(main.getNAMESPACE());
            prop1.setType(Integer.class);
            prop1.setValue(getInt(main.getLoginData().getBtuId()));
            request.addProperty(prop1);

            PropertyInfo prop2 = new PropertyInfo();
            prop2.setName("pSceid");
            prop2.setNamespace(main.getNAMESPACE());
            prop2.setType(Integer.class);
            // With no selected trip, the schedule id defaults to 1 and the port code below
            // defaults to an empty string.
            prop2.setValue(main.getSelectedTrip() == null ? 1 : getInt(main.getSelectedTrip().getSceId()));
            request.addProperty(prop2);

            PropertyInfo prop3 = new PropertyInfo();
            prop3.setName("pPhacode");
            prop3.setNamespace(main.getNAMESPACE());
            prop3.setType(String.class);
            prop3.setValue(main.getSelectedTrip() == null ? "" : main.getSelectedTrip().getPhaCode());
            request.addProperty(prop3);

            PropertyInfo prop4 = new PropertyInfo();
            prop4.setName("pTicketno");
            prop4.setNamespace(main.getNAMESPACE());
            prop4.setType(String.class);
            prop4.setValue(lastBarcode);
            request.addProperty(prop4);

            PropertyInfo prop5 = new PropertyInfo();
            prop5.setName("pCheckinstatus");
            prop5.setNamespace(main.getNAMESPACE());
            prop5.setType(Integer.class);
            // The check-in status sent is always 1.
            prop5.setValue(1);
            request.addProperty(prop5);

            final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            // Non-.NET SOAP encoding with implicit types.
            envelope.dotNet = false;
            envelope.implicitTypes = true;

            envelope.setAddAdornments(false);
            envelope.setOutputSoapObject(request);
            final HttpTransportSE androidHttpTransport = new HttpTransportSE(main.getURL());
            androidHttpTransport.debug = true;
            androidHttpTransport.call(main.getSOAP_CHECKIN_ACTION(), envelope);
            Log.i("webservice",  "webservice checkin executed");
            // A reply that is not a SoapObject throws ClassCastException here and is handled by
            // the catch block.
            SoapObject response = (SoapObject)envelope.getResponse();
            Log.i("webservice",  "webservice checkin response = " + response);
            if(response != null) {
                Log.i("webservice",  "webservice checkin response found");
                if(response.getProperty("status") != null){
                    Log.i("webservice",  "webservice checkin response found 1");
                    resp.setStatus(response.getProperty("status").toString());
                }
                if(response.getProperty("message") != null){
                    Log.i("webservice",  "webservice checkin response found 2");
                    resp.setMessage(response.getProperty("message").toString());
                }
                // The data property is text that main.getGs().fromJson turns into a TicketInfo,
                // replacing the ticket stored in resp.
                if(response.getProperty("data") != null){
                    Log.i("webservice",  "webservice checkin response found 4");
                    String parseData = response.getProperty("data").toString();
                    TicketInfo tInfo = main.getGs().fromJson(parseData, TicketInfo.class);
                    resp.setTicketInfo(tInfo);
                    Log.i("webservice",  "webservice checkin response found 5");
                }
            }
        } catch (Exception ex) {
            resp.setStatus("0");
            resp.setMessage(ex.getMessage());
            Log.i("webservice", "webservice checkin exception " + ex.getMessage());
            Log.i("AAAAAAA", "Could not connect to server");
        }
    }

    /**
     * Retry flow on the UI thread. While the session is valid it clears resp, checks the network,
     * then runs the call off the main thread. Once the session has expired, it forces a restart
     * from the intro screen instead.
     */
    public void forcecallTicketInfoWS(){
        if(!sessionExpired()) {
            resp.empty();
            if (!main.isNetworkAvailable(this)) {
                showMessageDialog(noNetworkFoundStr, "E");
            } else {
                // Start lengthy operation in a background thread
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        pd = MainClass.createProgressDialog(TicketInfoActivity.this);
                        pd.show();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        forcecallCheckinWS();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // pd is nulled after dismissal so no reference to the closed dialog is
                        // kept.
                        if(pd != null){
                            pd.dismiss();
                            progressDialogNull();
                        }

                        // The outcome is handled 300 ms after the dialog closes, and the network
                        // is checked again first. A connection lost during the call therefore
                        // shows the no-network dialog instead of the result.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (main.isNetworkAvailable(TicketInfoActivity.this)) {
                                    if (resp != null) {
                                        // Only status "1" counts as success and restarts the
                                        // session clock. A null status reads as "" through
                                        // getValue and counts as a failure.
                                        if (getValue(resp.getStatus()).equals("1")) {
                                            main.setLastCheckinMillis(System.currentTimeMillis());
                                            createSuccessSound(true);
                                            Log.i("SUCCESS", "SUCCESS " + resp.toString());
                                        } else {
                                            createSuccessSound(false);
                                        }
                                    } else{
                                        showMessageDialog(unexpectedErrorFoundStr, "E");
                                    }
                                } else{
                                    showMessageDialog(noNetworkFoundStr, "E");
                                }
                            }
                        }, 300);
                    }

                };
                task.execute();
            }
        } else{
            // Expired session: the stored check-in time is reset to 0 before the dialog shows, so
            // sessionExpired returns false from then on. The dialog can only be closed with OK,
            // which reopens IntroActivity with CLEAR_TOP and NEW_TASK and finishes this screen.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(time_limit_exceededStr);
            builder.setMessage(restartappStr);
            builder.setCancelable(false);
            main.setLastCheckinMillis(0);
            builder.setPositiveButton(okStr, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent introIntent = new Intent(TicketInfoActivity.this, IntroActivity.class);
                    introIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(introIntent);
                    finish();
                }
            });
            AlertDialog alert11 = builder.create();
            alert11.show();
        }
    }

    /**
     * Shows the outcome in the status bar and plays a tone. Success shows the success text, hides
     * the check-in control so it cannot be tapped again, and plays a 200 ms tone. Failure shows
     * resp's message on the fail colour with a 300 ms pip.
     */
    public void createSuccessSound(boolean success){
        statusText.setVisibility(View.VISIBLE);
        if(success){
            statusText.setText(successStr);
            statusText.setBackgroundColor(getResources().getColor(R.color.successcolor));
            checkinImage.setVisibility(View.INVISIBLE);
            toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
        } else{
            statusText.setText(resp.getMessage());
            statusText.setBackgroundColor(getResources().getColor(R.color.failcolor));
            toneG.startTone(ToneGenerator.TONE_CDMA_PIP, 300);
        }
    }

    /**
     * Builds a one-button dialog from type. "E" gives the error title, the cancel icon and the
     * close button; any other value gives the success look with a more-info button. Only "S" makes
     * that button open another instance of this screen carrying resp; every other type just closes
     * the dialog.
     */
    public void showMessageDialog(String ms,  final String type){
        String buttonText;
        if(type.equals("E")) buttonText = closeStr;
        else buttonText = moreInfoStr;

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        String title;
        if(type.equals("E")) title = errorMessStr;
        else title = successMessStr;

        int icon;
        if(type.equals("E")) icon = R.drawable.cancel;
        else icon = R.drawable.success;
        alertDialog.setCancelable(true);
        alertDialog.setTitle(title);
        alertDialog.setMessage(ms);
        alertDialog.setIcon(icon);
        alertDialog.setButton(buttonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                if(type.equals("S")){
                    Intent ticketIntent = new Intent(TicketInfoActivity.this, TicketInfoActivity.class);
                    ticketIntent.putExtra("ticketinfo", resp);
                    startActivity(ticketIntent);
                }
            }
        });


        alertDialog.show();
    }

    /**
     * Looks up every view the class uses except the labels already found in onCreate. It must run
     * before initListeners and fillData.
     */
    public void initComponents(){
        backImage = findViewById(R.id.backImage);
        backImageText = findViewById(R.id.backImageText);
        checkinImage = findViewById(R.id.checkinImage);
        checkinImageText = findViewById(R.id.checkinImageText);
        statusText = findViewById(R.id.statusText);

        surnameView = findViewById(R.id.surnameView);
        firstnameView = findViewById(R.id.firstnameView);
        ticketNoView = findViewById(R.id.ticketNoView);
        carNoView = findViewById(R.id.carNoView);
        genderView = findViewById(R.id.genderView);
        ageCategoryView = findViewById(R.id.ageCategoryView);
        nationalityView = findViewById(R.id.nationalityView);
        discountView = findViewById(R.id.discountView);
        statusView = findViewById(R.id.statusView);

        covid19section = findViewById(R.id.covid19section);
        covid19StatusImage = findViewById(R.id.covid19StatusImage);
        covid19InfoText = findViewById(R.id.covid19InfoText);
        aneksmartView = findViewById(R.id.aneksmartView);
        aneksmartsection = findViewById(R.id.aneksmartsection);
        checkinPort  = findViewById(R.id.checkinPort);
        routeDetails = findViewById(R.id.routeDetails);
    }

    /**
     * Clears both trip lines, then writes them from each selected trip in the login routes. If
     * several trips are selected, the last one in iteration order wins; with none selected, both
     * lines stay empty.
     */
    public void setTripDetails(){
        checkinPort.setText("");
        routeDetails.setText("");
        if(main.getLoginData() != null && main.getLoginData().getRoutes() != null) {
            Iterator<Trip> iter = main.getLoginData().getRoutes().iterator();
            while (iter.hasNext()) {
                Trip trip = iter.next();
                if (trip.isSelected()) {
                    checkinPort.setText(checkinPortStr + " : " + trip.getPhaDescr());
                    // The route line joins phaCode, ObjDescr, sceDescr and sepDate with single
                    // spaces.
                    routeDetails.setText(trip.getPhaCode() + " "+ trip.getObjDescr() + " " + trip.getSceDescr() + " " + trip.getSepDate());
                }
            }
        }
    }

    /**
     * Renders resp into the views. Status "1" hides the check-in control and shows the success
     * text; anything else shows the server message on the fail colour. Ticket fields go through
     * getValue, so null values show as blank.
     */
    public void fillData(){
        setTripDetails();
        if(resp != null) {
            if (resp.getStatus().equals("1")) {
                checkinImage.setVisibility(View.INVISIBLE);
                statusText.setText(successStr);
                statusText.setBackgroundColor(getResources().getColor(R.color.successcolor));
            } else {
                statusText.setText(resp.getMessage());
                statusText.setBackgroundColor(getResources().getColor(R.color.failcolor));
            }

            if (resp.getTicketInfo() != null) {
                surnameView.setText(getValue(resp.getTicketInfo().getSurname()));
                firstnameView.setText(getValue(resp.getTicketInfo().getName()));
                ticketNoView.setText(getValue(resp.getTicketInfo().getTicno()));
                carNoView.setText(getValue(resp.getTicketInfo().getPlate()));
                genderView.setText(getValue(resp.getTicketInfo().getGender()));
                ageCategoryView.setText(getValue(resp.getTicketInfo().getAgecat()));
                nationalityView.setText(getValue(resp.getTicketInfo().getNationality()));
                discountView.setText(getValue(resp.getTicketInfo().getDiscounts()));
                statusView.setText(getValue(resp.getTicketInfo().getTicstatus()));

                // The card section appears only when lccard is non-empty. Its background follows
                // lcstatus: GOLD gives gold, SILVER gives silver, and anything else, including
                // null, gives light blue. The "GOLD".equals(...) form keeps a null status from
                // throwing.
                if(!getValue(resp.getTicketInfo().getLccard()).equals("")){
                    aneksmartsection.setVisibility(View.VISIBLE);
                    aneksmartView.setText(getValue(resp.getTicketInfo().getLccard()) + " | " + getValue(resp.getTicketInfo().getLcstatus()));
                    if("GOLD".equals(resp.getTicketInfo().getLcstatus())){
                        aneksmartsection.setBackgroundColor(getResources().getColor(R.color.gold));
                    } else if("SILVER".equals(resp.getTicketInfo().getLcstatus())){
                        aneksmartsection.setBackgroundColor(getResources().getColor(R.color.silver));
                    } else{
                        aneksmartsection.setBackgroundColor(getResources().getColor(R.color.lightblue));
                    }
                } else{
                    aneksmartsection.setBackgroundColor(getResources().getColor(R.color.white));
                    aneksmartsection.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Null-safe string form used throughout; getInt and the status checks rely on null becoming
     * "".
     */
    public String getValue(Object obj) {
        if(obj == null) return "";
        else return obj.toString();
    }

    /**
     * Called after dismissal so the next task starts with a null pd.
     */
    public void progressDialogNull(){
        pd = null;
    }
}
