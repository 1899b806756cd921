/*
 * Reads the installed package's version name and version code once, at construction, and exposes
 * them through AppInfo.
 */
package app.core

import android.content.Context
import android.os.Build

class AppVersionInfo(context: Context) : AppInfo {
    private val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
    /**
     * From API 28 the long version code is read; older releases only offer the int versionCode,
     * which is widened to Long.
     */
    private val _versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else packageInfo.versionCode.toLong()
    private val _versionName: String = packageInfo.versionName

    override val versionName: String
        get() = this._versionName

    override val versionCode: Long
        get() = this._versionCode
}
