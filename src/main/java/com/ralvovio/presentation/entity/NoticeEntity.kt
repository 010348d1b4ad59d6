/*
 * Wraps a single nullable Notice under data, null by default.
 */
package com.ralvovio.presentation.entity

class NoticeEntity
{
    var data: Notice? = null
}
