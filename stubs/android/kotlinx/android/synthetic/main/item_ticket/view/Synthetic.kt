// Stands in for the view accessors Kotlin Android Extensions generated for layout item_ticket (View receiver): each looks the view up by id.
package kotlinx.android.synthetic.main.item_ticket.view

import android.view.View
import com.ralvovio.ui.R

val View.btnView: android.view.View get() = findViewById<android.view.View>(R.id.btnView)!!
val View.btnClose: android.view.View get() = findViewById<android.view.View>(R.id.btnClose)!!
val View.textName: android.widget.TextView get() = findViewById<android.widget.TextView>(R.id.textName)!!
val View.textDate: android.widget.TextView get() = findViewById<android.widget.TextView>(R.id.textDate)!!
val View.textStatus: android.widget.TextView get() = findViewById<android.widget.TextView>(R.id.textStatus)!!
