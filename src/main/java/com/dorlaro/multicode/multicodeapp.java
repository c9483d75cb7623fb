/*
 * Runs a landscape, full-screen scanner: a camera preview with a touch button bar drawn over it,
 * one still picture taken on request, its pixels handed to the native DecodeDorlaRo, and the
 * result shown as an HTML page in a WebView. onResume builds the views, surfaceChanged records the
 * canvas size and opens the camera, the preview callback turns the takePicture flag into one
 * capture, and MyPictureCallback stops the camera, decodes and displays. The camera field doubles
 * as the running flag: it is null after StopCamera, which changes both the button numbers and the
 * drawn labels. Idle time over programTimeout ends the activity on the next resume.
 */
package com.dorlaro.multicode;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public class multicodeapp extends Activity implements View.OnClickListener {

    /**
     * Tracks the torch: UNKNOWN until the first StartPreview probes the flash modes, then either
     * NOT_AVAILABLE or toggled between ON and OFF by the first button.
     */
    public enum LEDstates {UNKNOWN, NOT_AVAILABLE, OFF, ON}

    final String VERSION_LABEL = "V0.9";
    LEDstates LEDstate = LEDstates.UNKNOWN;
    /**
     * Non-null only between StartPreview and StopCamera; ButtonView reads it as the camera-running
     * flag.
     */
    Camera camera = null;
    /**
     * Set by the Take picture button and consumed by the next preview frame; while it is true,
     * onDraw paints the Working screen.
     */
    boolean takePicture = false;

    int attempts = 0;
    /**
     * Filled in surfaceChanged; the layout math, touch regions and WebView size all derive from
     * these.
     */
    int canvasSizeX = 0;
    int canvasSizeY = 0;
    int previewSizeX = 0;
    int previewSizeY = 0;
    /**
     * Read back from the camera's picture parameters and used to size the RGB_565 pixel buffer, so
     * they must match the dimensions of the JPEG the camera delivers.
     */
    int pictureSizeX = 0;
    int pictureSizeY = 0;
    /**
     * Idle limit in milliseconds (120000 is two minutes), checked against timeOfLastActivity only
     * in onResume.
     */
    int programTimeout = 120000;

    int bgRetCode = 0;
    long timeOfLastActivity = 0;
    /**
     * Time of the last accepted press, used for the 200 ms debounce in onTouchEvent.
     */
    long timeOfLastButton = 0;
    int imageCounter = 0;
    /**
     * Empty until the first picture; after a decode it holds either the failure HTML or the
     * decoded characters, and the URL button tests it for an http prefix.
     */
    String decodedText = "";
    byte[] bgData = null;

    String fileToDisplay = null;
    String fileToBrowse = null;

    File pathToAppFiles = null;           // app's external files folder
    /**
     * Emptied in onCreate; SaveBitmap writes its files here.
     */
    File pathToDebugImages = null;        // separate folder for saving images

    Bitmap overlayPicture = null;
    Bitmap scaledPicture = null;

    ButtonView buttonView = null;
    /**
     * Set in StartPreview and later used as the WebView's context inside MyPictureCallback.
     */
    Activity thisActivity = null;

    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        public void onShutter() { }
    };

    static {
        // The native library must be loaded before DecodeDorlaRo is first called. A load failure
        // throws during class initialisation.
        System.loadLibrary("dorlaro");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // The permission request is asynchronous, so the setup below continues at once; the
            // camera is opened later in StartPreview, where any failure is caught and logged.
            if (PermissionChecker.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || PermissionChecker.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // requestWindowFeature must come before any content is set, and content is only set
            // later, in onResume.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            timeOfLastActivity = System.currentTimeMillis();

            pathToAppFiles = getExternalFilesDir(null);
            pathToDebugImages = new File(pathToAppFiles, "DebugImages");
            // Leftover debug images from an earlier run are deleted at each start; the folder
            // itself is kept.
            if (pathToDebugImages.exists()) {
                String[] files = pathToDebugImages.list();
                for (String file : files)
                    new File(pathToDebugImages, file).delete();
            }

        } catch (Exception e) {
            Log.e("DorlaRo","DorlaRo onCreate: " + e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onCreate stamps the clock, so the first resume passes. Later, if the last press was at
        // time t and the activity returns after t + 130000 ms, it finishes instead of reopening
        // the camera; otherwise the idle clock restarts.
        if (System.currentTimeMillis() > timeOfLastActivity + programTimeout)
            finish();
        else {
            CreatePreviewWindow();
            timeOfLastActivity = System.currentTimeMillis();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Releases the camera whenever the activity leaves the foreground; onResume reopens it
        // through a new preview surface.
        StopCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Replaces the whole window content, including any WebView from an earlier result, with a
     * fresh preview surface whose surfaceChanged then opens the camera. ButtonView is laid full
     * screen on top, and this instance is reused later as the result screen's content.
     */
    void CreatePreviewWindow() {
        try {
            setContentView(new Preview(this));
            buttonView = new ButtonView(this);
            addContentView(buttonView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        catch (Exception e) {
            Log.e("DorlaRo","DorlaRo CreatePreviewWindow: " + e.getMessage());
        }
    }

    class Preview extends SurfaceView implements SurfaceHolder.Callback {

        Preview(Context context) {
            super(context);
            getHolder().addCallback(this);
        }

        /**
         * Each size change records the new canvas size and runs StartPreview, which opens the
         * camera; surfaceCreated and surfaceDestroyed do nothing, so the camera is released only
         * through StopCamera.
         */
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            canvasSizeX = w;
            canvasSizeY = h;
            StartPreview(holder);
        }

        public void surfaceCreated(SurfaceHolder holder) {
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    }

    /**
     * Each call does its own get, modify and set round trip, so a name or value the camera rejects
     * leaves earlier settings intact; a null camera also throws inside the try and is ignored.
     */
    void SetParameterButIgnoreError(Camera camera, String name, String value) {
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.set(name, value);
            camera.setParameters(parameters);
        }
        catch (Exception e) {
            // ignore errors -- just means not supported on this camera
        }
    }

    /**
     * Opens the default camera, applies preview size and torch in one setParameters call, starts
     * the preview on the given surface, then records the sizes actually in effect. An exception,
     * such as a refused Camera.open, is logged, and camera keeps whatever value it had when the
     * failure happened.
     */
    void StartPreview(SurfaceHolder holder) {
        try {
            thisActivity = this;
            camera = Camera.open();

            Camera.Parameters parameters = camera.getParameters();
            // Two exact canvas sizes get fixed preview sizes without the format being set; every
            // other canvas gets the largest supported size.
            if (canvasSizeY == 552)
                parameters.setPreviewSize(1024, 560);
            else if ((canvasSizeX == 1280) && (canvasSizeY == 720))
                parameters.setPreviewSize(1280, 720);
            else {
                List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
                previewSizeX = 0;
                previewSizeY = 0;
                // Example: with 640x480, 1280x720 and 1280x960 supported, the areas 307200, 921600
                // and 1228800 rise in turn, so 1280x960 ends up set; a size that throws is skipped
                // and the previous best stays.
                for (int k = 0; k < supportedPreviewSizes.size(); k++) {
                    Camera.Size size = supportedPreviewSizes.get(k);
                    Log.i("DorlaRo", "DorlaRo supported preview size " + size.width + "x" + size.height);
                    // previewSizeX and previewSizeY start from zero on each start, so the first size
                    // with the largest area is applied.
                    if (size.width * size.height > previewSizeX * previewSizeY) {
                        try {
                            parameters.setPreviewSize(size.width, size.height);
                            parameters.setPreviewFormat(ImageFormat.NV21);
                            previewSizeX = parameters.getPreviewSize().width;
                            previewSizeY = parameters.getPreviewSize().height;
                        } catch (Exception e) {
                            Log.e("DorlaRo", "DorlaRo setPreviewSize: " + e.getMessage());
                        }
                    }
                }
            }

            // OFF and NOT_AVAILABLE leave the flash mode untouched; ON re-applies the torch to the
            // newly opened camera.
            switch (LEDstate) {
                case UNKNOWN:
                    LEDstate = LEDstates.NOT_AVAILABLE;
                    // The probe runs once per activity instance, because LEDstate never returns to
                    // UNKNOWN.
                    List<String> flashLEDmodes = parameters.getSupportedFlashModes();
                    if ((flashLEDmodes != null) && flashLEDmodes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        LEDstate = LEDstates.ON;
                    }
                    break;
                case ON:
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    break;
            }

            camera.setParameters(parameters);


            // The display surface and preview start come after setParameters, so size and format
            // are fixed before frames flow.
            camera.setPreviewDisplay(holder);
            camera.startPreview();

            // Read back after startPreview so the logged sizes are the ones the camera accepted,
            // not only the ones requested.
            previewSizeX = parameters.getPreviewSize().width;
            previewSizeY = parameters.getPreviewSize().height;
            Log.i("DorlaRo", "DorlaRo using preview size " + previewSizeX + "x" + previewSizeY);

            // The picture size is never set here, so these are the camera's current picture
            // dimensions.
            pictureSizeX = parameters.getPictureSize().width;
            pictureSizeY = parameters.getPictureSize().height;
            Log.i("DorlaRo", "DorlaRo using picture size " + pictureSizeX + "x" + pictureSizeY);

            // Continuous autofocus is applied separately and after the preview starts, so a camera
            // without it does not abort the setup above.
            SetParameterButIgnoreError(camera, "focus-mode", Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

            // Registered last; from here on every preview frame goes to PreviewCallback.
            camera.setPreviewCallback(new PreviewCallback());
        }
        catch (Exception e) {
            Log.e("DorlaRo","DorlaRo StartPreview: " + e.getMessage());
        }
    }

    /**
     * Does nothing when camera is already null, so both onPause and MyPictureCallback can call it.
     */
    void StopCamera() {
        Log.i("DorlaRo","DorlaRo StopCamera() called");
        try {
            if (camera != null) {
                // The torch is switched off before release, and the callback is cleared before
                // stopPreview so no frame reaches PreviewCallback for a released camera.
                SetParameterButIgnoreError(camera, "flash-mode", Camera.Parameters.FLASH_MODE_OFF);
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                // Nulling the field is what switches ButtonView to its scan-again button set.
                camera = null;
                Log.i("DorlaRo","DorlaRo camera is now null");
            }
        }
        catch (Exception e) {
            Log.e("DorlaRo","DorlaRo StopCamera: " + e.getMessage());
        }
    }

    private class PreviewCallback implements Camera.PreviewCallback {

        @Override
        public void onPreviewFrame(final byte[] data, final Camera camera) {
            // The flag is cleared before the capture, so one press gives one takePicture call even
            // though frames keep arriving; the frame bytes themselves are not used.
            if (takePicture) {
                takePicture = false;
                camera.takePicture(shutterCallback, null, null, new MyPictureCallback());
            }
        }

    }

    /**
     * Writes value as four little-endian bytes, low byte first; for example 1078 (0x436) becomes
     * 0x36, 0x04, 0, 0.
     */
    private void PutLongInBytes(byte[] intoArray, int startingIndex, int value) {
        intoArray[startingIndex+0] = (byte) ((value >> 0)  & 0xFF);
        intoArray[startingIndex+1] = (byte) ((value >> 8)  & 0xFF);
        intoArray[startingIndex+2] = (byte) ((value >> 16) & 0xFF);
        intoArray[startingIndex+3] = (byte) ((value >> 24) & 0xFF);
    }

    /**
     * Writes an 8-bit grayscale BMP into the debug folder: a 14-byte file header, a 40-byte info
     * header, a 256-entry palette filling bytes 54 to 1077, then the pixel rows. data must hold at
     * least width*height bytes, one byte per pixel, top row first.
     */
    private void SaveBitmap(byte[] data, int width, int height, String filename) {
        try {
            int offset = 1078;
            byte[] headerBytes = new byte[offset];
            headerBytes[0] = 'B';
            headerBytes[1] = 'M';
            // File size is the header plus one byte per pixel: 640x480 gives 307200 + 1078 =
            // 308278.
            PutLongInBytes(headerBytes, 2, width * height + offset);
            PutLongInBytes(headerBytes, 6, 0);
            PutLongInBytes(headerBytes, 10, offset);  // pixel array offset
            PutLongInBytes(headerBytes, 14, 40);      // bitmap header size
            PutLongInBytes(headerBytes, 18, width);
            PutLongInBytes(headerBytes, 22, height);
            // One 32-bit write fills two 16-bit fields: the low half, 1, is the plane count, and
            // 0x80000 >> 16 gives 8 bits per pixel.
            PutLongInBytes(headerBytes, 26, 1 + 0x80000);  // 1 plane, 8 bits per pixel
            PutLongInBytes(headerBytes, 30, 0);
            PutLongInBytes(headerBytes, 34, 0);
            // Offsets 38 and 42 are the horizontal and vertical resolution fields.
            PutLongInBytes(headerBytes, 38, 11811);
            PutLongInBytes(headerBytes, 42, 11811);
            PutLongInBytes(headerBytes, 46, 0);
            PutLongInBytes(headerBytes, 50, 0);
            // Each palette entry is 4 bytes (blue, green, red, unused) at 54 + 4*i. Since i + 4 is
            // at least 4, the default branch runs for every entry and sets gray level i, leaving
            // the fourth byte zero.
            for (int i = 0; i < 256; i++)
                switch (i + 4) {
                    case 0:
                        headerBytes[54+4 * i+0] = 0;
                        headerBytes[54+4 * i+1] = 0;
                        headerBytes[54+4 * i+2] = (byte) 0xFF;
                        break;
                    case 1:
                        headerBytes[54+4 * i+0] = 0;
                        headerBytes[54+4 * i+1] = (byte) 0xFF;
                        headerBytes[54+4 * i+2] = 0;
                        break;
                    case 2:
                        headerBytes[54+4 * i+0] = (byte) 0xFF;
                        headerBytes[54+4 * i+1] = 0;
                        headerBytes[54+4 * i+2] = 0;
                        break;
                    case 3:
                        headerBytes[54+4 * i+0] = 0;
                        headerBytes[54+4 * i+1] = (byte) 0xFF;
                        headerBytes[54+4 * i+2] = (byte) 0xFF;
                        break;
                    default:
                        headerBytes[54+4 * i+0] = (byte) i;
                        headerBytes[54+4 * i+1] = (byte) i;
                        headerBytes[54+4 * i+2] = (byte) i;
                        break;
                }

            File file = new File(pathToDebugImages, filename);
            FileOutputStream stream = new FileOutputStream(file);
            stream.write(headerBytes);
            // A BMP with positive height stores the bottom row first, so row r of the file takes
            // image row height-1-r.
            for (int r = 0; r < height; r++)
                stream.write(data, (height - 1 - r) * width, width);
            stream.close();
        }
        catch (Exception e) {
            Log.e("DorlaRo","DorlaRo SaveBitmap: " + e.getMessage());
        }
    }

    /**
     * Reads an asset laid out as SaveBitmap writes it. The 1078-byte header lands at the start of
     * data and is then overwritten by the rows, which are stored bottom-up and flipped back so
     * data is top row first. data must hold at least max(1078, width*height) bytes.
     */
    private void LoadBitmap(byte[] data, int width, int height, String filename) {
        try {
            InputStream stream = getAssets().open(filename);
            stream.read(data, 0, 1078);
            for (int r = 0; r < height; r++)
                stream.read(data, (height - 1 - r) * width, width);
            stream.close();
        }
        catch (Exception e) {
            Log.e("DorlaRo","DorlaRo LoadBitmap: " + e.getMessage());
        }
    }

    /**
     * Native entry point in the loaded library. MyPictureCallback passes the picture pixels and
     * treats a positive return code as success; the exit buttons call it with null data and zero
     * sizes.
     */
    public native int DecodeDorlaRo(byte[] data, int width, int height, String pathToAppFiles);

    private class MyPictureCallback implements Camera.PictureCallback {

        MyPictureCallback() {

        }

        /**
         * Runs after the capture: the camera is stopped first, then the JPEG is kept as
         * SnapPicture.jpg, decoded to pixels, passed to the native decoder, written out as
         * Decoded.html and shown in a WebView.
         */
        public void onPictureTaken(final byte[] data, final Camera camera) {
            Log.i("DorlaRo", "DorlaRo: MyPictureCallback");

            StopCamera();

            try {
                File pictureFile = new File(pathToAppFiles, "SnapPicture.jpg");

                try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
                    fos.write(data);
                }
            }
            catch (Exception e) {
                Log.e("DorlaRo","DorlaRo MyPictureCallback: " + e.getMessage());
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

            // RGB_565 packs each pixel into 2 bytes, so a 1920x1080 picture needs 1920*2*1080 =
            // 4147200 bytes; the size comes from pictureSizeX and pictureSizeY, which must match
            // the decoded bitmap.
            ByteBuffer buffer = ByteBuffer.allocate(pictureSizeX * 2 * pictureSizeY);
            bitmap.copyPixelsToBuffer(buffer);
            byte[] pixels = buffer.array();

            // the decoder writes the zero-terminated result text back into the pixel buffer
            int returnCode = DecodeDorlaRo(pixels, pictureSizeX, - 2 * pictureSizeY, pathToAppFiles.getAbsolutePath());

            // A zero or negative code shows a fixed failure page. Otherwise the text is read byte
            // by byte up to the first zero, each byte mapped to the char of the same value from 0
            // to 255, so 0x68 0x69 0x00 gives "hi".
            if (returnCode <= 0)
                decodedText = "<html><body><h1>The symbol failed to read.<br>Please try again.</h1></body><html>";
            else {
                decodedText = "";
                for (int k = 0; pixels[k] != 0; k++) {
                    decodedText += (char) (pixels[k] & 0xFF);
                }
            }

            try {
                // Only the decoded text is HTML-escaped, so a "<" read from the symbol shows
                // literally while the failure page stays markup.
                String finalText = (returnCode <= 0) ? decodedText : TextUtils.htmlEncode(decodedText);
                fileToBrowse = "Decoded.html";
                File file = new File(pathToAppFiles, fileToBrowse);
                try (FileWriter fw = new FileWriter(file.getAbsoluteFile())) {
                    fw.write(finalText);
                }
            }
            catch (Exception e) {
                Log.e("DorlaRo","DorlaRo postDecodeTask: " + e.getMessage());
            }

            WebView webView = new WebView(thisActivity);
            webView.clearCache(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setSupportZoom(true);
            // File access is enabled because the page is loaded through a file URL from the app's
            // files folder.
            webView.getSettings().setAllowFileAccess(true);
            String url = "file://" + pathToAppFiles.getAbsolutePath() + "/" + fileToBrowse;
            Log.i("DorlaRo","Loading HTML File: " + url);
            webView.loadUrl(url);
            // The reused ButtonView becomes the whole content, replacing the preview surface, and
            // the WebView covers the upper five sixths on top of it. For example, a 1280x720
            // canvas gives a 1280x600 page and leaves rows 600 to 720 for the buttons.
            setContentView(buttonView);
            addContentView(webView, new ViewGroup.LayoutParams(canvasSizeX, canvasSizeY * 5 / 6));
        }
    }

    /**
     * Draws the target square and the bottom button bar, and maps touches in that bar to actions;
     * the same view serves both the live preview and the result screen.
     */
    private class ButtonView extends View {
        Paint paint = new Paint();

        public ButtonView(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {

            Log.i("DorlaRo", "DorlaRo: onTouchEvent recorded action " + e.getAction());
            // Touches above the button bar return false so other views can handle them.
            if (e.getRawY() < (canvasSizeY * 5 / 6))
                return false;
            else {
                // Only a down event at least 200 ms after the last accepted one counts; it also
                // restarts the idle clock that onResume checks.
                if ((e.getAction() == MotionEvent.ACTION_DOWN) && (System.currentTimeMillis() - timeOfLastButton >= 200)) {
                    timeOfLastActivity = timeOfLastButton = System.currentTimeMillis();

                    // button bar divided into four equal touch regions; +10 when the camera is stopped
                    int selectedButton = 1 + 10 + (int) (4 * e.getRawX() / canvasSizeX);
                    // Example: on a 1280-wide canvas, a touch at x=700 gives 4*700/1280 = 2.19,
                    // truncated to 2, so the code is 13, or 23 with the camera stopped. Codes 11
                    // to 14 are the live buttons and 21 to 24 the result-screen ones.
                    if (camera == null)
                        selectedButton += 10;
                    Log.i("DorlaRo", "DorlaRo: which = " + selectedButton);

                    // Codes 13 and 23, the third quarter of the bar, have no action.
                    switch (selectedButton) {
                        case 11:
                            // Only ON and OFF toggle; NOT_AVAILABLE does nothing, and invalidate
                            // redraws the label.
                            switch (LEDstate) {
                                case ON:
                                    SetParameterButIgnoreError(camera, "flash-mode", Camera.Parameters.FLASH_MODE_OFF);
                                    LEDstate = LEDstates.OFF;
                                    invalidate();
                                    break;
                                case OFF:
                                    SetParameterButIgnoreError(camera, "flash-mode", Camera.Parameters.FLASH_MODE_TORCH);
                                    LEDstate = LEDstates.ON;
                                    invalidate();
                                    break;
                            }
                            break;
                        case 12:
                            // postInvalidate repaints the overlay as the Working screen; the
                            // capture itself waits for the next preview frame.
                            takePicture = true;
                            postInvalidate();
                            break;
                        case 21:
                            // Rebuilds the preview surface, which reopens the camera.
                            CreatePreviewWindow();
                            break;
                        case 14:
                        case 24:
                            StopCamera();
                            // The camera is released first, then the native decoder is called with
                            // null data and zero sizes, and only then does the activity finish.
                            DecodeDorlaRo(null, 0, 0, pathToAppFiles.getAbsolutePath());
                            finish();
                            break;
                        case 22:
                            // Only text beginning with http is handed to the browser, after which
                            // the activity finishes.
                            if (decodedText.startsWith("http")) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(decodedText));
                                startActivity(browserIntent);
                                finish();
                            }
                            break;
                        default:
                    }

                    return true;
                } else {
                    Log.i("DorlaRo", "DorlaRo: ignoring onTouchEvent because it was too soon since the last button press");
                    timeOfLastActivity = System.currentTimeMillis();
                    return true;
                }
            }
        }

        /**
         * Draws one button or, for a negative slot, a centered message box. Slot boxes span
         * (1+6*slot)/25 to (6+6*slot)/25 of the width, keeping each inside its touch quarter; on a
         * 1280x720 canvas slot 0 covers x 51 to 307 and y 600 to 720, because the products are
         * divided as ints.
         */
        void DrawLabel(Canvas canvas, Paint paint, String text, int slot, boolean enabled) {
            float[] textWidth = new float[text.length()];
            paint.getTextWidths(text, 0, text.length(), textWidth);
            float textWidthSum = 0;
            for (int k = 0; k < text.length(); k++)
                textWidthSum += textWidth[k];
            float left, top, right, bottom;
            if (slot < 0)
            {
                left = canvasSizeX * 0.2f;
                top = canvasSizeY * 0.4f;
                right = canvasSizeX * 0.8f;
                bottom = canvasSizeY * 0.6f;
            } else {
                left = canvasSizeX * (1 + slot * 6) / 25;
                top = canvasSizeY * 5 / 6;
                right = canvasSizeX * (6 + slot * 6) / 25;
                bottom = canvasSizeY;
            }

            if (enabled) {
                paint.setColor(Color.GRAY);
            } else {
                paint.setColor(Color.DKGRAY);
            }
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(left, top, right, bottom, paint);

            if (enabled) {
                paint.setColor(Color.BLUE);
            } else {
                paint.setColor(Color.GRAY);
            }
            // Text is centered by summing the glyph widths; the baseline sits half a text size
            // below the box middle, for example (600 + 720 + 36) / 2 = 678.
            float textPosX = (left + (right - left - textWidthSum) / 2);
            float textPosY = ((top + bottom) + paint.getTextSize()) / 2;
            canvas.drawText(text, textPosX, textPosY, paint);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // While a capture is pending, the whole overlay goes black with a centered Working
            // message.
            if (takePicture) {
                float left = 0;
                float top = 0;
                float right = canvasSizeX - 1;
                float bottom = canvasSizeY - 1;
                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(left, top, right, bottom, paint);
                DrawLabel(canvas, paint, "Working -- please wait ...", -1, true);
            } else {
                // The target square's side is half the canvas height, centered horizontally: a
                // 1280x720 canvas gives top 180, bottom 540, left 460 and right 820.
                float top = canvasSizeY * 1 / 4;
                float bottom = canvasSizeY * 3 / 4;

                paint.setColor(Color.BLUE);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(12);
                float left = (canvasSizeX - (bottom - top)) / 2;
                float right = (canvasSizeX + (bottom - top)) / 2;
                canvas.drawRect(left, top, right, bottom, paint);

                // Text size is one twentieth of the canvas height, 36 on a 720-high canvas.
                paint.setTextSize(canvasSizeY / 20);
                paint.setAntiAlias(true);

                // With the camera stopped, slot 0 offers Scan again and slot 1 is drawn blank and
                // disabled. Otherwise the LED label names the action the press will take, and
                // UNKNOWN draws no LED label.
                if (camera == null) {
                    DrawLabel(canvas, paint, "Scan again", 0, true);
                    DrawLabel(canvas, paint, "", 1, false);
                } else {
                    switch (LEDstate) {
                        case ON:
                            DrawLabel(canvas, paint, "LED OFF", 0, true);
                            break;
                        case OFF:
                            DrawLabel(canvas, paint, "LED ON", 0, true);
                            break;
                        case NOT_AVAILABLE:
                            DrawLabel(canvas, paint, "LED n/a", 0, false);
                            break;
                    }
                    DrawLabel(canvas, paint, "Take picture", 1, true);
                }

                // The exit button is drawn in slot 3 on every screen except the Working screen;
                // slot 2 is never drawn.
                DrawLabel(canvas, paint, "Exit " + VERSION_LABEL, 3, true);
            }
        }
    }
}
