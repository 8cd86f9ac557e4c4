/*
 * Checks the participants list's two invitation routes: an e-mail dialog and a KakaoTalk share.
 * Each test builds a room with StoreAppTest's helpers and enters it. It then finds the invite
 * button in the fragment held by menu_frame. Last, it checks that what leaves the app, a mail at
 * the stub server or a started share intent, carries the room's connect code.
 */
package com.zalleria.powwow.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.zalleria.powwow.android.R;
import com.zalleria.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class UserListFragmentTest extends StoreAppTest {

	/**
	 * The participants list is the fragment placed in menu_frame, and its root view holds both
	 * invite buttons.
	 */
	private static View participants(ViewerActivity viewer) {
		return viewer.getSupportFragmentManager().findFragmentById(R.id.menu_frame).getView();
	}

	/** An invitation typed into the participants list's e-mail dialog is mailed with the room's connect code. */
	@Test
	public void invitesByEmail() throws Exception {
		String[] room = room("host1@store.example");
		ViewerActivity viewer = enterRoom(room);
		View button = participants(viewer).findViewById(R.id.btnInviteSingle);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		AlertDialog invite = (AlertDialog) dialog(viewer, InviteRoomDialogFragment.TAG);
		((EditText) invite.findViewById(R.id.email)).setText("guest1@elsewhere.example");
		invite.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		waitFor("invitation sent", () -> viewer.getString(R.string.send_complete_msg_invite).equals(ShadowToast.getTextOfLatestToast()));
		// The connect code is the room id's first 8 characters.
		String code = room[0].substring(0, 8);
		// Each StubServer.mails() entry starts with the recipient and a tab. The whole mail list
		// is the failure message, so a miss shows what was actually mailed.
		assertTrue(StubServer.mails().toString(), StubServer.mails().stream().anyMatch(m -> m.startsWith("guest1@elsewhere.example\t") && m.contains(code)));
	}

	/** With KakaoTalk installed, its invitation is a share whose app link carries the room's connect code. */
	@Test
	public void invitesThroughKakaoTalk() throws Exception {
		ResolveInfo kakaoTalk = new ResolveInfo();
		kakaoTalk.activityInfo = new ActivityInfo();
		kakaoTalk.activityInfo.packageName = "com.kakao.talk";
		kakaoTalk.activityInfo.name = "com.kakao.talk.activity.SendActivity";
		// Registering an activity for ACTION_SEND on a kakaolink URI makes the package manager
		// report KakaoTalk as installed. The test then expects btnInviteBykakao to be visible.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND, Uri.parse("kakaolink://sendurl")), kakaoTalk);
		String[] room = room("host2@store.example");
		ViewerActivity viewer = enterRoom(room);
		View button = participants(viewer).findViewById(R.id.btnInviteBykakao);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		Intent share = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains("connectCode=" + room[0].substring(0, 8)));
	}
}
