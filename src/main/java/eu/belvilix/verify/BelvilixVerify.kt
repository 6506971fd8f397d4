/*
 * Logs a user in through an OpenID Connect provider, using a pushed authorization request (PAR)
 * and a browser, with AppAuth handling the browser step and the code-for-token exchange. The
 * discovery configuration and the JWKS are each loaded at most once through cacheResult on a
 * shared main-thread scope, and the JWKS load itself waits for the configuration. login awaits the
 * configuration, posts the request parameters to the PAR endpoint, and opens the browser with the
 * returned request_uri. It then waits for the activity result and exchanges the code for tokens.
 * The trace header from the PAR response goes into the result or into any SDK exception thrown
 * after that request.
 */
package eu.belvilix.verify

import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import com.auth0.android.jwt.JWT
import com.auth0.jwk.Jwk
import com.auth0.jwk.UrlJwkProvider
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ResponseTypeValues

/**
 * Also used as the activity result registry key in login.
 */
const val TAG = "BelvilixVerify"

/**
 * アプリ切り替えによる遷移であることを示すため redirect_uri に付与するクエリパラメータ。
 */
const val APPSWITCH_QUERY_PARAM = "belvilix_android_sdk_appswitch"

/**
 * These two package names are rejected by the browser matcher, so AppAuth never picks them to run
 * the flow.
 */
private const val BRAVE = "com.brave.browser"
private const val EDGE = "com.microsoft.emmx"

/**
 * 非同期処理を一度だけ実行して結果をキャッシュする。
 * キャンセルされていた場合は再実行する。
 */
fun <T> cacheResult(scope: CoroutineScope, load: suspend () -> T): suspend () -> T {
    // Shared by every call of the returned lambda. A caller arriving while the load runs awaits
    // the same deferred, and a successful result is reused. A deferred that failed also counts as
    // cancelled, so the next call starts a fresh load.
    var cachedDeferred: Deferred<T>? = null
    return {
        val deferred =
            cachedDeferred?.takeUnless(Deferred<T>::isCancelled)
                ?: scope.async { load() }.also { cachedDeferred = it }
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
    /**
     * SupervisorJob keeps a failed load from cancelling the scope, so later cached loads can still
     * run in it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * The application context keeps the service from holding on to an activity.
     */
    private val authService = AuthorizationService(
        context.applicationContext,
        AppAuthConfiguration.Builder()
            .setBrowserMatcher { it.packageName !in listOf(BRAVE, EDGE) }
            .build(),
    )

    /**
     * getBelvilixJWKS awaits this one, so the discovery document is fetched once for both.
     */
    val getBelvilixOIDCConfiguration = cacheResult(scope, ::loadBelvilixOIDCConfiguration)
    val getBelvilixJWKS = cacheResult(scope, ::loadBelvilixJWKS)

    suspend fun loadBelvilixOIDCConfiguration(): AuthorizationServiceConfiguration =
        suspendCoroutine { AuthorizationServiceConfiguration.fetchFromIssuer(issuer, BelvilixVerifyOidcCallback(it)) }

    suspend fun loadBelvilixJWKS(): List<Jwk> {
        // Throws NullPointerException if the discovery document has no jwks_uri.
        val jwksUri = getBelvilixOIDCConfiguration().discoveryDoc!!.jwksUri!!
        // The key fetch blocks on the network, so it runs on the IO dispatcher.
        return withContext(Dispatchers.IO) { UrlJwkProvider(URL(jwksUri.toString())).all }
    }

    /**
     * PAR とブラウザでユーザをログインさせ、ID トークンとトレース ID を返す。
     */
    suspend fun login(activity: ComponentActivity, vararg prompt: Prompt): LoginResult {
        val configuration = getBelvilixOIDCConfiguration()
        val builder = AuthorizationRequest.Builder(configuration, clientId, ResponseTypeValues.CODE, redirectUri)
            .setScope("openid")
            .setPromptValues(prompt.map { it.str })
        // The PAR endpoint has no typed field, so it is read from the raw discovery JSON.
        val endpoint = configuration.discoveryDoc!!.docJson.getString("pushed_authorization_request_endpoint")
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        val (status, body) = withContext(Dispatchers.IO) {
            connection.doOutput = true
            // The whole authorization request is encoded as a query string and sent as the POST
            // body. Setting doOutput makes HttpURLConnection use POST.
            connection.outputStream.use { it.write(builder.build().toUri().encodedQuery!!.toByteArray()) }
            // For error statuses errorStream is non-null, so a 4xx body is read rather than thrown
            // as an IOException.
            connection.responseCode to (connection.errorStream ?: connection.inputStream).bufferedReader().readText()
        }
        val traceId = connection.getHeaderField("X-Trace-Id")
        try {
            // Any status of 400 or above is parsed as an OAuth error body.
            if (status >= 400) {
                val error = Json.decodeFromString<BelvilixVerifyParErrorResponse>(body)
                throw OAuthException(error.error, error.errorDescription)
            }
            val requestUri = Json.decodeFromString<ParResponse>(body).request_uri
            // The same builder is reused, so the browser request carries request_uri alongside the
            // original client_id, scope and prompt values.
            val request = builder.setAdditionalParameters(mapOf("request_uri" to requestUri)).build()
            val intent = try {
                authService.getAuthorizationRequestIntent(request)
            } catch (e: ActivityNotFoundException) {
                throw NoSuitableBrowserException()
            }
            // Suspends until the browser flow returns a result to the activity registered under
            // TAG.
            val result = suspendCoroutine {
                activity.activityResultRegistry
                    .register(TAG, ActivityResultContracts.StartActivityForResult(), it::resume)
                    .launch(intent)
            }
            AuthorizationException.fromIntent(result.data)?.let { throw it.toBelvilixVerifyException() }
            val tokenRequest = AuthorizationResponse.fromIntent(result.data!!)!!.createTokenExchangeRequest()
            val tokens = suspendCoroutine { authService.performTokenRequest(tokenRequest, BelvilixVerifyTokenCallback(it)) }
            return LoginResult(JWT(tokens.idToken!!), traceId)
        } catch (e: BelvilixVerifyException) {
            e.traceId = traceId
            throw e
        }
    }
}
