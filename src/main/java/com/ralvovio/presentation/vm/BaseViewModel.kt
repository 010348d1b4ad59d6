/*
 * Runs an Rx request on the IO scheduler and wraps each result as a Resource posted to a LiveData.
 * Subclasses pass an Observable from the network store to request. The subscriber reports start,
 * completion and failure to the optional view. It posts a Success for each value, and turns each
 * error into a Failure, a retry, a logout or a sign-in request. observerData attaches an observer
 * and remembers its owner, and destroy clears the value and detaches that owner's observers.
 */
package com.ralvovio.presentation.vm

import android.app.Application
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.hwangjr.rxbus.RxBus
import com.ralvovio.common.AppKeeper
import com.ralvovio.presentation.exception.HttpAuthException
import com.ralvovio.presentation.exception.HttpAuthExpireException
import com.ralvovio.presentation.exception.HttpResponseException
import com.ralvovio.presentation.remote.RemoteConfigManager
import com.ralvovio.presentation.store.HttpRetrofitNetImpl
import com.ralvovio.presentation.store.IDataStore
import com.ralvovio.presentation.utils.UserControl
import com.ralvovio.presentation.utils.UserSignHelper
import com.ralvovio.presentation.view.IView
import java.net.ConnectException
import java.net.SocketTimeoutException
import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action0
import rx.schedulers.Schedulers

/**
 * VM 实现基方法处理
 * data LiveData
 */
abstract class BaseViewModel<T, R : Resource<T>>(application: Application) : AndroidViewModel(application) {

    /**
     * When null, Resources are still posted but the request, completion and failure callbacks are
     * skipped.
     */
    var view: IView? = null
    private var owner: LifecycleOwner? = null
    /**
     * Nullable so destroy can clear it; it holds only the latest Resource.
     */
    protected val data = MutableLiveData<R?>()
    /**
     * Kept so the timeout handler can repeat the same Observable; only the latest request is
     * remembered.
     */
    private var req: Observable<T>? = null

    protected val netDataStore: IDataStore
        get() = HttpRetrofitNetImpl

    protected open fun request(req: Observable<T>) {
        this.req = req
        // The source is subscribed on an IO thread, while onNext, onError and onCompleted are
        // delivered on the main thread.
        req.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(subscribe())
    }

    fun observerData(owner: LifecycleOwner, observer: Observer<R?>) {
        this.data.observe(owner, observer)
        // Only the last owner is kept, so destroy detaches that owner's observers alone.
        this.owner = owner
    }

    fun destroy() {
        // Does nothing if observerData was never called; setting the value must happen on the main
        // thread, and active observers receive null before they are removed.
        owner?.let {
            data.value = null
            data.removeObservers(it)
        }
    }

    /**
     * Built anew for each request, including each repeat started from the timeout action.
     */
    private fun subscribe(): Subscriber<T> {
        return object : Subscriber<T>() {
            override fun onStart() {
                super.onStart()
                // onStart runs on the thread that calls subscribe, before any item arrives.
                view?.onRequest()
            }

            override fun onCompleted() {
                view?.onComplete()
            }

            override fun onError(e: Throwable) {
                e.apply {
                    if (this is SocketTimeoutException || this is ConnectException) {
                        try {
                            // The action repeats the stored request; a true result returns at
                            // once, so no Failure is posted and view.onFailure is not called.
                            if (RemoteConfigManager.checkTimeout(Action0 { req?.let { request(it) } })) {
                                return
                            }
                        } catch (ex: Exception) {
                            // A failed timeout check falls through to the Failure below.
                            ex.printStackTrace()
                        }
                        // A declined or failed retry posts the Failure, then view.onFailure.
                        postFailure(this)
                    } else if (this is HttpAuthException) {
                        // 请求 token 错误
                        UserControl.getInstance().logoutError()
                    } else if (this is HttpAuthExpireException) {
                        // 登录失效需重新登录
                        UserSignHelper.getInstance().apply {
                            // When sign-in needs no captcha (config value 1, CaptchaViewModel.None),
                            // the app asks for sign-in over RxBus instead of posting a Failure.
                            if (isEnabled && RemoteConfigManager.getCaptchaLogin() == 1) {
                                UserControl.getInstance().clearWebCookie()
                                RxBus.get().post("sign_in_request", "")
                            } else {
                                postFailure(e)
                            }
                        }
                    } else {
                        postFailure(this)
                    }
                    // Reached by every branch except the early return, including the logout and
                    // sign-in paths that post no Failure.
                    view?.onFailure(message)
                }
            }

            override fun onNext(t: T) {
                // postValue keeps only the latest value if several arrive before the main thread
                // dispatches them.
                postSuccess(t)
            }
        }
    }

    protected open fun postSuccess(t: T) {
        data.postValue(Resource.Success(t) as R)
    }

    protected open fun postFailure(e: Throwable) {
        data.postValue(Resource.Failure<T>(e) as R)
    }

    /**
     * Resolves the text through the application-wide keeper, then reports it like a failed
     * request.
     */
    protected fun showMessage(@StringRes resId: Int) {
        AppKeeper.getInstance().getString(resId).apply { showMessage(this) }
    }

    protected fun showMessage(msg: String) {
        // Wraps the message in HttpResponseException with code -1, so observers read it the same
        // way as server errors; no view callback is called.
        data.postValue(Resource.Failure<T>(HttpResponseException(-1, msg)) as R)
    }
}
