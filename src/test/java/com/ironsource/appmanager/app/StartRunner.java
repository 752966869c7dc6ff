package com.ironsource.appmanager.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ironsource.appmanager.oldcommons.BaseManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import stubserver.StubServer;

/**
 * The README's start command (not part of the test run): does the host's part of starting the app.
 * It starts the stub server where the settings say, lets Robolectric create MainApplication from
 * the manifest (its preparation runs against the server), launches the first activity the manifest
 * declares, and prints what that screen shows, with a PNG of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StartHost.startStubServer();
        System.out.println("stub server: " + server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppPreparationManager preparation = AppPreparationManager.getInstance();
        StartHost.await(() -> preparation.getState() == BaseManager.EState.READY);
        System.out.println("preparation: " + preparation.getState());

        ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        if (activities == null || activities.length == 0) {
            System.out.println("the manifest declares no activity");
            return;
        }
        Class<? extends Activity> first = Class.forName(activities[0].name).asSubclass(Activity.class);
        System.out.println("activity: " + first.getName());
        Activity activity = Robolectric.buildActivity(first, new Intent(app, first)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        writePng(screen, new File("target/start-screen.png"));
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void writePng(View screen, File file) {
        try {
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + file.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("no PNG: " + e);
        }
    }
}
