/*
 * Hosts the main screen: a three-page NoScrollViewPager (home, store, mine) driven by a
 * BottomNavigationView. The pager adapter creates each page fragment lazily and caches it in a
 * SparseArray by position, and refreshFragment and currentFragment look fragments up there by the
 * pager's current item. When a page is selected, the listener checks the matching menu item and
 * tells each page fragment to display or hide. The activity registers with RxBus in onCreate,
 * unregisters in onDestroy, and passes sign-in events to the base class.
 */
package com.ralvovio.demo.ui

import android.os.Bundle
import android.os.Parcelable
import android.util.SparseArray
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.hwangjr.rxbus.RxBus
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.hwangjr.rxbus.thread.EventThread
import com.ralvovio.common.AppKeeper
import com.ralvovio.common.widget.NoScrollViewPager
import com.ralvovio.presentation.RxTag
import com.ralvovio.presentation.bean.User
import com.ralvovio.ui.R
import rx.functions.Action1

class MainNewActivity : MainBaseActivity() {

    companion object {
        private const val INDEX_HOME = 0
        private const val INDEX_SHOP = 1
        private const val INDEX_MINE = 2
    }

    /**
     * Filled only by the adapter's getItem, so a position has no entry until something has asked
     * the adapter for it.
     */
    private val fragments = SparseArray<ParentFragment>()

    private val viewPagerAdapter: FragmentStatePagerAdapter = object : FragmentStatePagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        // With null, the adapter keeps no saved page state of its own when the activity is
        // recreated.
        override fun saveState(): Parcelable? {
            return null
        }

        override fun getItem(position: Int): Fragment {
            // A missing or detached fragment is replaced by a new instance, and an unknown
            // position falls back to the home page.
            if (fragments[position] == null || fragments[position].isDetached) {
                when (position) {
                    INDEX_HOME -> fragments.put(position, MainConnectFragment3.newInstance())
                    INDEX_SHOP -> fragments.put(position, MainStorePageFragment.newInstance())
                    INDEX_MINE -> fragments.put(position, MainMineFragment.newInstance())
                    else -> fragments.put(position, MainConnectFragment3.newInstance())
                }
            }
            return fragments[position]
        }

        override fun getCount(): Int {
            // Must match the three INDEX constants and the order of the bottom menu items.
            return 3
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_new2)
        RxBus.get().register(this)

    }

    override fun onCreated(savedInstanceState: Bundle?) {
        super.onCreated(savedInstanceState)
        // With three pages, a limit of 3 keeps every page attached while the user switches tabs.
        findViewById<NoScrollViewPager>(R.id.viewPager).offscreenPageLimit = 3
        findViewById<NoScrollViewPager>(R.id.viewPager).adapter = viewPagerAdapter
        findViewById<NoScrollViewPager>(R.id.viewPager).addOnPageChangeListener(viewPagerChangeListener)
        findViewById<BottomNavigationView>(R.id.bottomNavigate).setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.actionConnect -> switchChild(INDEX_HOME)
                    R.id.actionDiscover ->
                        // the "v2b" flavor opens the store only for a logged-in user
                        if (AppKeeper.getInstance().flavor == "v2b") {
                            // The page switch happens only inside the callback handed to
                            // doOnUserLogin.
                            doOnUserLogin(Action1<User> { switchChild(INDEX_SHOP) })
                        } else {
                            switchChild(INDEX_SHOP)
                        }
                    R.id.actionAbout -> switchChild(INDEX_MINE)
                    else -> return false
                }
                // Returning true lets the navigation view mark the tapped item as selected.
                return true
            }
        })

    }

    override fun onDestroy() {
        super.onDestroy()
        RxBus.get().unregister(this)
    }


    override fun refreshFragment() {
        super.refreshFragment()
        // The fragment for the current page must already be cached, or this lookup yields null.
        fragments[findViewById<NoScrollViewPager>(R.id.viewPager).currentItem].display()
    }

    fun switchChild(position: Int) {
        findViewById<NoScrollViewPager>(R.id.viewPager).currentItem = position
    }

    private val viewPagerChangeListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            // The menu item index must equal the page index, so the bar stays in step even when
            // switchChild changes the page.
            findViewById<BottomNavigationView>(R.id.bottomNavigate).menu.getItem(position).isChecked = true
            // getItem runs for every position, so this loop also creates any page fragment not yet
            // cached before calling display or hide on it.
            for (index in 0 until viewPagerAdapter.count) {
                viewPagerAdapter.getItem(index).let {
                    val fragment = it as ParentFragment
                    if (index == position) {
                        fragment.display()
                    } else {
                        fragment.hide()
                    }
                }
            }

        }
    }

    @Subscribe(thread = EventThread.MAIN_THREAD, tags = [Tag("sign_in_status_changed")])
    override fun onSignStatusChanged(status: RxTag.SignInStatus) {
        super.onSignStatusChanged(status)
    }

    @Subscribe(thread = EventThread.MAIN_THREAD, tags = [Tag("sign_in_request")])
    override fun onSignRequest(payload: String) {
        super.onSignRequest(payload)
    }

    override fun currentFragment(): ParentFragment {
        return fragments[findViewById<NoScrollViewPager>(R.id.viewPager).currentItem]
    }

}
