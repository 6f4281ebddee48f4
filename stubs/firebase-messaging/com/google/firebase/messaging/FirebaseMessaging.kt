// Stand-in for Firebase Cloud Messaging's client: the real one needs Google Play services and
// Google's servers. This install's token is made once and kept in the app's preferences.
package com.google.firebase.messaging

import android.app.Application
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor(private val context: Context) {
    val token: Task<String>
        get() {
            val prefs = context.getSharedPreferences("com.google.firebase.messaging.standin", Context.MODE_PRIVATE)
            val token = prefs.getString("token", null)
                ?: "fcm-${UUID.randomUUID()}".also { prefs.edit().putString("token", it).commit() }
            return Tasks.forResult(token)
        }

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseMessaging {
            // The real client finds the application through its own start-up provider.
            val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null)
            return FirebaseMessaging(app as Application)
        }
    }
}
