/*
 * Base fragment that gives the same IView callbacks and toast and loading helpers as
 * ParentActivity. Login operations are forwarded to the host activity cast to ParentActivity. If
 * that fails, the boolean checks return false and the action methods print the stack trace and do
 * nothing. Toasts and the loading dialog go through a UiHelper built on first use from the host
 * activity.
 */
package com.ralvovio.demo.ui

import com.ralvovio.common.widget.BaseFragment
import com.ralvovio.demo.utils.ILoginChecker
import com.ralvovio.demo.widget.UiHelper
import com.ralvovio.presentation.bean.User
import com.ralvovio.presentation.view.IView

import rx.functions.Action1

open class ParentFragment : BaseFragment(), ILoginChecker, IView {
    private var mUiHelper: UiHelper? = null

    open fun onBackPressed(): Boolean {

        return false
    }


    override fun onDestroy() {
        super.onDestroy()
    }

    override fun isSession(): Boolean {
        try {
            // A null activity, or one that is not a ParentActivity, makes the cast throw; the
            // exception is caught and false is returned.
            return (activity as ParentActivity).isSession()
        } catch (e: Exception) {
            return false
        }
    }

    override fun isUserLogin(): Boolean {
        try {
            return(activity as ParentActivity).isUserLogin()
        } catch (e: Exception) {
        }
        return false
    }

    override fun doOnUserLogin(action: Action1<User>) {
        try {
            (activity as ParentActivity).doOnUserLogin(action)
        } catch (e: Exception) {
            // The login action is not run when forwarding fails.
            e.printStackTrace()
        }
    }

    override fun doOnUserLogin(action: Action1<User>, onError: Action1<Throwable>) {
        try {
            (activity as ParentActivity).doOnUserLogin(action, onError)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onLogin() {
        try {
            (activity as ParentActivity).onLogin()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    protected fun showToast(string: String) {
        uiHelper.showToast(string)
    }

    protected fun showToast(strRes: Int) {
        uiHelper.showToast(strRes)
    }

    fun showLoading() {
        uiHelper.showLoadingDialog()
    }

    fun hideLoading() {
        uiHelper.dismissLoadingDialog()
    }

    fun showMessage(message: String) {
        showToast(message)
    }

    fun showMessage(resId: Int) {
        showToast(resId)
    }

    override fun onRequest() {
        showLoading()

    }

    override fun onComplete() {
        hideLoading()
    }

    override fun onFailure(msg: String?) {
        hideLoading()
        if (msg != null) {
            showMessage(msg)
        }
    }

    private val uiHelper: UiHelper
        get() {
            if (mUiHelper == null) {
                // activity!! throws if the fragment is not attached when the helper is first
                // needed; the helper then keeps that activity for later calls.
                mUiHelper = UiHelper(activity!!)
            }
            return mUiHelper!!
        }

}
