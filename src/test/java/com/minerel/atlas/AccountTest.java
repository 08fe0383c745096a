/*
 * Tests the account flows against the supervision API stub. These are the forced password change
 * after a login with a temporary password, leaving that dialog by logging out, the admin tab shown
 * only to the main admin, push token registration and removal, and logout clearing the session and
 * the saved credentials. Each test starts from stub(), which resets the server and recopies its
 * data files. It then logs in through the UI with login() and drives views through AtlasHost
 * helpers that idle the main looper. Dialogs are reached through dialog(title), which waits until
 * the latest dialog shown carries that title.
 */
package com.minerel.atlas;

import static com.minerel.atlas.AtlasHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import com.minerel.atlas.stubs.SupervisionApiStub;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Kept so a test can read server-side state, such as the registered devices map, after the app
     * has talked to the stub.
     */
    private SupervisionApiStub stub;

    @Before
    public void setUp() throws Exception {
        stub = stub();
    }

    /**
     * Assumes the dialog's custom view holds a ViewGroup whose first two children are the new
     * password and its confirmation, in that order. Any change to that layout breaks these
     * index-based lookups.
     */
    private static void submit(AlertDialog dialog, String password, String confirmation) {
        ViewGroup fields = (ViewGroup) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        ((EditText) fields.getChildAt(0)).setText(password);
        ((EditText) fields.getChildAt(1)).setText(confirmation);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void forcedPasswordChangeRefusesShortOrMismatchedPasswordsThenSavesTheNewOne() {
        MainActivity activity = login("Camille", ADMIN_PASSWORD);
        AlertDialog dialog = dialog("Changer le mot de passe");
        // Back and outside touches can't dismiss it, so the only ways out are a valid new password
        // or the logout button.
        assertFalse(shadowOf(dialog).isCancelable());

        // Seven characters are refused by the minimum length of eight, so the mismatch check is
        // never reached here.
        submit(dialog, "abc1234", "abc1234");
        assertEquals("Le mot de passe doit faire au moins 8 caractères", ShadowToast.getTextOfLatestToast());
        // Eight characters pass the length rule, but the confirmation differs in its last digit,
        // so the mismatch message is shown instead.
        submit(dialog, "abc12345", "abc12346");
        assertEquals("Les mots de passe ne correspondent pas", ShadowToast.getTextOfLatestToast());
        // Both refusals leave the dialog open, so the same dialog object can be submitted again.
        assertTrue(dialog.isShowing());

        submit(dialog, "abc12345", "abc12345");
        // The save goes through the server, so the dialog closes later and the test polls for it
        // instead of asserting at once.
        waitFor("the dialog to close", () -> !dialog.isShowing());
        assertEquals("Mot de passe mis à jour", ShadowToast.getTextOfLatestToast());
        // After the change the summary no longer says the password is temporary.
        assertEquals("Camille • admin Orbis Telecom • session sécurisée", text(activity, R.id.accountSummaryText));

        // The saved password is the new one: the silent login at the next start goes through.
        MainActivity next = launch();
        // A fresh launch logs in silently with the saved credentials, which only works if the
        // server accepted the new password.
        waitForText(next, R.id.statusPillText, "Admin connecté");
        assertEquals("abc12345", text(next, R.id.passwordInput));
    }

    @Test
    public void forcedPasswordDialogCanLogOut() {
        MainActivity activity = login("Camille", ADMIN_PASSWORD);
        // The negative button of the forced-change dialog is the logout action.
        dialog("Changer le mot de passe").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitForText(activity, R.id.loginStatusText, "Déconnecté");
    }

    @Test
    public void adminTabIsOnlyForTheMainAdmin() throws Exception {
        // invite() goes straight to the API and returns the temporary password taken from the last
        // mail the stub recorded.
        String password = invite("bob");
        MainActivity user = login("bob", password);
        assertEquals("Connecté", text(user, R.id.statusPillText));
        assertEquals("bob • accès supervision • mot de passe temporaire", text(user, R.id.accountSummaryText));
        assertEquals(View.GONE, user.findViewById(R.id.tabAdminButton).getVisibility());
        // An invited user with a temporary password also gets the forced-change dialog; waiting
        // for it makes sure it is up before the logout click.
        dialog("Changer le mot de passe");
        click(user, R.id.logoutButton);
        waitForText(user, R.id.loginStatusText, "Déconnecté");

        MainActivity admin = login("Camille", ADMIN_PASSWORD);
        assertEquals(View.VISIBLE, admin.findViewById(R.id.tabAdminButton).getVisibility());
        click(admin, R.id.tabAdminButton);
        assertEquals(View.VISIBLE, admin.findViewById(R.id.adminPanel).getVisibility());
        // Opening the admin tab hides the dashboard tab, so only one tab shows at a time.
        assertEquals(View.GONE, admin.findViewById(R.id.dashboardTab).getVisibility());
        click(admin, R.id.tabSettingsButton);
        assertEquals(View.VISIBLE, admin.findViewById(R.id.settingsTab).getVisibility());
        // Switching to settings hides the admin panel in the same way.
        assertEquals(View.GONE, admin.findViewById(R.id.adminPanel).getVisibility());
    }

    @Test
    public void pushTokenIsRegisteredOnceLoggedInAndUnregisteredAtLogout() {
        MainActivity activity = login("Camille", ADMIN_PASSWORD);
        // The app stores its push token in the atlas_fcm preferences; tokens from the stub begin
        // with "stub-". The token is passed as the assertion message so a failure shows it.
        String token = activity.getSharedPreferences("atlas_fcm", Context.MODE_PRIVATE).getString("device_token", "");
        assertTrue(token, token.startsWith("stub-"));
        // Registration on the server is asynchronous, so the test polls the stub's devices map.
        waitFor("the device registration", () -> stub.devices.containsKey(token));

        click(activity, R.id.logoutButton);
        waitForText(activity, R.id.loginStatusText, "Déconnecté");
        // By the time the logged-out status shows, the device must already be unregistered, so no
        // wait is needed.
        assertFalse(stub.devices.containsKey(token));
    }

    @Test
    public void logoutClearsTheSessionAndTheSavedCredentials() {
        MainActivity activity = login("Camille", ADMIN_PASSWORD);
        click(activity, R.id.logoutButton);
        waitForText(activity, R.id.loginStatusText, "Déconnecté");
        assertEquals("Connexion requise", text(activity, R.id.statusPillText));
        assertEquals(View.GONE, activity.findViewById(R.id.dashboardPanel).getVisibility());

        // A refresh after logout must not bring the session back.
        click(activity, R.id.refreshButton);
        assertEquals("Connexion requise", text(activity, R.id.statusPillText));
        // A new launch shows the default-admin hint instead of a silent login, which proves the
        // saved credentials were removed.
        assertEquals("Admin par défaut: Camille", text(launch(), R.id.loginStatusText));
    }
}
