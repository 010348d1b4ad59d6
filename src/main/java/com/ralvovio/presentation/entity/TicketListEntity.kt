/*
 * Unwraps ticket entities nested under data.data into Ticket beans; a null level at either depth
 * gives an empty list.
 */
package com.ralvovio.presentation.entity

import com.ralvovio.presentation.bean.Ticket
import java.util.Date

class TicketListEntity
{
    var data:Data? = null

    class Data
    {
        var data: List<TicketEntity>? = null
    }

    fun tickets(): List<Ticket>
    {
        val tickets = ArrayList<Ticket>()
        data?.data?.forEach()
        {
            tickets.add(Ticket().apply {
                id = it.id
                title = it.title
                content = it.content
                // Only status 0 maps to Closed; every other value is Open.
                status = if (it.status == 0) Ticket.State.Closed else Ticket.State.Open
                createDate = Date((it.datetime ?: 0L) * 1000)
            })
        }
        return tickets
    }
}
