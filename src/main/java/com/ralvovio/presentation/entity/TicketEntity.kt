/*
 * Ticket as received, with the same fields as ReplyEntity except userid.
 */
package com.ralvovio.presentation.entity

class TicketEntity {
    var id: String? = null
    var title: String? = null
    var content: String? = null
    // 0 closed
    var status: Int? = null
    // seconds
    var datetime: Long? = null
}
