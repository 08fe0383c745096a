/*
 * Drives the admin panel as the main admin. It covers invitations, the user list, the manage
 * dialog (the main admin is protected, and users can have their access resent or be deleted) and
 * the admin activity log and its clearing. setUp resets the stub, logs in, opens the admin tab and
 * waits for a count of one user, so each test starts with only the main admin listed. Temporary
 * passwords are read from the mails the stub records. List dialogs are driven with pick and
 * confirmations with confirm.
 */
package com.minerel.atlas;

import static com.minerel.atlas.AtlasHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import com.minerel.atlas.stubs.SupervisionApiStub;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdminTest {
    /**
     * The main admin's entry as shown in adminUsersText. Entries are separated by a blank line, so
     * a two-user expectation appends "\n\n" and the next entry.
     */
    private static final String CAMILLE = "• Camille • ADMIN PRINCIPAL • actif\n  camille@orbis-telecom.example\n  premier login requis";
    private SupervisionApiStub stub;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        stub = stub();
        activity = login("Camille", ADMIN_PASSWORD);
        click(activity, R.id.tabAdminButton);
        waitForText(activity, R.id.adminStatusText, "1 utilisateur(s) chargé(s)");
    }

    /**
     * Builds the row view from the adapter and passes it to performItemClick so the dialog's item
     * listener fires as on a real tap. Idling the main looper then lets the next dialog or toast
     * appear.
     */
    private static void pick(AlertDialog dialog, int index) {
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the dialog with that title, accepts it, and idles so its handler runs.
     */
    private static void confirm(String title) {
        dialog(title).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void invitationIsCreatedAndSentThenTheListsReload() throws Exception {
        // With both fields empty, validation answers locally, so the status is asserted without
        // waiting.
        click(activity, R.id.sendInviteButton);
        assertEquals("Renseigne le nom utilisateur et l'email.", text(activity, R.id.adminStatusText));

        type(activity, R.id.inviteUsernameInput, "bob");
        type(activity, R.id.inviteEmailInput, "bob@client.example");
        click(activity, R.id.sendInviteButton);
        waitForText(activity, R.id.adminStatusText, "Invitation envoyée à bob@client.example");
        // A successful invitation clears both inputs.
        assertEquals("", text(activity, R.id.inviteUsernameInput));
        assertEquals("", text(activity, R.id.inviteEmailInput));
        waitForText(activity, R.id.adminUsersText, CAMILLE + "\n\n• bob • USER • actif\n  bob@client.example\n  premier login requis");
        // The log reloads separately from the user list, so it gets its own wait.
        waitFor("the activity log", () -> text(activity, R.id.activityLogText).contains("Invitation envoyée à bob@client.example"));
        assertEquals("Invitation envoyée à bob@client.example", text(activity, R.id.adminStatusText));

        JSONObject mail = stub.mails.get(0);
        assertEquals("bob@client.example", mail.getString("to"));
        // The mail carries a 12-character temporary password.
        assertEquals(12, mail.getString("password").length());
    }

    @Test
    public void userListShowsRolesStatesAndCount() throws Exception {
        invite("bob");
        click(activity, R.id.refreshUsersButton);
        waitForText(activity, R.id.adminStatusText, "2 utilisateur(s) chargé(s)");
        assertEquals(CAMILLE + "\n\n• bob • USER • actif\n  bob@client.example\n  premier login requis",
                text(activity, R.id.adminUsersText));
    }

    @Test
    public void manageDialogProtectsTheMainAdminAndResetsOrDeletesUsers() throws Exception {
        String firstPassword = invite("bob");
        click(activity, R.id.refreshUsersButton);
        waitForText(activity, R.id.adminStatusText, "2 utilisateur(s) chargé(s)");

        click(activity, R.id.manageUsersButton);
        // Row 0 is the main admin, and its first action is refused with a toast instead of a
        // confirmation.
        pick(dialog("Gérer les utilisateurs"), 0);
        pick(dialog("Camille"), 0);
        assertEquals("Compte admin principal protégé", ShadowToast.getTextOfLatestToast());

        click(activity, R.id.manageUsersButton);
        // Row 1 is the invited user, and action 0 resends access, which asks for confirmation
        // first.
        pick(dialog("Gérer les utilisateurs"), 1);
        pick(dialog("bob"), 0);
        confirm("Renvoyer l'accès");
        waitForText(activity, R.id.adminStatusText, "Mail renvoyé à bob@client.example");
        JSONObject mail = stub.mails.get(stub.mails.size() - 1);
        assertEquals("Nouveau mot de passe temporaire", mail.getString("subject"));
        // A resend issues a new temporary password, different from the one in the first invitation
        // mail.
        assertNotEquals(firstPassword, mail.getString("password"));

        click(activity, R.id.manageUsersButton);
        pick(dialog("Gérer les utilisateurs"), 1);
        // Action 1 deletes the user, again behind a confirmation.
        pick(dialog("bob"), 1);
        confirm("Supprimer bob");
        // After the deletion, the list holds only the main admin's entry.
        waitForText(activity, R.id.adminUsersText, CAMILLE);
        assertEquals("Utilisateur supprimé", text(activity, R.id.adminStatusText));
    }

    @Test
    public void activityLogListsAdminActionsAndClears() throws Exception {
        invite("bob");
        click(activity, R.id.refreshActivityButton);
        // The newest entry comes first: the send after the creation. The pattern accepts any
        // timestamp of the form dd/MM/yyyy HH:mm.
        waitFor("the activity log", () -> text(activity, R.id.activityLogText).matches(
                "• Camille\n  \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d • Invitation envoyée à bob@client.example\n\n"
                + "• Camille\n  \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d • Invitation créée pour bob \\(bob@client.example\\)"));

        click(activity, R.id.clearActivityButton);
        confirm("Clear les logs admin ?");
        waitForText(activity, R.id.adminStatusText, "Console admin vidée");
        assertEquals("Aucune activité admin pour le moment.", text(activity, R.id.activityLogText));
        // Entries made after clearing must show without the cleared ones coming back.
        invite("carol");
        click(activity, R.id.refreshActivityButton);
        waitFor("the new entries only", () -> text(activity, R.id.activityLogText).contains("carol"));
        assertFalse(text(activity, R.id.activityLogText).contains("bob"));
    }
}
