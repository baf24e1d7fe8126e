/*
 * Starts a report server process and an EngineHarness and stores the server URL in the provider.
 * It then launches MainActivity through the package's launcher intent. If the activity asked for a
 * service, the harness builds that service and waits for its loop to go idle. The decor view is
 * drawn into a bitmap that is written as PNG, and the service and server are stopped after.
 */
package com.velnovel.android.mdmpaid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.velnovel.android.mdmpaid.gui.view.MainActivity;

import com.velnovel.android.mdm.http.ReportServerProcess;
import com.velnovel.android.mdmpaid.engine.EngineHarness;
import com.velnovel.android.mdmpaid.engine.MdmService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric as Android would and saves what the main screen shows to
 * target/main-screen.png. Not a test: the host's part, run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The server starts first so its URL is stored before the activity reads any settings.
        ReportServerProcess server = new ReportServerProcess();
        EngineHarness phone = new EngineHarness();
        phone.provider.setSetting("server_url", server.url);
        Application app = (Application) TestApp.context();

        // The launch intent is the one the package manager resolves for this package, as a home
        // screen would use it.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Idling the main looper runs the posted work, so a service the activity started gets
        // recorded.
        ShadowLooper.idleMainLooper();

        // The host starts the service the app asks for
        Intent asked = shadowOf(app).getNextStartedService();
        // getNextStartedService returns null when nothing was asked for; then no service runs and
        // the screen is drawn as it is.
        if (asked != null) {
            // Storing the controller in phone.service lets awaitIdle reach the service and lets
            // stop() destroy it.
            phone.service = Robolectric.buildService(MdmService.class, asked).create().startCommand(0, 1);
            phone.awaitIdle();
        }

        View screen = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and ARGB_8888 keeps full colour and
        // alpha.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen saved to " + png.getAbsolutePath());
        phone.stop();
        server.stop();
    }
}
