package com.lornebex.couponsherpa;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

import testsupport.Looping;
import testsupport.Screens;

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
    public Screens screens = new Screens();

    private int shown;

    @Test
    public void start() throws Exception {
        Activity splash = show(Robolectric.setupActivity(SplashActivity.class));
        Activity tutorial = show(Screens.next(splash, 20_000));
        tutorial.findViewById(R.id.done_button).performClick();
        show(home(Screens.next(tutorial, 0)));

        System.out.println("\n(a later launch)");
        show(home(Screens.next(show(Robolectric.setupActivity(SplashActivity.class)), 20_000)));
    }

    /** Waits for the home tab's sections and, a moment longer, for their images. */
    private static Activity home(Activity main) throws InterruptedException {
        ViewGroup sections = main.findViewById(R.id.featured_section_container);
        Looping.until(() -> sections.getChildCount() > 1);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            Looping.until(() -> true);
        }
        return main;
    }

    private Activity show(Activity activity) throws IOException {
        String name = String.format("%d-%s", ++shown, activity.getClass().getSimpleName());
        System.out.println("\n== " + name);
        View screen = activity.getWindow().getDecorView();
        print(screen, "  ");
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

    /** The visible texts, indented by their depth among the views that hold text. */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText().toString().replace("\n", "\n" + indent));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
