package com.ralvovio.common.widget.plus;

/**
 * A frame that shows the loading, error, empty or loaded state of its content.
 */
public interface IPlusFrame {
    void notifyLoading(LoadingType type);

    void notifyError();

    void notifySuccess();

    void notifyEmpty();
}
