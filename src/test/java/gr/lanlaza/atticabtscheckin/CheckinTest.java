/*
 * Robolectric tests that drive MainActivity and TicketInfoActivity through check-ins answered by
 * the local StandInServer from ScanScreen. Each test feeds a barcode by setting or appending text,
 * then calls finishCall to run the paused AsyncTask and the delayed handler before asserting on
 * views, tones and the shared MainClass. Tone length tells the outcome: 200 ms on success, 300 ms
 * on failure. T1001 and T1002 check in, X9999 is unknown, and T2001 belongs to another route.
 */
package gr.lanlaza.atticabtscheckin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Tickets checked in against the stand-in service from both screens, and their error paths. */
@RunWith(RobolectricTestRunner.class)
public class CheckinTest extends ScanScreen {

    /**
     * Throws ClassCastException if the background is not a plain ColorDrawable.
     */
    private static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void ticketWithTrailingEnterInQuickScanShowsSuccessAndMore() {
        MainActivity scan = startScanScreen();
        // The trailing newline acts as Enter and submits the code; the field is expected to be
        // empty afterwards.
        scan.barcodeValue.setText("T1001\n");
        finishCall();

        assertEquals(View.VISIBLE, scan.statusText.getVisibility());
        assertEquals("Check-in successful", scan.statusText.getText().toString());
        assertEquals(200, lastToneMillis());
        assertEquals(View.VISIBLE, scan.moreInfoBtn.getVisibility());
        // A success stamps lastCheckinMillis, and the time-limit tests below read that value.
        assertNotEquals(0, scan.main.getLastCheckinMillis());
        assertEquals("", scan.barcodeValue.getText().toString());
    }

    @Test
    public void proceedInScanInfoOpensDetailsWithFieldsAndGoldCard() {
        MainActivity scan = startScanScreen();
        // Tab 1 is Scan info, where a result opens the details screen instead of only showing
        // status text.
        scan.simpleTabLayout.getTabAt(1).select();
        scan.barcodeValue.setText("T1002");
        // The code has no Enter, so in Scan info the proceed button submits it.
        scan.proceedButton.performClick();
        finishCall();

        TicketInfoActivity details = openedDetails(scan);
        assertEquals("IOANNOU", details.surnameView.getText().toString());
        assertEquals("MARIA", details.firstnameView.getText().toString());
        assertEquals("IKA1234", details.carNoView.getText().toString());
        assertEquals("STUDENT", details.discountView.getText().toString());
        assertEquals("Check-in successful", details.statusText.getText().toString());
        assertEquals(View.INVISIBLE, details.checkinImage.getVisibility());
        // The card line joins the card number and the card status with " | ". Status GOLD gives
        // the gold background.
        assertEquals("LC-77001 | GOLD", details.aneksmartView.getText().toString());
        assertEquals(details.getResources().getColor(R.color.gold), background(details.aneksmartsection));
        assertEquals("Check-in port : Piraeus", details.checkinPort.getText().toString());
    }

    @Test
    public void cardWithoutStatusShowsLightBlueCard() {
        MainActivity scan = startScanScreen();
        scan.simpleTabLayout.getTabAt(1).select();
        scan.barcodeValue.setText("T1004\n");
        finishCall();

        TicketInfoActivity details = openedDetails(scan);
        // With no card status, the text ends after the separator and the colour falls back to
        // lightblue.
        assertEquals("LC-77003 | ", details.aneksmartView.getText().toString());
        assertEquals(details.getResources().getColor(R.color.lightblue), background(details.aneksmartsection));
    }

    @Test
    public void reachingBarcodeMaxLengthSubmitsWithoutEnter() throws Exception {
        // barcodemaxlength has no setter, so reflection sets it to 5 on the shared MainClass
        // before the scan screen reads it.
        Field maxLength = MainClass.class.getDeclaredField("barcodemaxlength");
        maxLength.setAccessible(true);
        maxLength.setInt(((CHECKIN) RuntimeEnvironment.getApplication()).getMain(), 5);
        MainActivity scan = startScanScreen();
        // Once a maximum length is set, the proceed button is hidden from the start.
        assertEquals(View.INVISIBLE, scan.proceedButton.getVisibility());
        // Appending one character at a time imitates a scanner; the fifth character reaches the
        // limit of 5 and submits the code without Enter.
        for (char c : "T1001".toCharArray()) {
            scan.barcodeValue.append(String.valueOf(c));
        }
        finishCall();

        assertEquals("Check-in successful", scan.statusText.getText().toString());
        assertEquals(View.INVISIBLE, scan.proceedButton.getVisibility());
    }

    @Test
    public void unknownTicketPlaysFailToneAndOpensDetailsWithServerMessage() {
        MainActivity scan = startScanScreen();
        // A tab also ends the code, like Enter.
        scan.barcodeValue.setText("X9999\t");
        finishCall();

        assertEquals(300, lastToneMillis());
        assertEquals(0, scan.main.getLastCheckinMillis());
        TicketInfoActivity details = openedDetails(scan);
        // Even a failure opens the details screen, which shows the server message on the failcolor
        // background.
        assertEquals("ticket not found", details.statusText.getText().toString());
        assertEquals(details.getResources().getColor(R.color.failcolor), background(details.statusText));
    }

    @Test
    public void forcedCheckinFromDetailsChecksInTicketOfOtherRoute() {
        MainActivity scan = startScanScreen();
        // A carriage return ends the code as well.
        scan.barcodeValue.setText("T2001\r");
        finishCall();
        TicketInfoActivity details = openedDetails(scan);
        assertEquals("ticket is for another route", details.statusText.getText().toString());
        // A ticket for another route gets no card section and offers a forced check-in through
        // checkinImage.
        assertEquals(View.GONE, details.aneksmartsection.getVisibility());
        assertEquals(View.VISIBLE, details.checkinImage.getVisibility());

        details.checkinImage.performClick();
        finishCall();
        assertEquals("Check-in successful", details.statusText.getText().toString());
        assertEquals(View.INVISIBLE, details.checkinImage.getVisibility());
        assertEquals(200, lastToneMillis());
    }

    @Test
    public void forcedCheckinFailureShowsServerMessage() {
        MainActivity scan = startScanScreen();
        scan.barcodeValue.setText("T2001\n");
        finishCall();
        // These are two details screens for the same ticket. Checking it in from the first makes
        // the forced attempt on the second fail.
        TicketInfoActivity first = openedDetails(scan);
        scan.barcodeValue.setText("T2001\n");
        finishCall();
        TicketInfoActivity second = openedDetails(scan);
        first.checkinImage.performClick();
        finishCall();

        // checkinImageText starts the same forced check-in as checkinImage.
        second.checkinImageText.performClick();
        finishCall();
        assertEquals("ticket already checked in", second.statusText.getText().toString());
        // After a failure the forced check-in button stays visible, so another attempt is
        // possible.
        assertEquals(View.VISIBLE, second.checkinImage.getVisibility());
        assertEquals(300, lastToneMillis());
    }

    @Test
    public void expiredSessionShowsTimeLimitAndOkReturnsToIntro() {
        MainActivity scan = startScanScreen();
        // Nine hours ago (9 × 3,600,000 ms), which the test expects to exceed the interval allowed
        // by settings.json.
        scan.main.setLastCheckinMillis(System.currentTimeMillis() - 9 * 3600000L);
        // The text change shows the dialog synchronously, so no finishCall is needed before
        // reading it.
        scan.barcodeValue.setText("T1001\n");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please restart the application", shadowOf(dialog).getMessage().toString());
        assertEquals("Time limit exceeded", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted before the started intent is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(scan).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(scan.isFinishing());
    }

    @Test
    public void expiredSessionOnDetailsScreenShowsTimeLimit() {
        MainActivity scan = startScanScreen();
        scan.barcodeValue.setText("T2001\n");
        finishCall();
        TicketInfoActivity details = openedDetails(scan);
        details.main.setLastCheckinMillis(System.currentTimeMillis() - 9 * 3600000L);

        details.checkinImage.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Time limit exceeded", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IntroActivity.class.getName(),
                shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backThenYesOpensIntroWithExitWhichCloses() {
        MainActivity scan = startScanScreen();
        // Answering Yes starts IntroActivity with EXIT true instead of finishing directly.
        // Building IntroActivity from that intent then confirms that it finishes.
        scan.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit the application?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent exit = shadowOf(scan).getNextStartedActivity();
        assertTrue(exit.getBooleanExtra("EXIT", false));
        assertTrue(Robolectric.buildActivity(IntroActivity.class, exit).setup().get().isFinishing());
    }

    @Test
    public void noNetworkShowsDialogWithoutCalling() {
        MainActivity scan = startScanScreen();
        ConnectivityManager cm = (ConnectivityManager) scan.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes isNetworkAvailable return false.
        shadowOf(cm).setActiveNetworkInfo(null);
        scan.barcodeValue.setText("T1001\n");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No network connection found", shadowOf(dialog).getMessage().toString());
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        // No call is made, so no details screen is opened.
        assertNull(shadowOf(scan).getNextStartedActivity());
    }

    @Test
    public void unreachableServerGivesStatusZeroWithExceptionMessage() {
        // The server is stopped before the scan, so the connection fails. The app then reports
        // status "0" with the exception's message, which contains "refused".
        server.stop();
        MainActivity scan = startScanScreen();
        scan.barcodeValue.setText("T1001\n");
        finishCall();

        assertEquals(300, lastToneMillis());
        TicketInfoActivity details = openedDetails(scan);
        assertEquals("0", details.resp.getStatus());
        assertTrue(details.statusText.getText().toString().contains("refused"));
    }

    @Test
    public void keyboardButtonShowsSoftKeyboard() {
        MainActivity scan = startScanScreen();
        // Checked through the InputMethodManager shadow.
        scan.keyboardbtn.performClick();
        InputMethodManager imm = (InputMethodManager) scan.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());
    }
}
