package eu.belvilix.verify

/**
 * SDK が投げるすべての例外の基底クラス。
 *
 * Belvilix Verify のトレース ID はすべての [BelvilixVerifyException] からアクセスできる。
 */
abstract class BelvilixVerifyException internal constructor(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause) {
    /**
     * Belvilix Verify のトレース ID。
     * 取得できていない場合は `null`。
     */
    var traceId: String? = null
        /**
         * Apps can read traceId, but only SDK code can set it.
         */
        internal set
}

/**
 * ユーザが認証をキャンセルした場合に投げられる。
 */
class UserCancelledException internal constructor(cause: Throwable) : BelvilixVerifyException("User cancelled", cause)

/**
 * SDK 内部のエラー。
 */
class BelvilixVerifyInternalException internal constructor(message: String, cause: Throwable? = null) :
    BelvilixVerifyException(message, cause)
