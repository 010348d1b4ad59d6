/*
 * Binds a list of strings, each one shaped as a material key, a hyphen and some text. The key
 * picks an image through MaterialManager.url, and the rest of the string is shown as text.
 */
package com.ralvovio.demo.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ralvovio.common.widget.recyclerview.adapter.AdapterPlus
import com.ralvovio.common.widget.recyclerview.adapter.ViewHolderPlus
import com.ralvovio.demo.utils.ImageLoader
import com.ralvovio.ui.R

class ContentAdapter(context: Context) : AdapterPlus<String>(context) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int, inflater: LayoutInflater): ViewHolderPlus<String> =
        ContentHolder(createView(R.layout.item_store_plan_content, parent))

    class ContentHolder(itemView: View) : ViewHolderPlus<String>(itemView) {
        override fun onBinding(position: Int, t: String) {
            // Worked example: "gold-Fast lines" splits into ["gold", "Fast lines"], so the
            // material is "gold" and the text is "Fast lines". An item with no hyphen binds
            // nothing and leaves the views as they were.
            val args = t.split("-")
            if (args.size >= 2) {
                val material = args[0]
                // replace removes every occurrence of the key plus hyphen, not only the first one,
                // so "a-b-a-c" shows "b-c".
                val content = t.replace("$material-", "")

                ImageLoader.display(
                    context,
                    itemView.findViewById(R.id.material),
                    MaterialManager.url(material),
                    R.drawable.transparent,
                    R.drawable.transparent
                )

                itemView.findViewById<TextView>(R.id.textContent).text = content
            }
        }
    }
}
