/*
 * Shows a QR code for sharing the app and a button that opens the app's store page for feedback.
 */
package com.ralvovio.demo.ui

import android.os.Bundle
import com.ralvovio.demo.PageRouter
import com.ralvovio.demo.utils.ImageLoader
import com.ralvovio.presentation.utils.ConfigManager
import com.ralvovio.ui.R
import com.belvetec.ang.util.Utils
import kotlinx.android.synthetic.main.activity_share.*

class ShareActivity : ParentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)
    }

    override fun onCreated(savedInstanceState: Bundle?) {
        super.onCreated(savedInstanceState)
        val config = ConfigManager.getInstance().versionQrcode
        // When generable, content is encoded locally into a bitmap as wide as the view's measured
        // width; otherwise content is loaded as an image.
        if (config.generable) {
            qrCode.setImageBitmap(Utils.createQRCode(config.content, qrCode.measuredWidth))
        } else {
            ImageLoader.display(this, qrCode, config.content)
        }
        // feedback to google play
        btnFeedback.setOnClickListener { PageRouter.startGooglePlay(context, packageName) }
    }
}
