/*
 * Base screen that shows one Parcelable item loaded through a view model. On creation it reads an
 * optional id and item from the launching intent, draws any item found there at once, then
 * subscribes to the view model and asks for data by id. Each successful result replaces the stored
 * item and calls updateUI again.
 */
package com.ralvovio.demo.ui;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.lifecycle.ViewModelProviders;

import com.ralvovio.presentation.vm.DataViewModel;
import com.ralvovio.presentation.vm.Resource;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class DataActivity<T extends Parcelable, M extends DataViewModel<T, Resource<T>>>
        extends ParentActivity {

    private M model;
    private T data;
    private String dataId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreated(Bundle savedInstanceState) {
        super.onCreated(savedInstanceState);

        if (getIntent() != null) {
            if (getIntent().hasExtra("id")) {
                setDataId(getIntent().getStringExtra("id"));
            }
            if (getIntent().hasExtra("data")) {
                setData(getIntent().getParcelableExtra("data"));
                // An item passed in the intent is drawn before the request returns.
                updateUI();
            }
        }

        getDataViewModel().observerData(this, resource -> {
            // Other resource kinds are ignored, so updateUI only runs with successful data.
            if (resource instanceof Resource.Success) {
                setData(((Resource.Success<T>) resource).getData());
                updateUI();
            }
        });
        // Runs even without an id extra, in which case loadData gets null.
        requestData();
    }

    protected T getData() {
        return data;
    }

    protected void setData(T data) {
        this.data = data;
    }

    protected String getDataId() {
        return dataId;
    }

    protected void setDataId(String dataId) {
        this.dataId = dataId;
    }

    protected void requestData() {
        getDataViewModel().loadData(getDataId());
    }

    protected M getDataViewModel() {
        if (model == null) {
            // The view model class is taken from this class's generic type arguments
            Type type = getClass().getGenericSuperclass();
            // For a subclass such as one extending DataActivity<Item, ItemViewModel>, these are
            // the two concrete arguments; this holds only when the runtime class extends
            // DataActivity directly.
            Type[] types = ((ParameterizedType) type).getActualTypeArguments();
            Class clazz = null;
            Class<?> typeClass;
            for (Type t : types) {
                typeClass = (Class<?>) t;
                // The last argument whose class name contains "ViewModel" is used; if none
                // matches, clazz stays null.
                if (typeClass.getName().contains("ViewModel"))
                    clazz = typeClass;
            }
            // The provider scopes the model to this activity, and it is kept in model for later
            // calls.
            model = (M) ViewModelProviders.of(this).get(clazz);
        }
        return model;
    }

    protected abstract void updateUI();
}
