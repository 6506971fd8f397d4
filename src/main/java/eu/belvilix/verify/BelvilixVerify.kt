package eu.belvilix.verify

import android.content.Context
import android.net.Uri
import com.auth0.jwk.Jwk
import com.auth0.jwk.UrlJwkProvider
import java.net.URL
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration

const val TAG = "BelvilixVerify"

/**
 * アプリ切り替えによる遷移であることを示すため redirect_uri に付与するクエリパラメータ。
 */
const val APPSWITCH_QUERY_PARAM = "belvilix_android_sdk_appswitch"

private const val BRAVE = "com.brave.browser"
private const val EDGE = "com.microsoft.emmx"

/**
 * 非同期処理を一度だけ実行して結果をキャッシュする。
 * キャンセルされていた場合は再実行する。
 */
fun <T> cacheResult(scope: CoroutineScope, load: suspend () -> T): suspend () -> T {
    var cachedDeferred: Deferred<T>? = null
    return {
        // A failed load also counts as cancelled, so the next call runs load again instead of
        // reusing it.
        val deferred =
            cachedDeferred?.takeUnless(Deferred<T>::isCancelled)
                ?: scope.async { load() }.also { cachedDeferred = it }
        // A failure in load is rethrown here to each caller.
        deferred.await()
    }
}

/**
 * Belvilix Verify でアプリのユーザをログインさせる。
 */
class BelvilixVerify(
    context: Context,
    private val clientId: String,
    private val redirectUri: Uri,
    private val issuer: Uri,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val authService = AuthorizationService(
        context.applicationContext,
        AppAuthConfiguration.Builder()
            .setBrowserMatcher { it.packageName !in listOf(BRAVE, EDGE) }
            .build(),
    )

    val getBelvilixOIDCConfiguration = cacheResult(scope, ::loadBelvilixOIDCConfiguration)
    val getBelvilixJWKS = cacheResult(scope, ::loadBelvilixJWKS)

    suspend fun loadBelvilixOIDCConfiguration(): AuthorizationServiceConfiguration =
        suspendCoroutine { AuthorizationServiceConfiguration.fetchFromIssuer(issuer, BelvilixVerifyOidcCallback(it)) }

    suspend fun loadBelvilixJWKS(): List<Jwk> {
        val jwksUri = getBelvilixOIDCConfiguration().discoveryDoc!!.jwksUri!!
        return withContext(Dispatchers.IO) { UrlJwkProvider(URL(jwksUri.toString())).all }
    }
}
