/*
 * Tests the BelvilixVerify client under Robolectric against a local HTTPS BelvilixVerifyServer
 * that answers discovery, key, pushed-authorization, authorize and token requests. Helpers build
 * the client against that server's issuer, run suspend calls on MainScope while idling the main
 * looper, and register fake browsers with the shadow package manager. The login helper drives the
 * browser round trip by hand. It waits for the client to start an activity for result, replays
 * that intent through AppAuth's management activity, and feeds it the redirect intent built by a
 * caller-supplied function. It then dispatches the outcome back to the first activity's result
 * registry.
 */
package eu.belvilix.verify

import android.content.*
import android.content.Intent.ACTION_VIEW
import android.content.pm.*
import android.net.Uri
import android.os.Looper.getMainLooper
import androidx.activity.ComponentActivity
import java.net.*
import kotlinx.coroutines.*
import net.openid.appauth.AuthorizationManagementActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BelvilixVerifyTest {
    private val server = BelvilixVerifyServer("client")
    private val app = RuntimeEnvironment.getApplication()
        .apply { applicationInfo.theme = androidx.appcompat.R.style.Theme_AppCompat }

    private fun sdk(clientId: String = "client", issuer: String = server.issuer) =
        BelvilixVerify(app, clientId, Uri.parse("app:/cb"), Uri.parse(issuer))

    /**
     * Starts the block on the main dispatcher, then idles the Robolectric main looper every 5 ms
     * until the block completes or until returns true, so the Deferred it returns may still be
     * running.
     */
    private fun <T> pump(until: () -> Boolean = { false }, block: suspend () -> T) =
        MainScope().async { block() }.apply {
            while (!isCompleted && !until()) {
                shadowOf(getMainLooper()).idle()
                Thread.sleep(5)
            }
        }

    /**
     * With the default predicate the loop runs until completion, so await returns without blocking
     * for long.
     */
    private fun <T> get(block: suspend () -> T) = runBlocking { pump(block = block).await() }

    private fun receive(redirect: String) =
        Robolectric.buildActivity(RedirectUriReceiverActivity::class.java, Intent(ACTION_VIEW, Uri.parse(redirect))).setup().get()

    /**
     * Installs a package with one signature and an activity whose filter takes BROWSABLE VIEW
     * intents for http and https, so browser queries to the package manager find it.
     */
    private fun installBrowser(name: String) {
        val packages = shadowOf(app.packageManager)
        packages.installPackage(PackageInfo().apply { packageName = name; signatures = arrayOf(Signature("00")) })
        val filter = IntentFilter(ACTION_VIEW)
        listOf("http", "https").forEach(filter::addDataScheme)
        filter.addCategory(Intent.CATEGORY_BROWSABLE)
        packages.addIntentFilterForActivity(ComponentName(name, name).also(packages::addActivityIfNotPresent), filter)
    }

    private fun login(sdk: BelvilixVerify, browse: (Uri) -> Intent = { Intent() }): LoginResult {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Stops pumping as soon as the client has started an activity for result, leaving login
        // suspended while it waits for that result.
        val login = pump({ shadowOf(activity).peekNextStartedActivityForResult() != null }) { sdk.login(activity, Prompt.Login) }
        shadowOf(activity).nextStartedActivityForResult?.let {
            val management = Robolectric.buildActivity(AuthorizationManagementActivity::class.java, it.intent).setup()
            // Pausing, delivering a new intent and resuming mimics the browser returning to the
            // management activity. The default empty intent has no redirect data, which the last
            // test expects to surface as UserCancelledException.
            management.pause().newIntent(browse(shadowOf(management.get()).nextStartedActivity.data!!)).resume()
            val shadow = shadowOf(management.get())
            // The management activity's result is handed back by hand under the original request
            // code.
            activity.activityResultRegistry.dispatchResult(it.requestCode, shadow.resultCode, shadow.resultIntent)
        }
        return get { login.await() }
    }

    @Test
    fun loadsConfigurationAndKeys() {
        assertTrue(get { sdk().loadOidcConfigurationAsync() }.isSuccess)
        assertEquals("RSA", get { sdk().loadJwksAsync() }.getOrThrow().single().type)
        val missing = get { sdk(issuer = "${server.issuer}/none").loadOidcConfigurationAsync() }
        assertTrue(missing.exceptionOrNull() is BelvilixVerifyException)
    }

    @Test
    fun cacheResultLoadsOnceAndAgainAfterFailure() = runBlocking {
        var calls = 0
        // The first call throws and the second computes 2; the third still gives 2, which shows
        // the successful value was cached rather than computed again.
        val load = cacheResult(CoroutineScope(SupervisorJob())) { if (++calls == 1) error("down") else calls }
        assertTrue(runCatching { load() }.isFailure)
        assertEquals(2, load())
        assertEquals(2, load())
    }

    @Test
    fun redirectReceiverHandsOnPlainRedirectsOnly() {
        val plain = receive("app:/cb?code=1")
        val appSwitch = receive("app:/cb?$APPSWITCH_QUERY_PARAM=1")
        assertNotNull(shadowOf(plain).nextStartedActivity)
        assertNull(shadowOf(appSwitch).nextStartedActivity)
        assertTrue(plain.isFinishing && appSwitch.isFinishing)
    }

    @Test
    fun logsInThroughParAndTheBrowser() {
        installBrowser("com.android.chrome")
        val result = login(sdk()) { url ->
            assertEquals("login", url.getQueryParameter("prompt"))
            // Redirects are not followed, so the 302 from /authorize keeps its Location header,
            // which holds the redirect URI with code and state.
            val connection = (URL(url.toString()).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }
            shadowOf(receive(connection.getHeaderField("Location"))).nextStartedActivity
        }
        assertEquals(server.subject, result.jwt.subject)
        // traceIds keeps the latest id per path, here the id of the single /par call.
        assertEquals(server.traceIds["/par"], result.traceId)
    }

    @Test
    fun loginFailuresBecomeSdkExceptions() {
        // The server rejects an unknown client_id at /par with 401 invalid_client, and both the
        // description and the trace id reach the exception.
        val error = assertThrows(OAuthException::class.java) { login(sdk("other")) }
        assertEquals("invalid_client (Unknown client) ${server.traceIds["/par"]}", "${error.message} ${error.traceId}")
        // With only this package installed, login fails with NoSuitableBrowserException. Once
        // Chrome is added, the default empty browser reply gives a cancellation.
        installBrowser("com.brave.browser")
        assertThrows(NoSuitableBrowserException::class.java) { login(sdk()) }
        installBrowser("com.android.chrome")
        assertThrows(UserCancelledException::class.java) { login(sdk()) }
    }
}
