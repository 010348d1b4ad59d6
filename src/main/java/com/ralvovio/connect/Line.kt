/*
 * Defines the Room entity for saved proxy lines in the _line table, together with its data access
 * interface. Type codes tag each row's protocol, and measurement fields sit beside the stored
 * columns but are never persisted.
 */
package com.ralvovio.connect

import androidx.room.Delete
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query

@Entity(tableName = "_line")
class Line {

    companion object {
        const val TYPE_SS = 1
        const val TYPE_SSR = 2
        const val TYPE_V2RAY = 3
        const val TYPE_VLESS = 5
        const val TYPE_TROJAN = 6

        /**
         * Each loginless code is this base plus the matching protocol code; for example,
         * TYPE_LOGINLESS_VLESS is 10 + 5 = 15.
         */
        const val _TYPE_LOGINLESS = 10
        // Written out: a sum of constants here crashes kapt's stub generation (Kotlin 2.2).
        const val TYPE_LOGINLESS_SS = 11
        const val TYPE_LOGINLESS_SSR = 12
        const val TYPE_LOGINLESS_V2RAY = 13
        const val TYPE_LOGINLESS_VLESS = 15
        const val TYPE_LOGINLESS_TROJAN = 16

        enum class State {
            None,
            Request,
            Running,
            Finish
        }
    }

    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var type = 0
    var name = ""
    var host = ""
    var port = 443
    var password = ""
    var encrypt: String? = null
    var extra: String? = null
    @Ignore
    var speed = -1L
    @Ignore
    var ping = -1L
    @Ignore
    var pingState = State.None
    @Ignore
    var speedState = State.None

    /**
     * Equality and hashCode use only type, name, host and port, so two rows that differ only in id
     * or password count as the same line.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Line

        if (type != other.type) return false
        if (name != other.name) return false
        if (host != other.host) return false
        if (port != other.port) return false

        return true
    }

    override fun hashCode(): Int {
        var result = type
        result = 31 * result + name.hashCode()
        result = 31 * result + host.hashCode()
        result = 31 * result + port
        return result
    }

    @androidx.room.Dao
    interface Dao {
        /**
         * REPLACE overwrites any row that has the same id, and the returned Long is the row id.
         */
        @Insert(onConflict = OnConflictStrategy.REPLACE)
        fun insert(line: Line): Long

        @Delete
        fun delete(line: Line)

        @Query("SELECT * FROM _line WHERE id = :id LIMIT 1")
        operator fun get(id: Long): Line

        @Query("DELETE FROM _line")
        fun clear()

        @Query("SELECT * FROM _line")
        fun getAll(): List<Line>
    }
}
