/*
 * Runs a one-screen client for a supervision REST API: the user logs in with a username and
 * password, the session rides on cookies held in memory by one shared OkHttp client, and a
 * dashboard of down links refreshes every minute while the activity is resumed. Each network call
 * runs on its own Thread and hands its result back through runOnUiThread, so views are only
 * touched on the main thread. onLoginSuccess sets isLoggedIn and currentUser, showLoggedOutState
 * clears them, and most refresh paths check isLoggedIn before doing anything. An admin account
 * with one fixed username gets an extra tab for invitations, password resets, deletions and an
 * activity log. A version endpoint drives an update dialog, and the FCM token is registered with
 * the server once both the token and a session exist.
 */
package com.minerel.atlas

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.messaging.FirebaseMessaging
import com.minerel.atlas.databinding.ActivityMainBinding
import java.net.CookieManager
import java.net.CookiePolicy
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import okhttp3.JavaNetCookieJar
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    companion object {
        // The atlas.apiBase setting points the app at another server, such as the stand-in in stubs/.
        private val API_BASE = System.getProperty("atlas.apiBase", "https://supervision-api.example/api/v1")
    }

    private lateinit var binding: ActivityMainBinding
    private lateinit var securePrefs: SharedPreferences
    /**
     * java.net.CookieManager keeps its cookies in memory for this activity instance. ACCEPT_ALL
     * lets it keep the session cookie from the login response, which is how later calls stay
     * authenticated without an auth header. logout empties this store.
     */
    private val cookieManager = CookieManager().apply { setCookiePolicy(CookiePolicy.ACCEPT_ALL) }
    /**
     * Every request uses this one client, so each call sends the same cookie jar and therefore the
     * same session.
     */
    private val client = OkHttpClient.Builder()
        .cookieJar(JavaNetCookieJar(cookieManager))
        .build()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * Only the refresh timer is posted here; network results reach the UI through runOnUiThread
     * instead.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * True from onLoginSuccess until showLoggedOutState; it gates the timer tick, swipe refresh,
     * fetchDashboard and device token registration.
     */
    private var isLoggedIn = false
    private var currentUser: JSONObject? = null
    private var currentVersionInfo: JSONObject? = null
    /**
     * Kept so showUpdateDialog can tell whether an update dialog is already on screen.
     */
    private var updateDialog: AlertDialog? = null
    /**
     * Snapshot that the manage-users dialog reads; the index of a tapped row is looked up in this
     * list.
     */
    private var adminUsers: MutableList<JSONObject> = mutableListOf()

    /**
     * Re-posts itself every 60 s whatever the login state, so the timer keeps ticking while the
     * activity is resumed; a tick while logged out does nothing but reschedule.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            if (isLoggedIn) {
                // Timer refreshes run without the swipe spinner so a background update doesn't
                // flash the loading indicator.
                fetchDashboard(showLoading = false)
            }
            mainHandler.postDelayed(this, 60_000L)
        }
    }

    /**
     * The order matters: binding must exist before insets and listeners are set, and initPrefs
     * must run before attemptSavedLogin reads securePrefs. The refresh timer isn't started here
     * because onResume, which follows onCreate, starts it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyWindowInsets()
        initPrefs()
        bindActions()
        updateVersionLabel()
        ensureNotificationPermission()
        fetchFirebaseToken()
        checkAppVersion(silent = true)
        attemptSavedLogin()
    }

    override fun onResume() {
        super.onResume()
        // Removing first keeps repeated resumes from stacking two self-rescheduling runnables. The
        // first tick comes 60 s after resume, not at once.
        mainHandler.removeCallbacks(refreshRunnable)
        mainHandler.postDelayed(refreshRunnable, 60_000L)
        checkAppVersion(silent = true)
    }

    override fun onPause() {
        super.onPause()
        // Stops polling in the background; onResume starts it again.
        mainHandler.removeCallbacks(refreshRunnable)
    }

    private fun applyWindowInsets() {
        // The decor no longer fits system windows (set in onCreate), so this listener pads the
        // content itself: top = status bar + 20dp, bottom = navigation bar + 32dp, sides
        // unchanged. At density 2.0 with a 48px status bar, top padding is 48 + 40 = 88px.
        ViewCompat.setOnApplyWindowInsetsListener(binding.contentRoot) { view, windowInsets ->
            val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(
                view.paddingLeft,
                systemBars.top + 20.dp(),
                view.paddingRight,
                systemBars.bottom + 32.dp()
            )
            // Insets are returned unconsumed, so child views still receive them.
            windowInsets
        }
    }

    /**
     * The master key lives in the Android keystore. Pref names are encrypted with AES256-SIV,
     * which is deterministic so a key can still be looked up by name, and values are encrypted
     * with AES256-GCM.
     */
    private fun initPrefs() {
        val masterKey = MasterKey.Builder(this)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        securePrefs = EncryptedSharedPreferences.create(
            this,
            "atlas_secure_prefs",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    private fun bindActions() {
        binding.loginButton.setOnClickListener { doLogin() }
        binding.refreshButton.setOnClickListener { fetchDashboard(showLoading = true) }
        binding.swipeRefresh.setOnRefreshListener {
            // A user swipe puts the layout into its refreshing state on its own, and
            // fetchDashboard returns early when logged out without clearing it, so the spinner is
            // stopped here in that case.
            if (isLoggedIn) {
                fetchDashboard(showLoading = true)
            } else {
                binding.swipeRefresh.isRefreshing = false
            }
        }
        binding.logoutButton.setOnClickListener { logout() }
        binding.checkUpdateButton.setOnClickListener { checkAppVersion(silent = false) }
        binding.sendInviteButton.setOnClickListener { createAndSendInvite() }
        binding.refreshUsersButton.setOnClickListener { fetchAdminUsers() }
        binding.manageUsersButton.setOnClickListener { showUserManagementDialog() }
        binding.refreshActivityButton.setOnClickListener { fetchAdminActivity() }
        binding.clearActivityButton.setOnClickListener { clearAdminActivity() }
        binding.tabDashboardButton.setOnClickListener { switchTab(Tab.DASHBOARD) }
        binding.tabSettingsButton.setOnClickListener { switchTab(Tab.SETTINGS) }
        binding.tabAdminButton.setOnClickListener { switchTab(Tab.ADMIN) }
    }

    /**
     * Both stored values must be non-blank; getString falls back to an empty string and orEmpty
     * covers null. The inputs are filled first, so after a failed silent login the credentials
     * stay on screen for a manual retry.
     */
    private fun attemptSavedLogin() {
        val savedUsername = securePrefs.getString("saved_username", "").orEmpty()
        val savedPassword = securePrefs.getString("saved_password", "").orEmpty()

        if (savedUsername.isNotBlank() && savedPassword.isNotBlank()) {
            binding.usernameInput.setText(savedUsername)
            binding.passwordInput.setText(savedPassword)
            login(savedUsername, savedPassword, silent = true)
        } else {
            showLoggedOutState("Admin par défaut: Camille")
        }
    }

    private fun doLogin() {
        // Only the username is trimmed; the password is sent exactly as typed, spaces included.
        val username = binding.usernameInput.text?.toString().orEmpty().trim()
        val password = binding.passwordInput.text?.toString().orEmpty()

        if (username.isBlank() || password.isBlank()) {
            binding.loginStatusText.text = "Entre l'identifiant et le mot de passe."
            return
        }

        login(username, password, silent = false)
    }

    /**
     * The login button stays disabled until a result arrives, so a second tap can't start a second
     * request. silent only changes the progress text; a failure shows the logged-out state with
     * the error either way.
     */
    private fun login(username: String, password: String, silent: Boolean) {
        binding.loginButton.isEnabled = false
        binding.loginStatusText.text = if (silent) "Restauration de session…" else "Connexion en cours…"

        Thread {
            try {
                val payload = JSONObject()
                    .put("username", username)
                    .put("password", password)

                val request = Request.Builder()
                    .url("$API_BASE/auth/login")
                    .post(payload.toString().toRequestBody(jsonMediaType))
                    .build()

                client.newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        // A non-2xx reply becomes an exception whose message is the server's error
                        // text or the fallback. The catch below shows it, together with any JSON
                        // failure from a missing data.user.
                        throw IllegalStateException(parseError(body, "Connexion refusée"))
                    }
                    val json = JSONObject(body)
                    val user = json.getJSONObject("data").getJSONObject("user")

                    // Saved after every successful login, including a restored one, so
                    // attemptSavedLogin on the next launch uses the last credentials that worked.
                    securePrefs.edit()
                        .putString("saved_username", username)
                        .putString("saved_password", password)
                        .apply()

                    runOnUiThread {
                        binding.loginButton.isEnabled = true
                        // The typed password is passed on because the forced password change must
                        // send it as currentPassword.
                        onLoginSuccess(user, currentPassword = password)
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    binding.loginButton.isEnabled = true
                    showLoggedOutState(e.message ?: "Connexion impossible")
                }
            }
        }.start()
    }

    private fun onLoginSuccess(user: JSONObject, currentPassword: String) {
        isLoggedIn = true
        currentUser = user
        binding.loginPanel.visibility = View.GONE
        binding.dashboardPanel.visibility = View.VISIBLE

        // The main-admin view needs both the isAdmin flag and one fixed username; any other admin
        // gets the same screen as a plain user.
        val isMainAdmin = user.optBoolean("isAdmin", false) && user.optString("username") == "Camille"
        binding.tabAdminButton.visibility = if (isMainAdmin) View.VISIBLE else View.GONE
        binding.adminPanel.visibility = if (isMainAdmin) View.VISIBLE else View.GONE
        binding.statusPillText.text = if (isMainAdmin) "Admin connecté" else "Connecté"
        binding.headerMetaText.text = "${user.optString("username", "Utilisateur")} • refresh auto 1 min"
        binding.accountSummaryText.text = buildAccountSummary(user)

        // This must follow the tabAdminButton visibility change above, because switchTab reads
        // that visibility. Choosing DASHBOARD also hides adminPanel again, so the admin panel only
        // appears once the admin tab is picked.
        switchTab(Tab.DASHBOARD)
        fetchDashboard(showLoading = true)
        checkAppVersion(silent = true)
        registerDeviceTokenIfPossible()
        if (isMainAdmin) {
            fetchAdminUsers()
            fetchAdminActivity()
        }

        // A temporary-password account gets a blocking dialog on top of the already loaded
        // dashboard.
        if (user.optBoolean("mustChangePassword", false)) {
            showForcePasswordChangeDialog(currentPassword = currentPassword)
        }
    }

    /**
     * Resets every session view and the in-memory user state, but leaves saved credentials and
     * cookies alone; only logout clears those. Failed logins and expired sessions therefore keep
     * the stored credentials.
     */
    private fun showLoggedOutState(message: String) {
        isLoggedIn = false
        currentUser = null
        // Cleared so the manage-users dialog can't show the previous session's accounts.
        adminUsers.clear()
        binding.loginPanel.visibility = View.VISIBLE
        binding.dashboardPanel.visibility = View.GONE
        binding.adminPanel.visibility = View.GONE
        binding.tabAdminButton.visibility = View.GONE
        binding.statusPillText.text = "Connexion requise"
        binding.headerMetaText.text = "APK + API Orbis Telecom"
        binding.loginStatusText.text = message
        binding.accountSummaryText.text = "Aucun compte connecté"
        binding.adminUsersText.text = "Aucun utilisateur chargé"
        binding.activityLogText.text = "Console admin vide"
        binding.changelogText.text = "Connecte-toi pour voir le changelog."
        binding.swipeRefresh.isRefreshing = false
    }

    private fun switchTab(tab: Tab) {
        binding.dashboardTab.visibility = if (tab == Tab.DASHBOARD) View.VISIBLE else View.GONE
        binding.settingsTab.visibility = if (tab == Tab.SETTINGS) View.VISIBLE else View.GONE
        // The admin pane shows only when ADMIN is picked and the admin tab button is visible, so a
        // non-admin can never reveal it through this method.
        binding.adminPanel.visibility = if (tab == Tab.ADMIN && binding.tabAdminButton.visibility == View.VISIBLE) View.VISIBLE else View.GONE

        val selectedBg = ContextCompat.getColor(this, R.color.atlas_accent)
        val unselectedBg = ContextCompat.getColor(this, R.color.atlas_surface_soft)
        val selectedText = ContextCompat.getColor(this, R.color.atlas_white)
        val unselectedText = ContextCompat.getColor(this, R.color.atlas_text)

        styleTabButton(binding.tabDashboardButton, tab == Tab.DASHBOARD, selectedBg, unselectedBg, selectedText, unselectedText)
        styleTabButton(binding.tabSettingsButton, tab == Tab.SETTINGS, selectedBg, unselectedBg, selectedText, unselectedText)
        // A hidden admin button is left unstyled; it is styled again on the next switch after it
        // becomes visible.
        if (binding.tabAdminButton.visibility == View.VISIBLE) {
            styleTabButton(binding.tabAdminButton, tab == Tab.ADMIN, selectedBg, unselectedBg, selectedText, unselectedText)
        }
    }

    private fun styleTabButton(
        button: MaterialButton,
        selected: Boolean,
        selectedBg: Int,
        unselectedBg: Int,
        selectedText: Int,
        unselectedText: Int
    ) {
        button.setBackgroundColor(if (selected) selectedBg else unselectedBg)
        button.setTextColor(if (selected) selectedText else unselectedText)
    }

    private fun ensureNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); older versions
        // skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    2001
                )
            }
        }
    }

    /**
     * The token goes into a separate plain prefs file that registerDeviceTokenIfPossible and
     * logout both read. It may arrive before or after login: if after, it is registered here; if
     * before, onLoginSuccess registers it.
     */
    private fun fetchFirebaseToken() {
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            getSharedPreferences("atlas_fcm", MODE_PRIVATE)
                .edit()
                .putString("device_token", token)
                .apply()

            if (isLoggedIn) {
                registerDeviceTokenIfPossible()
            }
        }
    }

    /**
     * Needs both a session and a cached token; otherwise it returns without a request.
     */
    private fun registerDeviceTokenIfPossible() {
        val token = getSharedPreferences("atlas_fcm", MODE_PRIVATE).getString("device_token", "") ?: ""
        if (!isLoggedIn || token.isBlank()) return

        Thread {
            try {
                val payload = JSONObject().put("token", token).put("platform", "android")
                val request = Request.Builder()
                    .url("$API_BASE/devices/register")
                    .post(payload.toString().toRequestBody(jsonMediaType))
                    .build()
                // The response is closed unread and errors are ignored. Registration is only tried
                // again on the next login or the next token delivery.
                client.newCall(request).execute().close()
            } catch (_: Exception) {
            }
        }.start()
    }

    private fun logout() {
        // Unregister, logout, clearing saved credentials and cookies run in this order; unregister
        // must go before logout so it still has the session.
        Thread {
            // Each network step has its own catch, so the local cleanup below runs even offline.
            // The cached token is kept, so the next login registers it again.
            val token = getSharedPreferences("atlas_fcm", MODE_PRIVATE).getString("device_token", "") ?: ""
            if (token.isNotBlank()) {
                try {
                    val payload = JSONObject().put("token", token)
                    val request = Request.Builder()
                        .url("$API_BASE/devices/unregister")
                        .post(payload.toString().toRequestBody(jsonMediaType))
                        .build()
                    client.newCall(request).execute().close()
                } catch (_: Exception) {
                }
            }

            try {
                val request = Request.Builder()
                    .url("$API_BASE/auth/logout")
                    .post("{}".toRequestBody(jsonMediaType))
                    .build()
                client.newCall(request).execute().close()
            } catch (_: Exception) {
            }

            securePrefs.edit()
                .remove("saved_username")
                .remove("saved_password")
                .apply()
            // Emptying the cookie store drops the session locally, whether or not the logout call
            // reached the server.
            cookieManager.cookieStore.removeAll()

            runOnUiThread {
                showLoggedOutState("Déconnecté")
            }
        }.start()
    }

    /**
     * The dialog can't be cancelled, so its only exits are a successful change or logout.
     */
    private fun showForcePasswordChangeDialog(currentPassword: String) {
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24.dp(), 8.dp(), 24.dp(), 0)
        }
        val newPasswordInput = EditText(this).apply { hint = "Nouveau mot de passe" }
        val confirmPasswordInput = EditText(this).apply { hint = "Confirmer le mot de passe" }
        container.addView(newPasswordInput)
        container.addView(confirmPasswordInput)

        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle("Changer le mot de passe")
            .setMessage("Premier login détecté, le mot de passe temporaire doit être remplacé.")
            .setView(container)
            .setCancelable(false)
            .setPositiveButton("Enregistrer", null)
            .setNegativeButton("Se déconnecter") { _, _ -> logout() }
            .show()

        // The positive button gets its listener only after show(), because getButton returns it
        // only then. Setting it here also stops the dialog from dismissing itself when validation
        // fails.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val newPassword = newPasswordInput.text?.toString().orEmpty()
            val confirmPassword = confirmPasswordInput.text?.toString().orEmpty()

            // The length counts characters: 8 characters pass, 7 are rejected with a toast and the
            // dialog stays open.
            if (newPassword.length < 8) {
                toast("Le mot de passe doit faire au moins 8 caractères")
                return@setOnClickListener
            }
            if (newPassword != confirmPassword) {
                toast("Les mots de passe ne correspondent pas")
                return@setOnClickListener
            }

            changePassword(currentPassword, newPassword, dialog)
        }
    }

    /**
     * Sends the current and new password; the server's updated user replaces currentUser and
     * rebuilds the account summary.
     */
    private fun changePassword(currentPassword: String, newPassword: String, dialog: AlertDialog) {
        Thread {
            try {
                val payload = JSONObject()
                    .put("currentPassword", currentPassword)
                    .put("newPassword", newPassword)

                val request = Request.Builder()
                    .url("$API_BASE/auth/change-password")
                    .post(payload.toString().toRequestBody(jsonMediaType))
                    .build()

                client.newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        throw IllegalStateException(parseError(body, "Impossible de changer le mot de passe"))
                    }
                    val user = JSONObject(body).getJSONObject("data").getJSONObject("user")
                    // Kept in step with the server so the next automatic login uses the new
                    // password rather than the temporary one.
                    securePrefs.edit().putString("saved_password", newPassword).apply()

                    runOnUiThread {
                        currentUser = user
                        binding.accountSummaryText.text = buildAccountSummary(user)
                        toast("Mot de passe mis à jour")
                        // The dialog closes only on success; on failure only a toast appears and
                        // the dialog stays open for another try.
                        dialog.dismiss()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    toast(e.message ?: "Erreur de changement de mot de passe")
                }
            }
        }.start()
    }

    /**
     * The loading text is set even for timer refreshes, where no spinner is shown.
     */
    private fun fetchDashboard(showLoading: Boolean) {
        if (!isLoggedIn) return

        if (showLoading) {
            binding.swipeRefresh.isRefreshing = true
        }
        binding.statusText.text = getString(R.string.status_loading)

        Thread {
            try {
                val request = Request.Builder()
                    .url("$API_BASE/dashboard/state")
                    .build()

                client.newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty()

                    // Checked before isSuccessful so a 401 gets its own message instead of the
                    // server's error text.
                    if (response.code == 401) {
                        // The catch below matches this exact text to switch to the logged-out
                        // state, so the two strings must stay identical.
                        throw IllegalStateException("Session expirée")
                    }

                    if (!response.isSuccessful) {
                        throw IllegalStateException(parseError(body, "Erreur de chargement"))
                    }

                    val json = JSONObject(body)
                    val data = json.getJSONObject("data")
                    val counts = data.getJSONObject("counts")
                    // A missing downLinks array is treated as no outages.
                    val downLinks = data.optJSONArray("downLinks") ?: JSONArray()
                    // The insertion-ordered set removes duplicate client names: links A/x, A/y and
                    // B/z give a client count of 2 but "3 lien(s)". Links without a client name
                    // all fall into one "Client inconnu" entry.
                    val clientSet = linkedSetOf<String>()
                    val downLines = mutableListOf<String>()

                    for (i in 0 until downLinks.length()) {
                        val link = downLinks.getJSONObject(i)
                        val clientName = link.optString("client", "Client inconnu")
                        clientSet.add(clientName)
                        val linkName = link.optString("name", "Lien")
                        val type = link.optString("type", "-")
                        val city = link.optString("city", "-")
                        downLines.add("• $clientName\n  $linkName · $type · $city")
                    }

                    runOnUiThread {
                        binding.clientsCountText.text = clientSet.size.toString()
                        // The down count comes from the server's counts.down, not from the number
                        // of entries in downLinks, so the two can differ.
                        binding.downCountText.text = counts.optInt("down", 0).toString()
                        binding.generatedAtText.text = "Dernière synchro: ${formatDate(data.optString("generatedAt"))}"
                        binding.statusText.text = if (downLines.isEmpty()) {
                            "Aucune panne active pour l'instant."
                        } else {
                            "${downLines.size} lien(s) down détecté(s)."
                        }
                        binding.downClientsText.text = if (downLines.isEmpty()) {
                            "Aucun client en panne actuellement."
                        } else {
                            downLines.joinToString("\n\n")
                        }
                        binding.swipeRefresh.isRefreshing = false
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    // Only the expired-session message logs out; any other error keeps the session
                    // and shows the message in place of the list.
                    if (e.message == "Session expirée") {
                        showLoggedOutState("Session expirée, reconnecte-toi.")
                    } else {
                        binding.statusText.text = getString(R.string.status_error)
                        binding.downClientsText.text = e.message ?: "Erreur inconnue"
                        binding.swipeRefresh.isRefreshing = false
                    }
                }
            }
        }.start()
    }

    /**
     * Two requests in a row: the first creates the invitation and returns its id, the second asks
     * the server to send it. If the send step fails, nothing here undoes the invitation created by
     * the first step.
     */
    private fun createAndSendInvite() {
        val username = binding.inviteUsernameInput.text?.toString().orEmpty().trim()
        val email = binding.inviteEmailInput.text?.toString().orEmpty().trim()

        if (username.isBlank() || email.isBlank()) {
            binding.adminStatusText.text = "Renseigne le nom utilisateur et l'email."
            return
        }

        binding.sendInviteButton.isEnabled = false
        binding.adminStatusText.text = "Création de l'invitation…"

        Thread {
            try {
                val createPayload = JSONObject().put("username", username).put("email", email)
                val createRequest = Request.Builder()
                    .url("$API_BASE/admin/invite")
                    .post(createPayload.toString().toRequestBody(jsonMediaType))
                    .build()

                val invitationId = client.newCall(createRequest).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        throw IllegalStateException(parseError(body, "Création impossible"))
                    }
                    // Any missing level in data.invitation.id throws, and the catch reports it.
                    JSONObject(body).getJSONObject("data").getJSONObject("invitation").getString("id")
                }

                val sendRequest = Request.Builder()
                    .url("$API_BASE/admin/invitations/$invitationId/send")
                    .post("{}".toRequestBody(jsonMediaType))
                    .build()

                client.newCall(sendRequest).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        throw IllegalStateException(parseError(body, "Envoi impossible"))
                    }
                }

                // The inputs are cleared only on success, so after a failure the admin can retry
                // without retyping.
                runOnUiThread {
                    binding.sendInviteButton.isEnabled = true
                    binding.inviteUsernameInput.text?.clear()
                    binding.inviteEmailInput.text?.clear()
                    binding.adminStatusText.text = "Invitation envoyée à $email"
                    // showCount = false keeps the "invitation sent" status instead of replacing it
                    // with a user count.
                    fetchAdminUsers(showCount = false)
                    fetchAdminActivity()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    binding.sendInviteButton.isEnabled = true
                    binding.adminStatusText.text = e.message ?: "Échec de l'invitation"
                }
            }
        }.start()
    }

    /**
     * The summary text is built on the worker thread so the main thread only assigns strings. A
     * missing users array gives "Aucun utilisateur"; errors go to the admin status line.
     */
    private fun fetchAdminUsers(showCount: Boolean = true) {
        Thread {
            try {
                val request = Request.Builder()
                    .url("$API_BASE/admin/users")
                    .build()

                client.newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        throw IllegalStateException(parseError(body, "Chargement utilisateurs impossible"))
                    }

                    val json = JSONObject(body)
                    val users = json.getJSONObject("data").optJSONArray("users") ?: JSONArray()
                    val list = mutableListOf<JSONObject>()

                    for (i in 0 until users.length()) {
                        list.add(users.getJSONObject(i))
                    }
                    val summary = if (list.isEmpty()) {
                        "Aucun utilisateur"
                    } else {
                        list.joinToString("\n\n") { user ->
                            val role = when {
                                // The top label needs the same flag-plus-username pair as the
                                // main-admin check at login; any other admin is "ADMIN" and
                                // everyone else "USER".
                                user.optBoolean("isAdmin", false) && user.optString("username") == "Camille" -> "ADMIN PRINCIPAL"
                                user.optBoolean("isAdmin", false) -> "ADMIN"
                                else -> "USER"
                            }
                            val active = if (user.optBoolean("active", false)) "actif" else "inactif"
                            val state = if (user.optBoolean("mustChangePassword", false)) {
                                "premier login requis"
                            } else {
                                "mot de passe modifié"
                            }
                            "• ${user.optString("username")} • $role • $active\n  ${user.optString("email")}\n  $state"
                        }
                    }

                    runOnUiThread {
                        // A fetch that ends after logout must not bring the previous session's
                        // users back.
                        if (!isLoggedIn) return@runOnUiThread
                        // The list is swapped whole, on the UI thread, so the dialog never sees a
                        // half-filled list; an empty result makes the manage dialog fetch again.
                        adminUsers = list
                        binding.adminUsersText.text = summary
                        // After an invitation, reset or delete the status keeps that action's result.
                        if (showCount) binding.adminStatusText.text = "${list.size} utilisateur(s) chargé(s)"
                    }
                }
            } catch (e: Exception) {
                // A failed fetch leaves the previous list and summary in place.
                runOnUiThread {
                    binding.adminStatusText.text = e.message ?: "Erreur chargement utilisateurs"
                }
            }
        }.start()
    }

    /**
     * Expects data to be the array itself; any other shape throws and is shown on the admin status
     * line.
     */
    private fun fetchAdminActivity() {
        Thread {
            try {
                val request = Request.Builder()
                    .url("$API_BASE/admin/activity")
                    .build()

                client.newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        throw IllegalStateException(parseError(body, "Chargement historique impossible"))
                    }
                    val json = JSONObject(body)
                    val items = json.getJSONArray("data")
                    val content = if (items.length() == 0) {
                        "Aucune activité admin pour le moment."
                    } else {
                        buildString {
                            // Each entry is three lines (user, formatted time and action, blank);
                            // trim removes the final blank line and trailing newline.
                            for (i in 0 until items.length()) {
                                val item = items.getJSONObject(i)
                                appendLine("• ${item.optString("username")}")
                                appendLine("  ${formatDate(item.optString("at"))} • ${item.optString("action")}")
                                appendLine()
                            }
                        }.trim()
                    }

                    runOnUiThread {
                        binding.activityLogText.text = content
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    binding.adminStatusText.text = e.message ?: "Erreur chargement historique"
                }
            }
        }.start()
    }

    /**
     * Confirmation comes first. On success the log text is reset locally instead of being fetched
     * again.
     */
    private fun clearAdminActivity() {
        MaterialAlertDialogBuilder(this)
            .setTitle("Clear les logs admin ?")
            .setMessage("Toute la console admin sera vidée.")
            .setPositiveButton("Clear") { _, _ ->
                Thread {
                    try {
                        val request = Request.Builder()
                            .url("$API_BASE/admin/activity")
                            .delete()
                            .build()

                        client.newCall(request).execute().use { response ->
                            val body = response.body?.string().orEmpty()
                            if (!response.isSuccessful) {
                                throw IllegalStateException(parseError(body, "Clear impossible"))
                            }
                        }

                        runOnUiThread {
                            binding.activityLogText.text = "Aucune activité admin pour le moment."
                            binding.adminStatusText.text = "Console admin vidée"
                        }
                    } catch (e: Exception) {
                        runOnUiThread {
                            binding.adminStatusText.text = e.message ?: "Erreur clear logs"
                        }
                    }
                }.start()
            }
            .setNegativeButton("Annuler", null)
            .show()
    }

    private fun showUserManagementDialog() {
        // An empty snapshot starts a fetch and returns, so the admin must tap again once the list
        // has arrived.
        if (adminUsers.isEmpty()) {
            fetchAdminUsers()
            toast("Je recharge les utilisateurs")
            return
        }

        // Row labels follow adminUsers order, so the tapped index maps straight back into that
        // list.
        val items = adminUsers.map { user ->
            val suffix = if (user.optBoolean("isAdmin", false)) " (admin)" else ""
            user.optString("username") + suffix
        }.toTypedArray()

        MaterialAlertDialogBuilder(this)
            .setTitle("Gérer les utilisateurs")
            .setItems(items) { _, which ->
                val user = adminUsers[which]
                showUserActions(user)
            }
            .setNegativeButton("Fermer", null)
            .show()
    }

    private fun showUserActions(user: JSONObject) {
        // The protected account gets one informational row whose tap only shows a toast, so no
        // reset or delete can be started for it from here.
        val isProtected = user.optBoolean("isAdmin", false) && user.optString("username") == "Camille"
        val actions = if (isProtected) {
            arrayOf("Compte admin principal protégé")
        } else {
            arrayOf("Réinitialiser le mot de passe + renvoyer le mail", "Supprimer l'utilisateur")
        }

        MaterialAlertDialogBuilder(this)
            .setTitle(user.optString("username"))
            .setItems(actions) { _, which ->
                if (isProtected) {
                    toast("Compte admin principal protégé")
                    return@setItems
                }

                // Row 0 is reset and any other row is delete; the order of the array above and
                // these branches must stay in step.
                if (which == 0) {
                    resetPasswordAndResend(user)
                } else {
                    deleteUser(user)
                }
            }
            .setNegativeButton("Annuler", null)
            .show()
    }

    /**
     * After confirmation, a POST with an empty JSON body asks the server to generate and mail a
     * new temporary password.
     */
    private fun resetPasswordAndResend(user: JSONObject) {
        MaterialAlertDialogBuilder(this)
            .setTitle("Renvoyer l'accès")
            .setMessage("Un nouveau mot de passe temporaire sera généré et envoyé par mail à ${user.optString("email")}. Continuer ?")
            .setPositiveButton("Oui") { _, _ ->
                Thread {
                    try {
                        val request = Request.Builder()
                            .url("$API_BASE/admin/users/${user.getString("id")}/reset-password-and-send")
                            .post("{}".toRequestBody(jsonMediaType))
                            .build()

                        client.newCall(request).execute().use { response ->
                            val body = response.body?.string().orEmpty()
                            if (!response.isSuccessful) {
                                throw IllegalStateException(parseError(body, "Réenvoi impossible"))
                            }
                        }

                        runOnUiThread {
                            binding.adminStatusText.text = "Mail renvoyé à ${user.optString("email")}"
                            // Both the user list and the activity log are refetched, because the
                            // action changes the user's state and adds a log entry.
                            fetchAdminUsers(showCount = false)
                            fetchAdminActivity()
                        }
                    } catch (e: Exception) {
                        runOnUiThread {
                            binding.adminStatusText.text = e.message ?: "Erreur de réenvoi"
                        }
                    }
                }.start()
            }
            .setNegativeButton("Annuler", null)
            .show()
    }

    /**
     * The user is deleted by id after confirmation, and the list and log are refreshed the same
     * way as after a reset.
     */
    private fun deleteUser(user: JSONObject) {
        MaterialAlertDialogBuilder(this)
            .setTitle("Supprimer ${user.optString("username")}")
            .setMessage("Cette action supprime le compte et son invitation associée.")
            .setPositiveButton("Supprimer") { _, _ ->
                Thread {
                    try {
                        val request = Request.Builder()
                            .url("$API_BASE/admin/users/${user.getString("id")}")
                            .delete()
                            .build()

                        client.newCall(request).execute().use { response ->
                            val body = response.body?.string().orEmpty()
                            if (!response.isSuccessful) {
                                throw IllegalStateException(parseError(body, "Suppression impossible"))
                            }
                        }

                        runOnUiThread {
                            binding.adminStatusText.text = "Utilisateur supprimé"
                            fetchAdminUsers(showCount = false)
                            fetchAdminActivity()
                        }
                    } catch (e: Exception) {
                        runOnUiThread {
                            binding.adminStatusText.text = e.message ?: "Erreur de suppression"
                        }
                    }
                }.start()
            }
            .setNegativeButton("Annuler", null)
            .show()
    }

    /**
     * Runs at startup, on every resume, after login and from the settings button; only the button
     * passes silent = false.
     */
    private fun checkAppVersion(silent: Boolean) {
        Thread {
            try {
                val request = Request.Builder()
                    .url("$API_BASE/app/version")
                    .build()

                client.newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        throw IllegalStateException(parseError(body, "Version indisponible"))
                    }

                    val json = JSONObject(body)
                    val data = json.getJSONObject("data")
                    currentVersionInfo = data
                    // A missing versionCode counts as 1, so it never triggers an update when the
                    // app's own code is 1 or more.
                    val remoteVersionCode = data.optInt("versionCode", 1)

                    runOnUiThread {
                        val localVersionName = packageManager.getPackageInfo(packageName, 0).versionName ?: "-"
                        // longVersionCode is truncated to Int before the compare. With a local
                        // code of 3, a remote 4 opens the dialog, while a remote 3 only gives the
                        // up-to-date toast when not silent.
                        val localVersionCode = packageManager.getPackageInfo(packageName, 0).longVersionCode.toInt()
                        binding.versionText.text = "Version app: $localVersionName • Dernière dispo: ${data.optString("versionName", "-")}"
                        // The changelog is filled whether or not anyone is logged in; empty or
                        // missing notes show a fixed placeholder.
                        binding.changelogText.text = data.optJSONArray("notes")?.toBulletList().orEmpty().ifBlank { "Aucune note de version." }

                        // An update dialog appears whenever the server code is higher, even on
                        // silent checks, unless one is already showing; only the up-to-date toast
                        // depends on silent.
                        if (remoteVersionCode > localVersionCode) {
                            showUpdateDialog(data)
                        } else if (!silent) {
                            toast("APK déjà à jour")
                        }
                    }
                }
            } catch (_: Exception) {
                // A silent check fails with no feedback at all, so background checks never
                // interrupt the user.
                if (!silent) {
                    runOnUiThread { toast("Impossible de vérifier la version") }
                }
            }
        }.start()
    }

    private fun showUpdateDialog(data: JSONObject) {
        // onCreate, onResume and login each check the version; one dialog on screen is enough.
        if (updateDialog?.isShowing == true) return
        // The notes use the same bullet format as the settings changelog; with no notes the
        // message ends after the blank lines.
        val notes = data.optJSONArray("notes")?.toBulletList().orEmpty()
        updateDialog = MaterialAlertDialogBuilder(this)
            .setTitle("Nouvelle version ${data.optString("versionName", "")}")
            .setMessage("Une mise à jour de l'APK est disponible.\n\n$notes")
            .setPositiveButton("Télécharger") { _, _ ->
                openUrl(data.optString("apkUrl", ""))
            }
            .setNegativeButton("Plus tard", null)
            .show()
    }

    /**
     * Hands the URL to any app that can view it; if none can, a toast appears instead of a crash.
     */
    private fun openUrl(url: String) {
        if (url.isBlank()) return
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
            toast("Aucun navigateur disponible")
        }
    }

    /**
     * Example: username "a", isAdmin true, mustChangePassword true gives "a • <admin label> • mot
     * de passe temporaire"; missing flags count as false.
     */
    private fun buildAccountSummary(user: JSONObject): String {
        val username = user.optString("username", "Utilisateur")
        val role = if (user.optBoolean("isAdmin", false)) "admin Orbis Telecom" else "accès supervision"
        val pwd = if (user.optBoolean("mustChangePassword", false)) "mot de passe temporaire" else "session sécurisée"
        return "$username • $role • $pwd"
    }

    /**
     * Shows only the local version; checkAppVersion later overwrites this text with the latest
     * remote version as well.
     */
    private fun updateVersionLabel() {
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName ?: "-"
        binding.versionText.text = "Version app: $versionName"
    }

    /**
     * The input must be ISO-8601 with milliseconds and a zone designator; the pattern is read as
     * UTC. Output uses the device's default time zone as dd/MM/yyyy HH:mm. A blank value gives
     * "-", and anything that doesn't parse, such as a time without milliseconds, is returned
     * unchanged.
     */
    private fun formatDate(raw: String?): String {
        if (raw.isNullOrBlank()) return "-"
        return try {
            val input = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.US)
            input.timeZone = TimeZone.getTimeZone("UTC")
            val parsed = input.parse(raw) ?: return raw
            SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE).format(parsed)
        } catch (_: Exception) {
            raw
        }
    }

    /**
     * Non-string entries appear through optString's string form. An empty array gives an empty
     * string, which callers replace with their own fallback.
     */
    private fun JSONArray.toBulletList(): String {
        val list = mutableListOf<String>()
        for (i in 0 until length()) {
            list.add("• ${optString(i)}")
        }
        return list.joinToString("\n")
    }

    /**
     * Reads the message from an {"error":{"message":...}} body. A non-JSON body, a missing error
     * object or a missing message all give the fallback.
     */
    private fun parseError(body: String, fallback: String): String {
        return try {
            val errorObj = JSONObject(body).optJSONObject("error")
            errorObj?.optString("message", fallback) ?: fallback
        } catch (_: Exception) {
            fallback
        }
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * The result is truncated, not rounded: 20.dp() at density 2.625 is 52.5, which becomes 52px.
     */
    private fun Int.dp(): Int = (this * resources.displayMetrics.density).toInt()

    /**
     * ADMIN is only reachable through the admin tab button, which onLoginSuccess shows only for
     * the main admin.
     */
    private enum class Tab {
        DASHBOARD,
        SETTINGS,
        ADMIN
    }
}
