/*
 * Notice record with id, date string and content, all nullable.
 */
package com.ralvovio.presentation.entity

class Notice {
    var id: String? = null
    var date: String? = null
    var content: String? = null
}
