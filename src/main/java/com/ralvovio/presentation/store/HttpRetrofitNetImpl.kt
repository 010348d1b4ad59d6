/*
 * Maps the app's data-store calls onto the Retrofit `service` inherited from BaseRetrofitNetImpl
 * and returns RxJava 1 Observables that callers subscribe to. Most methods copy editor fields into
 * request parameters and turn panel replies into app beans or an empty Response. Several flows
 * also write to shared singletons as a side effect: UserControl (sign-in cookie, user,
 * subscription links, balance), UserSignHelper (saved credentials) and ConfigManager
 * (notification). RemoteConfigManager's captcha level, target and loginless flag pick between
 * request variants, and an RxBus "host_changed" event hands control to the base class's
 * onHostChanged().
 */
package com.ralvovio.presentation.store

import com.hwangjr.rxbus.RxBus
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.hwangjr.rxbus.thread.EventThread
import com.ralvovio.common.utils.FieldUtils
import com.ralvovio.common.utils.JsonParser
import com.ralvovio.presentation.bean.Config
import com.ralvovio.presentation.bean.Invite
import com.ralvovio.presentation.bean.Notification
import com.ralvovio.presentation.bean.Order
import com.ralvovio.presentation.bean.PayRequestEditor
import com.ralvovio.presentation.bean.Payment
import com.ralvovio.presentation.bean.Plan
import com.ralvovio.presentation.bean.Promo
import com.ralvovio.presentation.bean.PurchaseEditor
import com.ralvovio.presentation.bean.Reply
import com.ralvovio.presentation.bean.Response
import com.ralvovio.presentation.bean.Result
import com.ralvovio.presentation.bean.SubLink
import com.ralvovio.presentation.bean.Ticket
import com.ralvovio.presentation.bean.TicketEditor
import com.ralvovio.presentation.bean.UserEditor
import com.ralvovio.presentation.bean.Version
import com.ralvovio.presentation.entity.GeetestEntity
import com.ralvovio.presentation.remote.RemoteConfigManager
import com.ralvovio.presentation.utils.ConfigManager
import com.ralvovio.presentation.utils.UserControl
import com.ralvovio.presentation.utils.UserSignHelper
import rx.Observable
import java.util.Date

object HttpRetrofitNetImpl : BaseRetrofitNetImpl<IRetrofit>(), IDataStore {

    /**
     * The object registers with RxBus when it is first accessed, so host changes posted before
     * that point are not received.
     */
    init {
        RxBus.get().register(this)
    }

    /**
     * Runs on the main thread for each "host_changed" event. The host string is ignored.
     */
    @Subscribe(tags = [Tag("host_changed")], thread = EventThread.MAIN_THREAD)
    fun onHostChanged(host: String) {
        onHostChanged()
    }

    override fun login(editor: UserEditor): Observable<Response> {
        // Both flows are lambdas, so no request is built or sent until one is invoked below. The
        // captcha JSON is parsed into Geetest fields here, with no catch around the parse.
        val signIn = {
            val entity = JsonParser.parseObject(editor.captcha, GeetestEntity::class.java)
            //根据返回用户信息
            service.login(
                editor.email, editor.password,
                editor.code, editor.captcha,
                entity?.geetest_challenge, entity?.geetest_validate, entity?.geetest_seccode
            )
                .doOnNext { UserSignHelper.getInstance().updateData(editor.email, editor.password, editor.code) }
                .map{
                    //login user
                    UserControl.getInstance().onSignIn(it.cookie)
                    // Credentials are saved, and the user is signed in with the returned cookie,
                    // only after the request emits a reply.
                    Response()
                }
        }

        // Sends only email and password, with no code or captcha, then signs in with the returned
        // cookie in the same way.
        val auto = {
            service.auth(editor.email, editor.password)
                .map {
                    //login user
                    UserControl.getInstance().onSignIn(it.cookie)
                    Response()
                }
        }

        // For auto login, a captcha level of 2 or more goes straight to auth. A lower level tries
        // the captcha login first and switches to auth on any error. For example, a level of 1
        // followed by a failed signIn ends with auth's result. Manual login always uses signIn.
        if (editor.auto) {
            return if (RemoteConfigManager.getCaptchaLogin() >= 2) {
                auto()
            } else {
                signIn().onErrorResumeNext { auto() }
            }
        }

        return signIn()
    }

    override fun register(editor: UserEditor): Observable<Response> {
        // JSON that fails to parse gives null, so all three Geetest fields are sent as null.
        val entity = try {
            JsonParser.parseObject(editor.captcha, GeetestEntity::class.java)
        } catch (e: Exception) {
            null
        }

        // The same password fills both password parameters.
        return service.register(
            editor.email,
            editor.name,
            editor.password,
            editor.password,
            editor.imtype,
            editor.wechat,
            editor.code,
            editor.emailCode,
            editor.captcha,
            entity?.geetest_challenge,
            entity?.geetest_validate,
            entity?.geetest_seccode
        )
            .doOnNext {
                // Saves an empty code, unlike login, which saves editor.code.
                UserSignHelper.getInstance().updateData(editor.email, editor.password, "")
            }
            .map{
                //如果成功
                if (!it.cookie.isNullOrEmpty()) {
                    //login
                    UserControl.getInstance().onSignIn(it.cookie)
                }
                // The user is signed in only when the reply has a non-empty cookie, but the call
                // emits a Response either way.
                Response()
            }
    }

    override fun code(email: String): Observable<Response> {
        // Sends the registration page address, built from the current host by spliceHost, along
        // with the email.
        return service.code(email, RemoteConfigManager.spliceHost("auth/register"))
    }

    override fun updatePwd(userEditor: UserEditor): Observable<Response> {
        // The new password fills both of its parameters.
        return service.updatePwd(userEditor.oldPassword, userEditor.password, userEditor.password)
    }

    override fun info(): Observable<Response> {
        return service.userInfo()
            .map {
                // The avatar is copied onto the user before the doOnNext steps run, so the stored
                // user carries the gravatar.
                val user = it.user
                user.avatar = it.gravatar
                it
            }
            .doOnNext {
                //更新公告
                val info = it.info
                val notification = info.notification
                // The saved notification is replaced only when the reply carries one. Its fields
                // are read by the keys "id", "content" and "date".
                if (null != notification) {
                    val newNotification = Notification()
                    newNotification.id = notification.getString("id")
                    newNotification.content = notification.getString("content")
                    newNotification.time = notification.getString("date")
                    ConfigManager.getInstance().updateNotification(newNotification)
                }
            }
            .doOnNext {
                //更新user
                UserControl.getInstance().updateUser(it.user)
            }
            .doOnNext {
                //更新订阅链接
                val target = RemoteConfigManager.getTarget()
                // These two targets store the subLink the server returns. Every other target
                // builds links from subUrl plus ssrSubToken. For example, "S" and "T" give
                // "ST?mu=3" for ss, "ST?mu=1" for ssr and "ST?mu=2" for v2ray.
                if (target == Config.TARGET_UIM_DEV || target == Config.TARGET_COOL) {
                    UserControl.getInstance().updateSubLink(it.subLink)
                } else {
                    val subLink = SubLink()
                    val subUrl = it.info.subUrl + it.info.ssrSubToken
                    subLink.ss = "$subUrl?mu=3"
                    subLink.ssr = "$subUrl?mu=1"
                    subLink.v2ray = "$subUrl?mu=2"
                    UserControl.getInstance().updateSubLink(subLink)
                }
            }
            .map { Response() }
    }

    override fun version(): Observable<Version> {
        return service.version()
            .map { it.version }
    }

    override fun notification(): Observable<Notification?> {
        // Each reply is turned into null.
        return service.notification().map { null }
    }

    override fun notice(): Observable<Notification?> {
        return service.notice()
            .map {
                // Emits null when the reply has no data. Otherwise it emits a Notification with
                // id, date and content copied from the reply.
                val notification = Notification()
                val notice = it.data
                if (null != notice) {
                    notification.id = notice.id
                    notification.time = notice.date
                    notification.content = notice.content
                    notification
                } else null
            }
    }

    override fun noticeAll(): Observable<List<Notification>> {
        // The panel has one notice, so the list holds it alone (or nothing).
        return notice().map { listOfNotNull(it) }
    }

    override fun resetPwd(editor: UserEditor?): Observable<Response> {
        return service.resetPwd(editor?.email)
    }

    override fun payRequest(editor: PayRequestEditor?): Observable<Payment> {
        // Every target except staff uses payRequest. The URL candidates are tried in this order:
        // result.url, url, qrcode, code, then an empty string. A missing pid becomes "".
        return if (RemoteConfigManager.getTarget() != Config.TARGET_STAFF) {
            service.payRequest(editor?.price, editor?.price, editor?.payType?.method)
                .map {
                    val url =
                        FieldUtils.noEmpty(it.result?.url, it.url, it.qrcode, it.code, "")
                    Payment(url, it.pid ?: "", editor?.payType)
                }
        } else {
            // For the staff target, booleans go as "1" or "0". Price, the autoReset flag and promo
            // are each sent twice, and "web" and true are fixed values.
            service.payRequestStaff(
                editor?.price,
                editor?.price,
                editor?.payType?.method,
                editor?.planId,
                if (editor?.autoReset == true) "1" else "0",
                if (editor?.autoReset == true) "1" else "0",
                if (editor?.disableOther == true) "1" else "0",
                editor?.promo,
                editor?.promo,
                editor?.payment,
                "web",
                true
            )
                .map {
                    // Unlike the other branch, code is not among the URL candidates.
                    val url = FieldUtils.noEmpty(it.result?.url, it.url, it.qrcode, "")
                    Payment(url, it.pid ?: "", editor?.payType)
                }
        }
    }

    override fun payQuery(pid: String): Observable<Boolean> {
        return service.payQuery(pid).map {
            val result = it.getString("result")
            // The order counts as paid when result is non-empty and not "0". For example, "1"
            // gives true, while "0" or a missing value gives false.
            !result.isNullOrEmpty() && result != "0"
        }
    }

    override fun orders(): Observable<List<Order>?> {
        return service.orderList().map {
            // Emits null when the reply has no nested data.
            it.data?.data
        }
    }

    override fun shareUrl(): Observable<String> {
        return service.shareUrl().map { it.shareUrl }
    }

    override fun plans(): Observable<List<Plan>> {
        // The loginless flag picks the endpoint. Both branches read the plan list the same way.
        return if (RemoteConfigManager.loginless()) {
            service.plansLoginless().map { it.list }
        } else {
            service.plans().map { it.list }
        }
    }

    override fun promo(code: String, planId: String): Observable<Promo> {
        // The third argument is always "1".
        return service.promo(code, planId, "1")
    }

    override fun balance(): Observable<String> {
        // The balance string is stored in UserControl before it is emitted to the caller.
        return service.money()
            .map { it.getString("money") }
            .map {
                UserControl.getInstance().setBalance(it)
                it
            }
    }

    override fun purchase(editor: PurchaseEditor): Observable<Response> {
        // Boolean flags are sent as "1" or "0".
        return service.purchase(
            editor.promo,
            editor.planId,
            if (editor.autoReset) "1" else "0",
            if (editor.disableOther) "1" else "0"
        )
    }

    override fun payOrder(editor: PayRequestEditor): Observable<Response> {
        // Uses the same encoding as the staff payRequest and adds the traffic flag as "1" or "0".
        return service.checkout(
            editor.price, editor.price, editor.payType?.method, editor.planId,
            if (editor.autoReset) "1" else "0", if (editor.autoReset) "1" else "0",
            if (editor.disableOther) "1" else "0", editor.promo, editor.promo,
            editor.payment, if (editor.traffic) "1" else "0", "web", true
        )
    }

    override fun tickets(): Observable<List<Ticket>> {
        return service.tickets().map { it.tickets() }
    }

    override fun ticketCreate(editor: TicketEditor): Observable<Response> {
        return service.ticketCreate(editor.title, editor.content)
    }

    override fun ticketReplies(id: String): Observable<List<Reply>> {
        return service.ticketReplies(id).map { it.replies() }
    }

    override fun ticketDetail(id: String): Observable<Ticket> {
        // The ticket is built from the last entry of the reply list. If that list is present but
        // empty, last() throws and the Observable ends in an error.
        return service.ticketReplies(id).map {
            val ticket = Ticket()
            val reply = it.data?.data?.last()
            ticket.id = reply?.id
            ticket.title = reply?.title
            ticket.content = reply?.content
            // Only status 0 gives Closed. Any other value, including a missing reply, gives Open.
            if (reply?.status == 0) ticket.status = Ticket.State.Closed
            else ticket.status = Ticket.State.Open
            // Datetime is in seconds, so it is multiplied by 1000 for Date. A missing value gives
            // the epoch.
            ticket.createDate = Date((reply?.datetime ?: 0L) * 1000)
            ticket.replies = it.replies()
            ticket
        }
    }

    override fun ticketReply(editor: TicketEditor): Observable<Response> {
        // A reply sends an empty title and status 1.
        return service.ticketUpdate(editor.id, "", editor.content, 1)
    }

    override fun ticketClose(id: String): Observable<Response> {
        // Closing sends status 0 with the fixed content "Closed!".
        return service.ticketUpdate(id, "", "Closed!", 0)
    }

    override fun invite(): Observable<Invite> {
        // Completes without emitting any item.
        return Observable.empty()
    }

    override fun checkIn(captcha: String): Observable<Result> {
        // As in register, a captcha that cannot be parsed sends null Geetest fields, while the raw
        // captcha string is still sent.
        val entity = try {
            JsonParser.parseObject(captcha, GeetestEntity::class.java)
        } catch (e: Exception) {
            null
        }
        return service.checkIn(
            captcha,
            entity?.geetest_challenge,
            entity?.geetest_validate,
            entity?.geetest_seccode
        )
    }
}
