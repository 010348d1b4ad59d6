// Stands in for the view accessors Kotlin Android Extensions generated for layout dialog_ticket_reply (Dialog receiver): each looks the view up by id.
package kotlinx.android.synthetic.main.dialog_ticket_reply

import android.app.Dialog
import com.ralvovio.ui.R

val Dialog.input: android.widget.EditText get() = findViewById<android.widget.EditText>(R.id.input)!!
val Dialog.btnSend: android.view.View get() = findViewById<android.view.View>(R.id.btnSend)!!
