/*
 * Holds one task record (title, file, date, server address, room and chat options) and lets it
 * travel between Android components as a Parcelable. Three constructors each fill a different
 * subset of fields, and a copy constructor clones another instance. The private Parcel constructor
 * reads fields in exactly the order writeToParcel writes them, and CREATOR calls that constructor.
 * The type predicates compare task_type against DEFINE constants. The path helpers build locations
 * under Utils.mApps.HOME_PATH.
 */
package com.zalleria.powwow.android.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.zalleria.powwow.android.DEFINE;
import com.zalleria.powwow.android.provider.DataManager;
import com.zalleria.powwow.android.util.Utils;

public class DataTask implements Parcelable {
	public long     task_idx     = 0;
	public String   task_title   = "";
	public String   task_name    = "";
	public int      task_type    = 0;
	public String   task_file    = "";
	public String   task_date    = "";
	public long     task_folder  = 0;
	public String   task_comment = "";
	public int      task_secret  = 0;
	public int      task_secure  = 0;
	public String   svrIp        = "";
	public int      portNo       = 0;
	public String   thumbnail    = "";
	/**
	 * avChat reads this value: only the exact string "0" disables chat, so the default "1", any
	 * other text and null all count as enabled.
	 */
	public String 	chatOpt 	 = "1";
	public String 	dCodeOpt 	 = "0";
	public String userNo = "";
	public String picture = "";
	public String groupno = "0";
	
	// media option
	public boolean  avVoice      = true;
	/**
	 * None of the media flags are written to the parcel, so an instance rebuilt from a Parcel
	 * holds the initial values above, whatever the sender had.
	 */
	public boolean	avAttendeeMic	= true;

	public boolean isSpeakerOn = false;
	public boolean	useNoiseCancelling = false;
	
	/**
	 * Android needs this static CREATOR to rebuild instances; createFromParcel calls the private
	 * Parcel constructor, and newArray only allocates an empty array.
	 */
	public static final Parcelable.Creator<DataTask> CREATOR = new Parcelable.Creator<DataTask>() {
        public DataTask createFromParcel(Parcel in) {
            return new DataTask(in);
        }

        public DataTask[] newArray(int size) {
            return new DataTask[size];
        }
    };
    
	/**
	 * Sets task_secure but not thumbnail, userNo or picture, so those stay "" and task_secret
	 * stays 0.
	 */
	public DataTask ( 
			long     _idx,
			String   _title,
			String   _name,
			int      _type,
			String   _file,
			String   _date,
			long     _folder,
			String   _comment,
			String   _svrIp,
			int      _portno,
			String 	 _chatOpt,
			String 	 _dcodeOpt,
			int		 _task_secure,
			String   _groupno) {
		
		task_idx     = _idx;
		task_title   = _title;
		task_name    = _name;
		task_type    = _type;
		task_file    = _file;
		task_date    = _date;
		task_folder  = _folder;
		task_comment = _comment;
		svrIp        = _svrIp;
		portNo       = _portno;
		chatOpt 	 = _chatOpt;
		dCodeOpt 	 = _dcodeOpt;
		task_secure  = _task_secure;
		groupno = _groupno;
	}

	/**
	 * Sets thumbnail but not task_secure, userNo or picture, so isSecure() is false for tasks
	 * built this way.
	 */
	public DataTask ( 
			long     _idx,
			String   _title,
			String   _name,
			int      _type,
			String   _file,
			String   _date,
			long     _folder,
			String   _comment,
			String   _svrIp,
			int      _portno,
			String   _thumbnail,
			String 	 _chatOpt,
			String 	 _dcodeOpt,
			String   _groupno) {
		
		task_idx     = _idx;
		task_title   = _title;
		task_name    = _name;
		task_type    = _type;
		task_file    = _file;
		task_date    = _date;
		task_folder  = _folder;
		task_comment = _comment;
		svrIp        = _svrIp;
		portNo       = _portno;
		thumbnail    = _thumbnail;
		chatOpt 	 = _chatOpt;
		dCodeOpt 	 = _dcodeOpt;
		groupno = _groupno;
	}

	/**
	 * task_secure keeps 0, since it is not a parameter here.
	 */
	public DataTask ( 
			long     _idx,
			String   _title,
			String   _name,
			int      _type,
			String   _file,
			String   _date,
			long     _folder,
			String   _comment,
			String   _svrIp,
			int      _portno,
			String   _thumbnail,
			String 	 _chatOpt,
			String 	 _dcodeOpt,
			String _userNo,
			String _picture,
			String   _groupno) {
		
		task_idx     = _idx;
		task_title   = _title;
		task_name    = _name;
		task_type    = _type;
		task_file    = _file;
		task_date    = _date;
		task_folder  = _folder;
		task_comment = _comment;
		svrIp        = _svrIp;
		portNo       = _portno;
		thumbnail    = _thumbnail;
		chatOpt 	 = _chatOpt;
		dCodeOpt 	 = _dcodeOpt;
		userNo = _userNo;
		picture = _picture;
		groupno = _groupno;
	}

	/**
	 * Each read must match writeToParcel in position and type; inserting or moving one field on
	 * only one side shifts every later value, for example a string read where an int was written.
	 */
	private DataTask (Parcel in) {
		task_idx     = in.readLong();
		task_title   = in.readString();
		task_name    = in.readString();
		task_type    = in.readInt();
		task_file    = in.readString();
		task_date    = in.readString();
		task_folder  = in.readLong();
		task_comment = in.readString();
		task_secret  = in.readInt();
		task_secure  = in.readInt();
		svrIp        = in.readString();
		portNo       = in.readInt();
		thumbnail    = in.readString();
		chatOpt 	= in.readString();
		dCodeOpt = in.readString();
		userNo = in.readString();
		picture = in.readString();
		groupno = in.readString();
	}

	/**
	 * task_secret and the media flags are not copied, so the copy holds their initial
	 * values.
	 */
	public DataTask(DataTask task) {
		task_idx     = task.task_idx;
		task_title   = task.task_title;
		task_name    = task.task_name;
		task_type    = task.task_type;
		task_file    = task.task_file;
		task_date    = task.task_date;
		task_folder  = task.task_folder;
		task_comment = task.task_comment;
		task_secure  = task.task_secure;
		svrIp        = task.svrIp;
		portNo       = task.portNo;
		thumbnail    = task.thumbnail;
		chatOpt 	 = task.chatOpt;
		dCodeOpt 	 = task.dCodeOpt;
		userNo = task.userNo;
		picture = task.picture;
		groupno = task.groupno;
	}
	
	/**
	 * Hands this task's task_idx and task_file to DataManager.updateFileList; the Context argument
	 * is not passed on.
	 */
	public void UpdateFileList(Context pCtx){
		DataManager.updateFileList(task_idx, task_file);
	}
	


	public boolean isNote(){
		return task_type == DEFINE.TASKTYPE_NOTE;
	}
	
	/**
	 * Online means TASKTYPE_CONFNOW or TASKTYPE_RECORDNOW_TOGETHER.
	 */
	public boolean 	isTypeOnline(){return isTypeConferNow() == true || isTypeRecordNowTogether() == true;}
	/**
	 * isConfNow/isTypeConferNow and isConf/isTypeConfer are equal pairs, as are isRecording and
	 * isTypeRecording.
	 */
	public boolean 	isConfNow()			{return task_type == DEFINE.TASKTYPE_CONFNOW;}
	public boolean 	isConf()			{return task_type == DEFINE.TASKTYPE_CONFER;}
	/**
	 * Same set as isTypeRecording. isTypeRecordingNotTogether leaves out TASKTYPE_RECORDNOW_TOGETHER.
	 */
	public boolean 	isRecording()		{return task_type == DEFINE.TASKTYPE_RECORDNOW || task_type == DEFINE.TASKTYPE_RECORD || task_type == DEFINE.TASKTYPE_RECORDNOW_TOGETHER;}
	public boolean 	isTypeRecordingNotTogether()	{return task_type == DEFINE.TASKTYPE_RECORDNOW || task_type == DEFINE.TASKTYPE_RECORD;}
	public boolean 	isTypeRecording()	{return task_type == DEFINE.TASKTYPE_RECORDNOW || task_type == DEFINE.TASKTYPE_RECORD || task_type == DEFINE.TASKTYPE_RECORDNOW_TOGETHER;}
	public boolean 	isTypeRecord()		{return task_type == DEFINE.TASKTYPE_RECORD;}
	public boolean 	isTypeRecordNow()	{return task_type == DEFINE.TASKTYPE_RECORDNOW;}
	public boolean 	isTypeRecordNowTogether()	{return task_type == DEFINE.TASKTYPE_RECORDNOW_TOGETHER;}
	public boolean 	isTypeConfer()		{return task_type == DEFINE.TASKTYPE_CONFER;}
	public boolean 	isTypeConferNow()	{return task_type == DEFINE.TASKTYPE_CONFNOW;}
	public boolean 	isFile()			{return task_type == DEFINE.TASKTYPE_FILE;}
	
	/**
	 * Only the exact value 1 counts as secure; 0, 2 or any other number returns false.
	 */
	public boolean 	isSecure()			{return task_secure == 1; }
	
	/**
	 * Returns the text after the last '/', so "docs/a/b.pdf" gives "b.pdf". A path with no '/'
	 * gives "" rather than the whole string, and a trailing '/' also gives "".
	 */
	public String 	getRefData()		{
		String fileNm = "";
		int index = task_file.lastIndexOf("/");
		if( index >= 0 ) fileNm = task_file.substring(index+1, task_file.length());
		
		return fileNm;
	}
	
	/**
	 * The room id is carried in task_comment; no separate field exists.
	 */
	public String getRoomId(){
		return task_comment;
	}

	/**
	 * With task_idx 42 this yields HOME_PATH + "/42", one directory per task.
	 */
	public String getPath(){
		return Utils.mApps.HOME_PATH + "/" + task_idx;
	}

	/**
	 * Does not use any field of this task; the suffix comes only from Utils.getHashPath().
	 */
	public String getHashPath(){
		return Utils.mApps.HOME_PATH + "/" + Utils.getHashPath();
	}
	
	
	@Override
	public int describeContents() {
		// 0 declares that the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the wire format read back by the Parcel constructor; keep both lists in
		// step when adding a field.
		dest.writeLong(task_idx);
		dest.writeString(task_title);
		dest.writeString(task_name);
		dest.writeInt(task_type);
		dest.writeString(task_file);
		dest.writeString(task_date);
		dest.writeLong(task_folder);
		dest.writeString(task_comment);
		dest.writeInt(task_secret);
		dest.writeInt(task_secure);
		dest.writeString(svrIp);
		dest.writeInt(portNo);
		dest.writeString(thumbnail);
		dest.writeString(chatOpt);
		dest.writeString(dCodeOpt);
		dest.writeString(userNo);
		dest.writeString(picture);
		dest.writeString(groupno);
	}

	public boolean avChat( ){
		return ( chatOpt == null ) || !chatOpt.equals( "0" );
	}

	/**
	 * Joins 17 values with commas, from task_idx through picture in parcel order; commas inside
	 * string fields are not escaped, so the output cannot be split back reliably.
	 */
	public String toString(){
		return String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s", 
				task_idx, task_title, task_name, task_type, task_file, task_date, 
				task_folder, task_comment, task_secret, task_secure, svrIp, portNo, 
				thumbnail, chatOpt, dCodeOpt, userNo, picture );
	}

}
