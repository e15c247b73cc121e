/*
 * The start command's test: it picks an activity class from a system property, builds and settles
 * it, and records its title, visible texts and a drawing of its window. For the launcher it also
 * checks where its two buttons lead.
 */
package com.mivorio.dev713334.app773550;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see the README): launches the launcher activity, or the one named by
 * -Dstart.activity, runs what it starts, prints the screen's title and visible texts and saves
 * target/screen-NAME.png. Run with no name it is also the launcher's test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void startsAndShowsTheScreen() throws Exception {
        String name = System.getProperty("start.activity", "");
        // The name resolves within this test's own package. A class that is not an Activity fails
        // in asSubclass.
        Class<? extends Activity> screen = name.isEmpty() ? Activity000.class
                : Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        AppHost host = new AppHost();
        host.settle();
        // Fifty rounds of a 20 ms sleep and a settle, about one second, give other threads time to
        // post back.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            host.settle();
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getTitle());
        printTexts(root);
        // createBitmap rejects a zero width or height, so an unlaid-out window still gives a 1 × 1
        // image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target must already exist.
        File png = new File("target/screen-" + screen.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());

        if (name.isEmpty()) {
            activity.findViewById(R.id.open_gallery).performClick();
            assertEquals(Gallery194881_Content.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            activity.findViewById(R.id.open_audio).performClick();
            assertEquals(Audio496815.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        assertNotNull(activity.getTitle());
    }

    /**
     * Walks the tree depth first and skips any whole subtree whose root is not VISIBLE. Texts
     * inside hidden containers are left out, as are empty texts.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
