/*
 * Stand-in for the phone's camera (a device, not rebuilt): a Robolectric shadow of
 * android.hardware.Camera, registered in robolectric.properties, that "sees" one picture file.
 * Both takePicture forms hand that file's JPEG bytes to the jpeg callback through the main looper,
 * as a camera does; the picture size it reports is that picture's size. It has a flash LED with a
 * torch (flash off when the camera opens), continuous-picture focus, and a 1280x720 preview beside
 * the default 640x480. As a camera does, each open starts from the default settings, getParameters
 * hands out a copy of them, and setParameters refuses a focus or flash mode that the camera doesn't
 * offer. Everything else is Robolectric's ShadowCamera.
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
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@Implements(Camera.class)
public class ShadowPhoneCamera extends ShadowCamera {
    static byte[] picture;    // the JPEG that the camera sees
    static BitmapFactory.Options pictureSize;
    static ShadowPhoneCamera lastStarted;
    static final String FOCUS_MODES = "auto,continuous-picture";
    static String focusModes = FOCUS_MODES;
    @RealObject Camera camera;
    Camera.Parameters settings;    // this camera's own, from the defaults when it opens

    /** The camera now sees this picture. */
    public static void look(File file) {
        try {
            picture = Files.readAllBytes(file.toPath());
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        pictureSize = new BitmapFactory.Options();
        pictureSize.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(picture, 0, picture.length, pictureSize);
    }

    /** Cameras opened from now on offer only these focus modes (comma-separated). */
    public static void offerFocusModes(String values) {
        focusModes = values;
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
        focusModes = FOCUS_MODES;
    }

    @Implementation
    protected Camera.Parameters getParameters() {
        if (settings == null) {
            settings = copy(super.getParameters());
            settings.set("flash-mode-values", "off,torch");
            settings.set("flash-mode", "off");
            settings.set("focus-mode-values", focusModes);
            settings.set("preview-size-values", "640x480,1280x720");
        }
        Camera.Parameters parameters = copy(settings);
        if (picture != null)
            parameters.setPictureSize(pictureSize.outWidth, pictureSize.outHeight);
        return parameters;
    }

    @Implementation
    protected void setParameters(Camera.Parameters parameters) {
        for (String mode : new String[]{"focus-mode", "flash-mode"})
            if (!Arrays.asList(parameters.get(mode + "-values").split(",")).contains(parameters.get(mode)))
                throw new RuntimeException("setParameters failed");
        settings = copy(parameters);
    }

    Camera.Parameters copy(Camera.Parameters parameters) {
        Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class, ClassParameter.from(Camera.class, camera));
        copy.unflatten(parameters.flatten());
        return copy;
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
        byte[] bytes = picture;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (shutter != null)
                shutter.onShutter();
            if (jpeg != null)
                jpeg.onPictureTaken(bytes, camera);
        });
    }
}
