package eu.belvilix.verify

import com.auth0.android.jwt.JWT

/**
 * ログイン結果。ID トークンと Belvilix Verify のトレース ID をまとめて渡す。
 * `traceId` は Belvilix Verify 側のログを特定するための相関 ID。
 */
class LoginResult(
    val jwt: JWT,
    val traceId: String,
)
