/*
 * Adapts IPageLoading events onto an IPlusFrame. Loading maps to notifyLoading with
 * LoadingType.Get, and error, success and empty map to their matching notify calls. With a null
 * frame every method does nothing. Build instances through newInstance or the package-private
 * constructor.
 */
package com.ralvovio.demo.widget.plus;

import com.ralvovio.common.widget.plus.IPlusFrame;
import com.ralvovio.common.widget.plus.LoadingType;
import com.ralvovio.presentation.vm.IPageLoading;

public class PlusRecyclerPageLoading implements IPageLoading {

    private IPlusFrame recycler;

    public static PlusRecyclerPageLoading newInstance(IPlusFrame recycler) {
        return new PlusRecyclerPageLoading(recycler);
    }

    PlusRecyclerPageLoading(IPlusFrame recycler) {
        this.recycler = recycler;
    }

    @Override
    public void onLoading() {
        if (recycler != null)
            recycler.notifyLoading(LoadingType.Get);
    }

    @Override
    public void onLoadingError() {
        if (recycler != null)
            recycler.notifyError();
    }

    @Override
    public void onLoadingSuccess() {
        if (recycler != null)
            recycler.notifySuccess();
    }

    @Override
    public void onLoadingEmpty() {
        if (recycler != null)
            recycler.notifyEmpty();
    }

}
