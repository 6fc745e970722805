/*
 * Robolectric tests that type covid passes into the scan screen and check the covid section's
 * colour, text and tone. Greek declarations are links whose id the local StandInServer answers
 * through the API address set on Covid.grUrl. EU certificates are built on the fly and signed with
 * a freshly generated key each time. Expected texts are computed from today's date, so they hold
 * on any day. Yellow marks a rapid test inside its window, red an expired pass, and white with
 * Nothing Found a code that yields nothing.
 */
package gr.lanlaza.atticabtscheckin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import COSE.AlgorithmID;
import COSE.Attribute;
import COSE.HeaderKeys;
import COSE.OneKey;
import COSE.Sign1Message;

import com.upokecenter.cbor.CBORObject;

import gr.lanlaza.greenPass.Covid;
import gr.lanlaza.greenPass.dto.CovidPassResponse;
import gr.lanlaza.greenPass.enums.CovidStatusEnum;

import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterOutputStream;

import nl.minvws.encoding.Base45;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Covid passes typed into the scan screen show their status in the covid section. */
@RunWith(RobolectricTestRunner.class)
public class CovidTest extends ScanScreen {

    private static final String GR_LINK = "http://127.0.0.1:" + PORT + "/show/";
    /**
     * Person JSON shared by the EU certificates. The fnt and gnt names are the ones expected in
     * the shown text.
     */
    private static final String PERSON = "\"nam\":{\"fn\":\"ΠΑΠΑΔΟΠΟΥΛΟΣ\",\"gn\":\"ΓΙΩΡΓΟΣ\",\"fnt\":\"PAPADOPOULOS\",\"gnt\":\"GIORGOS\"},"
            + "\"dob\":\"1980-04-15\",\"ver\":\"1.3.0\"";
    /**
     * Each shown result puts ValidFrom on its own line after the name.
     */
    private static final String FROM = "\nValidFrom: ";

    private MainActivity scan;

    @Before
    public void pointGreekApiAtStandIn() {
        // Covid.grUrl is static, so it is set before every test to point at the local server.
        Covid.grUrl = "http://127.0.0.1:" + PORT + "/api/declarations/";
        scan = startScanScreen();
    }

    private void scanCode(String code) {
        scan.barcodeValue.setText(code);
        // Any scanned code opens the covid section and clears the input field.
        assertEquals(View.VISIBLE, scan.covid19section.getVisibility());
        assertEquals("", scan.barcodeValue.getText().toString());
    }

    private void assertShown(int color, String text) {
        assertEquals(scan.getResources().getColor(color), ((ColorDrawable) scan.covid19InfoText.getBackground()).getColor());
        assertEquals(text, scan.covid19InfoText.getText().toString());
    }

    /**
     * day(-21, "dd-MM-yyyy") gives the date 21 days before today in that pattern; negative values
     * go back in time.
     */
    private static String day(int days, String pattern) {
        return LocalDate.now().plusDays(days).format(DateTimeFormatter.ofPattern(pattern));
    }

    /** An EU certificate as a scanner reads it: CWT claims, COSE Sign1, zlib, Base45, "HC1:". */
    private static String euCertificate(String entry, String person) throws Exception {
        CBORObject hcert = CBORObject.FromJSONString("{" + entry + "," + person + "}");
        // Seconds since the epoch: the map holds now and now plus 86400 × 365 seconds, one year
        // ahead.
        long now = System.currentTimeMillis() / 1000;
        CBORObject claims = CBORObject.NewMap().Add(1, "GR").Add(4, now + 86400 * 365).Add(6, now)
                .Add(-260, CBORObject.NewMap().Add(1, hcert));
        Sign1Message message = new Sign1Message();
        message.addAttribute(HeaderKeys.Algorithm, AlgorithmID.ECDSA_256.AsCBOR(), Attribute.PROTECTED);
        message.SetContent(claims.EncodeToBytes());
        message.sign(OneKey.generateKey(AlgorithmID.ECDSA_256));
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // Closing the deflater writes its final block; reading zipped before the close would give
        // a truncated stream.
        try (DeflaterOutputStream out = new DeflaterOutputStream(zipped)) {
            out.write(message.EncodeToBytes());
        }
        return "HC1:" + Base45.getEncoder().encodeToString(zipped.toByteArray());
    }

    private static String euTest(int daysAgo) throws Exception {
        // A test entry sampled daysAgo days before today at 08:15Z, with its result at 09:40Z on
        // the same day.
        return euCertificate("\"t\":[{\"tg\":\"840539006\",\"tt\":\"LP217198-3\",\"ma\":\"1232\",\"sc\":\""
                + day(-daysAgo, "yyyy-MM-dd") + "T08:15:00Z\",\"dr\":\"" + day(-daysAgo, "yyyy-MM-dd")
                + "T09:40:00Z\",\"tr\":\"260415000\",\"tc\":\"Lab\",\"co\":\"GR\",\"is\":\"Ministry\",\"ci\":\"URN:UVCI:01:GR:T1\"}]", PERSON);
    }

    @Test
    public void greekRecentVaccinationIsGreen() {
        scanCode(GR_LINK + "vaccination-recent-8c1d5e2a9b7f4c3d6e0a1b2c");
        assertShown(R.color.covidgreencolor, "PAPADOPOULOS GIORGOS" + FROM + day(-21, "dd-MM-yyyy") + " 00:00");
        assertEquals(200, lastToneMillis());
    }

    @Test
    public void greekNegativeRapidTestOfTodayIsYellow() {
        scanCode(GR_LINK + "rapid-test-today-5e2b8d4f1a9c7e3b0d6f2a8c");
        // The Greek test case shows native-script names, with a window running from today to two
        // days later.
        assertShown(R.color.covidyellowcolor, "ΙΩΑΝΝΟΥ ΜΑΡΙΑ" + FROM + day(0, "dd-MM-yyyy") + " 00:00\nValidTo: "
                + day(2, "dd-MM-yyyy") + " 00:00");
    }

    @Test
    public void greekVaccinationOverAYearOldIsRed() {
        scanCode(GR_LINK + "vaccination-old-3a7e9c1f5b2d8e4a6c0f1d3b");
        // Only the start of the text is fixed: ValidFrom 386 days back, more than a year. The rest
        // is read back so that only the colour is checked.
        assertTrue(scan.covid19InfoText.getText().toString().startsWith("NIKOLAOU ELENI" + FROM + day(-386, "dd-MM-yyyy")));
        assertShown(R.color.covidredcolor, scan.covid19InfoText.getText().toString());
        assertEquals(300, lastToneMillis());
    }

    @Test
    public void greekUnknownDeclarationFindsNothing() {
        scanCode(GR_LINK + "vaccination-missing-000000000000000000000000");
        assertShown(R.color.white, "Nothing Found");
        // Nothing Found leaves no status image.
        assertNull(scan.covid19StatusImage.getDrawable());
    }

    @Test
    public void euRecentFullVaccinationIsGreen() throws Exception {
        scanCode(euCertificate("\"v\":[{\"tg\":\"840539006\",\"vp\":\"1119349007\",\"mp\":\"EU/1/20/1528\",\"ma\":\"ORG-100030215\","
                + "\"dn\":2,\"sd\":2,\"dt\":\"" + day(-30, "yyyy-MM-dd") + "\",\"co\":\"GR\",\"is\":\"Ministry\",\"ci\":\"URN:UVCI:01:GR:V1\"}]", PERSON));
        // A dose taken 30 days ago shows ValidFrom 16 days ago, so the app adds 14 days: 30 − 14 =
        // 16.
        assertShown(R.color.covidgreencolor, "PAPADOPOULOS GIORGOS" + FROM + day(-16, "dd-MM-yyyy") + " 00:00");
    }

    @Test
    public void euNegativeRapidTestOfTodayIsYellow() throws Exception {
        scanCode(euTest(0));
        assertShown(R.color.covidyellowcolor, "PAPADOPOULOS GIORGOS" + FROM + day(0, "dd-MM-yyyy") + " 00:00\nValidTo: "
                + day(2, "dd-MM-yyyy") + " 00:00");
    }

    @Test
    public void euRapidTestThreeDaysOldIsRedNotValidAsPcr() throws Exception {
        scanCode(euTest(3));
        // Sampled 3 days ago, its window ended yesterday (−3 + 2 = −1), so the result is red.
        assertShown(R.color.covidredcolor, "PAPADOPOULOS GIORGOS" + FROM + day(-3, "dd-MM-yyyy") + " 00:00\nValidTo: "
                + day(-1, "dd-MM-yyyy") + " 00:00");
    }

    @Test
    public void euCodeTypedOneCharacterAtATimeIsReadWholeAtEnter() throws Exception {
        // Characters arrive one at a time with Enter last, and the code is evaluated once, at the
        // newline.
        for (char c : (euTest(0) + "\n").toCharArray()) {
            scan.barcodeValue.append(String.valueOf(c));
        }
        assertEquals("", scan.barcodeValue.getText().toString());
        assertShown(R.color.covidyellowcolor, "PAPADOPOULOS GIORGOS" + FROM + day(0, "dd-MM-yyyy") + " 00:00\nValidTo: "
                + day(2, "dd-MM-yyyy") + " 00:00");
    }

    @Test
    public void euCertificateWithoutTransliteratedGivenNameFindsNothing() throws Exception {
        scanCode(euCertificate("\"v\":[{\"tg\":\"840539006\",\"vp\":\"1119349007\",\"dn\":2,\"sd\":2,\"dt\":\""
                + day(-30, "yyyy-MM-dd") + "\",\"co\":\"GR\",\"is\":\"Ministry\",\"ci\":\"URN:UVCI:01:GR:V2\"}]", PERSON.replace(",\"gnt\":\"GIORGOS\"", "")));
        assertShown(R.color.white, "Nothing Found");
    }

    /** Read on a thread of its own, so that a decoder that never returns fails the test. */
    @Test
    public void euCodeWithTruncatedPayloadIsInvalid() throws Exception {
        // substring(4) drops "HC1:", and halving the deflated bytes cuts the stream midway before
        // the code is re-encoded.
        byte[] zipped = Base45.getDecoder().decode(euTest(0).substring(4));
        String code = "HC1:" + Base45.getEncoder().encodeToString(Arrays.copyOf(zipped, zipped.length / 2));
        FutureTask<CovidPassResponse> read = new FutureTask<>(() -> Covid.checkTypeOfQrCode(code));
        Thread reader = new Thread(read);
        // The thread is a daemon, so a decoder stuck in a loop cannot keep the JVM alive after the
        // 30-second timeout fails the test.
        reader.setDaemon(true);
        reader.start();
        assertEquals(CovidStatusEnum.INVALID, read.get(30, TimeUnit.SECONDS).getCovidStatus());
    }

    @Test
    public void otherLongCodeFindsNothing() {
        // Seventy digits, neither a link nor an "HC1:" code, still open the covid section.
        scanCode("0123456789012345678901234567890123456789012345678901234567890123456789");
        assertShown(R.color.white, "Nothing Found");
    }
}
