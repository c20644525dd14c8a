/*
 * Reuses the card listing screen for search results: each ACTION_SEARCH query becomes a
 * SearchFolder, kept both in the intent's folder extra and in the folder field.
 */
package com.fenbetec

import android.app.SearchManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.fenbetec.listing.CardsListingActivity

class SearchListingActivity : CardsListingActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // isSearch and folder are set before super.onCreate so they are already in place when the
        // base listing initialises.
        isSearch = true
        val intent = getIntent()
        handleIntent(intent)
        super.onCreate(savedInstanceState)
        findViewById<View>(R.id.bottom)!!.visibility = View.GONE
        setActionTitle("Search Results")
        setIcon()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent must come first because handleIntent writes the folder extra into getIntent().
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) {
        if (Intent.ACTION_SEARCH == intent.action) {
            val searchTerm = intent.getStringExtra(SearchManager.QUERY)
            // The trim drops leading and trailing characters up to space, so "  acme " becomes
            // "acme", and a null query throws.
            val folder = SearchFolder(searchTerm!!.trim { it <= ' ' })
            getIntent().putExtra("folder", folder)
            this.folder = folder
        }
    }
}
