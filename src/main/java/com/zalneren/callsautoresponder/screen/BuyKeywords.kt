/*
 * Shows the keyword subscription screen from its layout and gives it a toolbar whose up arrow
 * closes the activity.
 */
package com.zalneren.callsautoresponder.screen

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.zalneren.callsautoresponder.R
import app.res.ViewIds

@Suppress("DEPRECATION")
class BuyKeywords : AppCompatActivity() {

    /**
     * Each setting is applied only if an action bar exists once setSupportActionBar has run with
     * the toolbar found in the layout.
     */
    private fun setupToolbar() {
        val toolbar = findViewById<View>(ViewIds.toolbar) as Toolbar?
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setTitle(resources.getString(R.string.title_buy_keyword))
        }
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.keyword_subscriptions_layout)
        setupToolbar()

    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow finishes the activity, yet the event still goes on to the superclass, whose
        // result is returned.
        when (item?.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
