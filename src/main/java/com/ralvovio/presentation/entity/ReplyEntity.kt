/*
 * Reply record as received; unlike Reply, its time is a number.
 */
package com.ralvovio.presentation.entity

class ReplyEntity {
    var id: String? = null
    var title: String? = null
    var content: String? = null
    var userid: String? = null
    // 0 closed
    var status: Int? = null
    // seconds
    var datetime: Long? = null
}
