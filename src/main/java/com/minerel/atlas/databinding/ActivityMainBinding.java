/*
 * Gives typed access to the views of the main activity layout, so callers reach each widget
 * through a field instead of looking it up by id. The inflate overloads turn the layout resource
 * into a view tree, optionally add it to a parent, and then hand the tree to bind. bind searches
 * the tree for each required id in a fixed order and builds an instance through the private
 * constructor only when every view is found; otherwise it throws with the resource name of the
 * first id that was missing. All fields are final and set once, so a binding always describes one
 * fixed tree, and swipeRefresh is the same object that getRoot returns.
 */
package com.minerel.atlas.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.minerel.atlas.R;

/**
 * Implementing ViewBinding requires getRoot. Because the constructor is private, an instance can
 * only be created by bind, directly or through inflate.
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * Root of the bound tree, which is private and exposed through getRoot. bind passes the same
     * object again as swipeRefresh, so both references always point to one view.
     */
    @NonNull
    private final SwipeRefreshLayout rootView;

    /**
     * Each field's declared type must match the class used in the layout. findChildViewById
     * returns a generic type, so a mismatch surfaces as a ClassCastException when bind assigns the
     * result, not as the missing-view error.
     */
    @NonNull
    public final TextView accountSummaryText;

    @NonNull
    public final TextView activityLogText;

    /**
     * adminPanel, dashboardPanel, loginPanel, settingsTab, dashboardTab, tabBar and contentRoot
     * are containers, while the TextView, button and input fields are leaf widgets found anywhere
     * below the root.
     */
    @NonNull
    public final LinearLayout adminPanel;

    @NonNull
    public final TextView adminStatusText;

    @NonNull
    public final TextView adminUsersText;

    @NonNull
    public final TextView changelogText;

    @NonNull
    public final MaterialButton checkUpdateButton;

    @NonNull
    public final MaterialButton clearActivityButton;

    @NonNull
    public final TextView clientsCountText;

    @NonNull
    public final LinearLayout contentRoot;

    @NonNull
    public final LinearLayout dashboardPanel;

    @NonNull
    public final LinearLayout dashboardTab;

    @NonNull
    public final TextView downClientsText;

    @NonNull
    public final TextView downCountText;

    @NonNull
    public final TextView generatedAtText;

    @NonNull
    public final TextView headerMetaText;

    @NonNull
    public final TextView heroSubtitleText;

    @NonNull
    public final TextInputEditText inviteEmailInput;

    @NonNull
    public final TextInputEditText inviteUsernameInput;

    @NonNull
    public final MaterialButton loginButton;

    @NonNull
    public final LinearLayout loginPanel;

    @NonNull
    public final TextView loginStatusText;

    @NonNull
    public final MaterialButton logoutButton;

    @NonNull
    public final MaterialButton manageUsersButton;

    @NonNull
    public final TextInputEditText passwordInput;

    @NonNull
    public final MaterialButton refreshActivityButton;

    @NonNull
    public final MaterialButton refreshButton;

    @NonNull
    public final MaterialButton refreshUsersButton;

    @NonNull
    public final MaterialButton sendInviteButton;

    @NonNull
    public final LinearLayout settingsTab;

    @NonNull
    public final TextView statusPillText;

    @NonNull
    public final TextView statusText;

    /**
     * swipeRefresh is not found by id but is the root itself, cast to SwipeRefreshLayout in bind.
     */
    @NonNull
    public final SwipeRefreshLayout swipeRefresh;

    @NonNull
    public final MaterialButton tabAdminButton;

    @NonNull
    public final LinearLayout tabBar;

    @NonNull
    public final MaterialButton tabDashboardButton;

    @NonNull
    public final MaterialButton tabSettingsButton;

    @NonNull
    public final TextInputEditText usernameInput;

    @NonNull
    public final TextView versionText;

    /**
     * Arguments are stored in declaration order with no checks. Many parameters share a type, so
     * two swapped TextView arguments in the call from bind would still compile but wire the fields
     * to the wrong views.
     */
    private ActivityMainBinding(@NonNull SwipeRefreshLayout rootView, @NonNull TextView accountSummaryText,
            @NonNull TextView activityLogText, @NonNull LinearLayout adminPanel,
            @NonNull TextView adminStatusText, @NonNull TextView adminUsersText,
            @NonNull TextView changelogText, @NonNull MaterialButton checkUpdateButton,
            @NonNull MaterialButton clearActivityButton, @NonNull TextView clientsCountText,
            @NonNull LinearLayout contentRoot, @NonNull LinearLayout dashboardPanel,
            @NonNull LinearLayout dashboardTab, @NonNull TextView downClientsText,
            @NonNull TextView downCountText, @NonNull TextView generatedAtText,
            @NonNull TextView headerMetaText, @NonNull TextView heroSubtitleText,
            @NonNull TextInputEditText inviteEmailInput,
            @NonNull TextInputEditText inviteUsernameInput, @NonNull MaterialButton loginButton,
            @NonNull LinearLayout loginPanel, @NonNull TextView loginStatusText,
            @NonNull MaterialButton logoutButton, @NonNull MaterialButton manageUsersButton,
            @NonNull TextInputEditText passwordInput, @NonNull MaterialButton refreshActivityButton,
            @NonNull MaterialButton refreshButton, @NonNull MaterialButton refreshUsersButton,
            @NonNull MaterialButton sendInviteButton, @NonNull LinearLayout settingsTab,
            @NonNull TextView statusPillText, @NonNull TextView statusText,
            @NonNull SwipeRefreshLayout swipeRefresh, @NonNull MaterialButton tabAdminButton,
            @NonNull LinearLayout tabBar, @NonNull MaterialButton tabDashboardButton,
            @NonNull MaterialButton tabSettingsButton, @NonNull TextInputEditText usernameInput,
            @NonNull TextView versionText) {
        // No null checks are needed here because bind reaches this constructor only after every
        // lookup has returned a view.
        this.rootView = rootView;
        this.accountSummaryText = accountSummaryText;
        this.activityLogText = activityLogText;
        this.adminPanel = adminPanel;
        this.adminStatusText = adminStatusText;
        this.adminUsersText = adminUsersText;
        this.changelogText = changelogText;
        this.checkUpdateButton = checkUpdateButton;
        this.clearActivityButton = clearActivityButton;
        this.clientsCountText = clientsCountText;
        this.contentRoot = contentRoot;
        this.dashboardPanel = dashboardPanel;
        this.dashboardTab = dashboardTab;
        this.downClientsText = downClientsText;
        this.downCountText = downCountText;
        this.generatedAtText = generatedAtText;
        this.headerMetaText = headerMetaText;
        this.heroSubtitleText = heroSubtitleText;
        this.inviteEmailInput = inviteEmailInput;
        this.inviteUsernameInput = inviteUsernameInput;
        this.loginButton = loginButton;
        this.loginPanel = loginPanel;
        this.loginStatusText = loginStatusText;
        this.logoutButton = logoutButton;
        this.manageUsersButton = manageUsersButton;
        this.passwordInput = passwordInput;
        this.refreshActivityButton = refreshActivityButton;
        this.refreshButton = refreshButton;
        this.refreshUsersButton = refreshUsersButton;
        this.sendInviteButton = sendInviteButton;
        this.settingsTab = settingsTab;
        this.statusPillText = statusPillText;
        this.statusText = statusText;
        this.swipeRefresh = swipeRefresh;
        this.tabAdminButton = tabAdminButton;
        this.tabBar = tabBar;
        this.tabDashboardButton = tabDashboardButton;
        this.tabSettingsButton = tabSettingsButton;
        this.usernameInput = usernameInput;
        this.versionText = versionText;
    }

    /**
     * Returns the stored root, which is the same SwipeRefreshLayout as the swipeRefresh field, so
     * code may use either one.
     */
    @Override
    @NonNull
    public SwipeRefreshLayout getRoot() {
        return rootView;
    }

    /**
     * Convenience overload with no parent and no attachment. With a null parent, LayoutInflater
     * cannot build layout params for the root, so the root's layout_ attributes are ignored until
     * the view is added somewhere.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is always called with attachToRoot false, so the returned view is the
        // layout's own root rather than the parent. Passing the parent still lets the inflater
        // build the matching layout params before the optional manual add.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // When attachToParent is true, the parent must be non-null; otherwise the addView call
        // throws a NullPointerException. The view is added before binding, so a missing-view
        // failure still leaves it attached to the parent.
        if (attachToParent) {
            parent.addView(root);
        }
        // Every lookup and check happens in bind, so the inflate overloads and direct calls to
        // bind enforce the same rules.
        return bind(root);
    }

    /**
     * Precondition: rootView must be a SwipeRefreshLayout that contains every required id. A root
     * of any other class fails with a ClassCastException when swipeRefresh is assigned, after all
     * earlier lookups have succeeded.
     */
    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // id always holds the most recently looked-up id. When a lookup fails, control leaves the
        // nesting with id still set to that id, which is what the error message reports.
        int id;
        id = R.id.accountSummaryText;
        // findChildViewById searches the descendants of rootView for the id and returns null when
        // none matches.
        TextView accountSummaryText = ViewBindings.findChildViewById(rootView, id);
        // Each check nests the next lookup inside it, so the first null skips all remaining
        // lookups and falls through every closing brace to the throw. For example, if
        // changelogText is absent, id stays R.id.changelogText and the checkUpdateButton lookup
        // never runs.
        if (accountSummaryText != null) {
        id = R.id.activityLogText;
        TextView activityLogText = ViewBindings.findChildViewById(rootView, id);
        if (activityLogText != null) {
        id = R.id.adminPanel;
        LinearLayout adminPanel = ViewBindings.findChildViewById(rootView, id);
        if (adminPanel != null) {
        id = R.id.adminStatusText;
        TextView adminStatusText = ViewBindings.findChildViewById(rootView, id);
        if (adminStatusText != null) {
        id = R.id.adminUsersText;
        TextView adminUsersText = ViewBindings.findChildViewById(rootView, id);
        if (adminUsersText != null) {
        id = R.id.changelogText;
        TextView changelogText = ViewBindings.findChildViewById(rootView, id);
        if (changelogText != null) {
        id = R.id.checkUpdateButton;
        MaterialButton checkUpdateButton = ViewBindings.findChildViewById(rootView, id);
        if (checkUpdateButton != null) {
        id = R.id.clearActivityButton;
        MaterialButton clearActivityButton = ViewBindings.findChildViewById(rootView, id);
        if (clearActivityButton != null) {
        id = R.id.clientsCountText;
        TextView clientsCountText = ViewBindings.findChildViewById(rootView, id);
        if (clientsCountText != null) {
        id = R.id.contentRoot;
        LinearLayout contentRoot = ViewBindings.findChildViewById(rootView, id);
        if (contentRoot != null) {
        id = R.id.dashboardPanel;
        LinearLayout dashboardPanel = ViewBindings.findChildViewById(rootView, id);
        if (dashboardPanel != null) {
        id = R.id.dashboardTab;
        LinearLayout dashboardTab = ViewBindings.findChildViewById(rootView, id);
        if (dashboardTab != null) {
        id = R.id.downClientsText;
        TextView downClientsText = ViewBindings.findChildViewById(rootView, id);
        if (downClientsText != null) {
        id = R.id.downCountText;
        TextView downCountText = ViewBindings.findChildViewById(rootView, id);
        if (downCountText != null) {
        id = R.id.generatedAtText;
        TextView generatedAtText = ViewBindings.findChildViewById(rootView, id);
        if (generatedAtText != null) {
        id = R.id.headerMetaText;
        TextView headerMetaText = ViewBindings.findChildViewById(rootView, id);
        if (headerMetaText != null) {
        id = R.id.heroSubtitleText;
        TextView heroSubtitleText = ViewBindings.findChildViewById(rootView, id);
        if (heroSubtitleText != null) {
        id = R.id.inviteEmailInput;
        TextInputEditText inviteEmailInput = ViewBindings.findChildViewById(rootView, id);
        if (inviteEmailInput != null) {
        id = R.id.inviteUsernameInput;
        TextInputEditText inviteUsernameInput = ViewBindings.findChildViewById(rootView, id);
        if (inviteUsernameInput != null) {
        id = R.id.loginButton;
        MaterialButton loginButton = ViewBindings.findChildViewById(rootView, id);
        if (loginButton != null) {
        id = R.id.loginPanel;
        LinearLayout loginPanel = ViewBindings.findChildViewById(rootView, id);
        if (loginPanel != null) {
        id = R.id.loginStatusText;
        TextView loginStatusText = ViewBindings.findChildViewById(rootView, id);
        if (loginStatusText != null) {
        id = R.id.logoutButton;
        MaterialButton logoutButton = ViewBindings.findChildViewById(rootView, id);
        if (logoutButton != null) {
        id = R.id.manageUsersButton;
        MaterialButton manageUsersButton = ViewBindings.findChildViewById(rootView, id);
        if (manageUsersButton != null) {
        id = R.id.passwordInput;
        TextInputEditText passwordInput = ViewBindings.findChildViewById(rootView, id);
        if (passwordInput != null) {
        id = R.id.refreshActivityButton;
        MaterialButton refreshActivityButton = ViewBindings.findChildViewById(rootView, id);
        if (refreshActivityButton != null) {
        id = R.id.refreshButton;
        MaterialButton refreshButton = ViewBindings.findChildViewById(rootView, id);
        if (refreshButton != null) {
        id = R.id.refreshUsersButton;
        MaterialButton refreshUsersButton = ViewBindings.findChildViewById(rootView, id);
        if (refreshUsersButton != null) {
        id = R.id.sendInviteButton;
        MaterialButton sendInviteButton = ViewBindings.findChildViewById(rootView, id);
        if (sendInviteButton != null) {
        id = R.id.settingsTab;
        LinearLayout settingsTab = ViewBindings.findChildViewById(rootView, id);
        if (settingsTab != null) {
        id = R.id.statusPillText;
        TextView statusPillText = ViewBindings.findChildViewById(rootView, id);
        if (statusPillText != null) {
        id = R.id.statusText;
        TextView statusText = ViewBindings.findChildViewById(rootView, id);
        if (statusText != null) {
        // This cast does not change id and is not null-checked. A failure here is a
        // ClassCastException rather than the missing-view NullPointerException.
        SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) rootView;
        id = R.id.tabAdminButton;
        MaterialButton tabAdminButton = ViewBindings.findChildViewById(rootView, id);
        if (tabAdminButton != null) {
        id = R.id.tabBar;
        LinearLayout tabBar = ViewBindings.findChildViewById(rootView, id);
        if (tabBar != null) {
        id = R.id.tabDashboardButton;
        MaterialButton tabDashboardButton = ViewBindings.findChildViewById(rootView, id);
        if (tabDashboardButton != null) {
        id = R.id.tabSettingsButton;
        MaterialButton tabSettingsButton = ViewBindings.findChildViewById(rootView, id);
        if (tabSettingsButton != null) {
        id = R.id.usernameInput;
        TextInputEditText usernameInput = ViewBindings.findChildViewById(rootView, id);
        if (usernameInput != null) {
        id = R.id.versionText;
        TextView versionText = ViewBindings.findChildViewById(rootView, id);
        if (versionText != null) {
        // Reached only when all lookups succeeded. rootView is cast again here for the private
        // root field, and the argument order must follow the constructor's parameter order.
        return new ActivityMainBinding((SwipeRefreshLayout) rootView, accountSummaryText,
                activityLogText, adminPanel, adminStatusText, adminUsersText, changelogText,
                checkUpdateButton, clearActivityButton, clientsCountText, contentRoot,
                dashboardPanel, dashboardTab, downClientsText, downCountText, generatedAtText,
                headerMetaText, heroSubtitleText, inviteEmailInput, inviteUsernameInput,
                loginButton, loginPanel, loginStatusText, logoutButton, manageUsersButton,
                passwordInput, refreshActivityButton, refreshButton, refreshUsersButton,
                sendInviteButton, settingsTab, statusPillText, statusText, swipeRefresh,
                tabAdminButton, tabBar, tabDashboardButton, tabSettingsButton, usernameInput,
                versionText);
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        // Runs only after some lookup returned null. getResourceName turns the numeric id into its
        // full name, which has the form package:type/entry; for instance, a missing versionText
        // yields com.minerel.atlas:id/versionText.
        String missingId = rootView.getResources().getResourceName(id);
        // A missing view is reported as a NullPointerException with the id name appended. Callers
        // see this exception type instead of a null field later on.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
