/*
 * Adds headers to each request passing through the OkHttp chain and inspects each response. POST
 * bodies are rebuilt first: a URL containing the raw-json marker gets its form fields serialized
 * into a JSON object body, and any other URL gets a new form body without empty fields. Device,
 * version, package and timestamp headers follow, plus a signature header hashed from those signing
 * pairs and a cached secret. The response body is read once, logged, checked for a non-zero code
 * and handed back as a new body.
 */
package com.ralvovio.presentation.remote

import android.os.SystemClock
import android.text.TextUtils

import com.alibaba.fastjson.JSON
import com.ralvovio.common.AppKeeper
import com.ralvovio.common.utils.DeviceHelper
import com.ralvovio.common.utils.FieldUtils
import com.ralvovio.common.utils.Logs
import com.ralvovio.presentation.BuildConfig
import com.ralvovio.presentation.utils.SecretManager
import com.ralvovio.presentation.utils.UserControl
import com.ralvovio.utils.secret.MD5
import com.ralvovio.utils.secret.Utils

import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from create(); init decodes the five header
 * names before intercept uses them.
 */
class RemoteInterceptor private constructor(): Interceptor
{
    // Header names are stored encoded and replaced in init by SecretManager.decryptNew output; the
    // decoded names serve both as header names and as keys in the signed pairs.
    private var KEY_AK = "273C"
    private var KEY_PV = "3621"
    private var KEY_PG = "3630"
    private var KEY_TS = "3224"
    private var KEY_SEC = "3534"

    init
    {
        KEY_AK = SecretManager.decryptNew(KEY_AK)
        KEY_PV = SecretManager.decryptNew(KEY_PV)
        KEY_PG = SecretManager.decryptNew(KEY_PG)
        KEY_TS = SecretManager.decryptNew(KEY_TS)
        KEY_SEC = SecretManager.decryptNew(KEY_SEC)
    }

    override fun intercept(chain: Interceptor.Chain): Response
    {
        val response: Response
        val request = chain.request()
        val builder = request.newBuilder()
        val url: String = request.url().toString()
        val logMsg = StringBuilder()
        logMsg.append("------------ start ------------")
        logMsg.append("\nurl-----------\n").append(url)
        val method = request.method()
        // Only POST bodies are rewritten; other methods keep their body and just gain headers.
        if (method == "POST")
        {
            val newBody: RequestBody?
            if (url.contains(TYPE_RAW_JSON))
            {
                var strParams = ""
                val body = request.body()
                // Raw-json requests must carry a FormBody, or this cast throws ClassCastException.
                body as FormBody
                // With no fields strParams stays empty, so an empty string is posted under the
                // JSON media type.
                if (body.size() > 0)
                {
                    fun jsonFormat(): String
                    {
                        body.apply {
                            // A lone field whose name contains [] is posted verbatim as an already
                            // serialized array, e.g. ids[] with value [1,2] sends [1,2].
                            if (size() == 1 && this.name(0).contains(TYPE_ARRAY_FORMAT))
                                return this.value(0)!!
                            val params = StringBuilder()
                            for (i in 0 until size())
                            {
                                // Fields with null or empty values are left out of the object.
                                if (!TextUtils.isEmpty(value(i)))
                                {
                                    val key: String = name(i)
                                    val value: String = value(i)!!
                                    // Keys and values are both written as JSON strings, so a=1
                                    // becomes "a":"1", quoted even when numeric.
                                    params.append(String.format("%s:%s,", JSON.toJSONString(key), JSON.toJSONString(value)))
                                }
                            }
                            strParams = params.toString()
                            if (strParams.isNotEmpty())
                            {
                                // Drops the trailing comma; if every value was empty the result is
                                // {}.
                                strParams = strParams.substring(0, strParams.length - 1)
                            }
                            strParams = String.format("{%s}", strParams)
                            return strParams
                        }
                    }

                    strParams = jsonFormat()
                    logMsg.append("\nparams-----------").append("\n").append(strParams)
                }

                builder.addHeader("Content-Type", "application/json;charset:utf-8")
                newBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), strParams)
            }
            else
            {
                // Copies only fields FieldUtils does not report as empty; a body that is not a
                // FormBody is replaced by an empty form body.
                val newBuilder = FormBody.Builder()
                if (request.body() is FormBody)
                {
                    val oldBody = request.body() as FormBody
                    for (i in 0 until oldBody.size())
                    {
                        if (!FieldUtils.isEmpty(oldBody.value(i)))
                        {
                            newBuilder.add(oldBody.name(i), oldBody.value(i))
                        }
                    }
                }
                newBody = newBuilder.build()

                logMsg.append("\n-----------")
                for (i in 0 until newBody.size())
                {
                    logMsg.append("\n").append(newBody.name(i)).append(" : ").append(newBody.value(i))
                }
            }
            newBody?.let { builder.post(it) }
        }
        // An exception in any header step is printed and swallowed, and the request goes on with
        // the headers added before it.
        try
        {
            builder.apply()
            {
                addHeader("deviceId", UserControl.getInstance().getDeviceId())
                addHeader("deviceType", "1")
                addHeader("versionCode", DeviceHelper.getVersionCode().toString())

                val context = AppKeeper.getInstance().context
                val packageName: String = context.applicationInfo.packageName
                // Seconds since boot, not wall-clock time: 125400 ms elapsed gives 125.
                val timestamp: String = (SystemClock.elapsedRealtime() / 1000).toString()
                // These four values must match the pairs passed to secretValue below, in the order
                // AK, PG, PV, TS.
                addHeader(KEY_AK, "YOUR_ACCESS_KEY")
                addHeader(KEY_PG, packageName)
                addHeader(KEY_PV, "1")
                addHeader(KEY_TS, timestamp)
                // signature over the header values, salted with the app secret
                addHeader(KEY_SEC,
                    secretValue(arrayOf("$KEY_AK=YOUR_ACCESS_KEY", "$KEY_PG=${packageName}", "$KEY_PV=1", "$KEY_TS=${timestamp}")))
            }
        }
        catch (ex: Exception)
        {
            ex.printStackTrace()
        }
        builder.url(url)
        response = chain.proceed(builder.build())
        val body = response.body()
        // string() consumes the body, which can be read once, so a rebuilt body is returned; a
        // null body makes !! throw.
        var json = body!!.string()
        logMsg.append("\n-----------\n")
        // Pretty-printing is only for the log; a parse failure is printed and the body is left
        // alone.
        if (json.startsWith("{"))
        {
            try
            {
                logMsg.append(JSONObject(json).toString(2))
            }
            catch (je: JSONException)
            {
                je.printStackTrace()
            }

        }
        else if (json.startsWith("["))
        {
            try
            {
                logMsg.append(JSONArray(json).toString(2))
            }
            catch (je: JSONException)
            {
                je.printStackTrace()
            }

        }
        else
        {
            logMsg.append(json)
        }
        logMsg.append("\n------------Over------------")
        Logs._d("pluto", logMsg.toString())
        if (json.startsWith("{"))
        {
            try
            {
                logMsg.append(JSONObject(json).toString(2))
            }
            catch (je: JSONException)
            {
                je.printStackTrace()
            }

        }
        else if (json.startsWith("["))
        {
            try
            {
                logMsg.append(JSONArray(json).toString(2))
            }
            catch (je: JSONException)
            {
                je.printStackTrace()
            }

        }
        else
        {
            logMsg.append(json)
        }
        logMsg.append("\n------------Over------------")
        Logs._d("ooo", logMsg.toString())

        // A JSON object with both msg and code and a code other than 0 throws out of intercept,
        // e.g. {"code":"401","msg":"x"} gives RemoteException(401 via FieldUtils.parseInt, x).
        if (json.startsWith("{"))
        {
            val obj = JSON.parseObject(json) ?: throw NullPointerException("")
            if (obj.containsKey(KEY_MSG) && obj.containsKey(KEY_CODE))
            {
                val code = obj.getString(KEY_CODE)
                val message = obj.getString(KEY_MSG)
                if (code != "0") throw RemoteException(FieldUtils.parseInt(code), message)
            }
        }
        else if(json.startsWith("["))
        {
            Logs.d("")
        }
        else
        {
            // A body that is neither an object nor an array is replaced by {'message':''}.
            json = createMessageData("")
        }

        // The response is rebuilt with json as its body and the original content type.
        return response.newBuilder().body(ResponseBody.create(response.body()!!.contentType(), json)).build()
    }

    companion object
    {
        private const val KEY_CODE = "code"
        private const val KEY_MSG = "msg"
        private const val KEY_DATA = "data"
        private const val TYPE_RAW_JSON = "__raw_json"
        private const val TYPE_ARRAY_FORMAT = "[]"
        private const val TYPE_TOKEN_REQUIRE = "__need_token"

        // Cache for getSecret, shared by all instances through the companion.
        private var secret: String? = null
        fun create(): RemoteInterceptor
        {
            return RemoteInterceptor()
        }

        // Computed on first use and then reused: MD5 of BuildConfig.APP_SECRET followed by the MD5
        // of the value from Utils.getSignatureSHA1.
        private fun getSecret(): String
        {
            if (secret.isNullOrEmpty())
            {
                val context = AppKeeper.getInstance().context
                val secretSource = Utils.getSignatureSHA1(context)
                val secretEncode = MD5.encode(secretSource)
                val str = MD5.encode(BuildConfig.APP_SECRET + secretEncode)
                secret = str
            }
            return secret!!
        }

        // Joins the pairs with commas and appends the secret before hashing, e.g. [a=1, b=2]
        // hashes a=1,b=2 followed by the secret.
        private fun secretValue(keys: Array<String>): String
        {
            return MD5.encode(keys.joinToString(",") + getSecret())
        }

        private fun createMessageData(message: String): String
        {
            return String.format("{'message':'%s'}", message)
        }

        private fun createValueData(value: String): String
        {
            return String.format("{'value':'%s'}", value)
        }
    }
}
