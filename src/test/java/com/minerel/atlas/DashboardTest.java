/*
 * Checks the dashboard after login against the links.json the stub serves. It covers the counts
 * and the list of down links, the three ways of fetching again (refresh button, swipe, one-minute
 * loop), and the error paths, including an expired session that logs out. Tests change what the
 * stub serves by rewriting or deleting its data file, and stub() in setUp restores the original.
 */
package com.minerel.atlas;

import static com.minerel.atlas.AtlasHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.minerel.atlas.stubs.SupervisionApiStub;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * A single link whose status is up, so nothing is down.
     */
    private static final String ALL_UP = "[{\"client\": \"Garage Petit\", \"name\": \"ADSL agence\", \"type\": \"ADSL\","
            + " \"city\": \"Annecy\", \"status\": \"up\"}]";
    private SupervisionApiStub stub;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        stub = stub();
        activity = login("Camille", ADMIN_PASSWORD);
    }

    @Test
    public void dashboardShowsTheDownLinksOfTheLinksFile() {
        // The links file holds three down links across two clients; both of one client's links are
        // listed separately.
        waitForText(activity, R.id.statusText, "3 lien(s) down détecté(s).");
        assertEquals("2", text(activity, R.id.clientsCountText));
        assertEquals("3", text(activity, R.id.downCountText));
        assertTrue(text(activity, R.id.generatedAtText), text(activity, R.id.generatedAtText)
                .matches("Dernière synchro: \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
        assertEquals("• Boulangerie Martin\n  Fibre principale · FTTH · Lyon\n\n"
                + "• Boulangerie Martin\n  Secours 4G · 4G · Lyon\n\n"
                + "• Cabinet Durand\n  Lien SDSL · SDSL · Grenoble", text(activity, R.id.downClientsText));
    }

    @Test
    public void refreshButtonSwipeAndTheMinuteLoopFetchAgain() throws Exception {
        Files.writeString(data("links.json"), ALL_UP);
        click(activity, R.id.refreshButton);
        waitForText(activity, R.id.statusText, "Aucune panne active pour l'instant.");
        assertEquals("Aucun client en panne actuellement.", text(activity, R.id.downClientsText));
        // The clients count counts only clients with a down link, so it drops to 0 here.
        assertEquals("0", text(activity, R.id.clientsCountText));

        Files.copy(Path.of("stubs/data/links.json"), data("links.json"), StandardCopyOption.REPLACE_EXISTING);
        // Advancing the main looper's clock by 60 seconds fires the periodic refresh without any
        // click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitForText(activity, R.id.statusText, "3 lien(s) down détecté(s).");

        Files.writeString(data("links.json"), ALL_UP);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefresh);
        // SwipeRefreshLayout exposes no public way to fire its listener, so reflection reads its
        // private mListener field. A rename of that field in androidx breaks this test.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The spinner stays on until the fetch ends.
        assertTrue(swipe.isRefreshing());
        waitForText(activity, R.id.statusText, "Aucune panne active pour l'instant.");
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void errorsShowTheirMessageAndAnExpiredSessionLogsOut() throws Exception {
        // With the file gone, the stub's error names it, and that text ends up in the list area.
        Files.delete(data("links.json"));
        click(activity, R.id.refreshButton);
        waitForText(activity, R.id.downClientsText, "Données indisponibles: links.json");
        assertEquals("Erreur de chargement", text(activity, R.id.statusText));

        // The test relies on reset() dropping the app's server session, so the next refresh gets
        // an expired-session answer and the app logs out.
        stub.reset();
        click(activity, R.id.refreshButton);
        waitForText(activity, R.id.loginStatusText, "Session expirée, reconnecte-toi.");
        assertEquals("Connexion requise", text(activity, R.id.statusPillText));
    }
}
