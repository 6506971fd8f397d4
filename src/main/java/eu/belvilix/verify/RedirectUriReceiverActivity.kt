/*
 * Receives the browser's redirect. Unless the app-switch marker is present, it hands the redirect
 * to AppAuth, which resumes the waiting login. The activity closes itself in both cases.
 */
package eu.belvilix.verify

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import net.openid.appauth.AuthorizationManagementActivity

class RedirectUriReceiverActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ブラウザが redirect URI を開くとこの Activity が呼ばれる
        // appswitch パラメータが無いときだけ AuthorizationManagementActivity に応答を渡す
        val isAppswitch = intent.data!!.queryParameterNames.contains(APPSWITCH_QUERY_PARAM)
        if (!isAppswitch) {
            startActivity(AuthorizationManagementActivity.createResponseHandlingIntent(this, intent.data))
        }
        finish()
    }
}
