// Stands in for the view accessors Kotlin Android Extensions generated for layout activity_user_info (Activity receiver): each looks the view up by id.
package kotlinx.android.synthetic.main.activity_user_info

import android.app.Activity
import com.ralvovio.ui.R

val Activity.textName: android.widget.TextView get() = findViewById<android.widget.TextView>(R.id.textName)!!
val Activity.textEmail: android.widget.TextView get() = findViewById<android.widget.TextView>(R.id.textEmail)!!
val Activity.textVip: android.widget.TextView get() = findViewById<android.widget.TextView>(R.id.textVip)!!
val Activity.textVipExpireDate: android.widget.TextView get() = findViewById<android.widget.TextView>(R.id.textVipExpireDate)!!
val Activity.textMoney: android.widget.TextView get() = findViewById<android.widget.TextView>(R.id.textMoney)!!
