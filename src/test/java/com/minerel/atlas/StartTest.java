/*
 * Checks the first screen of a launch with no saved session. It covers the edge-to-edge padding,
 * the logged-out texts and panel visibility, the notification permission request, the silent
 * version check and the push token fetch.
 */
package com.minerel.atlas;

import static com.minerel.atlas.AtlasHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.view.View;
import com.minerel.atlas.databinding.ActivityMainBinding;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        stub();
    }

    @Test
    public void startShowsTheLoggedOutViewAndFetchesThePushToken() throws Exception {
        MainActivity activity = launch();
        // Binding from the swipeRefresh root and comparing with findViewById checks that the
        // binding and the activity share the same view tree.
        ActivityMainBinding binding = ActivityMainBinding.bind(activity.findViewById(R.id.swipeRefresh));
        assertSame(binding.contentRoot, activity.findViewById(R.id.contentRoot));
        // Edge to edge: the system-bar insets come back as padding, on top of 20dp and 32dp.
        float density = activity.getResources().getDisplayMetrics().density;
        // The check is "at least" because system-bar insets add to the base padding. For example,
        // at density 2, 20dp gives 40 px, and any top inset comes on top of that.
        assertTrue(binding.contentRoot.getPaddingTop() >= (int) (20 * density));
        assertTrue(binding.contentRoot.getPaddingBottom() >= (int) (32 * density));

        assertEquals("Connexion requise", text(activity, R.id.statusPillText));
        assertEquals("APK + API Orbis Telecom", text(activity, R.id.headerMetaText));
        assertEquals("Admin par défaut: Camille", text(activity, R.id.loginStatusText));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginPanel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.dashboardPanel).getVisibility());
        assertTrue(text(activity, R.id.versionText).startsWith("Version app: 1.0.0"));
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // The silent version check answers from the stand-in's version.json.
        waitForText(activity, R.id.versionText, "Version app: 1.0.0 • Dernière dispo: 1.0.0");
        // The token arrives asynchronously and is stored in the atlas_fcm preferences, so the test
        // polls them.
        waitFor("the push token", () -> activity.getSharedPreferences("atlas_fcm", Context.MODE_PRIVATE)
                .getString("device_token", "").startsWith("stub-"));
    }
}
