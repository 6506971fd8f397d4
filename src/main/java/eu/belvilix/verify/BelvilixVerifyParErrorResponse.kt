/*
 * Deserializes a JSON error body into its error code and optional error_description, ignoring any
 * other keys.
 */
package eu.belvilix.verify

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonIgnoreUnknownKeys

@Serializable
@JsonIgnoreUnknownKeys
internal data class BelvilixVerifyParErrorResponse(
    val error: String,
    @SerialName("error_description") val errorDescription: String? = null,
)
