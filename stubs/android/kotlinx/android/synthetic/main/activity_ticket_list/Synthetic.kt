// Stands in for the view accessors Kotlin Android Extensions generated for layout activity_ticket_list (Activity receiver): each looks the view up by id.
package kotlinx.android.synthetic.main.activity_ticket_list

import android.app.Activity
import com.ralvovio.ui.R

val Activity.recycler: com.ralvovio.demo.widget.plus.PlusDefaultRecyclerView get() = findViewById<com.ralvovio.demo.widget.plus.PlusDefaultRecyclerView>(R.id.recycler)!!
