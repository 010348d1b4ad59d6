// Stands in for the view accessors Kotlin Android Extensions generated for layout fragment_main_connect2 (Fragment receiver): each looks the view up by id.
package kotlinx.android.synthetic.main.fragment_main_connect2

import androidx.fragment.app.Fragment
import com.ralvovio.ui.R

val Fragment.btnSetting: android.view.View get() = requireView().findViewById<android.view.View>(R.id.btnSetting)!!
val Fragment.btnLine: android.view.View get() = requireView().findViewById<android.view.View>(R.id.btnLine)!!
val Fragment.btnConnect: android.widget.ImageView get() = requireView().findViewById<android.widget.ImageView>(R.id.btnConnect)!!
val Fragment.floating: android.view.View get() = requireView().findViewById<android.view.View>(R.id.floating)!!
val Fragment.textLine: android.widget.TextView get() = requireView().findViewById<android.widget.TextView>(R.id.textLine)!!
val Fragment.textStatus: android.widget.TextView get() = requireView().findViewById<android.widget.TextView>(R.id.textStatus)!!
val Fragment.animConnect: android.widget.ImageView get() = requireView().findViewById<android.widget.ImageView>(R.id.animConnect)!!
