package com.lornebex.couponsherpa;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.lornebex.couponsherpa.main.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import testsupport.AppScreens;
import testsupport.Looping;

/**
 * The start command (README): launches the app as a person does, the first time and again later,
 * against the stand-ins; prints what each screen shows and draws it to target/start/*.png. Not a
 * test of the build: run it with
 * mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.lornebex.couponsherpa.main")
public class Start {
    @Rule
    public AppScreens screens = new AppScreens();

    private int shown;

    @Test
    public void start() throws Exception {
        Activity splash = show(Robolectric.setupActivity(SplashActivity.class));
        Activity tutorial = show(AppScreens.next(splash, 20_000));
        tutorial.findViewById(R.id.done_button).performClick();
        show(home(AppScreens.next(tutorial, 0)));

        System.out.println("\n(a later launch)");
        show(home(AppScreens.next(show(Robolectric.setupActivity(SplashActivity.class)), 20_000)));
    }

    /** Waits for the home tab's sections and, a moment longer, for their images. */
    private static Activity home(Activity main) throws InterruptedException {
        ViewGroup sections = main.findViewById(R.id.featured_section_container);
        Looping.until(() -> sections.getChildCount() > 1);
        AppScreens.settle();
        return main;
    }

    private Activity show(Activity activity) throws IOException {
        String name = String.format("%d-%s", ++shown, activity.getClass().getSimpleName());
        System.out.println("\n== " + name);
        View screen = activity.getWindow().getDecorView();
        for (String text : AppScreens.texts(screen)) {
            System.out.println("  " + text.replace("\n", "\n  "));
        }
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/start", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (" + file + ")");
        return activity;
    }
}
