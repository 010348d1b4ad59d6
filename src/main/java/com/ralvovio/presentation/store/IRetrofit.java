/*
 * Declares the HTTP endpoints as Retrofit methods that return RxJava Observables. HttpInterceptor
 * reads and strips the marker substrings in the paths: __need_token adds session headers when the
 * user is logged in, __raw_json posts the form fields as one JSON object, and __maybe_text wraps a
 * plain-text reply as {"txt":...}. Paths without a leading slash resolve against the base URL's
 * path, and those with one resolve against the host root.
 */
package com.ralvovio.presentation.store;

import com.alibaba.fastjson.JSONObject;
import com.ralvovio.presentation.bean.Promo;
import com.ralvovio.presentation.bean.Response;
import com.ralvovio.presentation.bean.Result;
import com.ralvovio.presentation.bean.User;
import com.ralvovio.presentation.entity.NoticeEntity;
import com.ralvovio.presentation.entity.NotificationEntity;
import com.ralvovio.presentation.entity.OrderListEntity;
import com.ralvovio.presentation.entity.PaymentEntity;
import com.ralvovio.presentation.entity.PlanListEntity;
import com.ralvovio.presentation.entity.ReplyListEntity;
import com.ralvovio.presentation.entity.ShareUrlEntity;
import com.ralvovio.presentation.entity.TicketListEntity;
import com.ralvovio.presentation.entity.UserEntity;
import com.ralvovio.presentation.entity.VersionEntity;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface IRetrofit {

    /**
     * HttpInterceptor matches this URL on "getuserinfo", so any envelope failure surfaces as an
     * expired login.
     */
    @GET("getuserinfo__need_token")
    Observable<UserEntity> userInfo();

    /**
     * Credentials go in the query string. The path counts as an auth request, so its Set-Cookie
     * values are injected into the User JSON.
     */
    @GET("authorization")
    Observable<User> auth(@Query("email") String email, @Query("passwd") String pwd);

    /**
     * The marker sits inside the query value and is cut out, which leaves format=json.
     */
    @GET("/user/shop?format=json__need_token")
    Observable<PlanListEntity> plans();

    @GET("/shop?format=json")
    Observable<PlanListEntity> plansLoginless();

    @FormUrlEncoded
    @POST("user/password__need_token")
    Observable<Response> updatePwd(@Field("oldpwd") String oldPwd,
                                   @Field("pwd") String pwd,
                                   @Field("repwd") String repwd);

    @FormUrlEncoded
    @POST("password/reset")
    Observable<Response> resetPwd(@Field("email") String email);

    @GET("/user/bought?format=json&size=1000__need_token")
    Observable<OrderListEntity> orderList();

    /**
     * The reply is left as a raw JSONObject.
     */
    @GET("/user/money__need_token")
    Observable<JSONObject> money();

    /**
     * notification and notice call the same endpoint and parse the reply into different entity
     * types.
     */
    @GET("/notice")
    Observable<NotificationEntity> notification();

    @GET("/notice")
    Observable<NoticeEntity> notice();

    @FormUrlEncoded
    @POST("/user/coupon_check__need_token")
    Observable<Promo> promo(@Field("coupon") String coupon, @Field("shop") String shop, @Field("check_yue") String check_yue);

    /**
     * HttpInterceptor also sends the Referer field as a referer header.
     */
    @FormUrlEncoded
    @POST("auth/send")
    Observable<Response> code(@Field("email") String email, @Field("Referer") String referer);

    @FormUrlEncoded
    @POST("/user/buy__need_token")
    Observable<Response> purchase(
            @Field("coupon") String coupon,
            @Field("shop") String shop,
            @Field("autorenew") String autorenew,
            @Field("disableothers") String disableothers
    );



    /**
     * The boolean mobile field is sent as the text true or false, and empty values are dropped
     * from the form before sending.
     */
    @FormUrlEncoded
    @POST("/user/payorder__need_token")
    Observable<Response> checkout(
            @Field("price") String price,
            @Field("amount") String amount,
            @Field("type") String payType,
            @Field("shopid") String shopId,
            @Field("autorenew") String autoRenew,
            @Field("shopauto") String shopAuto,
            @Field("disableothers") String disableOthers,
            @Field("coupon_code") String code,
            @Field("shopcoupon") String shopCoupon,
            @Field("payment") String payment,
            @Field("traffic") String traffic,
            @Field("client") String client,
            @Field("mobile") boolean mobile);


    /**
     * All three markers apply here: the fields are posted as one JSON object of strings, and a
     * plain-text reply becomes {"txt":...} for PaymentEntity.
     */
    @FormUrlEncoded
    @POST("/user/payment/purchase__need_token__raw_json__maybe_text")
    Observable<PaymentEntity> payRequest(
            @Field("price") String price,
            @Field("amount") String amount,
            @Field("type") String payType
    );

    /**
     * Same endpoint with the full order details; mobile arrives in the JSON body as the string
     * "true" or "false".
     */
    @FormUrlEncoded
    @POST("/user/payment/purchase__need_token__raw_json__maybe_text")
    Observable<PaymentEntity> payRequestStaff(
            @Field("price") String price,
            @Field("amount") String amount,
            @Field("type") String payType,
            @Field("shopid") String shopId,
            @Field("autorenew") String autoRenew,
            @Field("shopauto") String shopAuto,
            @Field("disableothers") String disableOthers,
            @Field("coupon_code") String code,
            @Field("shopcoupon") String shopCoupon,
            @Field("payment") String payment,
            @Field("client") String client,
            @Field("mobile") boolean mobile);

    @FormUrlEncoded
    @POST("/payment/status__need_token")
    Observable<JSONObject> payQuery(@Field("pid") String pid);


    /**
     * Retrofit omits fields passed as null. The path contains "register", so a successful reply
     * gets the Set-Cookie values injected, as with login.
     */
    @FormUrlEncoded
    @POST("auth/register")
    Observable<User> register(@Field("email") String email,
                                    @Field("name") String name,
                                    @Field("passwd") String pwd,
                                    @Field("repasswd") String repwd,
                                    @Field("imtype") String imtype,
                                    @Field("wechat") String wechat,
                                    @Field("code") String code,
                                    @Field("emailcode") String emailcode,
                                    @Field("recaptcha") String recaptcha,
                                    @Field("geetest_challenge") String geetest_challenge,
                                    @Field("geetest_validate") String geetest_validate,
                                    @Field("geetest_seccode") String geetest_seccode);

    /**
     * HttpInterceptor matches this path on "login", so a failed envelope raises HttpAuthException
     * with the server code.
     */
    @FormUrlEncoded
    @POST("auth/login")
    Observable<User> login(@Field("email") String email,
                                 @Field("passwd") String passwd,
                                 @Field("code") String code,
                                 @Field("recaptcha") String recaptcha,
                                 @Field("geetest_challenge") String geetest_challenge,
                                 @Field("geetest_validate") String geetest_validate,
                                 @Field("geetest_seccode") String geetest_seccode
    );

    @FormUrlEncoded
    @POST("/user/checkin__need_token")
    Observable<Result> checkIn(@Field("recaptcha") String recaptcha,
                                     @Field("geetest_challenge") String geetest_challenge,
                                     @Field("geetest_validate") String geetest_validate,
                                     @Field("geetest_seccode") String geetest_seccode);

    /**
     * This is a POST with no fields, so HttpInterceptor sends it with an empty form body.
     */
    @POST("/getVersion")
    Observable<VersionEntity> version();


    @POST("/getShareUrl")
    Observable<ShareUrlEntity> shareUrl();



    @FormUrlEncoded
    @POST("/user/ticket__need_token")
    Observable<Response> ticketCreate(@Field("title") String title,
                                      @Field("content") String content);


    @GET("/user/ticket?format=json&size=1000__need_token")
    Observable<TicketListEntity> tickets();

    /**
     * Retrofit puts the id into the path before HttpInterceptor strips the marker.
     */
    @GET("/user/ticket/{id}/view?format=json&size=1000__need_token")
    Observable<ReplyListEntity> ticketReplies(@Path("id") String ticketId
    );

    /**
     * HttpInterceptor rewrites only POST bodies, so this PUT form is sent as built, while the
     * marker still adds the session headers.
     */
    @FormUrlEncoded
    @PUT("/user/ticket/{id}__need_token")
    Observable<Response> ticketUpdate(@Path("id") String ticketId,
                                      @Field("title") String title,
                                      @Field("content") String content,
                                      @Field("status") int closed
    );

}
