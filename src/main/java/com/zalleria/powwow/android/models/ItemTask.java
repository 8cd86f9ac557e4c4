/*
 * List row model for a task. insertData fills the fields and picks an avatar URL, preferring a
 * given picture URL over a default built from userNo. getFormatedDate turns the stored date into a
 * short display form. getThumbnailUrl prefers an explicit thumbnail over a banner URL keyed by
 * mComment.
 */
package com.zalleria.powwow.android.models;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ItemTask {
	public int mType = 0;
	public long mIdx = 0;
	public String mTitle = "";
	public String mName = "";
	public String mDate = "";
	public String mComment = "";
	
	public boolean isChecked = false;
	public int selno = -1;
	
	public String mThumbnail = "";
	public int mSecret = 0;

	public String userNo = "";
	public String avataUrl = "";
	
	/**
	 * Parses mDate as "yyyy-MM-dd HH:mm:ss" and reformats it as "MMM dd. HH:mm", so a March value
	 * shows as "Mar dd. HH:mm". When parsing fails, the stack trace is printed and the raw mDate
	 * is returned unchanged.
	 */
	public String getFormatedDate() {
		DateFormat transFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DateFormatSymbols symbols = new DateFormatSymbols();
		
		// The "MMM" pattern draws on the short month names, so sMonths is what appears; the
		// upper-case Months array would only show in a four-letter "MMMM" pattern.
		String Months[] = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};
		String sMonths[] = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
		symbols.setMonths(Months);
		symbols.setShortMonths(sMonths);
		DateFormat send_format = new SimpleDateFormat("MMM dd. HH:mm", symbols);
        
		Date to_date = null;
		try {
			to_date = transFormat.parse(mDate);
		} catch ( ParseException e1 ) {
			e1.printStackTrace();
		}

		return to_date == null ? mDate : send_format.format(to_date);
	}
	
	/**
	 * userNo must be assigned before delegating, because the other overload builds the default
	 * avatar URL from it. An empty pictureUrl leaves avataUrl to that default; pictureUrl must be
	 * non-null.
	 */
	public boolean insertData(long idx, int type, String title, String userName, String cdate, String comment,
			String thumbnail, int secret, String userNo, String pictureUrl) {
		if( !pictureUrl.equals("") ) {
			// The given picture URL is used with "&code=01" appended; it becomes avataUrl only
			// because the delegated call fills avataUrl just when it is still empty.
			avataUrl = pictureUrl + "&code=01";
		}
		this.userNo = userNo;
		return insertData( idx, type, title, userName, cdate, comment, thumbnail, secret );
	}
	
	public boolean insertData(long idx, int type, String title, String userName, String cdate, String comment,
			String thumbnail, int secret) {
		mIdx = idx;
		mType = type;
		mTitle = title;
		mName = userName;
		mDate = cdate;
		mComment = comment;
		mThumbnail = thumbnail;
		mSecret = secret;
		// Only filled when still empty, so a URL set from pictureUrl or by an earlier call is kept.
		if(avataUrl.equals("")) {
			avataUrl = String.format("https://api.service.example/v1/picture.json?userno=%s&code=01&redirect=true", userNo);
		}
		return true;
	}

	/**
	 * A non-empty mThumbnail wins. Otherwise the banner URL is built with mComment as the room id,
	 * so an empty mComment gives a URL ending in "roomid=".
	 */
	public String getThumbnailUrl() {
		String strUrl = "https://api.service.example/v1/banner.json?roomid=" + mComment;
		if ( !mThumbnail.equals("")) strUrl = mThumbnail;

		return strUrl;
	}

}
