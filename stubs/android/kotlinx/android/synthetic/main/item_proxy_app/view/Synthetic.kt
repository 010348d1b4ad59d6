// Stands in for the view accessors Kotlin Android Extensions generated for layout item_proxy_app (View receiver): each looks the view up by id.
package kotlinx.android.synthetic.main.item_proxy_app.view

import android.view.View
import com.ralvovio.ui.R

val View.image: android.widget.ImageView get() = findViewById<android.widget.ImageView>(R.id.image)!!
val View.textName: android.widget.TextView get() = findViewById<android.widget.TextView>(R.id.textName)!!
val View.textPackage: android.widget.TextView get() = findViewById<android.widget.TextView>(R.id.textPackage)!!
val View.switchEnable: android.widget.CompoundButton get() = findViewById<android.widget.CompoundButton>(R.id.switchEnable)!!
