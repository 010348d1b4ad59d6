/*
 * Builds a single Room database file named _lines on first use and hands out its Line DAO. A
 * version change drops the table instead of migrating it, which loses saved lines, and queries may
 * run on the main thread.
 */
package com.ralvovio.connect

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.ralvovio.common.AppKeeper

@Database(entities = [Line::class], version = 3, exportSchema = false)
abstract class LineDatabase : RoomDatabase() {

    abstract fun lineDao(): Line.Dao

    companion object {
        private val instance by lazy {
            val context = AppKeeper.getInstance().context
            return@lazy Room.databaseBuilder(context, LineDatabase::class.java, "_lines")
                .fallbackToDestructiveMigration()
                .allowMainThreadQueries()
                .build()
        }
        val lineDao: Line.Dao get() = instance.lineDao()
    }
}
