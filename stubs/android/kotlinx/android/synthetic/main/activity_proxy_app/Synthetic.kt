// Stands in for the view accessors Kotlin Android Extensions generated for layout activity_proxy_app (Activity receiver): each looks the view up by id.
package kotlinx.android.synthetic.main.activity_proxy_app

import android.app.Activity
import com.ralvovio.ui.R

val Activity.switchProxy: android.widget.CompoundButton get() = findViewById<android.widget.CompoundButton>(R.id.switchProxy)!!
val Activity.recycler: androidx.recyclerview.widget.RecyclerView get() = findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler)!!
val Activity.search: androidx.appcompat.widget.SearchView get() = findViewById<androidx.appcompat.widget.SearchView>(R.id.search)!!
val Activity.actionMore: android.view.View get() = findViewById<android.view.View>(R.id.actionMore)!!
