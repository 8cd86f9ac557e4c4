package com.zalleria.powwow.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalleria.android.wenote.client.model.ChatMessage;
import com.zalleria.android.wenote.client.model.RoomUser;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.util.Utils;

import java.util.ArrayList;

import org.junit.Test;

/** Chat and whisper in a live room, between the app's viewer and other participants. */
public class ChatPresenterTest extends LiveRoomTest {

	/** Types text in the chat bar and presses its send button. */
	static void send(ViewerActivity viewer, String text) {
		((EditText) viewer.findViewById(R.id.inputChatMessage)).setText(text);
		viewer.findViewById(R.id.btnSendMessage).performClick();
	}

	/** The row of the chat list that shows this text, or null. */
	static ChatMessage row(ViewerActivity viewer, String text) {
		ListAdapter rows = ((ListView) viewer.findViewById(R.id.chatMessageList)).getAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (text.equals(((ChatMessage) rows.getItem(i)).getMessage()))
				return (ChatMessage) rows.getItem(i);
		return null;
	}

	/** What the chat list draws in the view with this id (the sender line, the time) for the row with this text. */
	static String shown(ViewerActivity viewer, String text, int viewId) {
		ListView list = (ListView) viewer.findViewById(R.id.chatMessageList);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (text.equals(((ChatMessage) list.getAdapter().getItem(i)).getMessage()))
				return ((TextView) list.getAdapter().getView(i, null, list).findViewById(viewId)).getText().toString();
		return null;
	}

	/** A message to all reaches every participant, the sender's own comes back marked sent; an empty one is not sent. */
	@Test
	public void chatToAllReachesEveryone() throws Exception {
		annaBenAndCleo("chatall");
		anna.findViewById(R.id.btnChat).performClick();

		send(anna, "   ");
		assertEquals(0, ((ListView) anna.findViewById(R.id.chatMessageList)).getAdapter().getCount());

		send(anna, "hello all");
		assertTrue(row(anna, "hello all").isSending());
		waitFor("Ben and Cleo hear it", () -> ben.heard("chat", "text", "hello all") && cleo.heard("chat", "text", "hello all"));
		waitFor("own message sent", () -> !row(anna, "hello all").isSending());
		assertEquals(1, ben.heard.stream().filter(j -> "chat".equals(j.optString("cmd"))).count());

		ben.as(() -> ben.client.sendChatMsg("b0000001", "hi Anna", ""));
		waitFor("Ben's message shown", () -> row(anna, "hi Anna") != null);
		assertFalse(row(anna, "hi Anna").isMine());
		assertEquals("Ben", shown(anna, "hi Anna", R.id.sender));
		assertEquals(row(anna, "hello all").getFormatedTime(), shown(anna, "hello all", R.id.time));
		assertEquals(row(anna, "hi Anna").getFormatedTime(), shown(anna, "hi Anna", R.id.time));
	}

	/** A whisper reaches only its addressee: Anna's to Ben, and Ben's to Cleo which Anna never sees. */
	@Test
	public void whisperReachesOnlyItsAddressee() throws Exception {
		annaBenAndCleo("whisper");
		anna.findViewById(R.id.btnChat).performClick();

		ArrayList<View> found = new ArrayList<>();
		anna.findViewById(R.id.chatMessageList).getRootView().findViewsWithText(found, Utils.getString(R.string.whisper_to_other), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		found.get(0).performClick();
		ListView users = (ListView) anna.findViewById(R.id.userlist);
		int pos = 0;
		while (!ids[1].equals(((RoomUser) users.getAdapter().getItem(pos)).userno))
			pos++;
		users.performItemClick(users.getAdapter().getView(pos, null, users), pos, pos);
		assertEquals("Whisper to Ben", ((EditText) anna.findViewById(R.id.inputChatMessage)).getHint().toString());
		send(anna, "just for Ben");
		waitFor("Ben hears the whisper", () -> ben.heard("chat", "text", "just for Ben"));
		waitFor("own whisper sent", () -> !row(anna, "just for Ben").isSending());
		assertEquals(String.format(Utils.getString(R.string.direct_chat_to_someone), "Ben"), shown(anna, "just for Ben", R.id.sender));

		ben.as(() -> ben.client.sendChatMsg("b0000002", "psst Cleo", ids[2]));
		ben.as(() -> ben.client.sendChatMsg("b0000003", "all see this", ""));
		waitFor("Cleo hears, Anna sees the next", () -> cleo.heard("chat", "text", "psst Cleo") && row(anna, "all see this") != null);
		assertEquals(null, row(anna, "psst Cleo"));
		assertFalse(cleo.heard("chat", "text", "just for Ben"));
	}
}
