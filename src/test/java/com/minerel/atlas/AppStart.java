/*
 * Launches the app against the supervision API stub under Robolectric, with native graphics and a
 * fixed 411×891 dp xhdpi screen. It waits for the version check to answer, prints the text of
 * every shown text view, and draws the window into target/atlas-start.png. The only check is that
 * wait, which fails after ten seconds.
 */
package com.minerel.atlas;

import static com.minerel.atlas.AtlasHost.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): brings the supervision API stand-in up, launches MainActivity against it under
 * Robolectric, prints the texts on screen and saves the screen as target/atlas-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        System.out.println("Supervision API stand-in: " + stub().baseUrl() + " (Camille / " + ADMIN_PASSWORD + ")");
        MainActivity activity = launch();
        // Waiting for the fetched version makes the printout and the image show the server's
        // answer rather than the state before it.
        waitFor("the version check", () -> text(activity, R.id.versionText).contains("Dernière dispo"));
        View screen = activity.getWindow().getDecorView();
        print(screen);
        // The decor view is already measured and laid out by setup(), so its size gives the
        // bitmap's size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/atlas-start.png")) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: target/atlas-start.png");
    }

    /**
     * Walks the view tree depth first and skips any view that is not shown, along with its
     * subtree. Buttons and edit texts are TextViews, so they print too. An empty one prints its
     * hint in parentheses, and continuation lines are indented by two spaces.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            System.out.println("  " + shown.replace("\n", "\n  "));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
