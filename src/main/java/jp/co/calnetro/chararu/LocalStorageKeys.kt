package jp.co.calnetro.chararu

/**
 * Lists named storage keys, each holding its string through key.
 */
enum class LocalStorageKeys(val key: String) {
    ORIGINAL_UA("original_ua"),
    PUBLIC_KEY("public_key"),
    CALNETRO_ID("calnetro_id"),
}
