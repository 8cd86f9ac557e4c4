package com.zalleria.powwow.android.poll;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.ui.LiveRoomTest;
import com.zalleria.powwow.android.ui.ViewerActivity;
import com.zalleria.powwow.android.util.Utils;

import org.junit.Test;

/** C12: polls made in the viewer, answered by another participant through the poll server and the room. */
public class PollTest extends LiveRoomTest {

	/**
	 * Anna, given the authority by Ben, makes an O/X poll; Ben answers it and Anna's status shows
	 * it; Anna ends the poll, sees the result and shows it to the room.
	 */
	@Test
	public void pollMadeAnsweredAndResultShown() throws Exception {
		String[] ids = seedRoom("poll1", "Anna", "Ben", "Cleo");
		ViewerActivity anna = enter("anna@poll1.example", ids[3]);
		Peer ben = new Peer(ids[1], "Ben", "ben@poll1.example", ids[3]);
		Peer cleo = new Peer(ids[2], "Cleo", "cleo@poll1.example", ids[3]);
		waitFor("Ben and Cleo listed", () -> anna.getPDFManager().currentRoomUsers.getOnlineUserCount() == 3);
		ben.as(() -> ben.client.sendMasterChange("anna@poll1.example"));
		waitFor("Anna holds the authority", () -> anna.getPDFManager().isAuthority());

		anna.findViewById(R.id.btnPoll).performClick();
		Dialog make = dialog(anna, "PollMakeDialog");
		((EditText) make.findViewById(R.id.inputQuestion)).setText("Lunch now?");
		make.findViewById(R.id.layPollType1).performClick();
		make.findViewById(R.id.btnType0OK).performClick();
		make.findViewById(R.id.layEndTime).performClick();
		make.findViewById(R.id.radioDuration180).performClick();
		make.findViewById(R.id.btnTimeOptionOK).performClick();
		make.findViewById(R.id.btnSendPoll).performClick();

		Dialog status = dialog(anna, "PollStatusDialog");
		waitFor("Ben told of the poll", () -> ben.heard.stream().anyMatch(j -> "addpoll".equals(j.optString("cmd"))));
		String pollNo = ben.heard.stream().filter(j -> "addpoll".equals(j.optString("cmd"))).findFirst().get().optString("pollno");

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
		poll.sort();
		assertEquals("O", poll.itemlist.get(0).itemnm);
		assertEquals("X", poll.itemlist.get(1).itemnm);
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
		ben.as(() -> ben.client.sendPollAnswer(ids[1], pollNo));

		waitFor("Anna's status shows the answer", () -> ((TextView) status.findViewById(R.id.txtProgress)).getText().toString().equals("50%"));
		assertEquals(String.format(Utils.getString(R.string.participant_statistic), 2, 1),
				((TextView) status.findViewById(R.id.txtAnswerdCount)).getText().toString());
		status.findViewById(R.id.btnClose).performClick();
		Dialog result = dialog(anna, "PollResultDialog");
		waitFor("Ben told the poll ended", () -> ben.heard("endpoll", "pollno", pollNo));
		assertEquals(String.format(Utils.getString(R.string.result_statistic), 2, 1, 1),
				((TextView) result.findViewById(R.id.txtAnswerdCount)).getText().toString());
		GridView items = (GridView) result.findViewById(R.id.itemList);
		assertEquals(String.format(Utils.getString(R.string.number_of_people), 1),
				((TextView) items.getAdapter().getView(0, null, items).findViewById(R.id.txtAnswerUserCount)).getText().toString());
		assertEquals(String.format(Utils.getString(R.string.number_of_people), 0),
				((TextView) items.getAdapter().getView(1, null, items).findViewById(R.id.txtAnswerUserCount)).getText().toString());

		result.findViewById(R.id.btnSendResult).performClick();
		waitFor("result shown to the room", () -> ben.heard("showpollresult", "pollno", pollNo) && cleo.heard("showpollresult", "pollno", pollNo));
	}
}
