/*
 * Account reply. user and info start as empty objects, so they are never null, while gravatar and
 * subLink may be; Info.notification stays raw JSON.
 */
package com.ralvovio.presentation.entity

import com.alibaba.fastjson.JSONObject
import com.ralvovio.presentation.bean.SubLink
import com.ralvovio.presentation.bean.User

class UserEntity {
    var user: User = User()
    var gravatar: String? = null
    var info: Info = Info()
    var subLink: SubLink? = null

    class Info {
        // keys id, content, date
        var notification: JSONObject? = null
        var subUrl: String? = null
        var ssrSubToken: String? = null
    }
}
