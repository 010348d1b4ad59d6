// Stands in for the view accessors Kotlin Android Extensions generated for layout fragment_main_store_v2b (View receiver): each looks the view up by id.
package kotlinx.android.synthetic.main.fragment_main_store_v2b.view

import android.view.View
import com.ralvovio.ui.R

val View.recycler: com.ralvovio.demo.widget.plus.PlusDefaultRecyclerView get() = findViewById<com.ralvovio.demo.widget.plus.PlusDefaultRecyclerView>(R.id.recycler)!!
