/*
 * Rewrites each outgoing request according to marker substrings in its URL, and turns each
 * response body into JSON the converter can parse. POST bodies become either a JSON object or
 * filtered form data. Device headers are always added, and session headers are added for marked
 * requests while the user is logged in. The markers are stripped before the request proceeds. The
 * response is read once, logged and checked for a ret, code or errcode envelope that throws on
 * failure, then rebuilt with a possibly rewritten body.
 */
package com.ralvovio.presentation.store;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.ralvovio.common.AppKeeper;
import com.ralvovio.common.utils.DeviceHelper;
import com.ralvovio.common.utils.FieldUtils;
import com.ralvovio.common.utils.Logs;
import com.ralvovio.presentation.R;
import com.ralvovio.presentation.exception.HttpAuthException;
import com.ralvovio.presentation.exception.HttpAuthExpireException;
import com.ralvovio.presentation.exception.HttpResponseException;
import com.ralvovio.presentation.utils.UserControl;

import java.io.IOException;
import java.util.Objects;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpInterceptor implements Interceptor {

    private static final String KEY_RET = "ret";
    private static final String KEY_CODE = "code";
    private static final String KEY_ERRCODE = "errcode";
    private static final String KEY_MSG = "msg";
    private static final String KEY_ERRMSG = "errmsg";

    /**
     * URL markers: __raw_json sends the form fields as a JSON body, __need_token adds session
     * headers, and __maybe_text wraps a non-JSON reply; "[]" in the only field name marks a
     * prebuilt JSON body.
     */
    private static final String TYPE_RAW_JSON = "__raw_json";
    private static final String TYPE_TOKEN_REQUIRE = "__need_token";
    private static final String TYPE_ARRAY_FORMAT = "[]";
    private static final String TYPE_MAYBE_TEXT = "__maybe_text";


    public static HttpInterceptor create() {
        return new HttpInterceptor();
    }

    private HttpInterceptor() {

    }

    @Override
    public Response intercept(Chain chain) throws IOException {

        Request request = chain.request();
        Request.Builder builder = request.newBuilder();
        String url = request.url().toString();

        StringBuilder logMsg = new StringBuilder();

        logMsg.append("------------ start ------------");
        logMsg.append("\nurl-----------\n");
        logMsg.append(url);

        String referer = "";

        if (request.method().equals("POST")) {
            RequestBody body = null;

            if (request.body() instanceof MultipartBody) {
                // Because url is passed to builder.url below, the sent URL gains the userid parameter.
                // A multipart body is left as it is, since body stays null.
                url += (request.url().query() == null ? "?" : "&") + "userid=" + UserControl.getInstance().getUserId();
            } else {
                // The URL still holds its markers at this point, because they are removed only
                // further down. A raw-JSON request must carry a FormBody, as the cast below
                // requires.
                if (url.contains(TYPE_RAW_JSON)) {
                    String json = "";
                    FormBody formBody = (FormBody) request.body();

                    if (formBody.size() > 0) {
                        // A single field whose name contains "[]" has its value sent verbatim as
                        // the body.
                        if (formBody.size() == 1 && formBody.name(0).contains(TYPE_ARRAY_FORMAT)) {
                            json = formBody.value(0);
                        } else {
                            StringBuilder sb = new StringBuilder();
                            // Builds one JSON object of string members and skips empty values:
                            // price=10 and amount=1 give "price":"10","amount":"1",. The trailing
                            // comma is cut before the braces are added, and with every value empty
                            // the result is {}.
                            for (int j = 0; j < formBody.size(); j++) {
                                if(!TextUtils.isEmpty(formBody.value(j))){
                                    final String name = formBody.name(j);
                                    final String value = formBody.value(j);
                                    sb.append(String.format("%s:%s,", JSON.toJSONString(name), JSON.toJSONString(value)));
                                    if(name.equals("Referer")){
                                        referer = value;
                                    }
                                }
                            }

                            String content = sb.toString();
                            content = content.length() > 0 ? content.substring(0, content.length() - 1) : content;

                            json = String.format("{%s}", content);
                        }

                        logMsg.append("\n" + "params-----------");
                        logMsg.append("\n" + json);
                    }

                    // With no fields at all, json is still empty here, so an empty body is sent
                    // with the JSON type.
                    builder.addHeader("Content-Type", "application/json;charset:utf-8");

                    body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
                } else {
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    // A body that is not a FormBody, such as a POST without fields, is replaced by
                    // an empty form body.
                    if (request.body() instanceof FormBody) {
                        FormBody source = (FormBody) request.body();
                        for (int i = 0; i < source.size(); i++) {
                            if (!FieldUtils.isEmpty(source.value(i))) {
                                formBuilder.add(source.name(i), source.value(i));
                            }
                            // A Referer field stays in the form and is also copied into the
                            // referer header below.
                            if(source.name(i).equals("Referer")){
                                referer = source.value(i);
                            }
                        }
                    }
                    body = formBuilder.build();

                    logMsg.append("\n" + "params-----------");
                    FormBody formBody = (FormBody) body;
                    for (int i = 0; i < formBody.size(); i++) {
                        logMsg.append("\n" + formBody.name(i) + " : " + formBody.value(i));
                    }
                }
            }

            if (body != null) builder.post(body);
        }

        // If any of these lookups fails, the remaining device headers are skipped, but the request
        // still goes out.
        try{
            builder.addHeader("deviceId", UserControl.getInstance().getDeviceId());
            builder.addHeader("deviceType", "1");
            builder.addHeader("versionCode", String.valueOf(DeviceHelper.getVersionCode()));
        }catch (Exception e){
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(referer)) {
            builder.addHeader("referer", referer);
        }

        // The url checked here still holds its markers, and the session headers are added only
        // while the user is logged in.
        if (url.contains(TYPE_TOKEN_REQUIRE) && UserControl.getInstance().isLogin()) {
            builder.addHeader("Cookie", UserControl.getInstance().getCookieValue());
            builder.addHeader("userId",UserControl.getInstance().getUserId());
        }

        boolean isMaybeText = false;

        // Markers must be gone before builder.url so the server never sees them. For example,
        // /user/shop?format=json__need_token becomes /user/shop?format=json, and the payment
        // purchase path loses all three markers.
        if (url.contains(TYPE_RAW_JSON)) {
            url = url.replace(TYPE_RAW_JSON, "");
        }

        if (url.contains(TYPE_TOKEN_REQUIRE)) {
            url = url.replace(TYPE_TOKEN_REQUIRE, "");
        }

        if (url.contains(TYPE_MAYBE_TEXT)) {
            isMaybeText = true;
            url = url.replace(TYPE_MAYBE_TEXT, "");
        }

        builder.url(url);

        // This check runs on the stripped URL and matches auth/login and authorization. It decides
        // both the exception type and the cookie injection below.
        boolean isAuthRequest = url.contains("login") || url.contains("authorization");

        Response response = chain.proceed(builder.build());

        // string() consumes the body, which is why a new ResponseBody is built from message at the
        // end.
        String message = response.body().string();

        logMsg.append("\n" + "response-----------\n");

        // JSON is pretty-printed with an indent of two; if parsing fails, only a stack trace is
        // printed and the log holds no response text.
        if (message.startsWith("{")) {
            try {
                JSONObject jsonObject = new JSONObject(message);
                logMsg.append(jsonObject.toString(2));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (message.startsWith("[")) {
            try {
                JSONArray jsonArray = new JSONArray(message);
                logMsg.append(jsonArray.toString(2));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            logMsg.append(message);
        }

        logMsg.append("\n" + "------------请求网络Over------------");

        Logs._d("pluto",logMsg.toString());

        if (message.startsWith("{")) {
            com.alibaba.fastjson.JSONObject object = JSON.parseObject(message);
            Objects.requireNonNull(object,"");

            // Only object replies with at least one of these keys are treated as envelopes; any
            // other object passes through unchanged.
            if (object.containsKey(KEY_RET) || object.containsKey(KEY_CODE)
                    || object.containsKey(KEY_ERRCODE)) {
                boolean isSuccess;

                String msg = FieldUtils.noEmpty(object.getString(KEY_MSG),
                        object.getString(KEY_ERRMSG),"");
                String code = "";

                // errcode takes precedence over code, and code over ret. errcode and code succeed
                // on "0" or "200", while ret succeeds on "1" or "200", so {"ret":0} fails but
                // {"code":0} succeeds.
                if (object.containsKey(KEY_ERRCODE)) {
                    code = object.getString(KEY_ERRCODE);
                    isSuccess = code.equals(HttpErrorCodeManager.CODE_SUCCESS_RESULT)
                            || code.equals(HttpErrorCodeManager.CODE_SUCCESS_OK);
                } else if (object.containsKey(KEY_CODE)){
                    code = object.getString(KEY_CODE);
                    isSuccess = code.equals(HttpErrorCodeManager.CODE_SUCCESS_RESULT)
                            || code.equals(HttpErrorCodeManager.CODE_SUCCESS_OK);
                }else if (object.containsKey(KEY_RET)) {
                    code = object.getString(KEY_RET);
                    isSuccess = HttpErrorCodeManager.isSuccess(code);
                }else{
                    isSuccess = false;
                }

                // A failure throws out of the interceptor, so the caller gets an exception instead
                // of a parsed body. A failed getuserinfo call is reported as an expired login with
                // code 500 and a localized message.
                if (!isSuccess) {
                    if (isAuthRequest) {
                        throw new HttpAuthException(FieldUtils.parseInt(code), msg);
                    } else {
                        if (url.contains("getuserinfo")) {
                            throw new HttpAuthExpireException(500, AppKeeper.getInstance().getString(R.string.error_login_expire));
                        } else {
                            throw new HttpResponseException(FieldUtils.parseInt(code), msg);
                        }
                    }
                } else {
                    if (isAuthRequest) {
                        // The Set-Cookie header values are added to the JSON as a "cookie" array,
                        // so the parsed auth result carries them.
                        object.put("cookie", response.headers("set-cookie"));
                        message = object.toJSONString();
                    }
                    //signUp接口成功后也将cookie注入
                    if(url.contains("register")) {
                        object.put("cookie", response.headers("set-cookie"));
                        message = object.toJSONString();
                    }
                }
            }

        } else if (message.startsWith("[")) {
            // Array replies skip the envelope check and are returned unchanged.
            Logs.d("");
        } else {
            // Non-JSON text is turned into a JSON object: with __maybe_text, ok becomes
            // {"txt":"ok"}, otherwise {"message":"ok"}. An HTML page fails with code -1.
            if (isMaybeText) {
                message = String.format("{\"txt\":%s}", JSON.toJSONString(message));
            } else {
                if (message.contains("</html>")) {
                    throw new HttpResponseException(-1, "");
                }
                message = createMessageData(message);
            }
        }
        // The original content type is reused for the rebuilt body.
        return response.newBuilder()
                .body(ResponseBody.create(response.body().contentType(), message)).build();
    }

    /**
     * JSON.toJSONString quotes and escapes the text, so quotes or line breaks inside it still
     * yield valid JSON.
     */
    private static String createMessageData(String message) {
        return String.format("{\"message\":%s}", JSON.toJSONString(message));
    }
}
