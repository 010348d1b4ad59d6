package com.ralvovio.presentation

import android.app.Application
import android.webkit.CookieManager
import com.ralvovio.common.AppKeeper
import com.ralvovio.common.data.MkvPreferenceDataStore
import com.ralvovio.presentation.exception.HttpAuthException
import com.ralvovio.presentation.exception.HttpAuthExpireException
import com.ralvovio.presentation.exception.HttpResponseException
import com.ralvovio.presentation.remote.RemoteException
import com.ralvovio.presentation.remote.RemoteInterceptor
import com.ralvovio.presentation.store.HttpInterceptor
import com.ralvovio.presentation.store.OkHttpClientProvider
import com.ralvovio.utils.secret.SecretHelper
import com.sun.net.httpserver.HttpServer
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * The result-code rules of HttpInterceptor (panel) and RemoteInterceptor (remote config), against
 * a server that answers with the body named in the query.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class InterceptorRulesTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val echo = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            val q = ex.requestURI.rawQuery
            val b = if (q == null) ex.requestBody.readBytes() else URLDecoder.decode(q, "UTF-8").toByteArray()
            ex.sendResponseHeaders(200, b.size.toLong())
            ex.responseBody.use { it.write(b) }
        }
    }

    @Before
    fun setUp() {
        AppKeeper.init(app)
        SecretHelper.init(app)
        MkvPreferenceDataStore.init(app)
        echo.start()
    }

    @After
    fun tearDown() = echo.stop(0)

    private fun get(path: String, body: String, interceptor: Interceptor = HttpInterceptor.create()): String =
        OkHttpClient.Builder().addInterceptor(interceptor).build().newCall(Request.Builder()
            .url("http://127.0.0.1:${echo.address.port}/$path?" + URLEncoder.encode(body, "UTF-8")).build())
            .execute().body()!!.string()

    private fun post(path: String, body: RequestBody, interceptor: Interceptor = HttpInterceptor.create()): String =
        OkHttpClient.Builder().addInterceptor(interceptor).build().newCall(Request.Builder()
            .url("http://127.0.0.1:${echo.address.port}/$path").post(body).build()).execute().body()!!.string()

    private inline fun <reified E : Throwable> failure(path: String, body: String, interceptor: Interceptor = HttpInterceptor.create()): E {
        try {
            get(path, body, interceptor)
        } catch (e: Throwable) {
            assertEquals(E::class.java, e.javaClass)
            return e as E
        }
        fail("$path $body passed")
        throw AssertionError()
    }

    @Test
    fun successCodesPassBodiesThrough() {
        for (b in listOf("""{"ret":1}""", """{"code":0}""", """{"errcode":0,"code":1}""",
                """{"msg":"no code"}""", "[1]"))
            assertEquals(b, get("user/shop", b))
        assertEquals("""{"message":"plain"}""", get("user/shop", "plain"))
        assertEquals("""{"txt":"plain"}""", get("user/payment__maybe_text", "plain"))
        // a signed-in reply carries its Set-Cookie values
        assertTrue(get("auth/login", """{"ret":1}""").contains("\"cookie\":[]"))
        assertEquals("""{"code":3}""", get("client/api/v1/version", """{"code":3}""", RemoteInterceptor.create()))
    }

    @Test
    fun authExpiredAndOtherFailures() {
        val auth = failure<HttpAuthException>("authorization", """{"code":403,"msg":"denied"}""")
        assertEquals(403 to "denied", auth.code to auth.message)
        val expired = failure<HttpAuthExpireException>("getuserinfo", """{"ret":-1,"msg":"not logged in"}""")
        assertEquals(500 to app.getString(R.string.error_login_expire), expired.code to expired.message)
        failure<HttpResponseException>("user/buy", """{"code":1,"ret":1}""")
        failure<HttpResponseException>("user/shop", "<html><body>error</body></html>")
        assertEquals(7, failure<RemoteException>("client/api/v1/config", """{"code":7,"msg":"closed"}""", RemoteInterceptor.create()).code)
    }

    @Test
    fun quotesAndLineBreaksStayJsonStrings() {
        assertEquals("""{"message":"say \"hi\"\nbye"}""", get("user/shop", "say \"hi\"\nbye"))
        assertEquals("""{"txt":"say \"hi\""}""", get("user/payment__maybe_text", "say \"hi\""))
        val form = FormBody.Builder().add("email", "a\"b@example.com").add("note", "x\\y").build()
        assertEquals("""{"email":"a\"b@example.com","note":"x\\y"}""",
            post("client/api/v1/feedback__raw_json", form, RemoteInterceptor.create()))
    }

    @Test
    fun multipartToUrlWithQueryAddsUserIdAsParameter() {
        val part = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", "x").build()
        assertTrue(post("user/upload?plain", part).startsWith("""{"message":"plain&userid="""))
    }

    @Test
    fun bareWebViewCookieIsSkipped() {
        val url = "http://127.0.0.1:${echo.address.port}/"
        CookieManager.getInstance().setCookie(url, "theme")
        CookieManager.getInstance().setCookie(url, "sid=1")
        val client = OkHttpClient.Builder().cookieJar(OkHttpClientProvider.WebViewCookieHandler()).build()
        assertEquals("ok", client.newCall(Request.Builder().url("${url}?ok").build()).execute().body()!!.string())
    }
}
