package com.ralvovio.demo.utils.adv

import android.app.Activity
import android.content.Context
import rx.Observable

/**
 * T is what load emits. display needs an Activity, while prepare and load only take a Context.
 */
interface IAds<T> {
    /*
    Available ad count for next loading or next displaying
     */
    val prepareCount: Int

    /*
    The ad id this section used
     */
    val id: String

    /*
    The type of the ad
     */
    val type: Type

    /*
    The control unit of ads
     */
    val unit: Unit

    fun prepare(context: Context)

    /*
    Load for display afterwards
     */
    fun load(context: Context, vararg extra: Any): Observable<T>

    /*
    Display the ad
     */
    fun display(activity: Activity, vararg extra: Any): Boolean
}
