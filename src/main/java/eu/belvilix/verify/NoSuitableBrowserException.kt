package eu.belvilix.verify

/**
 * 使用できるブラウザがデバイスに見つからない場合に投げられる。
 */
class NoSuitableBrowserException :
    BelvilixVerifyException("No suitable browser found")
