package eu.belvilix.verify

import net.openid.appauth.AuthorizationServiceConfiguration

/**
 * Exposes an OIDC configuration loader function reference.
 */
public fun BelvilixVerify.oidcConfigurationReference(): suspend () -> AuthorizationServiceConfiguration =
    ::loadBelvilixOIDCConfiguration
