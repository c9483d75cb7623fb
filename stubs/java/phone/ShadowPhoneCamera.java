/*
 * Stand-in for the phone's camera (a device, not rebuilt): a Robolectric shadow of
 * android.hardware.Camera, registered in robolectric.properties, that "sees" one picture file.
 * Both takePicture forms hand that file's JPEG bytes to the jpeg callback through the main looper,
 * as a camera does; the picture size it reports is that picture's size; it has a torch (flash
 * modes off and torch). Everything else is Robolectric's ShadowCamera.
 */
package phone;

import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.nio.file.Files;

@Implements(Camera.class)
public class ShadowPhoneCamera extends ShadowCamera {
    static File picture;
    static BitmapFactory.Options pictureSize;
    static ShadowPhoneCamera lastStarted;
    @RealObject Camera camera;

    /** The camera now sees this picture. */
    public static void look(File picture) {
        ShadowPhoneCamera.picture = picture;
        pictureSize = new BitmapFactory.Options();
        pictureSize.inJustDecodeBounds = true;
        byte[] jpeg = read(picture);
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, pictureSize);
    }

    /** The camera that last started a preview, or null. */
    public static ShadowPhoneCamera lastStarted() {
        return lastStarted;
    }

    /** Hands a preview frame (NV21, of the preview's size) to the preview callback while previewing. */
    public void deliverFrame() {
        if (isPreviewing() && !isReleased()) {
            Camera.Size size = getParameters().getPreviewSize();
            invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        }
    }

    @Resetter
    public static void reset() {
        picture = null;
        pictureSize = null;
        lastStarted = null;
    }

    @Implementation
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        parameters.set("flash-mode-values", "off,torch");
        if (picture != null)
            parameters.setPictureSize(pictureSize.outWidth, pictureSize.outHeight);
        return parameters;
    }

    static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Implementation
    protected void startPreview() {
        super.startPreview();
        lastStarted = this;
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        takePicture(shutter, raw, null, jpeg);
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
        byte[] bytes = read(picture);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (shutter != null)
                shutter.onShutter();
            if (jpeg != null)
                jpeg.onPictureTaken(bytes, camera);
        });
    }
}
