/*
 * Turns AppAuth failures from the browser step of login into SDK exceptions, so callers handle one
 * exception hierarchy. The JvmName annotation gives Java callers this file's function on class
 * BelvilixVerifyExceptionKt.
 */
@file:JvmName("BelvilixVerifyExceptionKt")

package eu.belvilix.verify

import net.openid.appauth.AuthorizationException

/**
 * AppAuth の [AuthorizationException] を SDK の [BelvilixVerifyException] に変換する。
 * ユーザキャンセル相当（[AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW] または
 * [AuthorizationException.AuthorizationRequestErrors.ACCESS_DENIED]）は type と code で判定し、
 * [UserCancelledException] にマップする。それ以外は AppAuth のエラー内容をメッセージに載せた
 * [BelvilixVerifyInternalException] へマップする。
 */
internal fun AuthorizationException.toBelvilixVerifyException(): BelvilixVerifyException =
    when {
        type == AuthorizationException.TYPE_GENERAL_ERROR &&
            code == AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW.code -> {
            UserCancelledException(this)
        }

        type == AuthorizationException.TYPE_OAUTH_AUTHORIZATION_ERROR &&
            code == AuthorizationException.AuthorizationRequestErrors.ACCESS_DENIED.code -> {
            UserCancelledException(this)
        }

        else -> {
            // Falls back from the description to the error code, then to the numeric type and
            // code. For example, with neither string set, the message ends in "type=1 code=5".
            val description = errorDescription ?: error ?: "type=$type code=$code"
            BelvilixVerifyInternalException(
                message = "Browser flow failed: $description",
                cause = this,
            )
        }
    }
