/*
 * Covers logging in through the UI: the local refusal of an empty field, a wrong password, a
 * successful admin login with its encrypted saving of credentials, and the silent login at the
 * next start from those credentials.
 */
package com.minerel.atlas;

import static com.minerel.atlas.AtlasHost.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Before
    public void setUp() throws Exception {
        stub();
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongPasswordThenShowsTheDashboard() {
        MainActivity activity = launch();
        type(activity, R.id.usernameInput, "Camille");
        // With the password empty, the refusal is local, so the message is there as soon as the
        // looper idles.
        click(activity, R.id.loginButton);
        assertEquals("Entre l'identifiant et le mot de passe.", text(activity, R.id.loginStatusText));

        type(activity, R.id.passwordInput, "not-the-password");
        click(activity, R.id.loginButton);
        waitForText(activity, R.id.loginStatusText, "Identifiant ou mot de passe incorrect");
        assertEquals(View.GONE, activity.findViewById(R.id.dashboardPanel).getVisibility());

        type(activity, R.id.passwordInput, ADMIN_PASSWORD);
        click(activity, R.id.loginButton);
        waitFor("the dashboard", () -> activity.findViewById(R.id.dashboardPanel).getVisibility() == View.VISIBLE);
        assertEquals("Admin connecté", text(activity, R.id.statusPillText));
        // The header shows the user and the one-minute auto refresh.
        assertEquals("Camille • refresh auto 1 min", text(activity, R.id.headerMetaText));
        assertEquals("Camille • admin Orbis Telecom • mot de passe temporaire", text(activity, R.id.accountSummaryText));
        assertEquals(View.GONE, activity.findViewById(R.id.loginPanel).getVisibility());

        // Saved, but encrypted: neither the key names nor the password stand in the file.
        Map<String, ?> saved = activity.getSharedPreferences("atlas_secure_prefs", Context.MODE_PRIVATE).getAll();
        // The file must hold something, or the two checks below would pass without anything having
        // been saved.
        assertFalse(saved.isEmpty());
        assertFalse(saved.containsKey("saved_password"));
        assertFalse(saved.toString().contains(ADMIN_PASSWORD));
    }

    @Test
    public void savedCredentialsLogInSilentlyAtStart() {
        login("Camille", ADMIN_PASSWORD);

        // Only create() runs here, so the state right after onCreate can be checked: the restore
        // message and the saved username are already set.
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = next.get();
        assertEquals("Restauration de session…", text(activity, R.id.loginStatusText));
        assertEquals("Camille", text(activity, R.id.usernameInput));
        // Finishing the lifecycle lets the silent login complete and the dashboard load.
        next.start().resume().visible();
        waitForText(activity, R.id.statusPillText, "Admin connecté");
        waitForText(activity, R.id.statusText, "3 lien(s) down détecté(s).");
    }
}
