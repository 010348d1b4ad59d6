/*
 * Shows a bottom sheet that prices one plan and offers the payment types, leaving the actual
 * payment and purchase steps to subclasses through empty open hooks. It takes four view models
 * from the parent activity, and each observer hides the loading indicator before it acts: a promo
 * or balance success redraws the price lines, while payment and purchase results go to the hooks.
 * Choosing a pay type in the list stores it and calls requestPayment, and the confirm button calls
 * requestPurchasePlan. Callers must pass a plan through update, or the prices show zero.
 * Dismissing the dialog destroys all four view models.
 */
package com.ralvovio.demo.ui

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import com.ralvovio.common.widget.dialog.BottomSheetDialog
import com.ralvovio.common.widget.recyclerview.LinearLayoutManagerWrapper
import com.ralvovio.common.widget.recyclerview.decoration.LinearItemDecoration
import com.ralvovio.demo.utils.PaymentManager
import com.ralvovio.demo.widget.UiStyleFormat
import com.ralvovio.presentation.bean.PayType
import com.ralvovio.presentation.bean.Payment
import com.ralvovio.presentation.bean.Plan
import com.ralvovio.presentation.bean.Promo
import com.ralvovio.presentation.utils.UserControl
import com.ralvovio.presentation.vm.Resource
import com.ralvovio.presentation.vm.pay.PayRequestViewModel
import com.ralvovio.presentation.vm.pay.PromoViewModel
import com.ralvovio.presentation.vm.pay.PurchaseViewModel
import com.ralvovio.presentation.vm.user.UserInfoViewModel
import com.ralvovio.ui.R

open class BasePurchaseDialog(cont: Context): BottomSheetDialog(cont) {

    /**
     * The cast throws ClassCastException when the dialog is created with any context that is not a
     * ParentActivity.
     */
    protected var parentActivity: ParentActivity = cont as ParentActivity

    var callback: Callback? = null
    protected var plan: Plan? = null
    /**
     * A null or empty code means requestPromo sends no promo check.
     */
    protected var promoCode: String? = ""
    /**
     * Only a PromoViewModel success sets this, and a non-null value is what makes updateUi show
     * the discount row.
     */
    private var promo: Promo? = null
    protected var payType: PayType? = null
    /**
     * updateUi rebuilds this each time as the plan price minus any promo discount, so subclasses
     * should read it after a redraw.
     */
    protected var amount: Double = 0.0
    /**
     * Stays 0.0 until the user info request succeeds, and falls back to 0.0 when UserControl
     * reports no balance.
     */
    protected var balance: Double = 0.0
    protected var adapter: PayTypeAdapter? = null

    private lateinit var promoViewModel: PromoViewModel
    protected lateinit var payRequestViewModel: PayRequestViewModel
    protected lateinit var purchaseViewModel: PurchaseViewModel
    private lateinit var userInfoViewModel: UserInfoViewModel

    // AppCompatDialog marks findViewById @Nullable; the views looked up here are all in the layout.
    override fun <T : View> findViewById(id: Int): T = super.findViewById<T>(id)!!

    init {
        // contentView() is open and runs during base construction, so an override must not read
        // fields that the subclass has not initialised yet.
        setContentView(contentView())
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        adapter = PayTypeAdapter(parentActivity) .apply {
            callback = (object : PayTypeAdapter.Callback {
                override fun onPay(payType: PayType) {
                    // The chosen type is stored before requestPayment runs, so an override can
                    // read payType.
                    this@BasePurchaseDialog.payType = payType
                    requestPayment()
                }
            })
        }
        findViewById<RecyclerView>(R.id.recycler).apply {
            layoutManager = LinearLayoutManagerWrapper(parentActivity)
            adapter = this@BasePurchaseDialog.adapter
            addItemDecoration(
                LinearItemDecoration(parentActivity.resources.getDimensionPixelSize(R.dimen.sizeMarginSmall2))
            )
        }
        adapter?.insertRange(PaymentManager.payTypes(), false)

        findViewById<ImageView>(R.id.btnClose).setOnClickListener { dismiss() }
        findViewById<Button>(R.id.btnConfirm).setOnClickListener { requestPurchasePlan() }

        // The providers are keyed to parentActivity, so another dialog on the same activity gets
        // the same view model instances.
        promoViewModel = ViewModelProviders.of(parentActivity).get(PromoViewModel::class.java)
        promoViewModel.observerData(parentActivity) { resource ->
            parentActivity.hideLoading()
            when (resource) {
                is Resource.Success -> {
                    promo = resource.data
                    updateUi()
                }
                else -> {}
            }
        }
        payRequestViewModel = ViewModelProviders.of(parentActivity).get(PayRequestViewModel::class.java)
        payRequestViewModel.observerData(parentActivity) { resource ->
            parentActivity.hideLoading()
            when (resource) {
                is Resource.Success -> {
                    onPayRequested(resource.data)
                }
                is Resource.Failure -> {
                    // Falls back to "Error" when the failure carries no message.
                    parentActivity.showMessage(resource.throwable.message ?: "Error")
                }
                else -> {}
            }
        }
        purchaseViewModel = ViewModelProviders.of(parentActivity).get(PurchaseViewModel::class.java)
        purchaseViewModel.observerData(parentActivity) { resource ->
            parentActivity.hideLoading()
            when (resource) {
                is Resource.Success -> {
                    onPaySuccess()
                }
                is Resource.Failure -> {
                    parentActivity.showMessage(R.string.pay_status_error)
                }
                else -> {}
            }
        }
        userInfoViewModel = ViewModelProviders.of(parentActivity).get(UserInfoViewModel::class.java)
        userInfoViewModel.observerData(parentActivity) { resource ->
            parentActivity.hideLoading()
            when (resource) {
                is Resource.Success -> {
                    // The balance is read from the UserControl singleton, not from the resource's
                    // data.
                    balance = UserControl.getInstance().getBalance()?.toDouble()?: 0.0
                    updateUi()
                    // The redraw comes before the hook, so onBalanceRequested sees the current
                    // amount and balance.
                    onBalanceRequested()
                }
                else -> {}
            }
        }

        // Any subclass that overrides onDestroy must call super, or the view models are never
        // destroyed.
        setOnDismissListener {
            onDestroy()
        }
        // Posting defers the request to the view's message queue, so it runs only after the whole
        // constructor chain, including subclass init, has finished.
        findViewById<Button>(R.id.btnConfirm).post {
            requestBalance()
        }
    }

    /**
     * An overriding layout must still contain every view id that this class looks up.
     */
    protected open fun contentView(): Int = R.layout.dialog_order_purchase

    open fun onResume() {
        requestPurchasePlan()
    }

    protected open fun onDestroy() {
        promoViewModel.destroy()
        payRequestViewModel.destroy()
        purchaseViewModel.destroy()
        userInfoViewModel.destroy()
    }

    /**
     * Worked example: with a price of 100 and a promoValue of 20, off is 100 * 20 / 100 = 20, the
     * promo line reads minus the formatted 20, and the amount shows 80.
     */
    protected open fun updateUi() {
        findViewById<TextView>(R.id.textName).text = plan?.name
        findViewById<TextView>(R.id.textPrice).text = UiStyleFormat.formatPrice(plan?.price ?: 0.0)

        amount = plan?.price ?: 0.0
        if (promo == null) {
            findViewById<TextView>(R.id.text3).visibility = View.GONE
            findViewById<TextView>(R.id.textPromo).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.text3).visibility = View.VISIBLE
            findViewById<TextView>(R.id.textPromo).apply {
                visibility = View.VISIBLE
                promo?.apply {
                    val off = (plan?.price ?: 0.0) * promoValue() / 100
                    text = "-${UiStyleFormat.formatPrice(off)}"
                    amount -= off
                }
            }
        }
        findViewById<TextView>(R.id.textAmount).text = UiStyleFormat.formatPrice(amount)
    }

    /**
     * The promo check runs asynchronously, so this first redraw uses whatever promo is currently
     * held, and a successful check redraws again.
     */
    fun update(plan: Plan?, promo: String? = "") {
        this.plan = plan
        this.promoCode = promo

        requestPromo()
        updateUi()
    }

    private fun requestPromo() {
        promoCode?.takeIf { it.isNotEmpty() }?.also {
            // The plan id is passed even when it is null, for example before any plan has been
            // set.
            promoViewModel.check(it, plan?.id)
        }
    }

    protected fun requestBalance() {
        userInfoViewModel.info(false)
    }

    /**
     * Receives the Payment from a successful PayRequestViewModel result; the base class does
     * nothing with it.
     */
    protected open fun onPayRequested(payment: Payment) {

    }

    protected open fun onBalanceRequested() {

    }

    /**
     * Called by the confirm button and by onResume.
     */
    protected open fun requestPurchasePlan() {

    }

    /**
     * Called right after the user picks a pay type, with payType already set.
     */
    protected open fun requestPayment() {

    }

    /**
     * Shows the success message first, then notifies the callback, if one is set.
     */
    protected open fun onPaySuccess() {
        parentActivity.showMessage(R.string.shop_plan_purchase_success)
        callback?.onPaySuccess()
    }

    interface Callback {
        fun onPaySuccess()
    }
}
