package eu.belvilix.verify

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * /par のレスポンス。
 *
 * @property request_uri /authorize に渡す request_uri。
 * @property expires_in request_uri の有効期限。
 */
@Serializable
@SerialName("eu.belvilix.verify.BelvilixVerify.pushAuthorizationRequest.ParResponse")
internal data class ParResponse(
    val request_uri: String,
    val expires_in: Int,
)
