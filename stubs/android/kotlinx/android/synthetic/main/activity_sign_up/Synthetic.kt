// Stands in for the view accessors Kotlin Android Extensions generated for layout activity_sign_up (Activity receiver): each looks the view up by id.
package kotlinx.android.synthetic.main.activity_sign_up

import android.app.Activity
import com.ralvovio.ui.R

/**
 * Each accessor calls findViewById on every read and throws NullPointerException when the id is
 * absent. The generated accessors instead cache views and return null.
 */
val Activity.text1: android.widget.TextView get() = findViewById<android.widget.TextView>(R.id.text1)!!
val Activity.btnPasswordDisplay: android.view.View get() = findViewById<android.view.View>(R.id.btnPasswordDisplay)!!
val Activity.btnSubmit: android.view.View get() = findViewById<android.view.View>(R.id.btnSubmit)!!
val Activity.btnSendCode: android.widget.TextView get() = findViewById<android.widget.TextView>(R.id.btnSendCode)!!
val Activity.inputNickname: android.widget.EditText get() = findViewById<android.widget.EditText>(R.id.inputNickname)!!
val Activity.inputUsername: android.widget.EditText get() = findViewById<android.widget.EditText>(R.id.inputUsername)!!
val Activity.inputPassword: android.widget.EditText get() = findViewById<android.widget.EditText>(R.id.inputPassword)!!
val Activity.inputContact: android.widget.EditText get() = findViewById<android.widget.EditText>(R.id.inputContact)!!
val Activity.inputCode: android.widget.EditText get() = findViewById<android.widget.EditText>(R.id.inputCode)!!
val Activity.groupContact: android.view.View get() = findViewById<android.view.View>(R.id.groupContact)!!
val Activity.radio: android.widget.RadioGroup get() = findViewById<android.widget.RadioGroup>(R.id.radio)!!
