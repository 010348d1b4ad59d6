// Stands in for the view accessors Kotlin Android Extensions generated for layout item_store_plan (View receiver): each looks the view up by id.
package kotlinx.android.synthetic.main.item_store_plan.view

import android.view.View
import com.ralvovio.ui.R

/**
 * Each accessor throws NullPointerException as soon as its id is missing under the receiver, where
 * Kotlin's synthetic accessors return a platform-typed null instead.
 */
val View.btnPurchase: android.view.View get() = findViewById<android.view.View>(R.id.btnPurchase)!!
val View.recyclerContent: androidx.recyclerview.widget.RecyclerView get() = findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerContent)!!
val View.groupInfoBottom: android.view.View get() = findViewById<android.view.View>(R.id.groupInfoBottom)!!
val View.textName: android.widget.TextView get() = findViewById<android.widget.TextView>(R.id.textName)!!
val View.textPrice: android.widget.TextView get() = findViewById<android.widget.TextView>(R.id.textPrice)!!
val View.textLevel: android.widget.TextView get() = findViewById<android.widget.TextView>(R.id.textLevel)!!
val View.textClient: android.widget.TextView get() = findViewById<android.widget.TextView>(R.id.textClient)!!
val View.textSpeed: android.widget.TextView get() = findViewById<android.widget.TextView>(R.id.textSpeed)!!
val View.textAccountValid: android.widget.TextView get() = findViewById<android.widget.TextView>(R.id.textAccountValid)!!
val View.textResetCycle: android.widget.TextView get() = findViewById<android.widget.TextView>(R.id.textResetCycle)!!
val View.textResetFreq: android.widget.TextView get() = findViewById<android.widget.TextView>(R.id.textResetFreq)!!
