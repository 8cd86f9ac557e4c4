/*
 * Keeps a room's files in an ordered list, plus a map from fileNo to the same objects, and
 * separately indexes room users by session, user number and user name. setFileList and add keep
 * each file's index field equal to its list position. A fileNo of 0 stands for the first list
 * entry in get and getIndexByFileNo.
 */
package com.zalleria.powwow.android.models;

import com.zalleria.android.wenote.client.model.RoomUser;
import com.zalleria.powwow.android.ui.FileInfoN;
import com.zalleria.powwow.android.util.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RoomFileList {
	/**
	 * The session map is the source for values, keySet and keySetOnline; the other two maps serve
	 * lookups by number and by name.
	 */
	private final HashMap<String, RoomUser> usersBySession = new HashMap<String, RoomUser>();
	private final HashMap<String, RoomUser> usersByUserNo = new HashMap<String, RoomUser>();
	private final HashMap<String, ArrayList<RoomUser>> usersByUserNm = new HashMap<String, ArrayList<RoomUser>>();

	private ArrayList<FileInfoN> fileList = Lists.newArrayList();
	private HashMap<Integer, FileInfoN> filesByFileNo = new HashMap<Integer, FileInfoN>();

	public RoomFileList() {
	}

	public ArrayList<FileInfoN> getFileLiset() {
		return fileList;
	}

	/**
	 * Stores the caller's list itself and rewrites every element's index to its position. When two
	 * files share a fileNo, the later one ends up in the map.
	 */
	public void setFileList(ArrayList<FileInfoN> fileList) {
		this.fileList = fileList;
		filesByFileNo.clear();
		for (int i = 0; i < fileList.size(); i++) {
			FileInfoN fi = fileList.get(i);
			fi.index = i;
			filesByFileNo.put(fi.fileNo, fi);
		}
	}

	public int getFileNoByIndex(int index) {
		return fileList.get(index).fileNo;
	}

	/**
	 * fileNo 0 returns the first list entry's index. Any other number is looked up in the map, and
	 * an unknown number gets null there before .index is read.
	 */
	public int getIndexByFileNo(int fileNo) {
		int index = 0;
		if (fileNo != 0)
			index = filesByFileNo.get(fileNo).index;
		else
			index = fileList.get(0).index;

		return index;
	}

	public FileInfoN getByIndex(int index) {
		return fileList.get(index);
	}

	public FileInfoN get(int fileNo) {
		return (fileNo == 0) ? fileList.get(0) : filesByFileNo.get(fileNo);
	}

	/**
	 * Only registers the file in the fileNo map, and only when its fileNo is not mapped yet; the
	 * ordered list and the file's index are left untouched.
	 */
	public boolean replace(FileInfoN fileInfo) {
		boolean ret = false;
		if (fileInfo.avFileNo()) {
			if (filesByFileNo.get(fileInfo.fileNo) == null) {
				filesByFileNo.put(fileInfo.fileNo, fileInfo);
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * A file without a fileNo (avFileNo false) is always appended. A file with one is appended and
	 * mapped only if that number is absent, so a duplicate returns false and is not stored.
	 */
	public boolean add(FileInfoN fileInfo) {
		boolean ret = false;
		synchronized (fileList) {
			if (!fileInfo.avFileNo()) {
				fileInfo.index = fileList.size();
				ret = fileList.add(fileInfo);
			} else if (filesByFileNo.get(fileInfo.fileNo) == null) {
				fileInfo.index = fileList.size();
				filesByFileNo.put(fileInfo.fileNo, fileInfo);
				ret = fileList.add(fileInfo);
			}
		}
		return ret;
	}

	public int size() {
		return fileList.size();
	}

	public void clear() {
		fileList.clear();
		filesByFileNo.clear();
	}

	public RoomUser getByUserNo(String userNo) {
		return usersByUserNo.get(userNo);
	}

	public RoomUser getByUserNm(String userNm) {
		ArrayList<RoomUser> ar = usersByUserNm.get(userNm);
		return (ar != null) ? ar.get(0) : null;
	}

	/**
	 * The number and session maps keep the latest user per key, but the name list grows on every
	 * call, so putting the same user twice lists it twice under its name.
	 */
	public void put(String session, RoomUser user) {
		usersBySession.put(session, user);
		usersByUserNo.put(user.userno, user);
		ArrayList<RoomUser> res = usersByUserNm.get(user.usernm);
		if (res == null)
			res = new ArrayList<RoomUser>();
		res.add(user);
		usersByUserNm.put(user.usernm, res);
	}

	public Collection<RoomUser> values() {
		return usersBySession.values();
	}

	public Set<String> keySet() {
		return usersBySession.keySet();
	}

	/**
	 * Collects the session keys whose user reports isOnline, printing every entry to standard
	 * output as it goes.
	 */
	public Set<String> keySetOnline() {
		Set<String> key = new HashSet<String>();

		for (Map.Entry<String, RoomUser> e : usersBySession.entrySet()) {
			System.out.println(e.getKey() + " = " + e.getValue());
			if (e.getValue().isOnline())
				key.add(e.getKey());
		}

		return key;

	}
}
