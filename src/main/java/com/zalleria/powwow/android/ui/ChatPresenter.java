package com.zalleria.powwow.android.ui;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalleria.android.wenote.client.model.ChatMessage;
import com.zalleria.android.wenote.client.model.RoomUser;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.adapters.ChatMessageAdapter;
import com.zalleria.powwow.android.pdf.PDFManager;
import com.zalleria.powwow.android.ui.widget.AlphaImageView;
import com.zalleria.powwow.android.util.Utils;

import java.util.HashMap;

/**
 * The viewer's chat: the chat bar (message list, input, whisper target) and the notice bar that
 * shows an incoming message while the chat bar is closed. Messages are keyed by their chat id, so
 * the server's echo of an own message replaces the one being sent.
 */
public class ChatPresenter {

	/**
	 * The notice bar hides this long after it was last shown.
	 */
	private static final long NOTI_SHOW_TIME = 3000;

	private final FrameLayout layout;
	private final PDFManager pdfManager;
	private final View notiBar;
	private final AlphaImageView imgSender;
	private final IChatView chatView;

	private FragmentActivity activity;
	private View chatBar;
	private ListView messageList;
	private EditText inputMessage;
	private View sendButton;
	private TextView notiText;

	private final HashMap<String, ChatMessage> messages = new HashMap<String, ChatMessage>();
	private ChatMessageAdapter adapter;

	private boolean enabled = true;
	private RoomUser whisperTo = null;
	private long notiShowTime = 0;

	public ChatPresenter(FrameLayout layout, PDFManager pdfManager, View notiBar, AlphaImageView imgSender, IChatView chatView) {
		this.layout = layout;
		this.pdfManager = pdfManager;
		this.notiBar = notiBar;
		this.imgSender = imgSender;
		this.chatView = chatView;
	}

	public void initChatBar(FragmentActivity activity, View chatBar) {
		this.activity = activity;
		this.chatBar = chatBar;

		adapter = new ChatMessageAdapter(activity, messages, pdfManager.currentRoomUsers, pdfManager);

		if (chatBar != null) {
			messageList = (ListView) chatBar.findViewById(R.id.chatMessageList);
			inputMessage = (EditText) chatBar.findViewById(R.id.inputChatMessage);
			sendButton = chatBar.findViewById(R.id.btnSendMessage);
			messageList.setAdapter(adapter);
			messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					chatView.onClickChatMsgList(view);
				}
			});
			chatBar.setVisibility(View.GONE);
		}
		if (notiBar != null) {
			notiText = (TextView) notiBar.findViewById(R.id.txtNotiMessage);
			notiBar.setVisibility(View.GONE);
			notiBar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideNotiBar();
					showChatBar(enabled);
				}
			});
		}
	}

	public void setEnable(boolean enable) {
		this.enabled = enable;
		if (inputMessage != null)
			inputMessage.setEnabled(enable);
		if (sendButton != null)
			sendButton.setEnabled(enable);
	}

	/**
	 * Opens the chat bar, or closes it when it is already open.
	 */
	public void showChatBar(boolean avChat) {
		if (chatBar == null)
			return;
		if (isShowing()) {
			closeChatBar();
			return;
		}
		setEnable(avChat);
		hideNotiBar();
		chatBar.setVisibility(View.VISIBLE);
		adapter.notifyDataSetChanged();
		scrollMyListViewToBottom(100);
	}

	public void closeChatBar() {
		HideKeyBoard();
		if (chatBar != null)
			chatBar.setVisibility(View.GONE);
	}

	public boolean isShowing() {
		return chatBar != null && chatBar.getVisibility() == View.VISIBLE;
	}

	/**
	 * The keyboard counts as shown while the input has focus and the window lost more than 300 px
	 * of height to it.
	 */
	public boolean isShowingKeybord() {
		if (inputMessage == null || !inputMessage.hasFocus())
			return false;
		View root = layout.getRootView();
		return root.getHeight() - layout.getHeight() > 300;
	}

	public void HideKeyBoard() {
		if (inputMessage == null || activity == null)
			return;
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(inputMessage.getWindowToken(), 0);
		inputMessage.clearFocus();
	}

	public void scrollMyListViewToBottom(int ms) {
		if (messageList == null)
			return;
		messageList.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (adapter.getCount() > 0)
					messageList.setSelection(adapter.getCount() - 1);
			}
		}, ms);
	}

	private void hideNotiBar() {
		if (notiBar != null)
			notiBar.setVisibility(View.GONE);
	}

	/**
	 * Called periodically; hides the notice bar once it has been shown long enough.
	 */
	public void hideMessageNotiBar() {
		if (notiBar != null && notiBar.getVisibility() == View.VISIBLE
				&& System.currentTimeMillis() - notiShowTime > NOTI_SHOW_TIME) {
			notiBar.setVisibility(View.GONE);
		}
	}

	private void showNotiBar(ChatMessage message) {
		if (notiBar == null)
			return;
		RoomUser sender = pdfManager.currentRoomUsers.getByUserNo(message.getFrom());
		String name = sender != null ? sender.usernm : "";
		if (notiText != null)
			notiText.setText(name.length() > 0 ? name + " : " + message.getMessage() : message.getMessage());
		if (imgSender != null)
			imgSender.setAlphaImage(170);
		notiBar.setVisibility(View.VISIBLE);
		notiShowTime = System.currentTimeMillis();
	}

	/**
	 * Own messages still unanswered after the fail time are shown as failed; binding their rows
	 * sends them again.
	 */
	public void reSendFaildMessages() {
		boolean failed = false;
		for (ChatMessage message : messages.values()) {
			if (message.isMine() && message.isFail()) {
				failed = true;
				break;
			}
		}
		if (failed && adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * A received message: the echo of an own message replaces the one being sent; a whisper
	 * between two other users is dropped.
	 */
	public void addNewMessage(ChatMessage message) {
		if (message.isWhisper() && !message.isMine()
				&& !message.getTo().equals(Utils.mApps.getUserNo()))
			return;
		adapter.addNewMessage(message.getMessageId(), message);
		adapter.notifyDataSetChanged();
		if (!message.isMine() && !isShowing())
			showNotiBar(message);
		scrollMyListViewToBottom(100);
	}

	/**
	 * Sends the typed text to the room, or to the chosen user only when a whisper target is set.
	 */
	public void sendMessage() {
		if (inputMessage == null || !enabled)
			return;
		String text = inputMessage.getText().toString();
		if (text.trim().length() == 0)
			return;
		String to = whisperTo != null ? whisperTo.userno : null;
		ChatMessage message = new ChatMessage(text, true, to);
		adapter.addNewMessage(message.getMessageId(), message);
		adapter.notifyDataSetChanged();
		if (to != null) {
			pdfManager.sendChatMsg(message, to);
		} else {
			pdfManager.sendChatMsg(message);
			pdfManager.getActionRecorder().sendChatMsg(message);
		}
		inputMessage.setText("");
		scrollMyListViewToBottom(100);
	}

	/**
	 * Sets the input's hint; going back to the plain hint ends whispering. focus puts the cursor
	 * in the input.
	 */
	public void setHint(String hint, boolean focus) {
		if (inputMessage == null)
			return;
		inputMessage.setHint(hint);
		if (whisperTo != null && hint.equals(Utils.getString(R.string.write_msg)))
			whisperTo = null;
		if (focus)
			inputMessage.requestFocus();
	}

	/**
	 * Whispers go to this user until another is chosen or the whisper list closes without a choice.
	 */
	public void selectRoomUser(RoomUser user) {
		whisperTo = user;
		if (inputMessage != null && user != null)
			inputMessage.setHint(String.format(Utils.getString(R.string.direct_chat_to_someone), user.usernm));
	}
}
