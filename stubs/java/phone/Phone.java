/*
 * The start command's host (run by stubs/phone): the phone's part for the real multicodeapp activity
 * under Robolectric, on the 1280x720 landscape screen that robolectric.properties sets, and no more.
 * It reports each new Preview's surface size, hands the previewing camera stand-in a frame, and reads
 * commands from standard input: tap X Y, look PICTURE, pause, resume, quit. After each command it
 * writes the screen to a PNG and prints what the app shows.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dorlaro.multicode.multicodeapp;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    static View reported;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Phone.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowPhoneCamera.look(new File(System.getProperty("phone.picture")));
        File screens = new File(System.getProperty("phone.screens"));
        screens.mkdirs();
        ActivityController<multicodeapp> controller = Robolectric.buildActivity(multicodeapp.class).setup();
        Activity activity = controller.get();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line = "start";
        for (int n = 0; line != null && !line.trim().equals("quit"); n++) {
            String[] word = line.trim().split("\\s+");
            if (word[0].equals("tap") && word.length == 3)
                tap(activity, Float.parseFloat(word[1]), Float.parseFloat(word[2]));
            else if (word[0].equals("look") && word.length == 2)
                ShadowPhoneCamera.look(new File(word[1]).getAbsoluteFile());
            else if (word[0].equals("pause"))
                controller.pause();
            else if (word[0].equals("resume"))
                controller.resume();
            else if (!word[0].equals("start"))
                System.out.println("commands: tap X Y, look PICTURE, pause, resume, quit");
            settle(activity);
            if (!report(activity, new File(screens, "screen" + n + ".png")))
                return;
            System.out.print("> ");
            System.out.flush();
            line = input.readLine();
        }
    }

    /** A finger's press and release at these screen pixels; says whether the press was consumed. */
    public static boolean tap(Activity activity, float x, float y) {
        long now = SystemClock.uptimeMillis();
        boolean consumed = activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        return consumed;
    }

    /**
     * What the phone does while the app waits: runs the main looper, reports the size of a Preview
     * that has not had it yet, and hands the previewing camera a frame.
     */
    public static void settle(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        if (content instanceof SurfaceView && content != reported) {
            reported = content;
            ((ShadowSurfaceView) Shadow.extract(content)).getFakeSurfaceHolder()
                    .emitSurfaceChanged(PixelFormat.RGB_565, content.getWidth(), content.getHeight());
        }
        if (ShadowPhoneCamera.lastStarted() != null)
            ShadowPhoneCamera.lastStarted().deliverFrame();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes the screen to png and prints what the app shows; false once the app has finished. */
    static boolean report(Activity activity, File png) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
        ShadowPhoneCamera camera = ShadowPhoneCamera.lastStarted();
        if (camera != null && camera.isPreviewing() && !camera.isReleased()) {
            Camera.Parameters parameters = camera.getParameters();
            System.out.println("camera: previewing " + parameters.get("preview-size") + ", flash-mode "
                    + parameters.getFlashMode() + ", focus-mode " + parameters.getFocusMode());
        } else
            System.out.println("camera: stopped");
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int k = 0; k < content.getChildCount(); k++)
            if (content.getChildAt(k) instanceof WebView) {
                String url = ((WebView) content.getChildAt(k)).getUrl();
                System.out.println("page: " + url);
                System.out.println("page text: " + new String(Files.readAllBytes(Paths.get(Uri.parse(url).getPath()))));
            }
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null)
            System.out.println("started: " + started.getAction() + " " + started.getData());
        if (activity.isFinishing())
            System.out.println("the app finished");
        return !activity.isFinishing();
    }
}
