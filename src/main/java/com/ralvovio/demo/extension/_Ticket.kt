/*
 * Extension helpers that turn ticket data into display values, reading strings through AppKeeper's
 * context and the current user through UserControl.
 */
package com.ralvovio.demo.extension

import com.ralvovio.common.AppKeeper
import com.ralvovio.presentation.bean.Reply
import com.ralvovio.presentation.bean.Ticket
import com.ralvovio.presentation.utils.UserControl
import com.ralvovio.ui.R

/**
 * Unmatched states fall back to the open label.
 */
fun Ticket.stateText() = when (status) {
  Ticket.State.Open -> AppKeeper.getInstance().context.getString(R.string.ticket_status_open)
  Ticket.State.Closed -> AppKeeper.getInstance().context.getString(R.string.ticket_status_close)
  Ticket.State.Replied -> AppKeeper.getInstance().context.getString(R.string.ticket_status_replied)
  else -> AppKeeper.getInstance().context.getString(R.string.ticket_status_open)
}

/**
 * True when the reply's userId equals the id UserControl holds.
 */
fun Reply.self() = userId == UserControl.getInstance().getUserId()
