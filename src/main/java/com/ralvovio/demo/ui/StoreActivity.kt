/*
 * Shows the store layout as its content view when created, adding nothing else to ParentActivity.
 */
package com.ralvovio.demo.ui

import android.os.Bundle
import com.ralvovio.ui.R

class StoreActivity : ParentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store)
    }
}
