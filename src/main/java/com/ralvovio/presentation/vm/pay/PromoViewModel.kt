/*
 * Checks a promo code for a plan, rejecting empty input locally, and otherwise posts the store's
 * Promo result.
 */
package com.ralvovio.presentation.vm.pay

import android.app.Application
import com.ralvovio.presentation.R
import com.ralvovio.presentation.bean.Promo
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource

class PromoViewModel(application: Application) : BaseViewModel<Promo, Resource<Promo>>(application) {

    fun check(code: String?, planId: String?) {
        // A null or empty code posts a Failure with the input-empty message and sends no request;
        // a null planId is still passed on.
        if (code.isNullOrEmpty()) {
            showMessage(R.string.error_input_empty)
        } else {
            request(netDataStore.promo(code, planId))
        }
    }
}
