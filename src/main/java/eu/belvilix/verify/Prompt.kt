package eu.belvilix.verify

/**
 * 認可リクエストの `prompt` パラメータの値。
 *
 * @property str 送信される値。
 */
enum class Prompt(internal val str: String) {
    /**
     * Only str is sent, so renaming entries leaves requests unchanged.
     */
    Login("login"),
    None("none"),
    Consent("consent"),
    ConsentRevoke("consent_revoke")
}
