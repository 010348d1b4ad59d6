// Stand-in for the v2ray engine library's Application class: the open base the app's Application extends.
package com.belvetec.ang

import android.app.Application

open class AngApplication : Application()
