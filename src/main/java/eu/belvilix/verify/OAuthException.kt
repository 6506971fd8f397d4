package eu.belvilix.verify

/**
 * OAuth のエラー応答を表す例外。
 *
 * @property error OAuth の `error` コード。
 * @property errorDescription `error_description` の値。省略された場合は `null`。
 */
class OAuthException(
    val error: String,
    val errorDescription: String? = null,
) : BelvilixVerifyException(
        message = if (errorDescription != null) "$error ($errorDescription)" else error,
    )
