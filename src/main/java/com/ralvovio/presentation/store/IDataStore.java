/*
 * Declares the app's data operations, on top of IBaseDataStore, as RxJava Observables. They emit
 * bean types, such as lists of Plan and Order, instead of the entity wrappers that IRetrofit
 * returns.
 */
package com.ralvovio.presentation.store;

import com.ralvovio.presentation.bean.Notification;
import com.ralvovio.presentation.bean.Order;
import com.ralvovio.presentation.bean.PayRequestEditor;
import com.ralvovio.presentation.bean.Payment;
import com.ralvovio.presentation.bean.Plan;
import com.ralvovio.presentation.bean.Promo;
import com.ralvovio.presentation.bean.PurchaseEditor;
import com.ralvovio.presentation.bean.Response;
import com.ralvovio.presentation.bean.UserEditor;
import com.ralvovio.presentation.bean.Version;

import java.util.List;

import rx.Observable;

public interface IDataStore extends IBaseDataStore{

    Observable<Notification> notification();

    Observable<List<Plan>> plans();

    Observable<Response> code(String email);

    Observable<Response> purchase(PurchaseEditor editor);

    Observable<Response> payOrder(PayRequestEditor editor);

    Observable<Payment> payRequest(PayRequestEditor editor);

    Observable<Promo> promo(String coupon, String shop);

    Observable<List<Order>> orders();

    /**
     * balance emits a String and payQuery a Boolean, while the matching IRetrofit calls yield a
     * JSONObject, so an implementation has to extract these values from it.
     */
    Observable<String> balance();

    Observable<Response> info();

    Observable<Response> login(UserEditor editor);

    Observable<Response> register(final UserEditor editor);

    Observable<Response> resetPwd(UserEditor editor);

    Observable<Boolean> payQuery(String pid);

    Observable<Version> version();

    Observable<String> shareUrl();
}
