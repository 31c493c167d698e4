/*
 * Robolectric tests that drive the app's QR-code flows through AppDriver. They cover a camera scan
 * and a typed code before sign-in, the scan tab of a signed-in member, and the screen that hands
 * scanning to an external barcode scanner app. DeviceCamera records which Camera last started a
 * preview. preview() announces each new SurfaceView's surface so the screen opens its camera, and
 * showCode() then feeds that camera an NV21 frame drawn from a QR code. The asserts expect the
 * back end to know the codes and accounts used here. drawEntries() reads the draw count straight
 * from the web service.
 */
package com.quavivia.mobile.rehau.tabbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.quavivia.mobile.rehau.AppDriver;
import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.cameratest.CameraTestFragment;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.quavivia.mobile.rehau.loading.LandingPage;
import com.quavivia.mobile.rehau.loading.LandingScan;
import com.quavivia.mobile.rehau.memberservices.BarcodeScannerActivity;
import com.quavivia.mobile.rehau.memberservices.Login;
import com.quavivia.mobile.rehau.memberservices.Registration;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Installs DeviceCamera as the Camera shadow for every test in this class, so preview() can find
 * the camera a screen opened.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScanTest.DeviceCamera.class)
public class ScanTest {

    /** Robolectric's camera; frames go to the one whose preview was started last. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * Set only in startPreview and never cleared here. preview() therefore returns whichever
         * camera last started a preview, even one that has since been released, and null if none
         * has.
         */
        static Camera previewing;
        /**
         * Robolectric injects the Camera this shadow belongs to, so the static field can hold the
         * real object that the tests pass to shadowOf.
         */
        @RealObject
        private Camera camera;

        @Implementation
        @Override
        protected void startPreview() {
            // The superclass call comes first so ShadowCamera still marks the camera as
            // previewing, which showCode asserts.
            super.startPreview();
            previewing = camera;
        }
    }

    /**
     * Compares views by identity, and stays filled across calls. A surface is announced only once,
     * even when preview() runs again for the same screen, as keepsFocusing followed by showCode
     * does.
     */
    private static final Set<SurfaceView> SURFACES = Collections.newSetFromMap(new IdentityHashMap<>());

    /** The camera sees a QR code: Android makes the new preview surfaces, and the camera sends a frame. */
    private static void showCode(Activity screen, String text) {
        Camera camera = preview(screen);
        assertTrue("camera previewing", shadowOf(camera).isPreviewing());
        // The frame follows the camera's own preview size so the buffer length is what the screen
        // expects. For example, 640×480 gives a 360-pixel code in a 460800-byte frame.
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame(text, size.width, size.height));
    }

    /** Android makes the screen's new preview surfaces; returns the camera that previews. */
    private static Camera preview(Activity screen) {
        // Walks the whole window tree, so surfaces inside fragments of MainLayout are found too.
        for (SurfaceView view : surfaces(screen.getWindow().getDecorView())) {
            // add returns false for a surface already announced, so a screen's callbacks never see
            // surfaceCreated twice for one surface.
            if (SURFACES.add(view)) {
                ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
                // The callbacks are copied first, so a callback that adds or removes callbacks
                // during surfaceCreated does not disturb the loop.
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                    callback.surfaceCreated(holder);
                }
                // Android reports a size after creating a surface. This gives the screen that
                // second step, with a fixed 1080×1440 opaque surface.
                holder.emitSurfaceChanged(PixelFormat.OPAQUE, 1080, 1440);
            }
        }
        // May be null when no screen has started a preview. The assert in showCode then fails on
        // the shadow lookup.
        return DeviceCamera.previewing;
    }

    /** The camera ends a focus, and a second later the screen has it focus again. */
    private static void keepsFocusing(AppDriver app, Camera camera) {
        // Reports a successful focus. The screen must ask for autofocus again within the 1500 ms
        // that follow.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        app.run(1500);
        assertTrue("focusing again", shadowOf(camera).hasRequestedAutoFocus());
    }

    /**
     * Depth-first, in child order. A view that is neither a SurfaceView nor a ViewGroup adds
     * nothing.
     */
    private static List<SurfaceView> surfaces(View view) {
        List<SurfaceView> out = new ArrayList<>();
        if (view instanceof SurfaceView) {
            out.add((SurfaceView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(surfaces(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** An NV21 preview frame showing the QR code: the luminance plane, then neutral chroma. */
    private static byte[] frame(String text, int width, int height) {
        try {
            // The code takes three quarters of the shorter edge, leaving a light margin. For
            // 640×480 the side is 480 × 3 / 4 = 360.
            int side = Math.min(width, height) * 3 / 4;
            // QRCodeWriter scales the code, with its quiet zone, to fill the requested square.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            // NV21 holds a full-size luminance plane followed by an interleaved chroma plane of
            // half that size, so the frame is 1.5 bytes per pixel.
            byte[] frame = new byte[width * height * 3 / 2];
            // 128 is neutral chroma. The luminance plane is overwritten below, so only the chroma
            // half keeps this value.
            Arrays.fill(frame, (byte) 128);
            // Offsets that centre the square. For 640×480 with side 360, left is 140 and top is
            // 60.
            int left = (width - side) / 2, top = (height - side) / 2;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Pixels outside the square are always light. Only modules set in the matrix
                    // turn dark.
                    boolean dark = x >= left && y >= top && x < left + side && y < top + side
                            && code.get(x - left, y - top);
                    // 16 and 235 are the black and white levels of video-range luma.
                    frame[y * width + x] = (byte) (dark ? 16 : 235);
                }
            }
            return frame;
        } catch (WriterException e) {
            // Wraps the checked exception so frame() can be called without a throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Needs the latest dialog to be an AlertDialog that has this button. The 100 ms run lets the
     * click's handlers finish before the next step.
     */
    private static void press(AppDriver app, int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        app.run(100);
    }

    /**
     * Dialog texts are compared with the app's own string resources, so the asserts follow the
     * app's texts.
     */
    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Works on a standalone Activity and on MainLayout alike, since findViewById searches the
     * screen's whole view tree.
     */
    private static void typeCode(Activity screen, String code) {
        ((EditText) screen.findViewById(R.id.qrcode_textview)).setText(code);
        screen.findViewById(R.id.qrcode_submit_button).performClick();
    }

    /**
     * Passing null leaves no active network, so the app sees the device as offline.
     */
    private static void network(NetworkInfo active) {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(active);
    }

    /** The company's prize-draw entries as the web service keeps them. */
    private static int drawEntries(int companyId) throws Exception {
        // Reads the live web service at Constants.luckyDrawURL followed by the company id. The
        // value under Constants.regKeyValue is a string that must parse as an int. The stream is
        // closed even when parsing fails.
        try (InputStream in = new URL(Constants.luckyDrawURL + companyId).openStream()) {
            return Integer.parseInt(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getString(Constants.regKeyValue));
        }
    }

    /**
     * A code scanned by camera before sign-in is accepted and saved, and "join" then leads to
     * Registration.
     */
    @Test
    public void cameraScanBeforeSignInLeadsToRegistration() {
        AppDriver app = AppDriver.start(LandingPage.class);
        app.top().findViewById(R.id.landing_button_scan).performClick();
        Activity scan = app.until(LandingScan.class, 5000);
        // the member leaves the app before scanning and comes back: the camera keeps focusing
        app.leaveAndReturn();
        keepsFocusing(app, preview(scan));
        showCode(scan, "https://rehau.example/qr/PX1000001");
        Activity success = app.until(ScanQRCodeSuccessFragment.class, 15000);
        assertTrue(AppDriver.describe(success).contains("Your QR code is valid."));
        // The frame holds a full URL, but only the trailing code must be saved.
        assertEquals("PX1000001", success.getSharedPreferences(Constants.SCAN_QRCODE, 0)
                .getString(Constants.SCAN_QRCODE_KEY, ""));
        success.findViewById(R.id.join_rehau_layout).performClick();
        app.until(Registration.class, 5000);
    }

    /**
     * Before sign-in: an unknown code, an offline scan, a blank typed code, and an unknown typed
     * code accepted with Continue.
     */
    @Test
    public void scanBeforeSignInUnknownOfflineAndBlankCodes() {
        AppDriver app = AppDriver.start(LandingPage.class);
        app.top().findViewById(R.id.landing_button_scan).performClick();
        LandingScan scan = app.until(LandingScan.class, 5000);
        showCode(scan, "PX9999999");
        assertTrue(app.runUntil(() -> AppDriver.dialogText().contains(string(R.string.enter_qrcode_invalid_message)), 15000));
        press(app, AlertDialog.BUTTON_NEGATIVE);    // Rescan
        // Rescan must reset the status text to "Scanning..." before the next scan.
        assertEquals("Scanning...", LandingScan.scanText.getText().toString());

        // The network is saved first so it can be restored after the offline case. The rest of
        // this test then runs online.
        NetworkInfo online = ((ConnectivityManager) scan.getSystemService(ConnectivityManager.class)).getActiveNetworkInfo();
        network(null);
        showCode(scan, "PX1000001");
        // A short fixed run is enough here, as the offline alert is expected without waiting on
        // the network.
        app.run(200);
        assertTrue(AppDriver.dialogText().contains(string(R.string.offlineMessage)));
        press(app, AlertDialog.BUTTON_NEUTRAL);
        network(online);

        scan.findViewById(R.id.manual_qrcode).performClick();
        Activity manual = app.until(EnterQRCodeManuallyFragment.class, 5000);
        // Spaces alone must count as no code, just like an empty field.
        typeCode(manual, "   ");
        app.run(200);
        assertTrue(AppDriver.dialogText().contains(string(R.string.enter_qr_code_invalid_qrcode_message)));
        press(app, AlertDialog.BUTTON_NEUTRAL);
        typeCode(manual, "PX9999999");
        assertTrue(app.runUntil(() -> AppDriver.dialogText().contains(string(R.string.enter_qrcode_invalid_message)), 15000));
        // Continue accepts the unknown code anyway and leads to the success screen with the
        // failed-scan message.
        press(app, AlertDialog.BUTTON_POSITIVE);    // Continue
        Activity success = app.until(ScanQRCodeSuccessFragment.class, 5000);
        assertTrue(AppDriver.describe(success).contains(string(R.string.scan_failed_congratulation_message)));
        // The camera screen must have finished when the typed code is accepted.
        assertTrue(scan.isFinishing());
    }

    /**
     * A code typed before sign-in is kept through Login. After sign-in the validated-scan screen
     * shows the code's company.
     */
    @Test
    public void typedCodeBeforeSignInThenSignInOffersThePurchase() {
        AppDriver app = AppDriver.start(LandingPage.class);
        app.top().findViewById(R.id.landing_button_scan).performClick();
        app.until(LandingScan.class, 5000).findViewById(R.id.manual_qrcode).performClick();
        typeCode(app.until(EnterQRCodeManuallyFragment.class, 5000), "PX1000003");
        app.until(ScanQRCodeSuccessFragment.class, 15000).findViewById(R.id.already_rehau_layout).performClick();
        Login login = app.until(Login.class, 5000);
        ((EditText) login.findViewById(R.id.login_form_field_email)).setText("principal@example.com");
        ((EditText) login.findViewById(R.id.login_form_field_password)).setText("principal1");
        login.findViewById(R.id.login_form_submit_button).performClick();
        // Allows a long wait for sign-in, which goes to the back end.
        MainLayout main = app.until(MainLayout.class, 60000);
        assertTrue(app.runUntil(() -> AppDriver.shown(main) instanceof ScanValidatedFragment
                && AppDriver.describe(main).contains("Harbour Plumbing"), 15000));
        // the principal's header shows the days to the draw on this first screen too
        assertTrue(((TextView) main.findViewById(R.id.statusDaysLeft)).getText().toString().contains("to the next draw"));
    }

    /**
     * Full scan-tab flow for a signed-in principal. An unknown code, then a code already
     * registered, then a valid code confirmed adds one entry to company 501's draw and leads to
     * the prize list.
     */
    @Test
    public void scanTabRegistersThePurchaseForAPrize() throws Exception {
        AppDriver app = AppDriver.start(LandingPage.class);
        MainLayout main = app.signInFromLanding("principal@example.com", "principal1");
        // Read before any scan, so the check below counts exactly the one entry this purchase
        // adds. It assumes nothing else adds entries for company 501 meanwhile.
        int entries = drawEntries(501);
        main.findViewById(R.id.bottomtButton2).performClick();
        assertTrue(app.runUntil(() -> AppDriver.shown(main) instanceof CameraTestFragment, 5000));
        showCode(main, "PX9999999");
        assertTrue(app.runUntil(() -> AppDriver.dialogText().contains(string(R.string.enter_qrcode_invalid_message)), 15000));
        // the member leaves the app at the alert, comes back and rescans
        app.leaveAndReturn();
        // The alert must still be there after the return, or press() clicks a stale dialog.
        press(app, AlertDialog.BUTTON_NEGATIVE);
        showCode(main, "PX1000099");
        assertTrue(app.runUntil(() -> AppDriver.dialogText().contains(string(R.string.qr_already_registered)), 15000));
        press(app, AlertDialog.BUTTON_NEUTRAL);
        app.run(500);
        assertTrue(AppDriver.shown(main) instanceof CameraTestFragment);
        // Once the alert is gone the camera screen may have made new surfaces. preview() announces
        // them and returns the camera now previewing.
        keepsFocusing(app, preview(main));

        showCode(main, "PX1000001");
        // An empty dialog text means no alert covers the validated screen when the confirm button
        // shows.
        assertTrue(app.runUntil(() -> AppDriver.shown(main) instanceof ScanValidatedFragment
                && main.findViewById(R.id.confirmScanButton).getVisibility() == View.VISIBLE
                && AppDriver.dialogText().isEmpty(), 15000));
        assertTrue(AppDriver.describe(main).contains("Harbour Plumbing"));
        main.findViewById(R.id.confirmScanButton).performClick();
        assertTrue(app.runUntil(() -> AppDriver.dialogText()
                .contains(string(R.string.custom_check_prize_alert_sub_header_message)), 20000));
        assertEquals(entries + 1, drawEntries(501));
        // the prompt counts the card that the purchase brings; the member waits for it
        assertEquals("1", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.pointsValue)).getText().toString());
        app.untilCards("0412345678", 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.myPrizeButton).performClick();
        assertTrue(app.runUntil(() -> AppDriver.shown(main) instanceof PrizesFragment
                && AppDriver.describe(main).contains("Purchase PX1000001"), 10000));
        assertFalse(AppDriver.dialogText().contains(string(R.string.prizeNotAvailable)));
    }

    /**
     * A code typed on a signed-in member's scan tab is checked: an empty code is invalid, a
     * registered one is refused, and a valid one offers to add a company.
     */
    @Test
    public void typedCodeWhenSignedInIsCheckedAndCanAddACompany() {
        AppDriver app = AppDriver.start(LandingPage.class);
        MainLayout main = app.signInFromLanding("plumber@example.com", "plumber1");
        main.findViewById(R.id.bottomtButton2).performClick();
        assertTrue(app.runUntil(() -> AppDriver.shown(main) instanceof CameraTestFragment, 5000));
        main.findViewById(R.id.manual_qrcode).performClick();
        assertTrue(app.runUntil(() -> AppDriver.shown(main) instanceof LoggedInQRCodeManualFragment, 5000));
        typeCode(main, "");
        app.run(200);
        assertTrue(AppDriver.dialogText().contains(string(R.string.enter_qr_code_invalid_qrcode_message)));
        press(app, AlertDialog.BUTTON_NEUTRAL);
        typeCode(main, "PX1000099");
        assertTrue(app.runUntil(() -> AppDriver.dialogText().contains(string(R.string.qr_already_registered)), 15000));
        press(app, AlertDialog.BUTTON_NEUTRAL);
        typeCode(main, "PX1000002");
        assertTrue(app.runUntil(() -> AppDriver.shown(main) instanceof ScanValidatedFragment
                && AppDriver.dialogText().isEmpty(), 15000));
        main.findViewById(R.id.addCompanyLabel).performClick();
        assertTrue(app.runUntil(() -> AppDriver.shown(main) instanceof AddCompanyFragment, 5000));
    }

    /**
     * The screen hands scanning to an external barcode scanner app through a SCAN intent and shows
     * the result it returns.
     */
    @Test
    public void barcodeScannerScreenShowsTheScannersResult() {
        PackageInfo scanner = new PackageInfo();
        scanner.packageName = "com.google.zxing.client.android";
        ComponentName capture = new ComponentName(scanner.packageName, scanner.packageName + ".CaptureActivity");
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        org.robolectric.shadows.ShadowPackageManager packages =
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Registers a scanner app with a capture activity that answers the SCAN action, so the
        // screen finds a scanner to start.
        packages.installPackage(scanner);
        packages.addActivityIfNotPresent(capture);
        // The DEFAULT category is needed for an implicit intent sent with startActivity to resolve
        // to this filter.
        packages.addIntentFilterForActivity(capture, filter);

        AppDriver app = AppDriver.start(BarcodeScannerActivity.class);
        Activity screen = app.top();
        // Waits, since the screen may start the scan request only after it has finished starting
        // up.
        assertTrue(app.runUntil(() -> shadowOf(screen).peekNextStartedActivityForResult() != null, 5000));
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", request.getAction());
        // The request must name the scanner's package, not just the action.
        assertEquals(scanner.packageName, request.getPackage());
        // Delivers the scanner's answer to the screen as the result of that same request.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("SCAN_RESULT", "PX1000001").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        assertEquals("PX1000001", ((TextView) screen.findViewById(R.id.ScanContent)).getText().toString());
        assertEquals("QR_CODE", ((TextView) screen.findViewById(R.id.ScanFormat)).getText().toString());

        screen.findViewById(R.id.scan_button).performClick();
        request = shadowOf(screen).getNextStartedActivityForResult().intent;
        // A cancelled scan brings no data at all, not even an empty Intent.
        shadowOf(screen).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("No scan data received!",
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }
}
