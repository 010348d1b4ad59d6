/*
 * IPageListable implementation whose two callbacks both ignore their arguments, so changes of
 * loading type or state have no effect.
 */
package com.ralvovio.demo.widget.plus;

import com.ralvovio.presentation.vm.IPageListable;

public class PlusFramePageList implements IPageListable {

    @Override
    public void onLoadingTypeChanged(int loadType) {

    }

    @Override
    public void onLoadingStateChanged(int state) {

    }
}
