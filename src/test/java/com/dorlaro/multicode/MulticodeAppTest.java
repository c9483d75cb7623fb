package com.dorlaro.multicode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.file.Files;

import phone.Phone;
import phone.ShadowPhoneCamera;

/** What the app does, run through the activity with the phone's part (stubs/) playing the host. */
@RunWith(RobolectricTestRunner.class)
public class MulticodeAppTest {
    /**
     * The text that qr-link.jpg decodes to; its angle brackets let the page test check that the
     * written HTML is escaped.
     */
    static final String LINK = "http://example.com/find?q=<multicode>";
    ActivityController<multicodeapp> controller;
    multicodeapp app;

    /** Starts the app with the camera seeing this picture; the surface then reports 1280x720. */
    void start(String picture) {
        ShadowPhoneCamera.look(picture(picture));
        controller = Robolectric.buildActivity(multicodeapp.class).setup();
        app = controller.get();
        Phone.settle(app);
    }

    /** Presses a quarter (0..3) of the button bar, 200 ms or more after the last accepted press. */
    boolean press(int quarter) {
        // Zeroing the last accepted press makes this press count, since a tap within 200 ms of the
        // last one is ignored (see the last test).
        app.timeOfLastButton = 0;
        // On the 1280-pixel-wide screen each quarter is 320 pixels, so quarter 1 taps x =
        // 1*320+160 = 480; y = 650 is inside the bar, below the 600-pixel page.
        boolean consumed = Phone.tap(app, quarter * 320 + 160, 650);
        // Settling runs any posted work, such as the picture callback, before the caller checks
        // the result.
        Phone.settle(app);
        return consumed;
    }

    File picture(String name) {
        return new File(getClass().getResource("/pictures/" + name).getPath());
    }

    /**
     * Child 0 is the Preview and child 1 is the second view, the WebView once a page is shown.
     */
    View content(int index) {
        return ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(index);
    }

    String file(String name) throws Exception {
        return new String(Files.readAllBytes(new File(app.pathToAppFiles, name).toPath()));
    }

    @Test
    public void startAsksPermissionsInFullScreenLandscapeAndClearsDebugImages() throws Exception {
        // The old image is made before setup, so the final assertion shows that startup deletes
        // what was already in DebugImages.
        File old = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DebugImages/old.bmp");
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile());
        controller = Robolectric.buildActivity(multicodeapp.class).setup();
        app = controller.get();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(app).getLastRequestedPermission().requestedPermissions);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.getRequestedOrientation());
        assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertFalse(old.exists());
        assertTrue(content(0) instanceof multicodeapp.Preview);
        assertNotNull(content(1));
    }

    @Test
    public void previewOpensCameraWithTorchAndContinuousFocus() {
        start("qr-link.jpg");
        Camera.Parameters parameters = app.camera.getParameters();
        assertEquals("1280x720", parameters.get("preview-size"));
        assertEquals(multicodeapp.LEDstates.ON, app.LEDstate);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, parameters.getFocusMode());
        assertTrue(ShadowPhoneCamera.lastStarted().isPreviewing());

        // a camera without continuous-picture focus still previews and takes the picture
        ShadowPhoneCamera.offerFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
        start("qr-link.jpg");
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, app.camera.getParameters().getFocusMode());
        press(1);
        assertEquals(LINK, app.decodedText);
    }

    @Test
    public void previewSizeFollowsTheCanvasOnEveryStart() {
        // Each row holds the canvas width and height, then the preview size expected for it.
        int[][] canvasAndPreview = {{1024, 552, 1024, 560}, {800, 600, 1280, 720}};
        for (int[] sizes : canvasAndPreview) {
            controller = Robolectric.buildActivity(multicodeapp.class).setup();
            app = controller.get();
            // Two passes with a pause and resume between them check that the size is set again on
            // each start, not only the first.
            for (int start = 0; start < 2; start++, controller.pause().resume()) {
                ((ShadowSurfaceView) Shadow.extract(content(0))).getFakeSurfaceHolder()
                        .emitSurfaceChanged(PixelFormat.RGB_565, sizes[0], sizes[1]);
                assertEquals(sizes[2] + "x" + sizes[3], app.camera.getParameters().get("preview-size"));
            }
        }
    }

    @Test
    public void ledSwitchesTheTorchWhereThereIsOne() {
        start("qr-link.jpg");
        press(0);
        assertEquals(multicodeapp.LEDstates.OFF, app.LEDstate);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, app.camera.getParameters().getFlashMode());
        press(0);
        assertEquals(multicodeapp.LEDstates.ON, app.LEDstate);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, app.camera.getParameters().getFlashMode());
        // Forcing NOT_AVAILABLE shows that the LED button then leaves both the state and the torch
        // as they were.
        app.LEDstate = multicodeapp.LEDstates.NOT_AVAILABLE;
        press(0);
        assertEquals(multicodeapp.LEDstates.NOT_AVAILABLE, app.LEDstate);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, app.camera.getParameters().getFlashMode());
    }

    @Test
    public void takePictureDecodesTheSymbolIntoAnEscapedPage() throws Exception {
        start("qr-link.jpg");
        // The tap is checked before settling: takePicture is set at once, but the jpeg callback
        // runs only when the main looper runs.
        app.timeOfLastButton = 0;
        Phone.tap(app, 480, 650);
        assertTrue(app.takePicture);
        Phone.settle(app);
        assertFalse(app.takePicture);
        assertNull(app.camera);
        assertTrue(ShadowPhoneCamera.lastStarted().isReleased());
        assertArrayEquals(Files.readAllBytes(picture("qr-link.jpg").toPath()),
                Files.readAllBytes(new File(app.pathToAppFiles, "SnapPicture.jpg").toPath()));
        assertEquals(LINK, app.decodedText);
        // The angle brackets come back as &lt; and &gt;, so the link shows as text in the page.
        assertEquals("http://example.com/find?q=&lt;multicode&gt;", file("Decoded.html"));
        WebView page = (WebView) content(1);
        assertEquals("file://" + app.pathToAppFiles.getAbsolutePath() + "/Decoded.html", page.getUrl());
        // The page is 600 of the 720 rows high and fills the full 1280 width, leaving the bar
        // below it free for taps.
        assertEquals(600, page.getLayoutParams().height);
        assertEquals(1280, page.getLayoutParams().width);
    }

    @Test
    public void pictureWithoutSymbolShowsTheFailurePageAndOpensNoLink() throws Exception {
        start("blank.jpg");
        press(1);
        assertEquals("<html><body><h1>The symbol failed to read.<br>Please try again.</h1></body><html>", file("Decoded.html"));
        // Earlier started activities are cleared so the check sees only what the second press, on
        // the open-link quarter, started.
        shadowOf(app).clearNextStartedActivities();
        press(1);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(app.isFinishing());
    }

    @Test
    public void scanAgainRebuildsThePreviewAndRestartsTheCamera() {
        start("qr-link.jpg");
        View preview = content(0);
        press(1);
        // After the picture, quarter 0 works as scan again rather than the LED switch.
        press(0);
        assertTrue(content(0) instanceof multicodeapp.Preview);
        assertNotSame(preview, content(0));
        assertNotNull(app.camera);
        assertTrue(ShadowPhoneCamera.lastStarted().isPreviewing());
    }

    @Test
    public void openLinkStartsABrowserAndFinishes() {
        start("qr-link.jpg");
        press(1);
        shadowOf(app).clearNextStartedActivities();
        press(1);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(LINK, browser.getData().toString());
        assertTrue(app.isFinishing());
    }

    @Test
    public void exitStopsTheCameraWithTheTorchOffAndFinishesFromEitherScreen() {
        start("qr-link.jpg");
        // The reference is kept because the app clears its field, and the released camera's
        // settings still show the flash it was left with.
        Camera camera = app.camera;
        press(3);
        assertNull(app.camera);
        assertTrue(ShadowPhoneCamera.lastStarted().isReleased());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertTrue(app.isFinishing());

        // The second pass presses exit from the decoded-page screen rather than from the preview.
        start("qr-link.jpg");
        press(1);
        press(3);
        assertTrue(app.isFinishing());
    }

    @Test
    public void pauseReleasesTheCameraAndResumeRestartsItUnlessIdleTwoMinutes() {
        start("qr-link.jpg");
        controller.pause();
        assertNull(app.camera);
        assertTrue(ShadowPhoneCamera.lastStarted().isReleased());
        controller.resume();
        Phone.settle(app);
        assertTrue(ShadowPhoneCamera.lastStarted().isPreviewing());
        assertFalse(app.isFinishing());

        // Moving the last activity back by more than programTimeout makes the next resume see the
        // app as idle too long.
        app.timeOfLastActivity -= app.programTimeout + 1;
        controller.pause().resume();
        assertTrue(app.isFinishing());
    }

    @Test
    public void buttonsTakeOnlyTheBarAndIgnoreAPressWithin200ms() {
        start("qr-link.jpg");
        // y = 590 lies above the bar, so the tap is not consumed and the LED stays on.
        assertFalse(Phone.tap(app, 100, 590));
        assertEquals(multicodeapp.LEDstates.ON, app.LEDstate);

        // Both times set 100 ms ago put this press within 200 ms of the last one: it is consumed
        // but ignored, yet still counts as activity.
        app.timeOfLastButton = app.timeOfLastActivity = System.currentTimeMillis() - 100;
        long before = app.timeOfLastActivity;
        assertTrue(Phone.tap(app, 100, 650));
        assertEquals(multicodeapp.LEDstates.ON, app.LEDstate);
        assertTrue(app.timeOfLastActivity > before);
    }
}
