package com.ralledor.mail

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.progressindicator.CircularProgressIndicator

/**
 * Splash screen: shows the loading views, waits 900 ms, then routes to the inbox
 * or the login screen depending on whether a session token is stored.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Forces the loading views opaque and visible whatever the layout sets.
        findViewById<ImageView>(R.id.loadingLogo)?.alpha = 1f
        findViewById<TextView>(R.id.loadingTitle)?.alpha = 1f
        findViewById<CircularProgressIndicator>(R.id.loadingSpinner)?.alpha = 1f
        findViewById<TextView>(R.id.loadingMessage)?.alpha = 1f
        findViewById<View>(R.id.loadingScreen)?.visibility = View.VISIBLE

        Handler(Looper.getMainLooper()).postDelayed({
            // Only a stored token's presence is checked, not its validity.
            startActivity(
                if (SessionStore.token(this) != null) Intent(this, InboxActivity::class.java)
                else Intent(this, LoginActivity::class.java)
            )
            // Finishing removes the splash from the back stack, so Back never returns to it.
            finish()
        }, 900L)
    }
}
