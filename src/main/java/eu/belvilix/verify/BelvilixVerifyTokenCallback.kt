/*
 * Adapts AppAuth's token-request callback to a coroutine by resuming the captured continuation
 * with the token response or a converted exception.
 */
package eu.belvilix.verify

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationService
import net.openid.appauth.TokenResponse

internal class BelvilixVerifyTokenCallback(
    private val continuation: Continuation<TokenResponse>,
) : AuthorizationService.TokenResponseCallback {
    override fun onTokenRequestCompleted(
        tokenResponse: TokenResponse?,
        ex: AuthorizationException?,
    ) {
        // An exception takes precedence: the response is read only when ex is null, and the !!
        // then expects AppAuth to supply one.
        if (ex != null) {
            continuation.resumeWithException(ex.toBelvilixVerifyException())
        } else {
            continuation.resume(tokenResponse!!)
        }
    }
}
