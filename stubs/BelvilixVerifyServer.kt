// Stand-in for the Belvilix Verify server (a sign-in service), for the tests.
package eu.belvilix.verify

import java.security.*
import java.security.interfaces.RSAPublicKey
import java.util.*
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection
import mockwebserver3.*
import okhttp3.Headers.Companion.headersOf
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.tls.*

class BelvilixVerifyServer(private val clientId: String) : Dispatcher() {
    private val key = KeyPairGenerator.getInstance("RSA").genKeyPair()
    private val public = key.public as RSAPublicKey
    private val pushed = ConcurrentHashMap<String, HttpUrl>()
    private val codes = ConcurrentHashMap<String, HttpUrl>()
    val subject = id()
    val traceIds = ConcurrentHashMap<String, String>()
    val issuer: String

    init {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        val sockets = HandshakeCertificates.Builder()
            .heldCertificate(certificate).addTrustedCertificate(certificate.certificate).build().sslSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(sockets)
        val server = MockWebServer().apply { useHttps(sockets); dispatcher = this@BelvilixVerifyServer; start() }
        issuer = "https://localhost:${server.port}"
    }

    private fun id() = UUID.randomUUID().toString()

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath
        val traceId = id().also { traceIds[path] = it }
        fun answer(body: String, code: Int = 200, vararg headers: String) =
            MockResponse(code, headersOf("X-Trace-Id", traceId, *headers), body)
        val form = "http://form/?${request.body?.utf8()}".toHttpUrl()
        return when (path) {
            "/.well-known/openid-configuration" -> answer(
                """{"issuer":"$issuer","authorization_endpoint":"$issuer/authorize","token_endpoint":"$issuer/token",
"jwks_uri":"$issuer/jwks","pushed_authorization_request_endpoint":"$issuer/par","response_types_supported":["code"],
"subject_types_supported":["public"],"id_token_signing_alg_values_supported":["RS256"]}""",
            )
            "/jwks" -> answer(
                """{"keys":[{"kty":"RSA","kid":"${public.hashCode()}","n":"${b64(public.modulus.toByteArray())}",
"e":"${b64(public.publicExponent.toByteArray())}"}]}""",
            )
            "/par" -> if (form.queryParameter("client_id") != clientId) {
                answer("""{"error":"invalid_client","error_description":"Unknown client"}""", 401)
            } else {
                val requestUri = "urn:ietf:params:oauth:request_uri:${id()}"
                pushed[requestUri] = form
                answer("""{"request_uri":"$requestUri","expires_in":60}""", 201)
            }
            "/authorize" -> {
                val par = pushed.getValue(request.url.queryParameter("request_uri")!!)
                val code = id().also { codes[it] = par }
                answer("", 302, "Location", "${par.queryParameter("redirect_uri")}?code=$code&state=${par.queryParameter("state")}")
            }
            "/token" -> codes.remove(form.queryParameter("code"))?.let {
                val now = System.currentTimeMillis() / 1000
                val claims = """{"iss":"$issuer","sub":"$subject","aud":"$clientId","iat":$now,"exp":${now + 60},
"nonce":"${it.queryParameter("nonce")}"}"""
                val jwt = b64("""{"alg":"RS256"}""".toByteArray()) + "." + b64(claims.toByteArray())
                val signature = Signature.getInstance("SHA256withRSA").run { initSign(key.private); update(jwt.toByteArray()); sign() }
                answer("""{"access_token":"${id()}","token_type":"Bearer","id_token":"$jwt.${b64(signature)}"}""")
            } ?: answer("""{"error":"invalid_grant"}""", 400)
            else -> answer("", 404)
        }
    }
}
