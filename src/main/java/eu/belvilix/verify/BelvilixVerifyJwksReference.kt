package eu.belvilix.verify

import com.auth0.jwk.Jwk

/**
 * Exposes a JWKS loader function reference.
 */
public fun BelvilixVerify.jwksReference(): suspend () -> List<Jwk> = ::loadBelvilixJWKS
