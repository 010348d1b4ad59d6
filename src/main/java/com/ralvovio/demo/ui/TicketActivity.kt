/*
 * Shows one support ticket as a list of replies under a header that holds the ticket's title,
 * state, date and the Reply and Close buttons. The ticket comes from the launching intent, either
 * whole or as an id. onCreated then wires three view models. A detail load replaces the ticket and
 * refills the list, a successful reply inserts a Reply built on the device, and a successful close
 * marks the ticket closed and rebinds the header. The shared replyEditor carries the sent text
 * from ReplyDialog to the reply observer.
 */
package com.ralvovio.demo.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.ralvovio.common.widget.dialog.BottomSheetDialog
import com.ralvovio.common.widget.recyclerview.adapter.HeaderAdapter
import com.ralvovio.common.widget.recyclerview.adapter.ViewHolderPlus
import com.ralvovio.common.widget.recyclerview.decoration.LinearItemDecoration
import com.ralvovio.demo.extension.self
import com.ralvovio.demo.extension.stateText
import com.ralvovio.demo.utils.ImageLoader
import com.ralvovio.demo.widget.UiStyleFormat
import com.ralvovio.presentation.bean.Reply
import com.ralvovio.presentation.bean.Response
import com.ralvovio.presentation.bean.Ticket
import com.ralvovio.presentation.bean.TicketEditor
import com.ralvovio.presentation.utils.UserControl
import com.ralvovio.presentation.vm.Resource
import com.ralvovio.presentation.vm.user.TicketCloseViewModel
import com.ralvovio.presentation.vm.user.TicketDetailViewModel
import com.ralvovio.presentation.vm.user.TicketReplyViewModel
import com.ralvovio.ui.R
import kotlinx.android.synthetic.main.activity_ticket.*
import kotlinx.android.synthetic.main.dialog_ticket_reply.*
import java.util.Date

class TicketActivity : ParentActivity() {

    private lateinit var ticketViewModel: TicketDetailViewModel
    private lateinit var ticketReplyViewModel: TicketReplyViewModel
    private lateinit var ticketCloseViewModel: TicketCloseViewModel

    /**
     * Ticket that HeaderHolder reads on every bind; null until the intent or the detail load
     * supplies it.
     */
    var data: Ticket? = null
    /**
     * Id passed to get and close; taken from data.id when a parcelable ticket was given, otherwise
     * from the "id" extra.
     */
    var dataId: String? = null
    var adapter: ItemAdapter? = null
    var replyDialog: ReplyDialog? = null
    /**
     * One editor reused for every send; the reply observer reads its content, so that content is
     * always the last text sent.
     */
    val replyEditor = TicketEditor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ticket)
        data = intent?.getParcelableExtra("data")
        dataId = intent?.getStringExtra("id")
        // A full ticket's own id wins over any separate "id" extra.
        data?.apply {
            dataId = id
        }
    }

    @Suppress("unchecked_cast")
    override fun onCreated(savedInstanceState: Bundle?) {
        super.onCreated(savedInstanceState)
        recycler.layoutManager = LinearLayoutManager(context)
        adapter = ItemAdapter(context)
        recycler.adapter = adapter
        recycler.addItemDecoration(
            LinearItemDecoration(resources.getDimensionPixelOffset(R.dimen.sizeMarginSmall),
                resources.getDimensionPixelOffset(R.dimen.sizeMarginSmall),
                resources.getDimensionPixelOffset(R.dimen.sizeMarginSmall)))
        // When the intent carried a ticket, rebind the header now so it shows before the detail
        // request returns.
        data?.apply {
            adapter?.changeHeader()
        }

        ticketViewModel = ViewModelProviders.of(this)
            .get(TicketDetailViewModel::class.java).also {
                it.view = this
            }
        ticketViewModel.observerData(this, object : Observer<Resource<Ticket>?> {
            override fun onChanged(resource: Resource<Ticket>?) {
                // Only success is handled; the fetched ticket replaces data and its replies
                // replace the whole list.
                if (resource is Resource.Success) {
                    resource.data?.apply {
                        data = this
                        adapter?.clear()
                        adapter?.insertRange(this.replies, false)
                    }
                }
            }
        })
        ticketReplyViewModel = ViewModelProviders.of(this)
            .get(TicketReplyViewModel::class.java).also {
                it.view = this
            }
        ticketReplyViewModel.observerData(this, object : Observer<Resource<Response>?> {
            override fun onChanged(resource: Resource<Response>?) {
                if (resource is Resource.Success) {
                    resource.data?.apply {
                        // The response only gates this branch; the shown reply is built on the
                        // device from the text just sent, the current user's id and the present
                        // time.
                        val item = Reply().apply {
                            content = replyEditor.content
                            userId = UserControl.getInstance().getUserId()
                            createDate = Date()
                        }
                        // Inserted at index 1 rather than appended; the dialog closes only on
                        // success, so after a failure it stays open with its text.
                        adapter?.insert(1, item)
                        replyDialog?.dismiss()
                    }
                }
            }
        })
        ticketCloseViewModel = ViewModelProviders.of(this)
            .get(TicketCloseViewModel::class.java).also {
                it.view = this
            }
        ticketCloseViewModel.observerData(this, object : Observer<Resource<Response>?> {
            override fun onChanged(resource: Resource<Response>?) {
                when (resource) {
                    is Resource.Success -> {
                        // The status is changed on the device instead of being fetched again;
                        // changeHeader rebinds the header, whose buttons hide when data.isClosed
                        // is true.
                        data?.status = Ticket.State.Closed
                        adapter?.changeHeader()
                    }
                    else -> {}
                }
            }
        })

        // Requested last, after every observer is registered; dataId may be null when the intent
        // had neither a ticket nor an id.
        ticketViewModel.get(dataId)
    }

    /**
     * Bottom sheet for writing a reply; btnSend and input come from its own layout, and each send
     * writes into the activity's shared replyEditor before calling reply.
     */
    inner class ReplyDialog(context: Context) : BottomSheetDialog(context) {
        init {
            setContentView(R.layout.dialog_ticket_reply)
            btnSend.setOnClickListener {
                replyEditor.id = dataId
                replyEditor.content = input.text.toString()
                ticketReplyViewModel.reply(replyEditor)
            }
        }
    }

    inner class ItemAdapter(context: Context) : HeaderAdapter<Reply>(context) {
        // Own replies use the user layout (0), all others the service layout (1)
        override fun getRealItemViewType(position: Int): Int {
            val item = list[position]
            return (if (item.self()) 0 else 1)
        }

        override fun isHasHeader(): Boolean = true
        override fun onCreateHeaderHolder(parent: ViewGroup, inflater: LayoutInflater): ViewHolderPlus<Reply> {
            return HeaderHolder(createView(R.layout.header_ticket_reply, parent))
        }

        override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int, inflater: LayoutInflater): ViewHolderPlus<Reply> {
            // Any type other than 1 falls to the user layout, which matches the 0 returned for the
            // user's own replies.
            return if (viewType == 1) {
                ServiceHolder(createView(R.layout.item_ticket_reply_service, parent))
            } else {
                CustomerHolder(createView(R.layout.item_ticket_reply_user, parent))
            }
        }

        open inner class ItemHolder(view: View) : ViewHolderPlus<Reply>(view) {
            /**
             * Content is rendered from HTML and the date from the reply's createDate time; both
             * values passed in are null when t is null.
             */
            override fun onBinding(position: Int, t: Reply?) {
                itemView.findViewById<TextView>(R.id.textContent).text = UiStyleFormat.fromHtml(t?.content)
                itemView.findViewById<TextView>(R.id.textDate).text = UiStyleFormat.formatDate(t?.createDate?.time)
            }
        }

        inner class HeaderHolder(view: View) : ViewHolderPlus<Reply>(view) {
            /**
             * Listeners are set once per holder; each Reply click creates a fresh dialog and
             * replaces the replyDialog reference that the reply observer dismisses.
             */
            init {
                itemView.findViewById<Button>(R.id.btnReply)
                    .setOnClickListener {
                        replyDialog = ReplyDialog(context)
                        replyDialog?.show()
                    }
                itemView.findViewById<TextView>(R.id.btnClose)
                    .setOnClickListener {
                        ticketCloseViewModel.close(dataId)
                    }
            }

            /**
             * Binds from the activity's data rather than t, so a header rebind reflects the latest
             * ticket, including a close made on the device.
             */
            override fun onBinding(position: Int, t: Reply?) {
                itemView.findViewById<TextView>(R.id.textTitle)
                    .text = "#${data?.id} - ${data?.title}"
                itemView.findViewById<TextView>(R.id.textState)
                    .text = data?.stateText()
                itemView.findViewById<TextView>(R.id.textDate)
                    .text = UiStyleFormat.formatDate(data?.createDate?.time)
                // Close and Reply hide only when the ticket is closed and stay visible otherwise,
                // including while data is null.
                itemView.findViewById<TextView>(R.id.btnClose)
                    .visibility = if (data?.isClosed == true) View.GONE else View.VISIBLE
                itemView.findViewById<Button>(R.id.btnReply)
                    .visibility = if (data?.isClosed == true) View.GONE else View.VISIBLE
            }
        }

        inner class ServiceHolder(view: View) : ItemHolder(view)

        inner class CustomerHolder(view: View) : ItemHolder(view) {
            /**
             * The user's own replies show the signed-in user's name and avatar from UserControl
             * rather than fields of the reply.
             */
            override fun onBinding(position: Int, t: Reply?) {
                super.onBinding(position, t)
                itemView.findViewById<TextView>(R.id.textName)
                    .text = UserControl.getInstance().getUsername()
                ImageLoader.displayAvatar(context,
                    itemView.findViewById(R.id.image),
                    UserControl.getInstance().getAvatar())
            }
        }
    }
}
