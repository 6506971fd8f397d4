/*
 * Bridges AppAuth's callback-based configuration fetch into a coroutine. The callback resumes the
 * captured continuation once, with either the fetched configuration or an error.
 */
package eu.belvilix.verify

import android.util.Log
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationServiceConfiguration

internal class BelvilixVerifyOidcCallback(
    private val continuation: Continuation<AuthorizationServiceConfiguration>,
) : AuthorizationServiceConfiguration.RetrieveConfigurationCallback {
    override fun onFetchConfigurationCompleted(
        serviceConfiguration: AuthorizationServiceConfiguration?,
        ex: AuthorizationException?,
    ) {
        if (ex != null) {
            Log.e(TAG, "Failed to fetch OIDC configuration", ex)
            // The AppAuth exception is logged, then converted with toBelvilixVerifyException
            // before resuming, so the suspended caller throws the converted error.
            continuation.resumeWithException(ex.toBelvilixVerifyException())
        } else {
            Log.d(TAG, "Fetched OIDC configuration")
            continuation.resume(serviceConfiguration!!)
        }
    }
}
