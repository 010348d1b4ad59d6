// Stands in for the view accessors Kotlin Android Extensions generated for layout activity_forget (Activity receiver): each looks the view up by id.
package kotlinx.android.synthetic.main.activity_forget

import android.app.Activity
import com.ralvovio.ui.R

val Activity.btnSubmit: android.view.View get() = findViewById<android.view.View>(R.id.btnSubmit)!!
val Activity.inputUsername: android.widget.EditText get() = findViewById<android.widget.EditText>(R.id.inputUsername)!!
