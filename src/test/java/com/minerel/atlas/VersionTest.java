/*
 * Checks the update check against the version.json the stub serves. It covers a manual check when
 * the app is up to date, a failure toast when the file is missing, and, at launch, the offer of a
 * newer version with its notes and the download intent.
 */
package com.minerel.atlas;

import static com.minerel.atlas.AtlasHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VersionTest {
    @Before
    public void setUp() throws Exception {
        stub();
    }

    @Test
    public void checkAnswersUpToDateOrFailsWithAToast() throws Exception {
        MainActivity activity = launch();
        click(activity, R.id.checkUpdateButton);
        // The toast follows an asynchronous fetch, so the latest toast is polled.
        waitFor("the up-to-date toast", () -> "APK déjà à jour".equals(ShadowToast.getTextOfLatestToast()));

        // Without the file the fetch fails, and the manual check reports it with a toast.
        Files.delete(data("version.json"));
        click(activity, R.id.checkUpdateButton);
        waitFor("the failure toast", () -> "Impossible de vérifier la version".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void higherVersionCodeOffersTheDownload() throws Exception {
        // A versionCode of 2 makes the launch check offer the update; versionName only fills the
        // title and the version texts.
        Files.writeString(data("version.json"), "{\"versionCode\": 2, \"versionName\": \"1.1.0\","
                + " \"notes\": [\"Carte des pannes\", \"Correctifs\"], \"apkUrl\": \"https://downloads.example/atlas-1.1.0.apk\"}");
        MainActivity activity = launch();
        AlertDialog dialog = dialog("Nouvelle version 1.1.0");
        // The notes follow a blank line, one bullet each.
        assertEquals("Une mise à jour de l'APK est disponible.\n\n• Carte des pannes\n• Correctifs",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Version app: 1.0.0 • Dernière dispo: 1.1.0", text(activity, R.id.versionText));
        assertEquals("• Carte des pannes\n• Correctifs", text(activity, R.id.changelogText));

        // Clearing the intents started earlier ensures the next one read is the download.
        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the click's handler run so the started intent is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The download opens apkUrl through an ACTION_VIEW intent.
        assertEquals("https://downloads.example/atlas-1.1.0.apk", download.getDataString());
    }
}
