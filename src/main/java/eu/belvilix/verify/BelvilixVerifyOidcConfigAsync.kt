package eu.belvilix.verify

import net.openid.appauth.AuthorizationServiceConfiguration

/**
 * Loads the OIDC configuration, capturing any failure in a [Result].
 */
public suspend fun BelvilixVerify.loadOidcConfigurationAsync(): Result<AuthorizationServiceConfiguration> =
    runCatching { getBelvilixOIDCConfiguration() }
