/*
 * Makes one manual pass: picks a launcher activity and drives it for four seconds of real and
 * looper time through AndroidSystem. It then prints the list rows and the now-playing views and
 * renders the decor view into a bitmap. AndroidSystem is constructed first, so its reset and media
 * hooks are in place before the activity binds its services. The server is closed at the end only
 * if this run started it; if the port is taken, the run uses whichever server holds it.
 */
package com.prineRo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.prineRo.stubs.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.util.List;

/**
 * The app's start under Robolectric, which is the Android host here: it launches a MAIN/LAUNCHER
 * activity of the manifest as the launcher does (-Dscreen=Audio602435, the default;
 * -Dtrack=N adds the "AutoPlayTrack" extra), runs it through its lifecycle with its services
 * bound, lets it settle, then prints what the screen shows and writes target/SCREEN.png. The media
 * server stand-in is started on localhost:8090 unless one already runs there. Not a test: it
 * asserts nothing. Run: mvn -q test -Dtest=AppStart -Dscreen=Audio602435
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h720dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        AndroidSystem system = new AndroidSystem();
        MediaServer server = null;
        try {
            // A BindException means the port is in use; server stays null, so it is not closed
            // later.
            server = new MediaServer(8090, new File("stubs/media"));
        } catch (BindException e) {
            System.out.println("A media server already runs on localhost:8090.");
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        String wanted = System.getProperty("screen", "Audio602435");
        // The first entry is the fallback, so an unknown screen name launches the first launcher
        // activity instead of failing.
        ResolveInfo chosen = screens.get(0);
        for (ResolveInfo screen : screens) {
            System.out.println("Launcher activity: " + screen.activityInfo.name);
            // Matching the dot-prefixed suffix stops "Audio602435" from matching a class name that
            // only ends in those characters.
            if (screen.activityInfo.name.endsWith("." + wanted))
                chosen = screen;
        }
        launcher.setClassName(chosen.activityInfo.packageName, chosen.activityInfo.name);
        if (System.getProperty("track") != null)
            launcher.putExtra("AutoPlayTrack", Integer.parseInt(System.getProperty("track")));
        Activity activity = Robolectric.buildActivity(Class.forName(chosen.activityInfo.name).asSubclass(Activity.class), launcher)
                .setup().get();
        // Services and network work get four seconds; the extra idle then runs anything still
        // queued before the views are read.
        system.runFor(4000);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        RecyclerView rows = activity.findViewById(R.id.recycler);
        // Prints only the rows the RecyclerView has laid out as children, not every adapter item.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            System.out.println("  row " + i + ": " + text(row, R.id.audio_title) + " | " + text(row, R.id.audio_description)
                    + " | " + text(row, R.id.audio_status));
        }
        System.out.println("Now playing: " + text(activity.getWindow().getDecorView(), R.id.track_title)
                + "  " + text(activity.getWindow().getDecorView(), R.id.time_current)
                + " / " + text(activity.getWindow().getDecorView(), R.id.time_total));

        View window = activity.getWindow().getDecorView();
        // The size comes from the laid-out window; NATIVE graphics mode makes the canvas draw real
        // pixels.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File png = new File("target", activity.getClass().getSimpleName() + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
        if (server != null)
            server.close();
    }

    private static String text(View parent, int id) {
        View view = parent.findViewById(id);
        // A view that is missing, holds no text or is not VISIBLE prints as empty, so a blinking
        // time view can read blank.
        return view instanceof TextView && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }
}
