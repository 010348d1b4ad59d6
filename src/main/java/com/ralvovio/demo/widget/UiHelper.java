/*
 * Gives one activity toasts and a full-screen loading dialog. Both toast overloads hop to the main
 * thread and cancel the previous toast held in mCurrentToast before showing a new one. The dialog
 * is built once by getLoadingDialog and then reused by show and dismiss. Observable.just evaluates
 * its argument immediately, so getLoadingDialog runs on the calling thread, and only the show and
 * dismiss steps move to the main thread.
 */
package com.ralvovio.demo.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.ralvovio.common.utils.DeviceHelper;
import com.ralvovio.ui.R;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class UiHelper {

    private Activity context;
    private Toast mCurrentToast;
    private ImageView mImageLoading;
    private View mLoadingPageView;
    private View mLoadingView;
    private View mLoadingPostView;
    private volatile AlertDialog mLoadingDialog;

    public UiHelper(Activity context) {
        this.context = context;
    }

    public void showToast(String text) {
        // Cancels the previous toast so only one is visible at a time.
        Observable.just(text).observeOn(AndroidSchedulers.mainThread()).subscribe((s) -> {
            if (this.mCurrentToast != null) {
                this.mCurrentToast.cancel();
            }
            this.mCurrentToast = Toast.makeText(this.context, s, Toast.LENGTH_SHORT);
            this.mCurrentToast.show();
        });
    }

    /**
     * Same flow as the text overload, but Toast resolves the string from a resource id.
     */
    public void showToast(int resId) {
        Observable.just(resId).observeOn(AndroidSchedulers.mainThread()).subscribe(integer -> {
            if (this.mCurrentToast != null) {
                this.mCurrentToast.cancel();
            }
            this.mCurrentToast = Toast.makeText(this.context, integer, Toast.LENGTH_SHORT);
            this.mCurrentToast.show();
        });
    }

    /**
     * The filter skips an already visible dialog, so repeated calls do not stack shows. The post
     * view is made visible before every show.
     */
    public synchronized void showLoadingDialog() {
        Observable.just(getLoadingDialog()).observeOn(AndroidSchedulers.mainThread())
                .filter(dialog -> !dialog.isShowing())
                .map(dialog -> {
                    mLoadingPostView.setVisibility(View.VISIBLE);
                    return dialog;
                })
                .subscribe(Dialog::show, Throwable::printStackTrace);
    }

    /**
     * Dismisses through the same cached dialog, creating it first if it has never been built.
     */
    public synchronized void dismissLoadingDialog() {
        Observable.just(getLoadingDialog()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(Dialog::dismiss, Throwable::printStackTrace);
    }

    /**
     * Locks on both this and AlertDialog.class. The null checks ensure the layout is inflated and
     * the dialog created only on the first call, and every later call returns that instance.
     */
    private synchronized AlertDialog getLoadingDialog() {
        synchronized (AlertDialog.class) {
            if (mLoadingDialog == null) {
                synchronized (AlertDialog.class) {
                    if (mLoadingDialog == null) {
                        View view = View.inflate(context, R.layout.plus_page_loading, null);
                        mLoadingView = view.findViewById(R.id.loading_view);
                        mLoadingPageView = view.findViewById(R.id.loadingPage);
                        mLoadingPostView = view.findViewById(R.id.loadingPost);

                        mLoadingDialog = new AlertDialog.Builder(context, R.style.APP_Dialog_Loading)
                                .setView(view).create();
                        // Touching outside the dialog does not cancel it.
                        mLoadingDialog.setCanceledOnTouchOutside(false);
                        // Each time the dialog shows, the loading view is resized to the full
                        // screen width and height reported by DeviceHelper.
                        mLoadingDialog.setOnShowListener(dialog -> {
                            ViewGroup.LayoutParams layoutParams = mLoadingView.getLayoutParams();
                            layoutParams.width = DeviceHelper.getScreenWidth();
                            layoutParams.height = DeviceHelper.getScreenHeight();
                            mLoadingView.setLayoutParams(layoutParams);
                        });
                    }
                }
            }
        }
        return mLoadingDialog;
    }

}
