// Stands in for the view accessors Kotlin Android Extensions generated for layout activity_share (Activity receiver): each looks the view up by id.
package kotlinx.android.synthetic.main.activity_share

import android.app.Activity
import com.ralvovio.ui.R

val Activity.qrCode: android.widget.ImageView get() = findViewById<android.widget.ImageView>(R.id.qrCode)!!
val Activity.btnFeedback: android.view.View get() = findViewById<android.view.View>(R.id.btnFeedback)!!
