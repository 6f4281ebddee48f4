package pl.bravilix.nbank

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import java.io.File

object DeviceIdProvider {
    /**
     * The id the bank binds this installation to (sent as X-DeviceID and at activation).
     */
    @SuppressLint("HardwareIds")
    fun getAndroidId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    /**
     * A su binary or a superuser app in the system's usual places means the device is rooted.
     */
    fun isDeviceRooted(context: Context): Boolean = listOf(
        "/system/app/Superuser.apk", "/system/bin/su", "/system/xbin/su",
        "/data/local/bin/su", "/data/local/xbin/su", "/system/sd/xbin/su", "/su/bin/su"
    ).any { File(it).exists() }
}
