package eu.belvilix.verify

import android.content.*
import android.content.Intent.ACTION_VIEW
import android.net.Uri
import android.os.Looper.getMainLooper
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

    private fun <T> pump(until: () -> Boolean = { false }, block: suspend () -> T) =
        MainScope().async { block() }.apply {
            while (!isCompleted && !until()) {
                shadowOf(getMainLooper()).idle()
                Thread.sleep(5)
            }
        }

    private fun <T> get(block: suspend () -> T) = runBlocking { pump(block = block).await() }

    private fun receive(redirect: String) =
        Robolectric.buildActivity(RedirectUriReceiverActivity::class.java, Intent(ACTION_VIEW, Uri.parse(redirect))).setup().get()

    @Test
    fun loadsConfigurationAndKeys() {
        assertEquals("RSA", get { sdk().loadJwksAsync() }.getOrThrow().single().type)
        val missing = get { sdk(issuer = "${server.issuer}/none").loadOidcConfigurationAsync() }
        assertTrue(missing.exceptionOrNull() is BelvilixVerifyException)
    }

    @Test
    fun cacheResultLoadsOnceAndAgainAfterFailure() = runBlocking {
        var calls = 0
        val load = cacheResult(CoroutineScope(SupervisorJob())) { if (++calls == 1) error("down") else calls }
        assertTrue(runCatching { load() }.isFailure)
        assertEquals(2, load())
        assertEquals(2, load())
    }

    @Test
    fun redirectReceiverHandsOnPlainRedirectsOnly() {
        val plain = receive("app:/cb?code=1")
        val appSwitch = receive("app:/cb?$APPSWITCH_QUERY_PARAM=1")
        assertEquals(AuthorizationManagementActivity::class.java.name, shadowOf(plain).nextStartedActivity.component?.className)
        assertNull(shadowOf(appSwitch).nextStartedActivity)
        assertTrue(plain.isFinishing && appSwitch.isFinishing)
    }
}
