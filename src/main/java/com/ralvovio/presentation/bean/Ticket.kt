/*
 * Support ticket model that can be passed through Android Parcels. writeToParcel and the Parcel
 * constructor handle fields in the same order: id, title, level, content, createDate, status.
 * CREATOR rebuilds instances through that constructor, and isClosed is derived from status.
 */
package com.ralvovio.presentation.bean

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

@Suppress("unused")
class Ticket : Parcelable {
    
    var id: String? = null 
    var title: String? = null
    var content: String? = null 
    var level: Int? = null
    var replies: List<Reply>? = null
    var status = State.Open

    var createDate: Date? = null
    
    constructor()

    val isClosed: Boolean
        get() = status == State.Closed

    @Suppress("UNCHECKED_CAST")
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        title = parcel.readString()
        level = parcel.readValue(Int::class.java.classLoader) as? Int
        content = parcel.readString()
        createDate = parcel.readSerializable() as? Date
        status = parcel.readSerializable() as State
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(title)
        // writeValue lets a null level survive, and it is read back with readValue.
        parcel.writeValue(level)
        parcel.writeString(content)
        parcel.writeSerializable(createDate)
        parcel.writeSerializable(status)
    }

    override fun describeContents(): Int {
        return 0
    }

    enum class State {
        Open, Replied, Closed
    }

    companion object CREATOR : Parcelable.Creator<Ticket> {
        override fun createFromParcel(parcel: Parcel): Ticket {
            return Ticket(parcel)
        }

        override fun newArray(size: Int): Array<Ticket?> {
            return arrayOfNulls(size)
        }
    }
}
