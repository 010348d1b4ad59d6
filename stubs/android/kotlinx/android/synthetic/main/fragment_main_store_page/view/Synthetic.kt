// Stands in for the view accessors Kotlin Android Extensions generated for layout fragment_main_store_page (View receiver): each looks the view up by id.
package kotlinx.android.synthetic.main.fragment_main_store_page.view

import android.view.View
import com.ralvovio.ui.R

val View.btnReload: android.view.View get() = findViewById<android.view.View>(R.id.btnReload)!!
val View.toolbar2: android.view.View get() = findViewById<android.view.View>(R.id.toolbar2)!!
