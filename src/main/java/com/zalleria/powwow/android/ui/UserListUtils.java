/*
 * Returns the keys of a RoomUserList sorted by a comparator over the users they map to, leaving
 * the map itself unchanged. Online users rank first, and offline users are compared by isCreator()
 * and isMasetr() before ord and case-insensitive name.
 */
package com.zalleria.powwow.android.ui;

import com.zalleria.android.wenote.client.model.RoomUser;
import com.zalleria.powwow.android.models.RoomUserList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UserListUtils {
	public static List<String> sortByValueMasterAndOnline(final RoomUserList roomUsers) {
	 List<String> mapKeys = new ArrayList<String>();
	 mapKeys.addAll(roomUsers.keySet());
	
	 // Online users first; among offline users creators, then masters; then by ord and name
	 Collections.sort(mapKeys, new Comparator<Object>() {
	 @Override
	 public int compare(Object key1, Object key2) {
		 
		 RoomUser u1 = roomUsers.get(key1);
		 RoomUser u2 = roomUsers.get(key2);
		 
		 
		
		// A key with no user compares equal to every other key.
		if (u1 == null || u2 == null) {
			return 0;
		} else {
			if (!u1.isOnline() && !u2.isOnline()) {
				if (u1.isCreator() == u2.isCreator()) {
					if (u1.isMasetr() == u2.isMasetr()) {
						if (u1.ord == u2.ord) {
							return (u1.usernm.compareToIgnoreCase(u2.usernm));
						} else if (u1.ord >= u2.ord) {
							return 1;
						} else {
							return -1;
						}
					} else {
						if(u1.isMasetr())
						{
							return -1;
						}
						else
						{
							return 1;
						}
					}
				} else {
					if(u1.isCreator())
					{
						return -1;
					}
					else
					{
						return 1;
					}
				}
			} else {
				if (u1.isOnline() && u2.isOnline()) {
					if (u1.ord == u2.ord) {
						return (u1.usernm.compareToIgnoreCase(u2.usernm));
					} else if (u1.ord >= u2.ord) {
						return 1;
					} else {
						return -1;
					}
				} else {
					// Exactly one user is online here, and that one sorts first.
					if (u1.isOnline()) {
						return -1;
					} else {
						return 1;
					}

				}
			}
		}
	 }
	 });
	

	
	 return mapKeys;
	}
}
