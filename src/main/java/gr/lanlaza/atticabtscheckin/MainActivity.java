/*
 * Reads ticket barcodes and health-pass QR codes from a single text field, decides when an entry
 * is complete, and reports the result with tones, a status banner, a coloured pass section or a
 * detail screen. The text watcher submits an entry when it ends in a newline, tab or carriage
 * return, when it reaches the configured maximum length, or when a long or link-shaped text
 * arrives in one edit; the Proceed button submits it by hand. showBarcodeValue trims the entry and
 * classifies it with Covid.checkTypeOfQrCode. Health passes are shown in place, while tickets go
 * to callTicketInfoWS, which runs the SOAP check-in on an AsyncTask unless the session window has
 * passed. The shared resp object, lastBarcode and fastScan carry the outcome from the background
 * call to the UI and on to TicketInfoActivity.
 */
package gr.lanlaza.atticabtscheckin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import gr.lanlaza.greenPass.Covid;
import gr.lanlaza.greenPass.dto.CovidPassResponse;
import gr.lanlaza.greenPass.enums.CovidStatusEnum;

import java.util.Iterator;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Most fields are views looked up once in onCreate, or labels that translateFields loads from
 * main's string table; the rest is scan state shared between the UI thread and the check-in task.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Application-wide object from the CHECKIN application; it supplies the barcode length,
     * session interval, SOAP endpoint, login data, selected trip and translated strings.
     */
    MainClass main;
    ProgressDialog pd;
    ProgressDialog pdCovid;
    LinearLayout rootView;
    int counter = 1;
    String generatedText = "";
    TextView selectCheckMode;
    EditText barcodeValue;
    Button proceedButton;
    Button moreInfoBtn;
    /**
     * Written by the global layout listener and read by showHideSoftKeyboard to decide whether to
     * hide or show the keyboard.
     */
    boolean keyboardOpen = false;
    Button keyboardbtn;
    TextInputLayout barcodeValueInput;
    Vibrator vibrator;
    Activity activity;
    ImageView covid19StatusImage;
    TextView covid19InfoText;
    TabLayout simpleTabLayout;
    LinearLayout covid19section;
    TextView statusText;
    String successMessStr;
    String errorMessStr;
    String closeStr;
    String moreInfoStr;
    ToneGenerator toneG;
    String deviceId = "";
    TextView checkinPort;
    TextView routeDetails;
    String checkinPortStr;
    String time_limit_exceededStr;
    String restartappStr;
    String okStr;
    String noNetworkFoundStr;
    String unexpectedErrorFoundStr;
    Gson gs = new Gson();
    /**
     * One instance is reused for every scan: callTicketInfoWS empties it, callCheckinWS fills it
     * on the background thread, and the UI reads it in onPostExecute and hands it to
     * TicketInfoActivity.
     */
    ResponseData resp = new ResponseData();
    String successStr;
    String failStr;
    /**
     * True while the first tab (quick scan) is selected; a successful check-in then stays on this
     * screen instead of opening the detail page.
     */
    boolean fastScan = false;

    /**
     * The ticket number last sent by callCheckinWS, passed to the detail screen as the
     * "lastrequest" extra.
     */
    private String lastBarcode = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Hides Title and Expands the Screen
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_main);

        // The soft keyboard stays down at start and only appears when keyboardbtn toggles it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);



        // main has to be fetched before translateFields, which reads every label from
        // main.getAppStrings.
        main = ((CHECKIN)this.getApplication()).getMain();
        proceedButton = findViewById(R.id.proceedButton);
        statusText = findViewById(R.id.statusText);
        selectCheckMode = findViewById(R.id.selectCheckMode);
        barcodeValueInput = findViewById(R.id.barcodeValueInput);
        moreInfoBtn = findViewById(R.id.moreInfoBtn);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        simpleTabLayout = findViewById(R.id.simpleTabLayout);
        checkinPort = findViewById(R.id.checkinPort);
        routeDetails = findViewById(R.id.routeDetails);
        // Runs after the views are found, because it sets text on them, and before the tabs are
        // built, because it fills quickScanStr and scanInfoStr.
        translateFields();


        TabLayout.Tab quickScanTab = simpleTabLayout.newTab();
        quickScanTab.setText(quickScanStr);
        // The quick scan tab is selected here, before the tab listener is registered at the end of
        // onCreate, so handleScanMode is not called for this first selection; callTicketInfoWS
        // reads the selected tab itself for that reason.
        simpleTabLayout.addTab(quickScanTab,true);
        TabLayout.Tab infoscanTab = simpleTabLayout.newTab();
        infoscanTab.setText(scanInfoStr);
        simpleTabLayout.addTab(infoscanTab);
        rootView = findViewById(R.id.rootView);



        covid19StatusImage = findViewById(R.id.covid19StatusImage);
        covid19InfoText = findViewById(R.id.covid19InfoText);
        covid19section = findViewById(R.id.covid19section);

        keyboardbtn = findViewById(R.id.keyboardbtn);
        barcodeValue = findViewById(R.id.barcodeValue);
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);


        // Tones play on the alarm stream at full volume.
        toneG = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);


        activity = this;
        keyboardOpen = false;

			// A maximum length of 0 turns off submitting by length, so the Proceed button stays
			// visible for submitting by hand; any other value submits automatically at that length
			// and hides the button.
			if (main.getBarcodemaxlength() == 0){
				proceedButton.setVisibility(View.VISIBLE);
			} else {
				proceedButton.setVisibility(View.INVISIBLE);
			}

        keyboardbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showHideSoftKeyboard();

            }
        });
        // Decides when the field holds a complete entry; showBarcodeValue clears the field
        // afterwards, and the empty text that causes this watcher to see is ignored by the empty
        // check at the start of showBarcodeValue.
        barcodeValue.addTextChangedListener(new TextWatcher(){
            // set by onTextChanged: the whole text came in one edit, not one character at a time
            boolean wholeText;

            public void afterTextChanged(Editable s) {

                int i = barcodeValue.length();


                Log.i("afterTextChanged", "afterTextChanged called webservice barcodevalue length = "+i+"    barcodevalue text length = "+getValue(barcodeValue.getText()).length());
                    // Text with the declaration link prefix or over 60 characters that came in one
                    // edit is handled at once, whatever the configured length, so
                    // Covid.checkTypeOfQrCode can classify it; typed one character at a time, it
                    // waits for the ending newline.
                    if(wholeText && barcodeValue.getText().toString().startsWith("https://dilosi.services.gov.gr/show"))
                    {
                        Log.i("afterTextChanged", "afterTextChanged Covid Show");
                        showBarcodeValue();
                    }
                    else if(wholeText && barcodeValue.getText().length() > 60){
                        Log.i("afterTextChanged", "afterTextChanged Covid Show");
                        showBarcodeValue();
                    }

				// Only an exact length match submits; with a maximum of 12, the twelfth character
				// calls showBarcodeValue, and a longer entry that skips past 12 in one edit is not
				// submitted here.
				if (main.getBarcodemaxlength() != 0){
					if (getValue(barcodeValue.getText()).length() == main.getBarcodemaxlength()){
						showBarcodeValue();
					}
				}
            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

                Log.i("beforeTextChanged", "beforeTextChanged called");
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                Log.i("onTextChanged", "onTextChanged called start = "+start+"  before = "+before+"  count = "+count);
                // Example: pasting 80 characters into an empty field gives count 80 and length 80,
                // so it is true; typing one letter after "abc" gives count 1 and length 4, so it
                // is false.
                wholeText = count == s.length();
                // Every edit hides Proceed while length-based submitting is on; the branch below
                // can show it again.
                if(main.getBarcodemaxlength() != 0){
                    proceedButton.setVisibility(View.INVISIBLE);

                }

                    // An entry ending in a line or tab terminator is submitted at once, and
                    // showBarcodeValue cuts it at the first terminator.
                    if (getValue(barcodeValue.getText()).endsWith("\n") ||  getValue(barcodeValue.getText()).endsWith("\t") || getValue(barcodeValue.getText()).endsWith("\r")){
                        showBarcodeValue();
                    } else if(count>=main.getBarcodemaxlength()){
                       proceedButton.setVisibility(View.VISIBLE);

                    }

            }

        });
        // Keeps keyboardOpen current by comparing the window's root height with this layout's
        // height on every layout pass.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // a large height difference means the soft keyboard is shown
                int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                // Heights are in pixels, so the threshold is 100 px; e.g. a root of 1920 and a
                // layout of 1100 differ by 820 and count as open.
                if (heightDiff > 100) {
                    keyboardOpen = true;
                }
                else {
                    keyboardOpen = false;
                }
            }
        });
        // Maps the tab position to fastScan on each selection change.
        simpleTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int pos =tab.getPosition();
                Log.i("AAAAAAAAAA", "POSITION = "+pos);
                handleScanMode(pos);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBarcodeValue();
            }
        });
        moreInfoBtn.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v){
                Log.i("BtnClcked", "ButtonClicked");


                showDetailPage();

            }
        });



        // setAllCaps exists from API 14 onward, so the call is skipped on older devices.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            moreInfoBtn.setAllCaps(false);
            proceedButton.setAllCaps(false);
        }
        // Depends on checkinPortStr, which translateFields has just loaded.
        setTripDetails();
        // Focus is placed on the entry field so that input goes to it without a tap.
        barcodeValue.requestFocus();
    }

    @Override
    protected void onDestroy() {
        // the native tone generator goes with the screen that made it
        toneG.release();
        super.onDestroy();
    }




    /**
     * Each label is looked up by key in main's string table; yesStr, noStr, exitappStr,
     * quickScanStr and scanInfoStr are declared further down but are filled here as well.
     */
    public void translateFields(){
        errorMessStr = main.getAppStrings().get("error");
        successMessStr = main.getAppStrings().get("success");
        successStr = main.getAppStrings().get("checkinsuccess");
        failStr = main.getAppStrings().get("checkinfail");
        closeStr = main.getAppStrings().get("close");
        moreInfoStr = main.getAppStrings().get("more_info");
        time_limit_exceededStr = main.getAppStrings().get("time_limit_exceeded");
        exitappStr = main.getAppStrings().get("exitapp");
        restartappStr = main.getAppStrings().get("restart_app");
        checkinPortStr = main.getAppStrings().get("checkin_port");
        selectCheckMode.setText(main.getAppStrings().get("select_scan_mode"));
        barcodeValueInput.setHint(main.getAppStrings().get("barcodeval"));
        proceedButton.setText(main.getAppStrings().get("proceed"));
        noNetworkFoundStr = main.getAppStrings().get("no_network_found");
        unexpectedErrorFoundStr = main.getAppStrings().get("unexpected_error");
        moreInfoBtn.setText(main.getAppStrings().get("more"));
        yesStr = main.getAppStrings().get("yes");
        noStr = main.getAppStrings().get("no");
        okStr = main.getAppStrings().get("ok");
        quickScanStr = main.getAppStrings().get("quick_scan");
        scanInfoStr = main.getAppStrings().get("scan_info");
    }
    /**
     * Clears both labels, then walks every route and treats each one marked selected as the trip;
     * if several are marked, the last one decides both the labels and main's selected trip.
     */
    public void setTripDetails(){
        checkinPort.setText("");
        routeDetails.setText("");
        if (main.getLoginData() != null && main.getLoginData().getRoutes() != null){
            Iterator<Trip> iter = main.getLoginData().getRoutes().iterator();
            while (iter.hasNext()) {
                Trip trip = iter.next();
                if (trip.isSelected()){
                    main.setSelectedTrip(trip);
                    checkinPort.setText(checkinPortStr+" : "+trip.getPhaDescr());
                    // The route line joins the phase code, object, schedule description and date
                    // with single spaces.
                    routeDetails.setText(trip.getPhaCode()+" "+trip.getObjDescr()+" "+trip.getSceDescr()+" "+trip.getSepDate());

                }
            }
        }
    }
    /**
     * Opens the detail screen with the shared response and the last ticket number sent; it reads
     * whatever resp holds at the moment of the call.
     */
    public void showDetailPage(){
        Log.i("showDetailPage","public showDetailPage");
        Intent intent = new Intent(this, TicketInfoActivity.class);
        intent.putExtra("ticketinfo", resp);
        intent.putExtra("lastrequest", lastBarcode);
        startActivity(intent);
    }
    /**
     * Position 0 is the quick scan tab added first in onCreate; any other position selects info
     * scan.
     */
    public void handleScanMode(int pos)
    {
        if(pos == 0)
        {
            fastScan = true;
        }
        else
        {
            fastScan = false;
        }
        Log.i("fastScan,", "FastScan is:"+fastScan);
    }

    /**
     * Toggles the keyboard according to the layout listener's estimate; when showing it, the field
     * is enabled and focused first, because showSoftInput attaches the keyboard to that view.
     */
    public void showHideSoftKeyboard(){

        if(keyboardOpen)
        {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getRootView().getWindowToken(), 0);
        }
        else {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            barcodeValue.setEnabled(true);
            barcodeValue.requestFocus();
            imm.showSoftInput(barcodeValue, 0);
        }
    }
    public void hideSoftKeyboard(){
    }
    /**
     * Focuses the given view and then asks the input method to show the keyboard for it.
     */
    public void showSoftKeyboard(View view){

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        view.requestFocus();
        imm.showSoftInput(view, 0);
    }

    /**
     * Filled by translateFields together with the labels declared at the top.
     */
    String exitappStr;
    String yesStr;
    String noStr;
    String scanInfoStr;
    String quickScanStr;
    /**
     * Confirms exiting; "yes" starts IntroActivity with CLEAR_TOP, which closes the activities
     * above it in the task, and passes it the EXIT extra set to true.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage(exitappStr);
        builder1.setCancelable(true);
        builder1.setPositiveButton(yesStr,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Intent intent = new Intent	(getApplicationContext(),IntroActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("EXIT", true);
                        startActivity(intent);

                    }
                });

        builder1.setNegativeButton(noStr,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert11 = builder1.create();
        alert11.show();

    }
    /**
     * Type "E" gives the error title, the cancel icon and a close button; any other type gets the
     * success title, icon and more-info button, but only "S" also opens TicketInfoActivity when
     * the button is pressed.
     */
    public void showMessageDialog(String message, final String type){

        String buttonText = type.equals("E")?closeStr:moreInfoStr;

        AlertDialog	alertDialog = new AlertDialog.Builder(
                MainActivity.this).create();
        String title = type.equals("E")?errorMessStr:successMessStr;
        int icon = type.equals("E")? R.drawable.cancel: R.drawable.success;
        alertDialog.setCancelable(true);
// Setting Dialog Title
        alertDialog.setTitle(title);

// Setting Dialog Message
        alertDialog.setMessage(message);

// Setting Icon to Dialog
        alertDialog.setIcon(icon);

// Setting OK Button
        alertDialog.setButton(buttonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Whatever the type, pressing the button resets the field so the next scan can be
                // entered.
                barcodeValue.setText("");
                barcodeValue.setEnabled(true);
                barcodeValue.requestFocus();
                dialog.cancel();
                if(type.equals("S"))
                {
                    Intent intent = new Intent(MainActivity.this, TicketInfoActivity.class);
                    intent.putExtra("ticketinfo", resp);
                    startActivity(intent);
                }
            }
        });

// Showing Alert Message
        alertDialog.show();

    }
    /**
     * Returns false while no check-in time is stored, since 0 means there is none; otherwise the
     * session has expired once the time since the last successful check-in is strictly longer than
     * the configured number of hours.
     */
    public boolean sessionExpired(){
        long lastCheckinMillis = main.getLastCheckinMillis();

        if (lastCheckinMillis == 0) return false;
        long currentTime = System.currentTimeMillis();

        // Example: with an interval of 8, a last check-in 9 hours ago gives 9 h > 8 h, which means
        // expired; exactly 8 hours ago is still valid.
        if((currentTime - main.getLastCheckinMillis()) > (main.getHourInterval()*DateUtils.HOUR_IN_MILLIS)){
            return true;
        } else {
            return false;
        }
    }
    /**
     * Checks the session, captures the entry, checks the network, then runs callCheckinWS on an
     * AsyncTask and reports the result on the UI thread.
     */
    public void callTicketInfoWS(){
        if(!sessionExpired()){

            // Called on the shared object before each request, because callCheckinWS writes only
            // the properties found in the reply.
            resp.empty();


            // Reads the tab directly rather than relying on the listener, which did not run for
            // the first tab selected in onCreate.
            if(simpleTabLayout.getSelectedTabPosition() == 0)
                fastScan = true;
            else
                fastScan = false;
            Log.i("CTInfoWS fastScan,", "callTicketInfoWS FastScan is:"+fastScan);
            Log.i("STATUSTEXT", "STATUSTEXT INVISIBLE");
            statusText.setVisibility(View.INVISIBLE);
            // Captured now because showBarcodeValue clears the field as soon as this method
            // returns; the background task never reads the view.
            final String barcodeData = getValue(barcodeValue.getText());
            // Without a network no task is started and an error dialog is shown instead.
            if (!main.isNetworkAvailable(this)){
                showMessageDialog(noNetworkFoundStr,"E");
            } else {
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){

                    @Override
                    protected void onPreExecute() {
                        // Created in onPreExecute so the dialog is built and shown on the UI
                        // thread before the request starts.
                        pd = main.createProgressDialog(MainActivity.this);
                        pd.show();

                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        // Runs off the UI thread; resp and lastBarcode are written here and are
                        // only read after onPostExecute begins.
                        callCheckinWS(barcodeData);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        if (pd != null){
                            pd.dismiss();
                            // The reference is cleared once the dialog is dismissed, so the dialog
                            // is not dismissed a second time.
                            progressDialogNull();
                        }
                        // The Handler is created on the UI thread inside onPostExecute, so the
                        // result is handled there 300 ms later.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {


                                // Network availability is checked again; if it is gone, the
                                // no-network dialog is shown whatever resp holds.
                                if(main.isNetworkAvailable(MainActivity.this) )
                                {
                                    Log.i("networkAvailable", "isNetWordAvailable");
                                    if (resp!= null){
                                        Log.i("networkAvailable", "isNetWordAvailable");

                                        barcodeValue.setText("");
                                        barcodeValue.setEnabled(true);
                                        barcodeValue.requestFocus();
                                        // Only status "1" counts as success; anything else fails,
                                        // including the "0" set when the call throws and an empty
                                        // status when the reply has none.
                                        if (getValue(resp.getStatus()).equals("1")){


                                            // Only a successful check-in stamps the time, so the
                                            // session window in sessionExpired runs from the last
                                            // success.
                                            main.setLastCheckinMillis(System.currentTimeMillis());
                                            createSuccessSound(true);
                                            Log.i("SUCCESS", "SUCCESS " +   resp.toString());
                                        } else {
                                            Log.i("NOTSUCCESS", "NOTSUCCESS " +   resp.toString());
                                            createSuccessSound(false);

                                            // A failed check-in always opens the detail screen
                                            // with the failed response and the ticket number.
                                            showDetailPage();
                                        }
                                    }else {
                                        showMessageDialog(unexpectedErrorFoundStr, "E");
                                    }

                                } else {
                                    showMessageDialog(noNetworkFoundStr,"E");
                                }
                            }
                        }, 300);
                    }
                };
                task.execute();
            }
        } else
        {
            // The expired branch makes no request; the dialog cannot be cancelled, so the user can
            // only return to IntroActivity, which also finishes this activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(time_limit_exceededStr);

            builder.setMessage(restartappStr);

            builder.setCancelable(false);
            // The stored time is reset when the dialog is built, not when OK is pressed, so
            // sessionExpired returns false afterwards.
            main.setLastCheckinMillis(0L);
            builder.setPositiveButton(okStr, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent	(MainActivity.this,IntroActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    MainActivity.this.finish();
                }
            });

            builder.show();

        }

    }
    /**
     * Failure plays a 300 ms pip and success a 200 ms guard tone; any exception from the tone
     * generator is logged.
     */
    public void createCovidSound(boolean success){
        try {
            if(!success){

                toneG.startTone(ToneGenerator.TONE_CDMA_PIP, 300);

            }else{
                toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
            }
        }catch (Exception e){
            Log.i("TONEMESSAGE",e.getMessage());
        }
    }
    /**
     * Besides the tone, updates the status banner and buttons; on success it either shows More or
     * opens the detail page, depending on fastScan.
     */
    public void createSuccessSound(boolean success){

            if(success){
                Log.i("STATUSTEXT", "STATUSTEXT VISIBLE");
                statusText.setText(successStr);
                statusText.setBackgroundColor(getResources().getColor(R.color.successcolor));
                statusText.setVisibility(View.VISIBLE);
                toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
                // Proceed is hidden again when submitting by length is on, so the next scan starts
                // from a hidden button.
                if(main.getBarcodemaxlength() != 0){
                    proceedButton.setVisibility(View.INVISIBLE);
                }
                Log.i("fastScan", "FASTSCAN:"+fastScan);
                // Quick scan stays on this screen and offers More to open the details; info scan
                // opens them at once.
                if(fastScan)
                {
                    Log.i("moreInfoBtn", "moreInfoBtn: VISIBLE");
                    moreInfoBtn.setVisibility(View.VISIBLE);
                }
                else {
                    Log.i("moreInfoBtn", "moreInfoBtn: INVISIBLE");
                    moreInfoBtn.setVisibility(View.INVISIBLE);
                    showDetailPage();
                }
            } else {
                // The failure text and colour are set, but the banner stays hidden, and the caller
                // opens the detail page for failures.
                toneG.startTone(ToneGenerator.TONE_CDMA_PIP, 300);
                statusText.setText(failStr);
                Log.i("STATUSTEXT", "STATUSTEXT INVISIBLE");
                statusText.setBackgroundColor(getResources().getColor(R.color.failcolor));
                statusText.setVisibility(View.INVISIBLE);
                moreInfoBtn.setVisibility(View.INVISIBLE);
            }
    }
    /**
     * Builds the docheckinElement request with five parameters, sends it to main's endpoint and
     * copies status, message and ticket data into resp; it runs on the background thread and
     * touches no views.
     */
    public void callCheckinWS(String data){

        lastBarcode = data;
        try{
            String methodName="docheckinElement";

            // Create request
            SoapObject request = new SoapObject(main.getNAMESPACE(),methodName);


            PropertyInfo pi1=new PropertyInfo();
            pi1.setName("pBtuid");
            pi1.setNamespace(main.getNAMESPACE());
            pi1.setType(Integer.class);
            // getInt turns a missing or non-numeric id into 0.
            pi1.setValue(getInt(main.getLoginData().getBtuId()));
            request.addProperty(pi1);

            PropertyInfo pi2=new PropertyInfo();
            pi2.setName("pSceid");
            pi2.setNamespace(main.getNAMESPACE());
            pi2.setType(Integer.class);
            // Without a selected trip, the schedule id is sent as 1 and the phase code as an empty
            // string.
            pi2.setValue( main.getSelectedTrip() == null?1:getInt(main.getSelectedTrip().getSceId()));
            request.addProperty(pi2);

            PropertyInfo pi3=new PropertyInfo();
            pi3.setName("pPhacode");
            pi3.setNamespace(main.getNAMESPACE());
            pi3.setType(String.class);
            pi3.setValue( main.getSelectedTrip() == null?"":main.getSelectedTrip().getPhaCode());
            request.addProperty(pi3);


            PropertyInfo pi4=new PropertyInfo();
            pi4.setName("pTicketno");
            pi4.setNamespace(main.getNAMESPACE());
            pi4.setType(String.class);
            pi4.setValue(data);
            request.addProperty(pi4);


            PropertyInfo pi5=new PropertyInfo();
            pi5.setName("pCheckinstatus");
            pi5.setNamespace(main.getNAMESPACE());
            pi5.setType(Integer.class);
            pi5.setValue(0);
            request.addProperty(pi5);


            // Create envelope
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Builds a SOAP 1.1 envelope with the non-.NET encoding, implicit types and no
            // adornments on the serialized request.
            envelope.dotNet = false;
            envelope.implicitTypes= true;
            envelope.setAddAdornments(false);
            envelope.setOutputSoapObject(request);

            // Create HTTP call object
            HttpTransportSE androidHttpTransport = new HttpTransportSE(main.getURL());

            // With debug on, ksoap2's HttpTransportSE keeps request and response dumps on the
            // transport object.
            androidHttpTransport.debug = true;
            // Invoke web service
            androidHttpTransport.call(main.getSOAP_CHECKIN_ACTION(), envelope);
            Log.i("webservice", "webservice checkin executed");
            // Get the response
            SoapObject response =(SoapObject) envelope.getResponse();

            Log.i("webservice", "webservice checkin response = "+response);
            if (response != null){
                Log.i("webservice", "webservice checkin response found");

                // Each property is copied only when it is non-null, as its toString text; values
                // already in resp stay otherwise.
                if(response.getProperty("status")!= null){
                    Log.i("webservice", "webservice checkin response found 1");
                    resp.setStatus(response.getProperty("status").toString());
                }
                if(response.getProperty("message")!= null) {
                    Log.i("webservice", "webservice checkin response found 2");
                    resp.setMessage(response.getProperty("message").toString());
                }
                if(response.getProperty("data") != null){
                    Log.i("webservice", "webservice checkin response found 4");
                    // The data property is a JSON string that main's Gson parses into a
                    // TicketInfo.
                    String parseData = response.getProperty("data").toString();
                    TicketInfo tInfo = main.getGs().fromJson(parseData, TicketInfo.class );
                    resp.setTicketInfo(tInfo);

                    Log.i("webservice", "webservice checkin response found 5");
                }
            }

        } catch(Exception e) {
            // Any exception (transport, cast or JSON parsing) leaves status "0" and the exception
            // message, which onPostExecute reports as a failed check-in.
            resp.setStatus("0");
            resp.setMessage(e.getMessage());

            Log.i("webservice", "webservice checkin exception "+e.getMessage());
            Log.i("AAAAAAA", "Could not connect to server");
        }

    }
    /**
     * Trims the entry, classifies it and either starts a ticket check-in or shows the health-pass
     * result, then clears the field for the next scan.
     */
    public void showBarcodeValue() {

        try {
            String value = barcodeValue.getText().toString();
            // An empty field returns at once; this also stops the second call made when clearing
            // the field triggers the watcher again.
            if (value.equals("")){
                return;
            }
            // The entry is cut at the first newline, then the first tab, then the first carriage
            // return; e.g. "AB12\r\n" becomes "AB12\r" and then "AB12".
            if(value.indexOf('\n') >-1){
                value = value.substring(0, value.indexOf('\n'));
            }
            if(value.indexOf('\t') >-1){
                value = value.substring(0, value.indexOf('\t'));
            }
            if(value.indexOf('\r') >-1){
                value = value.substring(0, value.indexOf('\r'));
            }

            Log.i("tetix",value);
            // A TICKET result goes to the check-in call; every other status is shown in the pass
            // section.
            CovidPassResponse cpr = Covid.checkTypeOfQrCode(value);
            try {
                if (cpr.getCovidStatus().equals(CovidStatusEnum.TICKET)){
                    Log.i("whatIs", "TICKET");
                    // The pass section from an earlier pass scan is hidden when a ticket is
                    // scanned.
                    covid19section.setVisibility(View.INVISIBLE);

                    callTicketInfoWS();



                }else {

                    Log.i("whatIs", "COVID19");
                    covid19section.setVisibility(View.VISIBLE);
                    // INVALID and any unlisted status show no image on a white background with no
                    // tone; GREEN shows only the start date, while YELLOW and RED also show the
                    // end date, and RED plays the failure tone.
                    switch (cpr.getCovidStatus()){
                        case INVALID:
                            covid19StatusImage.setImageDrawable(null);
                            covid19InfoText.setBackgroundColor(getResources().getColor(R.color.white));
                            covid19InfoText.setText("Nothing Found");
                            break;
                        case GREEN:
                            covid19StatusImage.setImageDrawable(getResources().getDrawable(R.drawable.covid19validgreen));
                            covid19InfoText.setBackgroundColor(getResources().getColor(R.color.covidgreencolor));
                            covid19InfoText.setText(cpr.getFullName()+"\nValidFrom: "+cpr.getValidFromToString());
                            createCovidSound(true);
                            break;
                        case YELLOW:
                            covid19StatusImage.setImageDrawable(getResources().getDrawable(R.drawable.covid19validyellow));
                            covid19InfoText.setBackgroundColor(getResources().getColor(R.color.covidyellowcolor));
                            covid19InfoText.setText(cpr.getFullName()+"\nValidFrom: "+cpr.getValidFromToString()+"\nValidTo: "+cpr.getValidToString());
                            createCovidSound(true);
                            break;
                        case RED:
                            covid19StatusImage.setImageDrawable(getResources().getDrawable(R.drawable.covid19invalid));
                            covid19InfoText.setBackgroundColor(getResources().getColor(R.color.covidredcolor));
                            covid19InfoText.setText(cpr.getFullName()+"\nValidFrom: "+cpr.getValidFromToString()+"\nValidTo: "+cpr.getValidToString());
                            createCovidSound(false);
                            break;
                        default:
                            covid19StatusImage.setImageDrawable(null);
                            covid19InfoText.setBackgroundColor(getResources().getColor(R.color.white));
                            covid19InfoText.setText("Nothing Found");
                            break;
                    }

                }
                Log.i("Hello","Helloooo Here is done");
                // clear entry box
                barcodeValue.setText("");
                barcodeValue.setEnabled(true);
                barcodeValue.requestFocus();

            }catch (Exception e){
                e.getMessage();
            }
        }catch(IllegalArgumentException illg){
            Log.i("IllegalArg", illg.getMessage());
        }

    }

    /**
     * Null becomes an empty string and anything else its toString text, so callers can compare
     * without null checks.
     */
    public String getValue(Object o) {
        if (o == null) return "";
        else
            return o.toString();
    }

    /**
     * Null, empty or unparsable values give 0; e.g. "42" gives 42, while "4.2" and " 7" both give
     * 0 because parseInt does not accept a decimal point or a space.
     */
    public int getInt(Object value) {

        if (getValue(value).equals(""))
            return 0;

        try {

            return Integer.parseInt(getValue(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Same fallback to 0 as getInt, but parseDouble trims surrounding whitespace, so " 7 " gives
     * 7.0 and "abc" gives 0.0.
     */
    public double getDouble(Object value) {
        if (getValue(value).equals(""))
            return 0;

        try {

            return Double.parseDouble(getValue(value));
        } catch (NumberFormatException e) {
            return 0;
        }

    }
    /**
     * Drops the dismissed check-in dialog so the next request creates a new one.
     */
    public void progressDialogNull(){
        pd = null;
    }
    public void progressCovidDialogNull(){
        pdCovid = null;
    }

}
