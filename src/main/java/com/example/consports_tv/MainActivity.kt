/*
 * Hosts MainFragment in the layout's fragment container. If creation or destruction throws, it
 * logs the error and stores a short message under "api_error" in "crash_prefs", the same key
 * MainFragment writes load errors to, so the newest failure overwrites any earlier one. A failed
 * creation also finishes the activity.
 */
package com.example.consports_tv

import android.os.Bundle
import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction

class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_main)
            // On recreation the fragment manager restores MainFragment itself, so adding it again
            // would stack a second copy.
            if (savedInstanceState == null) {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, MainFragment())
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commit()
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "onCreate failed", e)
            getSharedPreferences("crash_prefs", MODE_PRIVATE)
                .edit()
                .putString("api_error", "MainActivity: ${e.localizedMessage}")
                .apply()
            finish()
        }
    }

    override fun onDestroy() {
        try {
            super.onDestroy()
        } catch (e: Exception) {
            Log.e("MainActivity", "onDestroy failed", e)
            getSharedPreferences("crash_prefs", MODE_PRIVATE)
                .edit()
                .putString("api_error", "MainActivity onDestroy: ${e.localizedMessage}")
                .apply()
        }
    }
}
