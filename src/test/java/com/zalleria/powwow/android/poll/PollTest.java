/*
 * Tests polls in a live room, driving Anna's viewer dialogs while Ben and Cleo take part through
 * room clients. PollClient calls go straight to the poll server, and the room messages tell the
 * viewer to refresh. The base class LiveRoomTest supplies the shared fields `anna`, `ben`, `cleo`
 * and `ids`, and the helpers `waitFor` and `dialog`. Callbacks fill one-element arrays that
 * `waitFor` polls, so each server answer is awaited before the next step reads it. In the first
 * test Anna makes the poll and ends it. In the second the poll is posted for Ben, and Anna only
 * answers and sees the result.
 */
package com.zalleria.powwow.android.poll;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.ui.LiveRoomTest;
import com.zalleria.powwow.android.ui.ViewerActivity;
import com.zalleria.powwow.android.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.function.Consumer;

import org.junit.Test;

/** Polls made in the viewer, answered by another participant through the poll server and the room. */
public class PollTest extends LiveRoomTest {

	/**
	 * Anna, given the authority by Ben, makes an O/X poll; Ben answers it and Anna's status shows
	 * it; Anna ends the poll, sees the result and shows it to the room.
	 */
	@Test
	public void pollMadeAnsweredAndResultShown() throws Exception {
		// Fills the shared `anna`, `ben`, `cleo` and `ids` fields that the rest of this test uses.
		annaBenAndCleo("poll1");
		// The authority change arrives asynchronously, so the poll button is pressed only after
		// Anna's PDFManager reports it.
		ben.as(() -> ben.client.sendMasterChange("anna@poll1.example"));
		waitFor("Anna holds the authority", () -> anna.getPDFManager().isAuthority());

		anna.findViewById(R.id.btnPoll).performClick();
		Dialog make = dialog(anna, "PollMakeDialog");
		((EditText) make.findViewById(R.id.inputQuestion)).setText("Lunch now?");
		// Choosing this type and confirming with btnType0OK yields the two items O and X that are
		// checked later against the server's copy.
		make.findViewById(R.id.layPollType1).performClick();
		make.findViewById(R.id.btnType0OK).performClick();
		// Opens the end-time options; the chosen duration takes effect only when btnTimeOptionOK
		// confirms it.
		make.findViewById(R.id.layEndTime).performClick();
		make.findViewById(R.id.radioDuration180).performClick();
		make.findViewById(R.id.btnTimeOptionOK).performClick();
		make.findViewById(R.id.btnSendPoll).performClick();

		// The status dialog is held from here so its progress text can be read later, when Ben's
		// answer reaches Anna.
		Dialog status = dialog(anna, "PollStatusDialog");
		waitFor("Ben told of the poll", () -> ben.heard.stream().anyMatch(j -> "addpoll".equals(j.optString("cmd"))));
		// The poll number comes from Ben's `addpoll` room message and ties together the server
		// lookup and every later room message.
		String pollNo = ben.heard.stream().filter(j -> "addpoll".equals(j.optString("cmd"))).findFirst().get().optString("pollno");

		// A one-element array lets the anonymous callback hand the poll to the test thread;
		// onError throws AssertionError on whichever thread runs the callback.
		Poll[] active = new Poll[1];
		PollClient.getActiveList(ids[3], ids[1], new PollClient.Callbacks() {
			public void onSuccess(PollClient.BasicResult result) {
				active[0] = ((PollClient.GetActivePollListResult) result).list.get(0);
			}

			public void onError(String errorMessage) {
				throw new AssertionError(errorMessage);
			}
		});
		waitFor("Ben's active poll", () -> active[0] != null);
		Poll poll = active[0];
		assertEquals(pollNo, poll.pollno);
		assertEquals("Lunch now?", poll.title);
		// sort() runs before indexing, so positions 0 and 1 are compared in the order sort gives.
		poll.sort();
		assertEquals("O", poll.itemlist.get(0).itemnm);
		assertEquals("X", poll.itemlist.get(1).itemnm);
		// The list entry is turned into Ben's answer by filling in the answerer fields; marking
		// item 0 selected makes his choice O.
		poll.userkey = ids[1];
		poll.usernm = "Ben";
		poll.guesttype = "0";
		poll.itemlist.get(0).isSelected = true;
		boolean[] answered = new boolean[1];
		PollClient.sendAnswer(poll, new PollClient.Callbacks() {
			public void onSuccess(PollClient.BasicResult result) {
				answered[0] = true;
			}

			public void onError(String errorMessage) {
				throw new AssertionError(errorMessage);
			}
		});
		waitFor("answer taken", () -> answered[0]);
		// The room message goes out only after the server has taken the answer, so when Anna's
		// status reacts to it the server already counts Ben.
		ben.as(() -> ben.client.sendPollAnswer(ids[1], pollNo));

		// Two participants are expected and one has answered, so progress reads 1 of 2, which is
		// 50%.
		waitFor("Anna's status shows the answer", () -> ((TextView) status.findViewById(R.id.txtProgress)).getText().toString().equals("50%"));
		assertEquals(String.format(Utils.getString(R.string.participant_statistic), 2, 1),
				((TextView) status.findViewById(R.id.txtAnswerdCount)).getText().toString());
		// Closing the status dialog ends the poll: Ben hears `endpoll` and Anna's result dialog
		// opens.
		status.findViewById(R.id.btnClose).performClick();
		Dialog result = dialog(anna, "PollResultDialog");
		waitFor("Ben told the poll ended", () -> ben.heard("endpoll", "pollno", pollNo));
		assertEquals(String.format(Utils.getString(R.string.result_statistic), 2, 1, 1),
				((TextView) result.findViewById(R.id.txtAnswerdCount)).getText().toString());
		GridView items = (GridView) result.findViewById(R.id.itemList);
		// Passing null as convertView builds a fresh row; row 0 (O) shows one person and row 1 (X)
		// shows none.
		assertEquals(String.format(Utils.getString(R.string.number_of_people), 1),
				((TextView) items.getAdapter().getView(0, null, items).findViewById(R.id.txtAnswerUserCount)).getText().toString());
		assertEquals(String.format(Utils.getString(R.string.number_of_people), 0),
				((TextView) items.getAdapter().getView(1, null, items).findViewById(R.id.txtAnswerUserCount)).getText().toString());

		result.findViewById(R.id.btnSendResult).performClick();
		// Showing the result must reach both room members, not only the poll's answerer.
		waitFor("result shown to the room", () -> ben.heard("showpollresult", "pollno", pollNo) && cleo.heard("showpollresult", "pollno", pollNo));
	}

	/** Calls a PollClient request and waits for its answer. */
	static PollClient.BasicResult call(Consumer<PollClient.Callbacks> request) {
		// A success that delivers null leaves `got[0]` null, so `waitFor` keeps waiting as if no
		// answer had come.
		PollClient.BasicResult[] got = new PollClient.BasicResult[1];
		request.accept(new PollClient.Callbacks() {
			public void onSuccess(PollClient.BasicResult result) {
				got[0] = result;
			}

			public void onError(String errorMessage) {
				throw new AssertionError(errorMessage);
			}
		});
		waitFor("poll server", () -> got[0] != null);
		return got[0];
	}

	/**
	 * Ben, the writer, makes a number poll allowing two answers; Anna's viewer asks her, takes no
	 * more than two choices and sends them; Ben ends the poll and shows the result, which Anna sees.
	 */
	@Test
	public void pollFromTheWriterIsAnsweredInTheViewer() throws Exception {
		// In this test `ids[1]` serves as Ben's user key, and `ids[2]` serves both for entering
		// the room and as the poll key.
		String[] ids = seedRoom("poll2", "Anna", "Ben");
		ViewerActivity anna = enter("anna@poll2.example", ids[2]);
		// Ben joins as a bare Peer rather than a viewer, so he can only send and hear room
		// messages.
		Peer ben = new Peer(ids[1], "Ben", "ben@poll2.example", ids[2]);
		// The poll is made only once Anna sees two users online, so she is in the room when
		// `addpoll` arrives.
		waitFor("Ben listed", () -> anna.getPDFManager().currentRoomUsers.getOnlineUserCount() == 2);

		Poll poll = new Poll();
		poll.pollkey = ids[2];
		poll.userkey = ids[1];
		poll.usernm = "Ben";
		poll.polltype = "0";
		poll.allowcnt = 2;
		poll.title = "Pick two";
		// Times are written as yyyyMMddHHmmss; the end is 180000 ms, three minutes, after the
		// start.
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		poll.startdatetime = f.format(new Date());
		poll.enddatetime = f.format(new Date(System.currentTimeMillis() + 180000));
		poll.itemlist = new ArrayList<>();
		for (String n : new String[] { "1", "2", "3" })
			poll.itemlist.add(new PollAnswerItem(n));
		// call() blocks until the server replies with the new poll's number.
		String pollNo = ((PollClient.AddPollResult) call(c -> PollClient.sendPoll(poll, c))).pollno;
		// This room message is what opens Anna's AnswerDialog.
		ben.as(() -> ben.client.sendPollAdd(ids[1], pollNo));

		Dialog ask = dialog(anna, "AnswerDialog");
		GridView items = (GridView) ask.findViewById(R.id.itemList);
		// All three rows are clicked, but with allowcnt 2 only two may stay selected.
		for (int i = 0; i < 3; i++)
			items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
		// The dialog marks its choices on the Poll kept in the fragment's arguments, so the count
		// is read there.
		Poll asked = (Poll) ((DialogFragment) anna.getSupportFragmentManager().findFragmentByTag("AnswerDialog")).getArguments().getSerializable("poll");
		assertEquals(2, asked.getSelectedItemCount());
		ask.findViewById(R.id.btnSendAnswer).performClick();
		waitFor("Ben told of the answer", () -> ben.heard("answerpoll", "pollno", pollNo));

		// The server's count confirms the result: one answerer, items 1 and 2 counted once, and
		// item 3 never, so the third click was refused.
		Poll counted = ((PollClient.GetPollResult) call(c -> PollClient.getPoll(pollNo, c))).map;
		counted.sort();
		assertEquals(1, counted.answerusercnt);
		assertEquals(1, counted.itemlist.get(0).answercnt);
		assertEquals(1, counted.itemlist.get(1).answercnt);
		assertEquals(0, counted.itemlist.get(2).answercnt);

		ben.as(() -> ben.client.sendPollEnd(ids[1], pollNo));
		ben.as(() -> ben.client.sendPollShowResult(ids[1], pollNo));
		Dialog result = dialog(anna, "PollResultDialog");
		// The button to send the result is hidden for Anna here, unlike the first test, where she
		// made the poll.
		assertEquals(View.GONE, result.findViewById(R.id.btnSendResult).getVisibility());
		GridView shown = (GridView) result.findViewById(R.id.itemList);
		// Rows 1 and 2 are read to show the counts of items "2" and "3" after the result is shown.
		assertEquals(String.format(Utils.getString(R.string.number_of_people), 1),
				((TextView) shown.getAdapter().getView(1, null, shown).findViewById(R.id.txtAnswerUserCount)).getText().toString());
		assertEquals(String.format(Utils.getString(R.string.number_of_people), 0),
				((TextView) shown.getAdapter().getView(2, null, shown).findViewById(R.id.txtAnswerUserCount)).getText().toString());
	}
}
