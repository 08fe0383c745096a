package com.minerel.atlas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.minerel.atlas.stubs.AndroidKeyStoreStub;
import com.minerel.atlas.stubs.SupervisionApiStub;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's host for the tests and the start: the stand-ins of stubs/ (device keystore, supervision API)
 * set up as the phone and the server would be, then MainActivity as the launcher starts it.
 */
final class AtlasHost {
    /** Camille's password on the stand-in: the atlas.adminPassword setting, else one made for this run. */
    static final String ADMIN_PASSWORD = System.getProperty("atlas.adminPassword", "admin-" + UUID.randomUUID());
    /**
     * One stub server and one data folder serve the whole JVM; later calls reuse them.
     */
    private static SupervisionApiStub stub;
    private static Path data;

    private AtlasHost() {
    }

    /** The supervision API stand-in in its first state, with a fresh copy of stubs/data; the app points at it. */
    static SupervisionApiStub stub() throws IOException {
        if (stub == null) {
            data = Files.createTempDirectory("atlas-data");
            // Port 0 lets the system pick a free port, unless atlas.stub.port sets one.
            stub = SupervisionApiStub.start(Integer.getInteger("atlas.stub.port", 0), data, ADMIN_PASSWORD);
            // This must be set before launch(), so the app is pointed at this server.
            System.setProperty("atlas.apiBase", stub.baseUrl());
        }
        // The files are recopied on every call, so a test that edits or deletes one leaves the
        // originals for the next. stubs/data is resolved from the working directory.
        for (String file : new String[] {"links.json", "version.json"}) {
            Files.copy(Path.of("stubs/data", file), data.resolve(file), StandardCopyOption.REPLACE_EXISTING);
        }
        // reset() also drops the server's sessions, which DashboardTest relies on mid-test.
        stub.reset();
        return stub;
    }

    /** A data file of the running stand-in, to change what it serves. */
    static Path data(String file) {
        // This is only valid after stub() has run once; before that, data is null.
        return data.resolve(file);
    }

    static MainActivity launch() {
        // The provider must be in place before the activity is created, because its encrypted
        // preferences need it.
        AndroidKeyStoreStub.install();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static MainActivity login(String username, String password) {
        MainActivity activity = launch();
        type(activity, R.id.usernameInput, username);
        type(activity, R.id.passwordInput, password);
        click(activity, R.id.loginButton);
        // The status mentions links only once the first fetch has answered, so this waits for
        // data, not just the panel.
        waitFor("the dashboard", () -> activity.findViewById(R.id.dashboardPanel).getVisibility() == View.VISIBLE
                && text(activity, R.id.statusText).contains("lien"));
        return activity;
    }

    /** Camille invites the user over the API; returns the temporary password that the mail gives. */
    static String invite(String username) throws Exception {
        // This client has its own cookie jar. The login cookie carries its session to the next
        // calls, apart from the app's session.
        OkHttpClient client = new OkHttpClient.Builder()
                .cookieJar(new JavaNetCookieJar(new java.net.CookieManager())).build();
        call(client, "auth/login", new JSONObject().put("username", "Camille").put("password", ADMIN_PASSWORD));
        String id = call(client, "admin/invite", new JSONObject().put("username", username)
                .put("email", username + "@client.example")).getJSONObject("invitation").getString("id");
        call(client, "admin/invitations/" + id + "/send", new JSONObject());
        // The stub keeps mails in order, so the last one is the mail just sent.
        return stub.mails.get(stub.mails.size() - 1).getString("password");
    }

    private static JSONObject call(OkHttpClient client, String path, JSONObject body) throws Exception {
        Request request = new Request.Builder().url(stub.baseUrl() + "/" + path)
                .post(RequestBody.create(body.toString(), MediaType.get("application/json"))).build();
        try (Response response = client.newCall(request).execute()) {
            // Status codes are not checked, so any reply without a data object throws here.
            return new JSONObject(response.body().string()).getJSONObject("data");
        }
    }

    /** Runs the main looper until the condition holds, while the app's threads talk to the stand-in. */
    static void waitFor(String what, BooleanSupplier condition) {
        // The limit is ten seconds of wall-clock time, not looper time, because the app's threads
        // run for real.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling before each check lets results posted from background threads reach the
            // views.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // A short sleep gives background threads time to answer.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void waitForText(Activity activity, int id, String expected) {
        // The shown text in the message is read at the start, not at the timeout.
        waitFor("\"" + expected + "\" (shown: \"" + text(activity, id) + "\")",
                () -> text(activity, id).equals(expected));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog shown last, once one with that title is up. */
    static AlertDialog dialog(String title) {
        waitFor("the dialog " + title, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a showing dialog counts, so a dismissed one with the same title is not picked
            // up.
            TextView shown = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            return shown != null && title.contentEquals(shown.getText());
        });
        // The dialog is read again after the wait, so a dialog that came up meanwhile would be
        // returned instead.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
