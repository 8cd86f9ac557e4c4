/*
 * Holds one file entry (local, cloud or server-listed) with its name, size, paths, dates, transfer
 * progress and selection flags, in a form that can be serialized. The constructors differ in which
 * fields they fill. Most derive `info`, a human-readable size, from the byte count, and the `date`
 * string from a `Date`. One constructor instead parses a date string back into `dateTime`.
 * `setLength` and the date setters keep the paired fields consistent.
 */
package com.zalleria.powwow.android.ui;

import com.dropbox.client2.DropboxAPI;
import com.zalleria.powwow.android.util.Utils;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileInfoN implements Serializable{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Static, so shared by all instances and left out of serialized state; `dateFormat` gives the
	 * display form, `compactDateFormat` the digits-only form.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	public static int STORE_TYPE_LOCAL = 0;
	public static int STORE_TYPE_CLOUD_DROPBOX = 1;

	public int index = 0;
	public int fileType;
	public String name = "";
	public String date = "";
	public String info = "";
	public boolean isCheck = false;
	public File fp = null;
	public String ref = "";
	public String absoluteFile = "";
	public DropboxAPI.Entry entry = null;
	public String hashValue = "";
	public boolean isImageLand = false;
	public String fileHash = "";
	/**
	 * -1 means no transfer; `isFinished` treats -1 or 100 as done.
	 */
	public long progress = -1;
	/**
	 * -1 by default; `avFileNo` is true only for positive numbers.
	 */
	public int fileNo = -1;
	public long fileSize;
	public String downUrl = "";

	private boolean selected = false;		
	private Date dateTime;
	private int storeType = FileInfoN.STORE_TYPE_LOCAL;
	private String filePassword = "";
	
	public FileInfoN(int fileType, String name, long fpSize, String absoluteFile, int fileNo, Date date) {
		this.fileType = fileType;
		this.name = name;
		this.fileSize = fpSize;
		this.info = Utils.humanReadableByteCount(fpSize, true);
		this.isCheck = false;
		this.absoluteFile = absoluteFile;
		this.entry = null;
		this.fileNo = fileNo;
		this.dateTime = date;
		setFormatedDateTime();
	}

	public FileInfoN(int fileType, String name, long fpSize, String absoluteFile, Date date) {
		this.fileType = fileType;
		this.name = name;
		this.fileSize = fpSize;
		this.info = Utils.humanReadableByteCount(fpSize, true);
		this.isCheck = false;
		this.absoluteFile = absoluteFile;
		this.entry = null;
		this.dateTime = date;
		setFormatedDateTime();
	}
	
	public FileInfoN(int fileType, String name, long fpSize, String absoluteFile, Date date, int doStoreType) {
		this.fileType = fileType;
		this.name = name;
		this.fileSize = fpSize;
		this.info = Utils.humanReadableByteCount(fpSize, true);
		this.isCheck = false;
		this.absoluteFile = absoluteFile;
		this.entry = null;
		this.dateTime = date;
		setFormatedDateTime();
		this.storeType = doStoreType;
	}
	
	public FileInfoN(int fileType, String name, long fpSize, String absoluteFile, Date date, DropboxAPI.Entry entry) {
		this.fileType = fileType;
		this.name = name;
		this.fileSize = fpSize;
		this.info = Utils.humanReadableByteCount(fpSize, true);
		this.isCheck = false;
		this.absoluteFile = absoluteFile;
		this.entry = entry;
		this.dateTime = date;
		setFormatedDateTime();
	}

	/**
	 * Leaves `dateTime` null and `date` empty, so `getDisplayDateTime` returns the empty string.
	 */
	public FileInfoN(int fileType, String name, String absoluteFile, int doStoreType) {
		this.fileType = fileType;
		this.name = name;
		this.isCheck = false;
		this.absoluteFile = absoluteFile;
		this.entry = null;
		this.storeType = doStoreType;
	}
	
	/**
	 * `date` keeps the raw string, while `dateTime` is parsed from it: compact form first, then
	 * display form, and the current time if both fail.
	 */
	public FileInfoN(int fileType, String name, String date, long fpSize, String absoluteFile, int fileNo, String downUrl) {
		this.fileType = fileType;
		this.name = name;
		this.date = date;
		this.fileSize = fpSize;
		this.info = Utils.humanReadableByteCount(fpSize, true);
		this.isCheck = false;
		this.absoluteFile = absoluteFile;
		this.entry = null;
		this.fileNo = fileNo;
		this.downUrl = downUrl;
		setDateTimeFromCompact(date); 
	}

	/**
	 * `dateTime` stays null here, so displays fall back to the given `date` string.
	 */
	public FileInfoN(int fileType, String name, String date, String info, String absoluteFile) {
		this.fileType = fileType;
		this.name = name;
		this.date = date;
		this.info = info;
		this.isCheck = false;
		this.absoluteFile = absoluteFile;
		this.entry = null;
	}

	public int getStoreType() {
		return storeType;
	}
	
	public boolean isStoreTypeDropbox() {
		return storeType == STORE_TYPE_CLOUD_DROPBOX;
	}
	
	public static boolean isStoreTypeDropbox(int doStoreType) {
		return doStoreType == STORE_TYPE_CLOUD_DROPBOX;
	}
	
	public void setFilePassword(String filePassword) {
		this.filePassword = filePassword;
	}
	
	public String getFilePassword() {
		return filePassword;
	}
	
	/**
	 * True for every `fileType` except 2.
	 */
	public boolean needConvert(){
		return this.fileType != 2;
	}
	
	public boolean avFileNo(){
		return this.fileNo>0;
	}

	public Date getDateTime() {
		return dateTime;
	}

	public String getDisplayDateTime() {
		// Uses the stored string whenever no `Date` is present.
		return dateTime == null ? date : dateFormat.format(dateTime);
	}
	
	public String getCompactDateTime() {
		return compactDateFormat.format(dateTime);
	}

	public void setFormatedDateTime() {
		this.date = dateFormat.format(dateTime);
	}

	public void setFormatedDateTime(Date date) {
		this.dateTime = date;
		this.date = dateFormat.format(dateTime);
	}

	public void setDateTimeFromDisplay(String datetime) {
		try {
			this.dateTime = dateFormat.parse(datetime);
		} catch (ParseException e) {
			this.dateTime = new Date();
		}
	}

	/**
	 * On a compact-format parse failure it retries the display format, which in turn falls back to
	 * the current time.
	 */
	public void setDateTimeFromCompact(String datetime) {
		try {
			this.dateTime = compactDateFormat.parse(datetime);
		} catch (ParseException e) {
			setDateTimeFromDisplay(datetime);
		}
	}

	/**
	 * Inserts "_" plus `str` before the last dot: "report.pdf" with "1" gives "report_1.pdf",
	 * ".profile" gives "_1.profile", and a name without a dot is returned unchanged.
	 */
	public String getInsertName(String str){
		String result = this.name;
		int pos = this.name.lastIndexOf(".");
		if(pos>=0){
			result = this.name.substring(0, pos)+"_"+str+this.name.substring(pos, this.name.length());
		}
		return result;
	}
	
	/**
	 * Returns the text after the last "/" of `ref`, so "a/b/c" gives "c"; returns an empty string
	 * when there is no slash.
	 */
	public String getRefData(){
		int pos = this.ref.lastIndexOf("/");
		String result = "";
		if(pos >= 0)
			result = this.ref.substring(pos+1, this.ref.length());
		return result;
	}
	
	public boolean isDirectory(){
		// `fileType` 0 marks a directory entry.
		return fileType == 0;
	}
	
	public void setCheck(boolean checked){
		isCheck = checked;
	}

	public boolean isFinished(){
		return progress == -1 || progress == 100;
	}
	
	public String getName(){
		return name;
	}

	public long length(){
		return fileSize;
	}
	
	public String getAbsolutePath(){
		return absoluteFile;
	}
	

	public boolean isSelected(){
		return selected;
	}

	public void select(boolean selected){
		this.selected = selected;
	}
	
	public boolean isParent(){
		return false;
	}
	
	/**
	 * Updates the byte count and its human-readable `info` together so they stay consistent.
	 */
	public void setLength(long fpSize){
		this.fileSize = fpSize;
		this.info = Utils.humanReadableByteCount(fpSize, true);
	}

}
