// Stands in for the view accessors Kotlin Android Extensions generated for layout activity_invite (Activity receiver): each looks the view up by id.
package kotlinx.android.synthetic.main.activity_invite

import android.app.Activity
import com.ralvovio.ui.R

val Activity.textContent: android.widget.TextView get() = findViewById<android.widget.TextView>(R.id.textContent)!!
