/*
 * Indexes a room's users in concurrent maps. The maps are keyed by the key passed to put, by
 * userid, and by user name, the last holding a list per name. put also records the master whenever
 * the added user reports isMasetr; the creator is only set through setCreator. size, values,
 * keySet and the online queries all read the put-key map.
 */
package com.zalleria.powwow.android.models;

import com.zalleria.android.wenote.client.model.RoomUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RoomUserList
{
	private final ConcurrentHashMap<String, RoomUser> usersByUserId = new ConcurrentHashMap<String, RoomUser>();
	private final ConcurrentHashMap<String, RoomUser> users = new ConcurrentHashMap<String, RoomUser>();
	private final ConcurrentHashMap<String, ArrayList<RoomUser>> usersByUserNm = new ConcurrentHashMap<String, ArrayList<RoomUser>>();
	
	private RoomUser master;
	private RoomUser creator;
	
	public RoomUserList() {
	}
	
	public void setMaster(RoomUser master) {
		this.master = master;
	}
	
	public void setCreator(RoomUser creator) {
		this.creator = creator;
	}
	
	/**
	 * Returns false when no master has been recorded, and otherwise compares userids.
	 */
	public boolean isMaster(String userid) {
		return (master != null) ? master.userid.equals(userid) : false;
	}
	
	public int size() {
		return users.size();
	}
	
	/**
	 * Looks up the userid index filled by put, not the put-key map.
	 */
	public RoomUser getByUserId(Object key) {
		return usersByUserId.get(key);
	}
	
	public RoomUser get(Object key)
	{
		return users.get(key);
	}

	public RoomUser get(String key) {
		return users.get(key);
	}

	/**
	 * Reads the same map as get, so it finds a user only when put was called with the user number
	 * as key.
	 */
	public RoomUser getByUserNo(String userno)
	{
		return users.get(userno);
	}

	/**
	 * Returns the first user added under that name, or null when none exists.
	 */
	public RoomUser getByUserNm(String usernm) {
		ArrayList<RoomUser> ar = usersByUserNm.get(usernm);
		return (ar != null) ? ar.get(0) : null;
	}
	
	/**
	 * A later put with the same key or userid replaces the earlier user in those maps, while the
	 * name list keeps both entries.
	 */
	public void put(String userno, RoomUser user)
	{
		users.put(userno, user);
		
		usersByUserId.put(user.userid, user);
		
		ArrayList<RoomUser> res = usersByUserNm.get(user.usernm);
		if (res == null) {
			res = new ArrayList<RoomUser>();
		}
		res.add(user);
		usersByUserNm.put(user.usernm, res);
		
		if (user.isMasetr()) {
			setMaster(user);
		}
	}
	
	public Collection<RoomUser> values()
	{
		return users.values();
	}
	
	public Set<String> keySet()
	{
		return users.keySet();
	}

	public Set<String> keySetOnline() {

		Set<String> key = new HashSet<String>();
		for (Map.Entry<String, RoomUser> entry : users.entrySet()) {
			if (entry.getValue().isOnline())
				key.add(entry.getKey());
		}
		return key;
	}
	
	/**
	 * Rebuilds the online key set on every call, so the cost grows with the number of users.
	 */
	public int getOnlineUserCount() {
		return keySetOnline().size();
	}

}
