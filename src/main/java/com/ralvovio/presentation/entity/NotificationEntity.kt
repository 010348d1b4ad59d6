package com.ralvovio.presentation.entity

class NotificationEntity {
    var data: Notice? = null
}
