package app.core

/**
 * The running app's version, as a name and a numeric code.
 */
interface AppInfo {
    val versionName: String
    val versionCode: Long
}
