// Stands in for the view accessors Kotlin Android Extensions generated for layout activity_ticket (Activity receiver): each looks the view up by id.
package kotlinx.android.synthetic.main.activity_ticket

import android.app.Activity
import com.ralvovio.ui.R

val Activity.recycler: androidx.recyclerview.widget.RecyclerView get() = findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler)!!
