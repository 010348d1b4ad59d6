/*
 * Unwraps reply entities nested under data.data into Reply beans; a null level at either depth
 * gives an empty list.
 */
package com.ralvovio.presentation.entity

import com.ralvovio.presentation.bean.Reply
import java.util.Date

class ReplyListEntity
{
    var data: Data? = null

    class Data
    {
        var data: List<ReplyEntity>? = null
    }

    fun replies(): List<Reply>
    {
        val replies = ArrayList<Reply>()
        data?.data?.forEach()
        {
            replies.add(Reply().apply {
                id = it.id
                content = it.content
                userId = it.userid
                // Seconds become milliseconds, so 60 gives Date(60000); a null datetime gives
                // Date(0).
                createDate = Date((it.datetime ?: 0L) * 1000)
            })
        }
        return replies
    }
}
