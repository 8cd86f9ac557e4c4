package com.zalleria.android.wenote.client;

import static org.junit.Assert.assertEquals;

import com.zalleria.powwow.android.AppTest;
import com.zalleria.powwow.android.Wenote;
import com.zalleria.powwow.android.util.Utils;
import com.zalleria.stubserver.StubServer;

import org.junit.Test;

public class WenoteServiceTest extends AppTest {

	/** The app's API client logs in (auth.json) against the server replacement and reads the room list. */
	@Test
	public void logsInAndReadsRoomList() throws Throwable {
		String me = StubServer.addUser("svc@example.com", "Sam", "pw");
		String g = StubServer.addGroup("grp_svc", "Svc", "29991231");
		StubServer.addMember(g, me, false);
		StubServer.addRoom(me, g, "Weekly", "", "0", "");
		Utils.mApps.init();   // the app's saved state, as at start (Wenote.loadData): no session cookies yet
		Utils.mApps.mServerInfo.server_api_init_addr = StubServer.HOST;   // what DialogServerSetting stores
		Wenote.setServerInfo((WenoteService.GetServerInfoWrapper) new WenoteService().getServerInfo());
		Utils.mApps.setUserId("svc@example.com");
		Utils.mApps.setPassword("pw");
		WenoteService.UsersWrapper user = new WenoteService().auth();
		assertEquals("0", user.result);
		assertEquals(me, user.map.userno);
		Utils.mApps.myGroup = new WenoteService().getMyGroupList().list.get(0);
		WenoteService.RoomListWrapper rooms = new WenoteService().getRoomList();
		assertEquals(1, rooms.list.size());
		assertEquals("Weekly", rooms.list.get(0).title);
	}
}
