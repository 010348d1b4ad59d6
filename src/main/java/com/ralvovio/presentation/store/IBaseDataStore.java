/*
 * Every operation hands back an rx Observable of its result. Calls whose reply body is not needed
 * yield Response, while reads yield beans or lists of them. Tickets are named by their id string,
 * while creating and replying both take a TicketEditor. checkIn passes a captcha token and yields
 * a Result that may hold a message.
 */
package com.ralvovio.presentation.store;

import com.ralvovio.presentation.bean.Invite;
import com.ralvovio.presentation.bean.Notification;
import com.ralvovio.presentation.bean.Reply;
import com.ralvovio.presentation.bean.Response;
import com.ralvovio.presentation.bean.Result;
import com.ralvovio.presentation.bean.Ticket;
import com.ralvovio.presentation.bean.TicketEditor;
import com.ralvovio.presentation.bean.UserEditor;

import java.util.List;

import rx.Observable;

/**
 * Account, notice and ticket operations shared by the data stores.
 */
public interface IBaseDataStore {

    Observable<Response> updatePwd(UserEditor editor);

    Observable<Notification> notice();

    Observable<List<Notification>> noticeAll();

    Observable<List<Ticket>> tickets();

    Observable<Response> ticketCreate(TicketEditor editor);

    Observable<List<Reply>> ticketReplies(String id);

    Observable<Ticket> ticketDetail(String id);

    Observable<Response> ticketReply(TicketEditor editor);

    Observable<Response> ticketClose(String id);

    Observable<Invite> invite();

    Observable<Result> checkIn(String captcha);
}
