package eu.belvilix.verify

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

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
