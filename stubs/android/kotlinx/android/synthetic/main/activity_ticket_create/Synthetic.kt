// Stands in for the view accessors Kotlin Android Extensions generated for layout activity_ticket_create (Activity receiver): each looks the view up by id.
package kotlinx.android.synthetic.main.activity_ticket_create

import android.app.Activity
import com.ralvovio.ui.R

val Activity.btnConfirm: android.view.View get() = findViewById<android.view.View>(R.id.btnConfirm)!!
val Activity.inputTitle: android.widget.EditText get() = findViewById<android.widget.EditText>(R.id.inputTitle)!!
val Activity.inputContent: android.widget.EditText get() = findViewById<android.widget.EditText>(R.id.inputContent)!!
