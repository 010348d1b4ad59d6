/*
 * Order screen for a Plan passed in the launching intent's extras under "data". It shows the
 * plan's name, its content lines and its price. A promo code is checked through PromoViewModel,
 * and an accepted code adds a discount row and lowers the total. Both the promo check and the
 * purchase first go through doOnUserLogin. Pressing purchase opens a staff or a regular purchase
 * dialog, chosen by the remote-config target. When payment succeeds, the dialog is dismissed and
 * the activity finishes.
 */
package com.ralvovio.demo.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvovio.common.widget.recyclerview.decoration.LinearItemDecoration
import com.ralvovio.demo.widget.UiStyleFormat
import com.ralvovio.presentation.bean.Config
import com.ralvovio.presentation.bean.Plan
import com.ralvovio.presentation.bean.Promo
import com.ralvovio.presentation.bean.User
import com.ralvovio.presentation.remote.RemoteConfigManager
import com.ralvovio.presentation.vm.Resource
import com.ralvovio.presentation.vm.pay.PromoViewModel
import com.ralvovio.presentation.vm.user.UserInfoViewModel
import com.ralvovio.ui.R
import rx.functions.Action1

class OrderActivity : ParentActivity() {
    /**
     * Read from the extras in onCreated. If it is null, the order price fields are never filled
     * in.
     */
    internal var plan: Plan? = null
    /**
     * Set only by a successful promo check with non-null data, and never cleared afterwards. A
     * later successful check replaces it.
     */
    private var promo: Promo? = null
    /**
     * Recreated on each purchase press. onRestart forwards a resume to it while it is showing.
     */
    internal var purchaseDialog: BasePurchaseDialog? = null
    private lateinit var promoViewModel: PromoViewModel
    private lateinit var userInfoViewModel: UserInfoViewModel
    private val contentAdapter: ContentAdapter = ContentAdapter(context)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order)
    }

    override fun onCreated(savedInstanceState: Bundle?) {
        super.onCreated(savedInstanceState)
        val bundle = intent.extras
        plan = bundle?.getParcelable("data")
        findViewById<TextView>(R.id.textName).text = plan?.name

        findViewById<RecyclerView>(R.id.recyclerContent).layoutManager = LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.recyclerContent).adapter = contentAdapter
        val contentMargin = context.resources.getDimensionPixelSize(R.dimen.size_5)
        findViewById<RecyclerView>(R.id.recyclerContent).addItemDecoration(LinearItemDecoration(contentMargin))
        // Each ";"-separated part of contentExtra becomes one row, so "A;B" gives two rows.
        contentAdapter.insertRange(plan?.content?.contentExtra?.split(";"), false)
        // First render runs before any promo exists, so the discount row starts hidden.
        updateOrder()
        findViewById<Button>(R.id.btnPurchase).setOnClickListener {
            requestOrder()
        }
        findViewById<ImageView>(R.id.btnPromo).setOnClickListener {
            requestPromo()
        }

        promoViewModel = ViewModelProviders.of(this).get(PromoViewModel::class.java)
        promoViewModel.observerData(this, object : Observer<Resource<Promo>?> {
            override fun onChanged(t: Resource<Promo>?) {
                // Ends the loading indicator started in requestPromo, whatever the result.
                hideLoading()
                if (t is Resource.Success) {
                    // A Success with null data keeps the previous promo and leaves the display
                    // unchanged.
                    t.data?.let {
                        promo = t.data
                        updateOrder()
                    }
                } else if (t is Resource.Failure) {
                    // Falls back to an empty message when the throwable has none.
                    showMessage(t.throwable.message ?: "")
                }
            }
        })

        userInfoViewModel = ViewModelProviders.of(this).get(UserInfoViewModel::class.java)
    }

    /**
     * Resumes the purchase dialog only while it is showing, for example after returning from
     * another screen during payment.
     */
    override fun onRestart() {
        super.onRestart()
        if (purchaseDialog?.isShowing == true) {
            purchaseDialog?.onResume()
        }
    }

    /**
     * Fills the order name, the formatted price and the amount. With no promo, the amount is the
     * price text formatted again. With a promo, discount = price × promoValue / 100, and the
     * amount is price minus discount. For example, a price of 200 with a promoValue of 15 gives a
     * discount of 30 and an amount of 170.
     */
    private fun updateOrder() {
        plan?.apply {
            findViewById<TextView>(R.id.textOrderName).text = name
            findViewById<TextView>(R.id.textOrderPrice).text = UiStyleFormat.formatPrice(price)
            findViewById<TextView>(R.id.textAmount).text = UiStyleFormat.formatPrice(findViewById<TextView>(R.id.textOrderPrice).text.toString())
            promo?.let {
                val discount = price * (it.promoValue()) / 100
                findViewById<TextView>(R.id.textDiscount).text = "-" + UiStyleFormat.formatPrice(discount)
                findViewById<TextView>(R.id.textAmount).text = UiStyleFormat.formatPrice(price - discount)
            }
        }
        // The discount row shows only once a promo has been accepted.
        findViewById<RelativeLayout>(R.id.layoutDiscount).visibility = if (promo != null) View.VISIBLE else View.GONE
    }

    /**
     * Once the user is logged in, hides the keyboard, shows loading and sends the typed code
     * together with the plan id. The result comes back through the promoViewModel observer.
     */
    private fun requestPromo() {
        doOnUserLogin(object : Action1<User> {
            override fun call(user: User?) {
                hideInput()
                showLoading()
                promoViewModel.check(findViewById<EditText>(R.id.inputPromo).text.toString(), plan?.id)
            }
        })
    }

    /**
     * The dialog gets the plan and the code exactly as typed in the input, not the checked promo
     * object.
     */
    private fun requestOrder() {
        doOnUserLogin(object : Action1<User> {
            override fun call(user: User?) {
                if (RemoteConfigManager.getTarget() == Config.TARGET_STAFF) {
                    purchaseDialog = StaffPurchaseDialog(context)
                } else {
                    purchaseDialog = PurchaseDialog(context)
                }
                purchaseDialog?.update(plan, findViewById<EditText>(R.id.inputPromo).text.toString())
                // The only success path is to dismiss the dialog and close the order screen.
                purchaseDialog?.callback = (object : BasePurchaseDialog.Callback {
                    override fun onPaySuccess() {
                        purchaseDialog?.dismiss()
                        finish()
                    }
                })
                purchaseDialog?.show()
            }
        })
    }
}
