package eu.belvilix.verify

import com.auth0.jwk.Jwk

/**
 * Loads the JWKS, capturing any failure in a [Result].
 */
public suspend fun BelvilixVerify.loadJwksAsync(): Result<List<Jwk>> =
    runCatching { getBelvilixJWKS() }
