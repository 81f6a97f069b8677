/*
 * Holds the login form state and connects the UI to the shared intercom runtime. The form lives in
 * loginMutable: init seeds it from SessionStore, and the update and set methods edit it. LAN
 * discovery runs only while appState reports logged out, and it auto-selects a preferred server.
 * login, loginWithAccessLink and the private loginViaOrganization path each work the same way:
 * resolve endpoints, authenticate, save a StoredSession, mark IntercomRuntime as logged in and
 * then start IntercomService. The remaining one-line methods forward user actions to
 * IntercomRuntime as IntercomCommand values.
 */
package pl.meldador.intercom.ui

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import pl.meldador.intercom.R
import pl.meldador.intercom.core.LoginLog
import pl.meldador.intercom.core.UiText
import pl.meldador.intercom.data.SessionStore
import pl.meldador.intercom.data.StoredSession
import pl.meldador.intercom.data.effectiveSecondaryServer
import pl.meldador.intercom.data.withRemoteAccess
import pl.meldador.intercom.model.AppState
import pl.meldador.intercom.model.AudioInputSource
import pl.meldador.intercom.model.AudioSettings
import pl.meldador.intercom.model.ConnectionMode
import pl.meldador.intercom.model.DiscoveredServer
import pl.meldador.intercom.model.DiscoveryState
import pl.meldador.intercom.model.EndpointKind
import pl.meldador.intercom.model.EndpointPreference
import pl.meldador.intercom.model.EndpointRole
import pl.meldador.intercom.model.IntercomCommand
import pl.meldador.intercom.model.InternetMode
import pl.meldador.intercom.model.PttxPreset
import pl.meldador.intercom.model.ServerConfig
import pl.meldador.intercom.network.AccessLinkResult
import pl.meldador.intercom.network.AccessLinkUri
import pl.meldador.intercom.network.AuthHttpException
import pl.meldador.intercom.network.AuthRepository
import pl.meldador.intercom.network.AutoPublicEndpointSelector
import pl.meldador.intercom.network.EndpointNetworkSelector
import pl.meldador.intercom.network.LanDiscovery
import pl.meldador.intercom.network.LoginResult
import pl.meldador.intercom.network.MeResult
import pl.meldador.intercom.network.OrgCode
import pl.meldador.intercom.network.OrgDirectory
import pl.meldador.intercom.network.RemoteAccessPolicy
import pl.meldador.intercom.network.ServerEndpoint
import pl.meldador.intercom.runtime.IntercomRuntime
import pl.meldador.intercom.runtime.MicVuReading
import pl.meldador.intercom.service.IntercomService

/**
 * Delay between the last edit of the organization code or internet mode and the directory query.
 * Each edit within 600 ms cancels the pending query in scheduleOrgLookup and starts the wait
 * again.
 */
private const val ORG_LOOKUP_DEBOUNCE_MS = 600L

/**
 * Coroutines launched here run in viewModelScope and end when the ViewModel is cleared. onCleared
 * also stops LAN discovery.
 */
class IntercomViewModel(application: Application) : AndroidViewModel(application) {
    private val store = SessionStore(application)
    private val auth = AuthRepository()
    private val lanDiscovery = LanDiscovery(application)
    private val orgDirectory = OrgDirectory()
    /**
     * Makes sure restoreIfAvailable reconnects from a saved session at most once per ViewModel. It
     * is set only after microphone permission is granted.
     */
    private var restoreAttempted = false
    /**
     * Non-null while discovery results are being copied into the form. startDiscovery checks its
     * isActive flag so that a second collector is never started.
     */
    private var discoveryJob: Job? = null
    /**
     * The current login or access-link coroutine. Both entry points return early while it is
     * active, so two login attempts never overlap.
     */
    private var loginJob: Job? = null
    /**
     * The pending debounced organization lookup. Every scheduleOrgLookup call cancels and replaces
     * it.
     */
    private var orgLookupJob: Job? = null

    /**
     * Shared runtime state, owned outside this ViewModel. init watches its loggedIn flag to start
     * and stop discovery.
     */
    val appState: StateFlow<AppState> = IntercomRuntime.state
    val micVuLevel: StateFlow<MicVuReading> = IntercomRuntime.micVuLevel

    /**
     * The single source of the login screen state. Every mutation copies the current value, so
     * fields not named in a copy keep their values.
     */
    private val loginMutable = MutableStateFlow(LoginUiState())
    val loginState: StateFlow<LoginUiState> = loginMutable.asStateFlow()

    /**
     * Seeds the form in a fixed order: connection mode, remembered session, internet mode, then
     * remembered organization. The order matters because the default internet mode reads the
     * secondaryEnabled flag set from the remembered session.
     */
    init {
        loginMutable.value = loginMutable.value.copy(connectionMode = store.loadConnectionMode())
        store.loadRememberedSession()?.let { remembered ->
            val secondary = remembered.secondaryServer
            // A port equal to ServerEndpoint.DEFAULT_PORT is shown as an empty field, so a
            // remembered default port looks the same as an untouched field. Any other port, such
            // as a non-default 9000, is shown as its text.
            loginMutable.value = loginMutable.value.copy(
                host = remembered.server.host,
                port = remembered.server.port.takeIf { it != ServerEndpoint.DEFAULT_PORT }?.toString() ?: "",
                secondaryEnabled = secondary != null,
                secondaryHost = secondary?.host.orEmpty(),
                secondaryPort = secondary?.port?.takeIf { it != ServerEndpoint.DEFAULT_PORT }?.toString().orEmpty(),
                username = remembered.username,
                rememberedCredentialUsername = remembered.username,
            )
        }
        // Tryb internetu: jawny wybór > tryb z legacy secondary (PUBLICZNY)
        // > zapamiętana organizacja (CHMURA) > WYŁ (czysty LAN).
        val rememberedOrg = store.loadOrganization()
        // Null means no explicit choice has been saved. That triggers the fallback chain below.
        val storedInternetMode = store.loadInternetMode()
        var internetMode = storedInternetMode
            ?: when {
                // Example: with no saved mode, a remembered secondary server and a remembered
                // organization, the result is PUBLIC_ADDRESS, because the secondary check comes
                // first.
                loginMutable.value.secondaryEnabled -> InternetMode.PUBLIC_ADDRESS
                rememberedOrg != null -> InternetMode.CLOUD
                else -> InternetMode.OFF
            }
        // secondaryEnabled is rewritten from the mode. A CLOUD or OFF mode therefore clears a flag
        // that was set from the remembered session's secondary server.
        loginMutable.value = loginMutable.value.copy(
            internetMode = internetMode,
            secondaryEnabled = internetMode == InternetMode.PUBLIC_ADDRESS,
        )
        // The organization is restored only in CLOUD mode. orgLookup is set to Remembered so that
        // scheduleOrgLookup does not query the same code again.
        if (internetMode == InternetMode.CLOUD && rememberedOrg != null) {
            loginMutable.value = loginMutable.value.copy(
                organizationCode = rememberedOrg.first,
                orgLookup = OrgLookup.Remembered(rememberedOrg.first, rememberedOrg.second),
            )
        }
        // Odkrywanie LAN zależy od stanu połączenia: połączono→stop.
        viewModelScope.launch {
            // distinctUntilChanged reacts only to login and logout transitions, not to every
            // runtime update. After a logout, discovery starts only if microphone permission is
            // already granted.
            appState.map { it.loggedIn }
                .distinctUntilChanged()
                .collect { connected ->
                    if (connected) {
                        stopDiscovery()
                    } else if (hasMicrophonePermission()) {
                        startDiscovery()
                    }
                }
        }
    }

    /** Locale-aware string from the ViewModel scope (login errors etc.). */
    private fun text(id: Int, vararg args: Any): String =
        getApplication<Application>().getString(id, *args)

    /**
     * Maps login failures to user text. The specific AuthHttpException flags are checked before
     * the generic 401/403 case, so a locked or cloud-disabled response keeps its own message even
     * when its status is 401 or 403. Any other error shows its own message, or a generic failure
     * when it has none.
     */
    private fun localizedLoginError(error: Throwable): String {
        return when {
            error is AuthHttpException && error.isCloudAccessDisabled ->
                text(R.string.login_cloud_disabled)
            error is AuthHttpException && error.isCloudPasswordTooWeak ->
                text(R.string.login_cloud_password_too_weak)
            error is AuthHttpException && error.isLoginTemporarilyLocked ->
                text(R.string.login_temporarily_locked)
            error is AuthHttpException && error.statusCode in setOf(401, 403) ->
                text(R.string.login_auth_rejected)
            else -> error.message ?: text(R.string.login_failed)
        }
    }

    /**
     * Works like localizedLoginError but for access-link failures. The 409 status or
     * USER_ALREADY_ONLINE code is tested before 401/403, so an already-online account is not
     * reported as an invalid link.
     */
    private fun localizedAccessLinkError(error: Throwable): String {
        return when {
            error is AuthHttpException && error.isCloudAccessDisabled ->
                text(R.string.login_cloud_disabled)
            // 409 / USER_ALREADY_ONLINE: konto jest już zalogowane.
            error is AuthHttpException &&
                (error.statusCode == 409 || error.code == "USER_ALREADY_ONLINE") ->
                text(R.string.access_link_already_online)
            // 401/403: link odrzucony przez serwer.
            error is AuthHttpException && error.statusCode in setOf(401, 403) ->
                text(R.string.access_link_invalid)
            else -> error.message ?: text(R.string.login_failed)
        }
    }

    /**
     * Does nothing while a collector is active, so lanDiscovery.start() is not called twice. Each
     * emitted state is first stored in the form and then passed to applyDiscoveryPolicy, which
     * reads the updated form.
     */
    fun startDiscovery() {
        if (discoveryJob?.isActive == true) return
        lanDiscovery.start()
        discoveryJob = viewModelScope.launch {
            lanDiscovery.state.collect { discovered ->
                loginMutable.value = loginMutable.value.copy(discoveryState = discovered)
                applyDiscoveryPolicy(discovered)
            }
        }
    }

    /**
     * Cancels the collector before stopping LanDiscovery, so no late emission rewrites the form.
     * It is also called when discovery is already stopped, such as after a login or from
     * onCleared.
     */
    fun stopDiscovery() {
        discoveryJob?.cancel()
        discoveryJob = null
        lanDiscovery.stop()
    }

    /** Manual rescan: retry a running discovery or start a new one. */
    fun retryDiscovery() {
        // retryNow is used only while a collector is live. Otherwise startDiscovery restarts both
        // discovery and the collector.
        if (discoveryJob?.isActive == true) lanDiscovery.retryNow()
        else startDiscovery()
    }

    /** Auto-selects the preferred discovered server while none is selected. */
    private fun applyDiscoveryPolicy(discovered: DiscoveryState) {
        // Once a server is selected, by the user or by this policy, later discovery results never
        // change the choice.
        if (discovered is DiscoveryState.Found &&
            loginMutable.value.selectedServerId == null
        ) {
            // LanDiscovery.pickPreferredServer picks among the discovered servers using the saved
            // preferred id. A null result leaves nothing selected, and the next emission tries
            // again.
            val preferred = LanDiscovery.pickPreferredServer(
                discovered.servers,
                store.loadPreferredServerId(),
            )
            if (preferred != null) selectDiscoveredServer(preferred)
        }
    }

    /**
     * Clears the previous server's user list and error at once and saves the id as preferred. It
     * then fetches the login user list for that server in the background.
     */
    fun selectDiscoveredServer(server: DiscoveredServer) {
        loginMutable.value = loginMutable.value.copy(
            selectedServerId = server.serverId,
            loginUsers = emptyList(),
            error = null,
        )
        store.savePreferredServerId(server.serverId)
        viewModelScope.launch {
            val config = discoveredServerConfig(server)
            // Any failure while fetching the user list yields an empty list instead of a form
            // error.
            val users = runCatching { auth.loginUsers(config) }
                .getOrDefault(emptyList())
            // A fetch that ends after another server was chosen is dropped.
            if (loginMutable.value.selectedServerId == server.serverId) {
                loginMutable.value = loginMutable.value.copy(loginUsers = users)
            }
        }
    }

    /**
     * The user list belonged to the previous server choice, so it is dropped. The new mode is
     * saved for the next start.
     */
    fun setConnectionMode(newMode: ConnectionMode) {
        loginMutable.value = loginMutable.value.copy(
            connectionMode = newMode,
            loginUsers = emptyList(),
            error = null,
        )
        store.saveConnectionMode(newMode)
    }

    fun updateHost(value: String) {
        loginMutable.value = loginMutable.value.copy(host = value, error = null)
    }

    /** Wszystkie przełączniki zmieniają TĘ samą wartość trybu (secondaryEnabled
     *  zostaje pochodną trybu). Trwale zapamiętane. */
    fun setInternetMode(mode: InternetMode) {
        // secondaryEnabled always follows the mode: it is true only for PUBLIC_ADDRESS.
        loginMutable.value = loginMutable.value.copy(
            internetMode = mode,
            secondaryEnabled = mode == InternetMode.PUBLIC_ADDRESS,
            error = null,
        )
        store.saveInternetMode(mode)
        // Leaving CLOUD resets the lookup to None. Entering CLOUD may start a query for the typed
        // code.
        scheduleOrgLookup()
    }

    fun updateOrganizationCode(value: String) {
        loginMutable.value = loginMutable.value.copy(organizationCode = value, error = null)
        scheduleOrgLookup()
    }

    /** Debounced lookup of the organization code against the cloud directory.
     *  Only active in CHMURA mode; PUBLICZNY is a manual secondary URL and never
     *  involves this lookup. */
    private fun scheduleOrgLookup() {
        // Cancels any pending query first, so only the latest code can reach the directory after
        // the debounce.
        orgLookupJob?.cancel()
        val form = loginMutable.value
        // A lookup needs a parsable code and CLOUD mode. Otherwise the lookup state becomes None
        // and nothing is queried.
        val code = OrgCode.parseOrNull(form.organizationCode)
            ?.takeIf { form.internetMode == InternetMode.CLOUD }
        if (code == null) {
            loginMutable.value = loginMutable.value.copy(orgLookup = OrgLookup.None)
            return
        }
        // Tego samego kodu nie re-odpytuj.
        (loginMutable.value.orgLookup as? OrgLookup.Found)?.let {
            // A Found or Remembered result for the same parsed code is kept, so retyping or
            // re-entering CLOUD with that code makes no network call.
            if (it.entry.code == code) return
        }
        (loginMutable.value.orgLookup as? OrgLookup.Remembered)?.let {
            if (it.code == code) return
        }
        // Searching is shown at once. The result arrives only after the debounce delay and the
        // directory call.
        loginMutable.value = loginMutable.value.copy(orgLookup = OrgLookup.Searching(code))
        orgLookupJob = viewModelScope.launch {
            delay(ORG_LOOKUP_DEBOUNCE_MS)
            val result = lookupOrganization(code)
            val current = loginMutable.value
            // The result is dropped if the form's code now parses to a different value, so an
            // earlier code's answer cannot overwrite a newer entry.
            if (OrgCode.parseOrNull(current.organizationCode) == code) {
                loginMutable.value = current.copy(orgLookup = result)
            }
        }
    }

    /**
     * Turns a directory answer into an OrgLookup value: a resolved entry becomes Found, null
     * becomes NotFound, and any other exception is logged and becomes Failed. Cancellation is
     * rethrown so that a cancelled debounce job ends quietly instead of writing Failed.
     */
    private suspend fun lookupOrganization(code: String): OrgLookup = try {
        orgDirectory.resolve(code)?.let { OrgLookup.Found(it) } ?: OrgLookup.NotFound(code)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        LoginLog.error("ORG_DIRECTORY", error, "code=$code")
        OrgLookup.Failed(code)
    }

    /** Przełącza na CHMURĘ; bez poprawnego kodu podstawia zapamiętaną organizację. */
    fun useOrganizationCode() {
        // The remembered organization replaces only an invalid or empty typed code. A valid typed
        // code is kept even when it differs from the remembered one.
        if (OrgCode.parseOrNull(loginMutable.value.organizationCode) == null) {
            val remembered = store.loadOrganization()
            if (remembered != null) {
                loginMutable.value = loginMutable.value.copy(
                    organizationCode = remembered.first,
                    orgLookup = OrgLookup.Remembered(remembered.first, remembered.second),
                )
            }
        }
        // Called after the form update so that scheduleOrgLookup sees the substituted code.
        // Because the lookup is Remembered for that code, no query is made.
        setInternetMode(InternetMode.CLOUD)
    }

    fun updatePort(value: String) {
        // Keeps digits only, up to five characters. For example, "80a80-80" becomes "80808".
        loginMutable.value = loginMutable.value.copy(
            port = value.filter(Char::isDigit).take(5),
            error = null,
        )
    }

    fun updateUsername(value: String) {
        loginMutable.value = loginMutable.value.copy(username = value, error = null)
    }

    fun updatePassword(value: String) {
        loginMutable.value = loginMutable.value.copy(password = value, error = null)
    }

    fun updateSecondaryEnabled(value: Boolean) {
        // Legacy switch ↔ PUBLICZNY.
        val mode = when {
            value -> InternetMode.PUBLIC_ADDRESS
            loginMutable.value.internetMode == InternetMode.PUBLIC_ADDRESS -> InternetMode.OFF
            else -> loginMutable.value.internetMode
        }
        setInternetMode(mode)
    }

    fun updateSecondaryHost(value: String) {
        loginMutable.value = loginMutable.value.copy(secondaryHost = value, error = null)
    }

    /**
     * Uses the same digit filter and five-character limit as updatePort.
     */
    fun updateSecondaryPort(value: String) {
        loginMutable.value = loginMutable.value.copy(
            secondaryPort = value.filter(Char::isDigit).take(5),
            error = null,
        )
    }

    /**
     * Reconnects from a stored session at most once. Unlike the login paths, connect is called
     * here without an endpoint role.
     */
    fun restoreIfAvailable() {
        // Do not consume the one-shot auto-restore while microphone permission is missing.
        if (restoreAttempted || !hasMicrophonePermission()) return
        // Set before the store is checked, so even a missing session uses up the single attempt.
        restoreAttempted = true
        if (store.loadSession() != null) IntercomService.connect(getApplication())
    }

    /**
     * Form login. The permission and duplicate-run checks happen synchronously; the rest runs in
     * loginJob. CLOUD mode with a valid code and a password goes through loginViaOrganization.
     * Otherwise a remembered token or the typed credentials are tried against ordered endpoint
     * candidates. On success the password is cleared; any failure is logged and shown as a
     * localized error, and loading is reset.
     */
    fun login() {
        if (!hasMicrophonePermission()) {
            loginMutable.value = loginMutable.value.copy(
                error = text(R.string.login_microphone_required),
            )
            return
        }
        if (loginJob?.isActive == true) return
        // The form is captured once, so edits made while the job runs do not affect this attempt.
        val form = loginMutable.value
        if (form.loading) return
        loginJob = viewModelScope.launch {
            loginMutable.value = loginMutable.value.copy(loading = true, error = null)
            LoginLog.stage("LOGIN_FLOW_START", "mode=${form.connectionMode}")
            try {
                // CHMURA z poprawnym kodem: serwer wskazuje katalog organizacji,
                // nie wpisany host LAN.
                val orgCode = OrgCode.parseOrNull(form.organizationCode)
                    .takeIf { form.internetMode == InternetMode.CLOUD }
                // Without a password the CLOUD path is skipped, and the remembered-session path
                // below is used even in CLOUD mode.
                if (orgCode != null && form.password.isNotEmpty()) {
                    loginViaOrganization(form, orgCode)
                } else {
                // Example: with an empty password and " user1 " typed, a remembered session for
                // "user1" is reused. A remembered "user2" yields null, which leads to the
                // password-required error below.
                val remembered = when {
                    // Without a password, reuse the remembered session when the
                    // username is blank or matches it after trimming.
                    form.password.isEmpty() -> store.loadRememberedSession()
                        ?.takeIf { form.username.isBlank() || it.username == form.username.trim() }
                    else -> null
                }
                if (remembered == null && form.password.isEmpty()) {
                    // error() throws IllegalStateException, and the catch below shows its message
                    // to the user.
                    error(text(R.string.login_password_required))
                }

                // A remembered session's server takes priority, so the typed host and the
                // discovery selection are ignored when its token is reused.
                val primary = remembered?.server ?: resolveServerConfig(form)
                LoginLog.stage("LOGIN_FLOW_SERVER_RESOLVED", primary.diagnosticTarget)
                val draftSecondary = if (form.secondaryEnabled) {
                    ServerEndpoint.parseOptionalSecondary(form.secondaryHost, form.secondaryPort)
                } else {
                    null
                }
                // Candidate ordering prefers the remembered session's effective
                // secondary over the one typed into the form.
                val persistedSecondary = remembered?.effectiveSecondaryServer ?: draftSecondary
                // Checked after server resolution, so a missing or vanished server is reported
                // before a missing username.
                require(remembered != null || form.username.isNotBlank()) { text(R.string.login_username_required) }

                // EndpointNetworkSelector decides the order of the primary and secondary
                // candidates. Both authenticate helpers try them strictly in that order.
                val candidates = EndpointNetworkSelector.orderedCandidates(
                    getApplication(),
                    primary,
                    persistedSecondary,
                )
                LoginLog.stage(
                    "LOGIN_ENDPOINT_ORDER",
                    candidates.joinToString(" -> ") { "${it.role}:${it.server.diagnosticTarget}" },
                )
                // With a remembered session, its token is checked through /auth/me; otherwise the
                // username and password are used to log in. That helper either returns or throws,
                // so the elvis fallback runs only when remembered is null.
                val authenticated = remembered?.let {
                    authenticateRememberedFirstAvailable(candidates, it)
                } ?: authenticateFirstAvailable(candidates, form.username.trim(), form.password)
                val result = authenticated.login
                val me = authenticated.me
                val selected = authenticated.candidate
                // Discovery is queried on the endpoint that accepted the login.
                // AutoPublicEndpointSelector then compares its advertised public endpoint with the
                // primary server.
                val autoExtras = resolveServerExtras(primary, selected.server)
                if (!form.secondaryEnabled && autoExtras.secondary != null) {
                    LoginLog.stage("PUBLIC_ENDPOINT_AUTO", autoExtras.secondary.diagnosticTarget)
                }
                // Server identity: discovery, then the remembered session, then the
                // mDNS-selected server in AUTO mode.
                val knownServerId = autoExtras.serverId
                    ?: remembered?.serverId
                    ?: form.selectedServerId?.takeIf { form.connectionMode == ConnectionMode.AUTO }
                LoginLog.stage(
                    "SERVER_IDENTITY",
                    if (knownServerId != null) "serverId zapisany w sesji" else "brak serverId — sesja legacy",
                )
                // Fall back to the identity reported by /auth/me.
                val loginIdentity = knownServerId ?: me.primaryServerId
                // Remembered endpoints are reused only for the same server identity.
                val rememberedForIdentity = remembered
                    ?: store.loadRememberedSession()?.takeIf { loginIdentity != null && it.serverId == loginIdentity }
                // Stores the typed secondary as secondaryServer. The auto-detected public
                // endpoint, or else the one remembered for the same identity, goes to
                // advertisedPublicServer. The session then passes through withRemoteAccess with
                // the remote access data from /auth/me.
                store.saveSession(
                    StoredSession(
                        server = primary,
                        token = result.token,
                        username = me.username,
                        secondaryServer = draftSecondary,
                        serverId = loginIdentity,
                        cloudServer = rememberedForIdentity?.cloudServer,
                        advertisedPublicServer = autoExtras.secondary
                            ?: rememberedForIdentity?.advertisedPublicServer,
                        // Token issuer: remembered, then reported by /auth/me,
                        // then the kind of the endpoint that accepted the login.
                        tokenIssuerKind = remembered?.tokenIssuerKind
                            ?: me.endpointKind
                            ?: selected.server.kind,
                    ).withRemoteAccess(me.remoteAccess),
                )
                // In AUTO mode, the chosen discovered server becomes the preferred one for future
                // auto-selection.
                if (form.connectionMode == ConnectionMode.AUTO) {
                    form.selectedServerId?.let(store::savePreferredServerId)
                }
                // Stops discovery before the runtime switches to logged in. The init collector
                // would also stop it on that change.
                stopDiscovery()
                // The runtime records the endpoint that actually accepted the login, which may be
                // the secondary. The same role is passed to IntercomService.
                IntercomRuntime.update {
                    it.copy(
                        loggedIn = true,
                        username = me.username,
                        role = me.role,
                        server = selected.server,
                        activeEndpointRole = selected.role,
                        permissions = me.permissions,
                        channels = me.channels,
                    )
                }
                LoginLog.stage("LOGIN_FLOW_HTTP_OK", "przechodzę do WebSocket/mediasoup (IntercomService)")
                IntercomService.connect(getApplication(), selected.role)
                }
                // Reached after either login branch. The trimmed username from the form becomes
                // the remembered credential name.
                LoginLog.stage("LOGIN_FLOW_SUCCESS")
                loginMutable.value = loginMutable.value.copy(
                    password = "",
                    rememberedCredentialUsername = loginMutable.value.username.trim(),
                    loading = false,
                )
            } catch (error: Throwable) {
                // Also catches the require and error checks above, so validation failures appear
                // as form errors rather than crashes.
                LoginLog.error("LOGIN_FLOW", error)
                loginMutable.value = loginMutable.value.copy(
                    loading = false,
                    error = localizedLoginError(error),
                )
            }
        }
    }

    /**
     * Logowanie kodem organizacji (CHMURA): hasło weryfikuje serwer intercomu
     * wskazany przez katalog organizacji.
     */
    private suspend fun loginViaOrganization(form: LoginUiState, code: String) {
        // Password login through the organization directory: the entry's intercom server verifies
        // the credentials, and the session prefers a LAN endpoint advertised in the remote access
        // data. A blank username fails here, before any network call.
        require(form.username.isNotBlank()) { text(R.string.login_username_required) }

        // Reuse a matching resolved lookup; otherwise look the code up now.
        val entry = (form.orgLookup as? OrgLookup.Found)?.entry
            ?.takeIf { it.code == code && it.intercom != null }
            ?: when (
                val direct = lookupOrganization(code)
            ) {
                is OrgLookup.Found -> direct.entry
                is OrgLookup.NotFound -> {
                    // NotFound puts the code into the message. Failed, meaning the directory was
                    // unreachable, gets a generic message.
                    error(text(R.string.org_code_unknown, code))
                }
                else -> error(text(R.string.org_code_unreachable))
            }
        // However the entry was obtained, the form now shows it as Found.
        loginMutable.value = loginMutable.value.copy(orgLookup = OrgLookup.Found(entry))
        // An entry without an intercom server cannot be logged into, so this fails with the
        // organization's display name.
        val server = entry.intercom
            ?: error(text(R.string.org_code_no_intercom, entry.displayName))

        // Password goes to the organization's server, not to a manually typed LAN host.
        LoginLog.stage("ORG_LOGIN", "code=$code ${server.diagnosticTarget}")
        // Both login and me go to the organization server. Their failures propagate to login(),
        // which shows them.
        val result = auth.login(server, form.username.trim(), form.password)
        val me = auth.me(server, result.token)

        // Prefer the LAN endpoint advertised by the backend.
        val lanServer = RemoteAccessPolicy.endpoint(me.remoteAccess?.lanBase, EndpointKind.LOCAL_EDGE)
        val primary = lanServer ?: server

        // Remembered endpoints are reused only for the same server identity.
        val rememberedForOrg = store.loadRememberedSession()
            ?.takeIf { me.primaryServerId != null && it.serverId == me.primaryServerId }
        var stored = StoredSession(
            server = primary,
            token = result.token,
            username = me.username,
            secondaryServer = rememberedForOrg?.secondaryServer,
            serverId = me.primaryServerId,
            cloudServer = rememberedForOrg?.cloudServer,
            advertisedPublicServer = rememberedForOrg?.advertisedPublicServer,
            // The token was issued through the cloud.
            tokenIssuerKind = EndpointKind.AJA_CLOUD,
        ).withRemoteAccess(me.remoteAccess)
        // Without a known cloud endpoint, fall back to the organization server
        // unless cloud access is disabled.
        if (stored.cloudServer == null && me.remoteAccess?.cloudStatus != "DISABLED") {
            // Example: with no remembered session for this serverId and a cloudStatus other than
            // DISABLED, the organization server is stored as cloudServer. A DISABLED status leaves
            // it null.
            stored = stored.copy(cloudServer = server)
        }
        store.saveSession(stored)
        // Remember the organization for the next start.
        store.saveOrganization(entry.code, entry.displayName)
        stopDiscovery()
        // The runtime shows the organization server but marks the role as SECONDARY when a LAN
        // endpoint exists. The service below is started with the same role.
        IntercomRuntime.update {
            it.copy(
                loggedIn = true,
                username = me.username,
                role = me.role,
                server = server,
                activeEndpointRole = if (lanServer != null) EndpointRole.SECONDARY else EndpointRole.PRIMARY,
                permissions = me.permissions,
                channels = me.channels,
            )
        }
        LoginLog.stage(
            "ORG_LOGIN_OK",
            "lan=${lanServer?.transportAddress ?: "brak"} serverId=${if (me.primaryServerId != null) "znany" else "brak"}",
        )
        // Start on the LAN endpoint when the backend advertises one.
        IntercomService.connect(
            getApplication(),
            if (lanServer != null) EndpointRole.SECONDARY else EndpointRole.PRIMARY,
        )
    }

    /** Logs in with an access link: its secret is exchanged for a token at the
     *  first endpoint that accepts it. */
    fun loginWithAccessLink(raw: String?) {
        // Uses the same permission and single-run checks as login. An unparsable link fails
        // synchronously without starting a job.
        if (!hasMicrophonePermission()) {
            loginMutable.value = loginMutable.value.copy(
                error = text(R.string.login_microphone_required),
            )
            return
        }
        if (loginJob?.isActive == true) return
        if (loginMutable.value.loading) return
        val link = AccessLinkUri.parse(raw)
        if (link == null) {
            loginMutable.value = loginMutable.value.copy(
                error = text(R.string.access_link_invalid),
            )
            return
        }
        loginJob = viewModelScope.launch {
            loginMutable.value = loginMutable.value.copy(loading = true, error = null)
            // Logs the first candidate of the link's ordered plan before any exchange is tried.
            LoginLog.stage("ACCESS_LINK_FLOW_START", link.candidates.first().transportAddress)
            try {
                // base is the candidate that accepted the secret. /auth/me is then called on that
                // same base with the new token.
                val (base, exchanged) = exchangeFirstTrusted(link)
                val me = auth.me(base, exchanged.token)

                // The LAN server is the one returned by the exchange, or the base
                // itself unless it is AJA Cloud.
                val serverId = exchanged.serverId ?: me.primaryServerId
                // Example: an exchange through an AJA_CLOUD base with no lanServer in the result
                // fails with access_link_no_lan. Through a non-cloud base with no lanServer, the
                // base itself is used.
                val lanServer = exchanged.lanServer
                    ?: base.takeIf { base.kind != EndpointKind.AJA_CLOUD }
                    ?: error(text(R.string.access_link_no_lan))

                // Remembered endpoints are reused only for the same server identity.
                val remembered = store.loadRememberedSession()
                    ?.takeIf { serverId != null && it.serverId == serverId }
                // Remote access data from the exchange is applied first and the data from /auth/me
                // second.
                var stored = StoredSession(
                    server = lanServer,
                    token = exchanged.token,
                    username = me.username,
                    secondaryServer = remembered?.secondaryServer,
                    serverId = serverId,
                    cloudServer = remembered?.cloudServer,
                    advertisedPublicServer = remembered?.advertisedPublicServer,
                    // Token issuer: reported by /auth/me, else the base endpoint kind.
                    tokenIssuerKind = me.endpointKind ?: base.kind,
                )
                    .withRemoteAccess(exchanged.remoteAccess)
                    .withRemoteAccess(me.remoteAccess)
                // A cloud base becomes the cloud endpoint unless one is already
                // known or cloud access is disabled.
                if (base.kind == EndpointKind.AJA_CLOUD && stored.cloudServer == null &&
                    me.remoteAccess?.cloudStatus != "DISABLED"
                ) {
                    stored = stored.copy(cloudServer = base)
                }
                store.saveSession(stored)
                stopDiscovery()
                // PRIMARY when the base is the LAN server itself, otherwise SECONDARY.
                IntercomRuntime.update {
                    it.copy(
                        loggedIn = true,
                        username = me.username,
                        role = me.role,
                        server = base,
                        activeEndpointRole = if (base == lanServer) EndpointRole.PRIMARY else EndpointRole.SECONDARY,
                        permissions = me.permissions,
                        channels = me.channels,
                    )
                }
                LoginLog.stage("ACCESS_LINK_FLOW_OK", "base=${base.kind} lan=${lanServer.transportAddress}")
                // Uses PRIMARY only when the base that accepted the secret is itself the LAN
                // server.
                IntercomService.connect(
                    getApplication(),
                    if (base == lanServer) EndpointRole.PRIMARY else EndpointRole.SECONDARY,
                )
                // The username field is overwritten with the account name reported by the server.
                loginMutable.value = loginMutable.value.copy(
                    username = me.username,
                    password = "",
                    rememberedCredentialUsername = me.username,
                    loading = false,
                )
            } catch (error: Throwable) {
                LoginLog.error("ACCESS_LINK_FLOW", error)
                loginMutable.value = loginMutable.value.copy(
                    loading = false,
                    error = localizedAccessLinkError(error),
                )
            }
        }
    }

    /** First endpoint from a trusted ordered plan that accepts the token with
     *  a reachable backend. Rejection (`AuthHttpException`) and cancellation do
     *  not justify using another route or consuming another copy of the secret. */
    private suspend fun exchangeFirstTrusted(link: AccessLinkUri.Parsed): Pair<ServerConfig, AccessLinkResult> {
        // Only non-HTTP failures, such as TLS or connection errors, move on to the next candidate.
        // With two candidates, a TLS error on the first logs a fallback and tries the second,
        // while a 401 on the first ends the loop at once.
        var lastFailure: Throwable? = null
        for ((index, candidate) in link.candidates.withIndex()) {
            try {
                return candidate to auth.exchangeAccessLink(candidate, link.secret)
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                lastFailure = error
                // A failure on the last candidate also breaks out, so the fallback log never reads
                // an index past the list.
                if (error is AuthHttpException || index == link.candidates.lastIndex) break
                LoginLog.error("ACCESS_LINK_TLS_FALLBACK", error, "${candidate.kind} → ${link.candidates[index + 1].kind}")
            }
        }
        // lastFailure is null only when the candidate list is empty.
        throw lastFailure
            ?: IllegalStateException(UiText.get(R.string.err_no_access_link_endpoint))
    }

    /** Authenticates with the remembered token. A 401/403 from an endpoint of the
     *  token issuer's family (cloud or not) clears the session; other failures
     *  fall through to the next candidate when one exists. */
    private suspend fun authenticateRememberedFirstAvailable(
        candidates: List<EndpointNetworkSelector.Candidate>,
        remembered: StoredSession,
    ): AuthenticatedEndpoint {
        // Returns the first candidate whose /auth/me accepts the stored token. That token and the
        // reported username are reused as the LoginResult.
        var lastFailure: Throwable? = null
        for ((index, candidate) in candidates.withIndex()) {
            try {
                LoginLog.stage("REMEMBERED_CREDENTIAL_ATTEMPT", "role=${candidate.role} ${candidate.server.diagnosticTarget}")
                val me = auth.me(candidate.server, remembered.token)
                return AuthenticatedEndpoint(candidate, LoginResult(remembered.token, me.username), me)
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                lastFailure = error
                when {
                    // Cloud-disabled is tested before 401/403, so the session survives even when
                    // that response carries one of those statuses.
                    error is AuthHttpException && error.isCloudAccessDisabled -> {
                        // Cloud access disabled: forget the cloud endpoint, keep the
                        // token and let the next candidate continue.
                        store.forgetCloudServer()
                        if (index == candidates.lastIndex) throw error
                    }
                    // Example: a token issued by a non-cloud endpoint, or with no issuer kind, and
                    // rejected by a non-cloud candidate clears the session. The same rejection
                    // from an AJA_CLOUD candidate only moves on to the next candidate.
                    error is AuthHttpException && error.statusCode in setOf(401, 403) ->
                        if ((candidate.server.kind == EndpointKind.AJA_CLOUD) ==
                            (remembered.tokenIssuerKind == EndpointKind.AJA_CLOUD)
                        ) {
                            // rememberedCredentialUsername is reset so that the form stops
                            // offering the cleared credential.
                            store.clearSession()
                            loginMutable.value = loginMutable.value.copy(rememberedCredentialUsername = null)
                            throw error
                        } else {
                            if (index == candidates.lastIndex) throw error
                        }
                    // Any other failure moves on unless this was the last candidate.
                    index == candidates.lastIndex -> throw error
                }
            }
        }
        throw lastFailure
            ?: IllegalStateException(UiText.get(R.string.err_no_login_endpoint))
    }

    /**
     * Checks whether a failed login to a pinned edge means a different server now answers at that
     * address. Returns null unless the server is an edge with a stored edgeId, the failure chain
     * contains SSLPeerUnverifiedException, and discovery at the same host and port reports a
     * different serverId. In that case the stored server id is forgotten and a localized
     * IOException is returned for the caller to throw.
     */
    private suspend fun replacedEdge(server: ServerConfig, authError: Throwable): Throwable? {
        val storedId = server.edgeId?.takeIf { server.isEdge } ?: return null
        // generateSequence follows the cause chain until a null cause, so a wrapped TLS error is
        // found too.
        val hasCertMismatch = generateSequence(authError) { it.cause }
            .any { it is SSLPeerUnverifiedException }
        if (!hasCertMismatch) return null

        val observedId = try {
            // Queries a plain host-and-port config without the edge id. Any failure yields null,
            // so the original login error stands.
            auth.discoveryInfo(ServerConfig(server.host, server.port)).serverId
        } catch (_: Throwable) {
            null
        }
        if (observedId == null || observedId == storedId) return null

        store.forgetServerId()
        LoginLog.stage("EDGE_IDENTITY_CHANGED", "stored=$storedId found=$observedId ${server.transportAddress}")
        return IOException(text(R.string.login_edge_identity_changed))
    }

    /**
     * Re-reads the store so that the form reflects whether a remembered session still exists.
     */
    internal fun refreshRememberedCredentialState() {
        val remembered = store.loadRememberedSession()
        loginMutable.value = loginMutable.value.copy(
            rememberedCredentialUsername = remembered?.username,
        )
    }

    /**
     * Describes a successful attempt: the candidate and role that accepted, the token, and the
     * /auth/me profile.
     */
    private data class AuthenticatedEndpoint(
        val candidate: EndpointNetworkSelector.Candidate,
        val login: LoginResult,
        val me: MeResult,
    )

    /** The first candidate from the ordered set that passes both login and
     *  `me`. A real 401/403 rejection stops before another credential attempt;
     *  other failures, such as unreachable routes, try the next candidate. */
    private suspend fun authenticateFirstAvailable(
        candidates: List<EndpointNetworkSelector.Candidate>,
        username: String,
        password: String,
    ): AuthenticatedEndpoint {
        /**
         * Both login and me must succeed on the same candidate. A failure in me counts as that
         * candidate failing.
         */
        var lastFailure: Throwable? = null
        for ((index, candidate) in candidates.withIndex()) {
            try {
                LoginLog.stage("LOGIN_ENDPOINT_ATTEMPT", "role=${candidate.role} ${candidate.server.diagnosticTarget}")
                val result = auth.login(candidate.server, username, password)
                val me = auth.me(candidate.server, result.token)
                return AuthenticatedEndpoint(candidate, result, me)
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                lastFailure = error
                // A TLS peer mismatch on a pinned edge may mean the edge was
                // replaced; report that instead of the original failure.
                replacedEdge(candidate.server, error)?.let { throw it }
                // A cloud-disabled response forgets the cloud endpoint. Like a too-weak-password
                // response, it does not count as a rejection, so later candidates are still tried.
                val cloudDisabled = error is AuthHttpException &&
                    error.isCloudAccessDisabled
                if (cloudDisabled) store.forgetCloudServer()
                val passwordTooWeak = error is AuthHttpException &&
                    error.isCloudPasswordTooWeak
                // Example with candidates ordered PRIMARY then SECONDARY: a 401 from PRIMARY
                // throws at once, while a timeout from PRIMARY logs a fallback and tries
                // SECONDARY.
                val rejected = !cloudDisabled && !passwordTooWeak &&
                    error is AuthHttpException && error.statusCode in setOf(401, 403)
                if (rejected || index == candidates.lastIndex) throw error
                LoginLog.error(
                    "LOGIN_ENDPOINT_FALLBACK",
                    error,
                    "${candidate.role} niedostępny — próbuję ${candidates[index + 1].role}",
                )
            }
        }
        /**
         * Reached only for an empty candidate list, because every failure on the last candidate
         * throws inside the loop.
         */
        throw lastFailure ?: IllegalStateException(UiText.get(R.string.err_no_login_endpoint))
    }

    /**
     * Asks the authenticated endpoint for its advertised public endpoint and server id.
     */
    private suspend fun resolveServerExtras(primary: ServerConfig, authenticated: ServerConfig): ServerExtras {
        // Any discovery failure is logged and swallowed. Both extras are then null.
        val discovery = try {
            auth.discoveryInfo(authenticated)
        } catch (error: Throwable) {
            // Discovery is optional: login continues without it.
            LoginLog.error("PUBLIC_ENDPOINT_DISCOVERY", error, "login continues without auto secondary/serverId")
            null
        }
        val advertised = discovery?.let {
            AutoPublicEndpointSelector.select(primary, it.publicHost, it.publicPort)
        }
        // A blank serverId counts as absent, so in login() it cannot override the remembered or
        // selected identity.
        val serverId = discovery?.serverId?.takeIf { it.isNotBlank() }
        return ServerExtras(advertised, serverId)
    }

    private data class ServerExtras(
        val secondary: ServerConfig?,
        val serverId: String?,
    )

    /**
     * MANUAL mode parses the typed host and port. AUTO mode needs a selected server that is still
     * in the latest discovery list. Each error message reaches the form through the catch in
     * login.
     */
    private fun resolveServerConfig(form: LoginUiState): ServerConfig {
        if (form.connectionMode == ConnectionMode.MANUAL) {
            val manual = ServerEndpoint.parse(form.host, form.port)
            // Keep the remembered edge id when the manual address matches the
            // remembered server.
            val remembered = store.loadRememberedSession()?.server
            // Example: a remembered edge at Box.local with port P, and box.local typed with the
            // same port, keeps the remembered edge id, because host matching ignores case. A
            // different port drops it.
            return remembered
                ?.takeIf {
                    it.isEdge &&
                        it.edgeId != null &&
                        it.host.equals(manual.host, ignoreCase = true) &&
                        it.port == manual.port
                }
                ?.let { manual.withEdgeId(it.edgeId) }
                ?: manual
        }
        val selectedId = form.selectedServerId
            ?: error(text(R.string.login_server_required))
        /**
         * Fails with login_server_vanished if discovery has left the Found state or the selected
         * server is no longer listed.
         */
        val selected = (form.discoveryState as? DiscoveryState.Found)
            ?.servers
            ?.firstOrNull { it.serverId == selectedId }
            ?: error(text(R.string.login_server_vanished))
        return discoveredServerConfig(selected)
    }

    /**
     * The discovered server id also serves as the edge id of the config.
     */
    private fun discoveredServerConfig(server: DiscoveredServer): ServerConfig =
        ServerConfig(server.host, server.port).withEdgeId(server.serverId)

    /**
     * Sends the form's secondary settings to the running session. An invalid entry only shows its
     * error as a transient message. Otherwise the runtime gets SetSecondaryServer, with null when
     * the switch is off, followed by a saved or disabled notice.
     */
    fun applySecondaryServer() {
        val form = loginMutable.value
        val secondary = try {
            if (form.secondaryEnabled) {
                ServerEndpoint.parseOptionalSecondary(form.secondaryHost, form.secondaryPort)
            } else {
                null
            }
        } catch (error: Throwable) {
            IntercomRuntime.update {
                it.copy(
                    transientMessage = error.message
                        ?: text(R.string.secondary_invalid),
                )
            }
            return
        }
        command(IntercomCommand.SetSecondaryServer(secondary))
        IntercomRuntime.update {
            it.copy(
                transientMessage = text(
                    if (secondary != null) {
                        R.string.secondary_saved
                    } else {
                        R.string.secondary_disabled
                    },
                ),
            )
        }
    }

    /**
     * Entry point for all runtime commands. The one-liners below only wrap their arguments in
     * IntercomCommand values.
     */
    fun command(command: IntercomCommand) {
        IntercomRuntime.command(command)
    }

    fun toggleTalk(channel: String) = command(IntercomCommand.ToggleTalkSelection(channel))
    fun setListen(channel: String, enabled: Boolean) = command(IntercomCommand.SetListen(channel, enabled))
    fun toggleAutoVideo(channel: String) = command(IntercomCommand.ToggleAutoVideo(channel))
    fun restoreAutoVideo(channel: String) = command(IntercomCommand.RestoreAutoVideo(channel))
    fun setLatch(enabled: Boolean) = command(IntercomCommand.SetLatch(enabled))
    fun momentaryStart() = command(IntercomCommand.MomentaryTalkStart)
    fun momentaryStop() = command(IntercomCommand.MomentaryTalkStop)
    fun soloStart(channel: String) = command(IntercomCommand.SoloTalkStart(channel))
    fun soloStop() = command(IntercomCommand.SoloTalkStop)
    fun selectAudioRoute(id: String) = command(IntercomCommand.SelectAudioRoute(id))
    fun selectAudioInputSource(source: AudioInputSource) = command(IntercomCommand.SelectAudioInputSource(source))
    fun updateAudio(settings: AudioSettings) = command(IntercomCommand.UpdateAudioSettings(settings))
    fun setKeepAwake(enabled: Boolean) = command(IntercomCommand.SetKeepScreenAwake(enabled))
    fun setOfflineBeep(enabled: Boolean) = command(IntercomCommand.SetOfflineBeep(enabled))
    /**
     * Volumes are passed on as given; no range is enforced at this layer.
     */
    fun setChannelVolume(channelId: String, volume: Double) =
        command(IntercomCommand.SetChannelVolume(channelId, volume))
    fun setUserVolume(userId: String, volume: Double) =
        command(IntercomCommand.SetUserVolume(userId, volume))
    fun resetAllVolumes() = command(IntercomCommand.ResetAllVolumes)
    fun retry() = command(IntercomCommand.RetryNow)
    fun logout() = command(IntercomCommand.Logout)
    fun scanLan() = command(IntercomCommand.ScanLan)
    /**
     * Unlike selectDiscoveredServer, this goes to the runtime rather than changing the login form.
     */
    fun useDiscoveredLan(serverId: String, host: String, port: Int) =
        command(IntercomCommand.UseDiscoveredLan(serverId, host, port))

    fun setEndpointPreference(preference: EndpointPreference) =
        command(IntercomCommand.SetEndpointPreference(preference))

    fun sendBuzzer(targetUserId: String, username: String, level: String) =
        command(IntercomCommand.SendBuzzer(targetUserId, username, level))

    fun forceLatchOff(targetUserId: String, username: String, channelId: String?) =
        command(IntercomCommand.ForceLatchOff(targetUserId, username, channelId))

    /** Admin "lock mic": enable push-to-talk-latch for a single user remotely. */
    fun forceLatchOn(targetUserId: String, username: String) =
        command(IntercomCommand.ForceLatchOn(targetUserId, username))

    fun refreshAdminOnlineUsers() = command(IntercomCommand.RefreshAdminOnlineUsers)

    /** PTTX presets. The ViewModel only forwards. */
    fun sendPttxPreset(preset: PttxPreset, overridePriority: String? = null) =
        command(IntercomCommand.SendPttxPreset(preset, overridePriority))

    fun sendPttxCustom(text: String, speak: Boolean) =
        command(IntercomCommand.SendPttxCustom(text, speak))

    fun savePttxPresets(presets: List<PttxPreset>) =
        command(IntercomCommand.SavePttxPresets(presets))

    /** Persisted presence view preference. */
    fun loadPresenceUsersView(): Boolean = store.loadPresenceUsersView()

    /**
     * These preferences are read and written directly in SessionStore, without going through the
     * runtime.
     */
    fun savePresenceUsersView(usersView: Boolean) = store.savePresenceUsersView(usersView)

    /** One-shot flag: has the camera hint been shown? */
    fun loadCamHintSeen(): Boolean = store.loadCamHintSeen()

    fun saveCamHintSeen() = store.saveCamHintSeen()

    fun dismissPttxOverlay() = command(IntercomCommand.DismissPttxOverlay)

    fun markPttxRead() = command(IntercomCommand.MarkPttxRead)

    fun consumeMessage(message: String) {
        IntercomRuntime.consumeTransientMessage(message)
    }

    fun consumeBuzzerPulse(id: String) {
        IntercomRuntime.consumeBuzzerPulse(id)
    }

    /**
     * Checked on every login, access-link login, restore and logout change, because Android lets
     * the user revoke the permission at any time.
     */
    private fun hasMicrophonePermission(): Boolean =
        ContextCompat.checkSelfPermission(
            getApplication(),
            Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Stops LanDiscovery explicitly, because cancelling viewModelScope only ends the collector
     * coroutine.
     */
    override fun onCleared() {
        stopDiscovery()
        super.onCleared()
    }
}
