/*
 * Base view model that runs an Observable on an io scheduler, delivers its events on the main
 * thread and forwards them both to an optional IView and to a LiveData of Resource values.
 * Subclasses build the Observable from netDataStore and pass it to request; values become
 * Resource.Success and errors Resource.Failure, and observers attach through observerData.
 */
package com.ralvovio.presentation.remote

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.ralvovio.common.AppKeeper
import com.ralvovio.presentation.exception.HttpResponseException
import com.ralvovio.presentation.view.IView
import com.ralvovio.presentation.vm.Resource

import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

open class RemoteViewModel<T, R : Resource<T>>(application: Application): AndroidViewModel(application)
{
    var view : IView? = null
    protected val data = MutableLiveData<R>()

    protected open fun request(req: Observable<T>)
    {
        // subscribeOn acts on the source wherever it sits in the chain, so work starts on io while
        // results arrive on the main thread.
        req.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(subscribe())
    }

    protected val netDataStore: IRemoteDataStore
        get() = RemoteRetrofitNetImpl

    fun observerData(owner: LifecycleOwner, observer: Observer<R>)
    {
        data.observe(owner, observer)
    }

    private fun subscribe(): Subscriber<T> = object: Subscriber<T>()
    {
        // Called when subscribe is invoked, before any emission, so onRequest precedes results.
        override fun onStart()
        {
            super.onStart()
            view?.onRequest()
        }

        override fun onCompleted()
        {
            view?.onComplete()
        }

        override fun onError(e: Throwable)
        {
            if (e is RemoteException)
            {
                System.exit(0)
            }
            postFailure(e)
            view?.onFailure(e.message)
        }

        override fun onNext(t: T)
        {
            postSuccess(t)
        }
    }

    protected open fun postSuccess(t: T)
    {
        // postValue may be called off the main thread; the cast to R is unchecked under erasure.
        data.postValue(Resource.Success(t) as R)
    }

    protected open fun postFailure(e: Throwable)
    {
        data.postValue(Resource.Failure<T>(e) as R)
    }

    @Suppress("INACCESSIBLE_TYPE")
    protected fun showMessage(resId: Int)
    {
        val msg = AppKeeper.getInstance().getString(resId)
        showMessage(msg)
    }

    protected fun showMessage(msg: String)
    {
        // Sends a plain message down the failure path with code -1.
        data.postValue(Resource.Failure<T>(
                HttpResponseException(-1, msg)) as R)
    }
}
