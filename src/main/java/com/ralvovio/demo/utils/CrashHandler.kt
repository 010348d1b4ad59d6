/*
 * Replaces the process's default uncaught exception handler, and init must run first to set the
 * lateinit context and save the previous handler. On a crash it shows a toast, gathers app version
 * and Build fields into mMessage, and writes them with the stack trace to a log under AppKeeper's
 * cache path. handleException always returns false, so the crash then goes to the saved handler if
 * there is one. Otherwise the app waits a second, relaunches its launch activity with a cleared
 * task and kills its own process.
 */
package com.ralvovio.demo.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.text.TextUtils
import android.widget.Toast

import com.ralvovio.common.AppKeeper

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

class CrashHandler : Thread.UncaughtExceptionHandler {

    lateinit var mContext: Context
    var mDefaultHandler: Thread.UncaughtExceptionHandler? = null
    /**
     * Filled by collectErrorMessages and read by saveErrorMessages, so collection must come first.
     * It is never cleared, so entries last across crashes and a repeated key overwrites its
     * earlier value.
     */
    private val mMessage = HashMap<String, String?>()

    companion object {
        var sInstance: CrashHandler? = null

        // Creates the single instance lazily; the second null check inside the lock keeps two
        // racing threads from each creating one.
        val instance: CrashHandler?
            get() {
                if (sInstance == null) {
                    synchronized(CrashHandler::class.java) {
                        if (sInstance == null) {
                            sInstance = CrashHandler()
                        }
                    }
                }
                return sInstance
            }
    }

    override fun uncaughtException(t: Thread?, e: Throwable?) {
        // A null throwable skips the toast and the log and also gives false, so the branch depends
        // only on whether a previous handler was saved.
        if (!handleException(e) && mDefaultHandler != null) {
            mDefaultHandler?.uncaughtException(t, e)
        } else {
            try {
                // Gives the toast thread time to show its message before the process is killed.
                Thread.sleep(1000)
            } catch (e1: InterruptedException) {
                e1.printStackTrace()
            }

            val packageManager = mContext.packageManager
            val intent = packageManager?.getLaunchIntentForPackage(mContext.packageName)
            intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            mContext.startActivity(intent)
            Process.killProcess(Process.myPid())
        }
    }

    /**
     * Call this before any crash occurs, because mContext is lateinit. The previous default
     * handler, if any, is kept so crashes can be passed on to it.
     */
    fun init(context: Context) {
        this.mContext = context
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    private fun handleException(throwable: Throwable?): Boolean {
        if (throwable == null) {
            return false
        }
        object : Thread() {
            override fun run() {
                // Toast needs a Looper on its calling thread, so this new thread prepares one;
                // loop() then blocks and keeps the thread alive until the process ends.
                Looper.prepare()
                Toast.makeText(mContext, "Some error happened, restart app now!", Toast.LENGTH_SHORT).show()
                Looper.loop()
            }
        }.start()
        collectErrorMessages()
        saveErrorMessages(throwable)
        return false
    }

    private fun collectErrorMessages() {
        val packageManager = mContext.packageManager
        try {
            //get the versionName and versionCode
            val packageInfo = packageManager?.getPackageInfo(mContext.packageName, PackageManager.GET_ACTIVITIES)
            packageInfo?.let {
                // An empty or missing versionName is stored as the text "null".
                val versionName = if (TextUtils.isEmpty(packageInfo.versionName)) "null" else packageInfo.versionName
                val versionCode = packageInfo.versionCode.toString()
                mMessage.put("versionName", versionName)
                mMessage.put("versionCode", versionCode)
            }

            //collect the device info from the Build fields
            val fields = Build::class.java.fields
            if (fields.isNotEmpty()) {
                for (field in fields) {
                    field.isAccessible = true
                    try {
                        mMessage.put(field.name, field.get(null).toString())
                    } catch (e: Exception) { // a field that cannot be read (not static, or null) is skipped
                        e.printStackTrace()
                    }

                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

    }

    private fun saveErrorMessages(throwable: Throwable) {
        val sb = StringBuilder()
        for ((key, value) in mMessage) {
            sb.append(key).append("=").append(value).append("\n")
        }

        val writer = StringWriter()
        val printWriter = PrintWriter(writer)
        throwable.printStackTrace(printWriter)
        val cause: Throwable? = throwable.cause
        cause?.printStackTrace(printWriter)
        printWriter.close()
        sb.append(writer.toString())

        // The name holds both the formatted time and the millisecond timestamp, so two crashes
        // within the same second still get distinct files.
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())
        val timestamp = System.currentTimeMillis()
        val crashFileName = "crash-$date-$timestamp.log"

        // Nothing is written unless external storage is mounted.
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            val cachePath = AppKeeper.getInstance().cachePath
            val filePath = File(cachePath)
            if (!filePath.exists()) {
                filePath.mkdirs()
            }

            var fos: FileOutputStream? = null
            try {
                // The path joins cachePath and the file name with no separator added, so cachePath
                // must end with one for the file to land inside that directory.
                fos = FileOutputStream("$cachePath$crashFileName")
                fos.write(sb.toString().toByteArray())
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    fos?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }
}
