/*
 * Records a whiteboard session as a stream of action packets plus voice audio for one task. The
 * action methods each write a complete packet through the shared RecordPacket and save it at once,
 * but only while a RecordPacket exists and the state is RECORDING_STARTED. Starting with a task
 * index clears old sound files, creates the RecordPacket, logs the current file and page, and
 * starts a MediaRecorder writing a numbered m4a segment. Pausing stops that segment and resuming
 * begins the next one. Stopping joins the segments into sound.mp4, and the static EnCloseFile
 * packs packet.dat and sound.mp4 into powwow.pow. The MediaRecorder and the current record file
 * live on the shared Utils.mApps object.
 */
package com.zalleria.powwow.android.util;

import android.media.MediaRecorder;
import android.os.Build;
import android.widget.Toast;

import com.zalleria.android.wenote.client.model.ChatMessage;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.RecordPacket;
import com.zalleria.powwow.android.pdf.PDFManager;
import com.zalleria.powwow.android.ui.FileInfoN;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.Track;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class ActionRecorder {
	public static final int RECORDING_STOPED	= 0;
	public static final int RECORDING_STARTED	= 1;
	public static final int RECORDING_PAUSED	= 2;
	
	/**
	 * Its getMenuState, fileList, selectTaskIdx and startRecording feed the packets and file
	 * paths.
	 */
	private final PDFManager mDocManager;
	/**
	 * Page and file number captured at pause, so a resume logs only what changed. A value of -1
	 * forces a full log.
	 */
	private int mLastPage			= -1;
	private int	mLastFileNo			= -1;

	private RecordPacket records	= null;
	private int			 state		= RECORDING_STOPED;
	/**
	 * Index of the next m4a segment; after stopping, it equals the number of segments to join.
	 */
	private int			 soundCount = 0;
	
	public ActionRecorder(PDFManager docManager) {
		this.mDocManager = docManager;
	}

	/**
	 * Because this always returns false, getMenuState is always asked for the online menu state.
	 */
	private boolean isOffline() {
		return false;
	}
	
	public void setPause() {
		state = RECORDING_PAUSED;
	}

	public void setStart() {
		state = RECORDING_STARTED;
	}

	public void setStop() {
		state = RECORDING_STOPED;
	}

	/**
	 * Both conditions are needed: a paused recorder keeps its RecordPacket but must not write
	 * packets.
	 */
	public boolean isRecording() {
		if (records != null && state == RECORDING_STARTED)
			return true;
		return false;
	}

	public boolean isPaused() {
		return state == RECORDING_PAUSED;
	}

	public boolean isStoped() {
		return state == RECORDING_STOPED;
	}

	public void sendDummy()
	{
		
	}

	/**
	 * index is written as count, and fileNo does not reach the packet.
	 */
	public void ChangeFile(int index, String fileName, int fileNo )
	{
		if(isRecording()){
			records.StartPacket();
			records.Insert("cmd", "filechange");
			records.Insert("count", index);
			records.Insert("fileno", 0);							//Zero(0)
			records.Insert("filename", fileName);
			records.EndPacket();
			records.saveToFile();
		}
	}
	
	public void ChangePage(int page)
	{
		if(isRecording()){
			records.StartPacket();
			records.Insert("cmd", "chagecurrentpage");
			// Pages are 0-based here but 1-based in packets, so page 0 is recorded as 1. The other
			// page fields below follow the same rule.
			records.Insert("currentpage", page + 1);
			records.EndPacket();
			records.saveToFile();
		}
	}

	public void EraseCurrPage(int page)
	{
		if(isRecording()){
			records.StartPacket();
			records.Insert("cmd", "erasermode");
			records.Insert("currentPage", page + 1);
			// eraserMode 2 marks erasing the current page, while EraseAllPage uses 1.
			records.Insert("eraserMode", 2);
			records.EndPacket();
			records.saveToFile();
		}
	}

	public void EraseAllPage(int page)
	{
		if(isRecording()){
			records.StartPacket();
			records.Insert("cmd", "erasermode");
			records.Insert("currentPage", page + 1);
			records.Insert("eraserMode", 1);
			records.EndPacket();
			records.saveToFile();
		}
	}

	public void Undo()
	{
		if(isRecording()){
			records.StartPacket();
			records.Insert("cmd",		"undo");
			records.Insert("menuselect",	 3);
			records.EndPacket();
			records.saveToFile();
		}
	}

	public void Redo()
	{
		if(isRecording()){
			records.StartPacket();
			records.Insert("cmd",		 "redo");
			records.Insert("menuselect",	 3);
			records.EndPacket();
			records.saveToFile();
		}
	}

	public void CreateFreeTextView(float x, float y, float w, float h, int curpage)
	{
		if(isRecording()){
			records.StartPacket();
			records.Insert("cmd",				"object_create");
			records.Insert("page",				curpage + 1);
			records.Insert("objecttype",		"freetext");
			records.Insert("locationx", 		x);
			records.Insert("locationy", 		y);
			records.Insert("locationw", 		w);
			records.Insert("locationh", 		h);
			records.EndPacket();
			records.saveToFile();
		}
	}

	public void FreeTextType(int viewType, int curPage)
	{
		if(isRecording()){
			records.StartPacket();
			records.Insert("cmd",				"freetext_viewtype");
			records.Insert("page",				curPage + 1);

			// A viewType other than 0 or 1 produces a packet without a viewtype field.
			if(viewType == 1)
				records.Insert("viewtype",		"TEXT");
			else if(viewType == 0)
				records.Insert("viewtype",		"ICON");
			records.EndPacket();
			records.saveToFile();
		}
	}

	public void FreeTextDelete()
	{
		if(isRecording()){
			records.StartPacket();
			records.Insert("cmd",				"object_delete");
			records.Insert("objecttype",		"freetext");
			records.EndPacket();
			records.saveToFile();
		}
	}


	public void FreeTextColor(int r, int g, int b)
	{
		if(isRecording()){
			records.StartPacket();
			records.Insert("cmd",				"freetext_changecolor");
			records.Insert("r_color",			r);
			records.Insert("g_color",			g);
			records.Insert("b_color",			b);
			records.EndPacket();
			records.saveToFile();
		}
	}

	public void FreeTextClose()
	{
		if(isRecording()){
			records.StartPacket();
			records.Insert("cmd",				 "touchedView");
			records.EndPacket();
			records.saveToFile();
		}
	}

	public void FreeTextResize(float x, float y, float w, float h)
	{
		if(isRecording()){
			records.StartPacket();
			records.Insert("cmd",				 "freetext_resize");
			records.Insert("menuselect",		 "99");
			records.Insert("locationx",			x);
			records.Insert("locationy",			y);
			records.Insert("locationw",			w);
			records.Insert("locationh",			h);
			records.EndPacket();
			records.saveToFile();
		}
	}

	public void FreeTextSelect(float x, float y, float w, float h, int curPage)
	{
		if(isRecording()){
			records.StartPacket();
			records.Insert("cmd",				"object_select");
			records.Insert("page",				curPage + 1);
			records.Insert("objecttype",		"freetext");
			records.Insert("locationx",			x);
			records.Insert("locationy",			y);
			records.Insert("locationw",			w);
			records.Insert("locationh",			h);
			records.EndPacket();

			records.saveToFile();
		}
	}

	public void FreeTextMoved(float x, float y, int curPage )
	{
		if(isRecording()){
			records.StartPacket();
			records.Insert("cmd",				"Moved");
			records.Insert("menuselect",	 	"11");
			records.Insert("page",				curPage + 1);
			records.Insert("locationx",			x);
			records.Insert("locationy",			y);
			records.EndPacket();
			records.saveToFile();
		}
	}

	public void FreeTextChangeText(String text, float x, float y, float w, float h)
	{
		if(isRecording()){
			records.StartPacket();
			records.Insert("cmd",				"freetext_write");
			records.Insert("text",				text);
			records.Insert("locationx",			x);
			records.Insert("locationy",			y);
			records.Insert("locationw",			w);
			records.Insert("locationh",			h);
			records.EndPacket();
			records.saveToFile();
		}
	}

	public void ObjectTouchEnd(float x, float y, int curPage)
	{
		if(isRecording()){
			records.StartPacket();
			records.Insert("cmd",				"Ended");
			records.Insert("menuselect",	 	"11");
			records.Insert("page",				curPage + 1);
			records.Insert("locationx",			x);
			records.Insert("locationy",			y);
			records.EndPacket();
			records.saveToFile();
		}
	}

	public void ObjectTouchMove(float x, float y, int curPage)
	{
		if(isRecording()){
			records.StartPacket();
			records.Insert("cmd",				"Moved");
			records.Insert("menuselect",	 	"11");
			records.Insert("page",				curPage + 1);
			records.Insert("locationx",			x);
			records.Insert("locationy",			y);
			records.EndPacket();
			records.saveToFile();
		}
	}

	public void ObjectTouchBegan(float x, float y, int curPage)
	{
		if(isRecording()){
			records.StartPacket();
			records.Insert("cmd",				"began");
			records.Insert("menuselect",	 	"11");
			records.Insert("page",				curPage + 1);
			records.Insert("locationx",			x);
			records.Insert("locationy",			y);
			records.EndPacket();
			records.saveToFile();
		}
	}

	public void PenState(int color, int myPenColor, int wid, int myPenLineWid , int nStampKind)
	{
			if(isRecording()){
			records.StartPacket();
			records.Insert("cmd",			 	"pensetting");
			// The remaining pen fields are split out of packed ARGB ints.
			records.Insert("menuselect",	 	mDocManager.getMenuState(isOffline()));
	
			// The signed shift of an int with the top bit set copies the sign bit into the high
			// bits, so the extra & 0xff keeps 0..255. The alpha is then scaled to a percentage
			// with integer division: alpha 0x80 (128) gives 128*100/255 = 50. For colour
			// 0xFF336699, r, g and b come out as 51, 102 and 153.
			records.Insert("pen_alpha_width",	((color & 0xff000000) >> 24 & 0xff) *100 / 0xff);
			records.Insert("pen_r_color",		(color & 0x00ff0000) >> 16);
			records.Insert("pen_g_color",		(color & 0x0000ff00) >> 8);
			records.Insert("pen_b_color",		color & 0x000000ff);
			records.Insert("pen_line_width",	wid);
	
			records.Insert("mypen_alpha_width",	((myPenColor & 0xff000000) >> 24 & 0xff)*100 / 0xff);
			records.Insert("mypen_r_color",		(myPenColor & 0x00ff0000) >> 16);
			records.Insert("mypen_g_color",		(myPenColor & 0x0000ff00) >> 8);
			records.Insert("mypen_b_color",		myPenColor & 0x000000ff);
			records.Insert("mypen_line_width",	myPenLineWid);
	
			// From here to stamp_kind the values are fixed and do not depend on the arguments.
			records.Insert("memo_r_color",	 	255);
			records.Insert("memo_g_color",		210);
			records.Insert("memo_b_color",	 	0);
	
			records.Insert("r_color",	 		255);
			records.Insert("g_color",		 	255);
			records.Insert("b_color",	 		0);
			records.Insert("line_width",		15);
	
			records.Insert("m_shape",  	 		0);
			records.Insert("alpha_width",		42);
	
			records.Insert("stamp_kind",		nStampKind);
	
			records.EndPacket();
			records.saveToFile();
		}
	}

	public void DrawLine(int state, float x, float y, int curpage)
	{
		if(isRecording()){
			records.StartPacket();
			// State 0, 1 and 2 map to began, Moved and Ended. Any other value leaves the packet
			// without a cmd.
			if (state == 0)
				records.Insert("cmd",		 "began");
			else if (state == 1)
				records.Insert("cmd",		 "Moved");
			else if (state == 2)
				records.Insert("cmd",		 "Ended");
	
			records.Insert("locationx",	x);
			records.Insert("locationy",	y);
	
			records.Insert("menuselect",	 	mDocManager.getMenuState(isOffline()));
			records.Insert("page",	 			curpage + 1);
			records.EndPacket();
			records.saveToFile();
		}
	}

	public void MoveCursor(float x, float y, int curPage)
	{
		if(isRecording()){
			records.StartPacket();
			records.Insert("cmd",				"cursor");
			records.Insert("locationx",			x);
			records.Insert("locationy", 		y);
	
			records.Insert("menuselect",	 	mDocManager.getMenuState(isOffline()));
			records.Insert("page",				curPage + 1);
			records.EndPacket();
			records.saveToFile();
		}
	}

	public void sendZoom(float scale, float x, float y, boolean settled )
	{
		if(isRecording()){
			records.StartPacket();
			records.Insert("cmd", 	"zoom");
			records.Insert("scale", scale);
			records.Insert("x", 	x);
			records.Insert("y", 	y);
			// The flag is written as the string "1" or "0".
			records.Insert("settled", (settled)?"1":"0");
			records.EndPacket();
			records.saveToFile();
		}
	}
	
	public void sendChatMsg(ChatMessage chatMsg)
	{
		// Messages sent through this overload carry an empty "to" field.
		sendChatMsg(chatMsg.getMessageId(), chatMsg.getMessage(), "");
	}

	public void sendChatMsg(String messageId, String message, String targetChatIdx)
	{
		if(isRecording())
		{
			String time;

			// Local time as a 14-digit string from year down to seconds.
			SimpleDateFormat sdfNow = new SimpleDateFormat("yyyyMMddHHmmss");
			time = sdfNow.format(new Date());

			records.StartPacket();
			records.Insert("cmd",		"chat");
			records.Insert("type",		"user");
			records.Insert("time",		time);
			records.Insert("from",		Utils.mApps.getUserNo());
			records.Insert("chatid",	messageId);
			records.Insert("text",		message);
			records.Insert("to",		targetChatIdx);
			records.EndPacket();
			records.saveToFile();
		}
	}

	/**
	 * Raw bytes are appended only while recording; they are dropped when paused or stopped.
	 */
	public void saveToFile(byte []buf){
		if(isRecording())
			records.saveToFile(buf);
	}

	/**
	 * Returns true only when stop succeeded. Whether stop works or fails, the recorder is released
	 * and nulled, so the next start must build a new one. When paused or stopped, nothing happens
	 * and false is returned.
	 */
	public boolean stopSoundRecording() {
		boolean ret = false;
		if(isRecording()) {
			try {
				Utils.mApps.recorder.stop();
				Utils.mApps.recorder.reset();
				Utils.mApps.recorder.release();
				Utils.mApps.recorder = null;
				ret = true;
			} catch(Exception e) {
				e.printStackTrace();
				Utils.mApps.recorder.release();
				Utils.mApps.recorder = null;
			}
			return ret;
		}
		return ret;
	}


	/**
	 * Parses one audio file and adds every track whose handler is "soun" to the caller's list. The
	 * stream stays open because the tracks are read from its channel when the output is written,
	 * so the caller closes it after building. If parsing fails, the stream is closed here and the
	 * exception is rethrown.
	 */
	public static FileInputStream addAudioTracks(List<Track> instFinalVideoTracks, File instSoundFile) throws IOException {

		FileInputStream fis = new FileInputStream(instSoundFile);

		Movie m;
		try {
			m = MovieCreator.build(new FileDataSourceImpl(fis.getChannel()));
		} catch (IOException e) {
			fis.close();
			throw e;
		}
		if (m != null) {
			List<Track> tmpTracks = m.getTracks();
			for (Track instTrack : tmpTracks) {
				if (instTrack.getHandler().equals("soun"))
					instFinalVideoTracks.add(instTrack);
			}
		}
		return fis;
	}


	/**
	 * With cntRec of 1, segment 0 is just renamed to sound.mp4. Otherwise all segments' sound
	 * tracks are joined end to end into work.mp4, under the directory of
	 * Utils.mApps.selectTaskIdx. On success the segments are deleted and work.mp4 is renamed to
	 * sound.mp4. On an IOException source is nulled, so the segments are kept. Either way,
	 * record_file is set to the sound.mp4 path.
	 */
	public static void combineSoundFiles(int cntRec, long taskIdx) {
		File source     = null;
		File instTarget = null;

		//최종 파일 만들기
		instTarget = new File(Utils.mApps.HOME_PATH + "/" + taskIdx + "/" + "sound.mp4");

		if (cntRec != 1) {
			List<Track> instFinalVideoTracks	 = new LinkedList<Track>();
			List<FileInputStream> lsFileStream = new LinkedList<FileInputStream>();

			source = new File(Utils.mApps.HOME_PATH + "/" + Utils.mApps.selectTaskIdx +
					"/" + "work.mp4");

			try {
				for (int loopCount = 0; loopCount < cntRec; loopCount++) {
					FileInputStream fis = addAudioTracks(
							instFinalVideoTracks,
							getSoundFile(loopCount, taskIdx));

					lsFileStream.add(fis);
				}

				Movie instFinalVideo = new Movie();

				// With cntRec 0 the list stays empty, no track is added and an empty movie is
				// written.
				Track[] instTrchunkExtra = new Track[instFinalVideoTracks.size()];
				instTrchunkExtra = instFinalVideoTracks.toArray(instTrchunkExtra);

				if (instFinalVideoTracks.size() > 0)
					instFinalVideo.addTrack(new AppendTrack(instTrchunkExtra));

				Container instContainerFinal = new DefaultMp4Builder().build(instFinalVideo);
				RandomAccessFile instFileFinal = new RandomAccessFile(source, "rw");
				try {
					// Truncating first removes trailing bytes left by an earlier, longer work.mp4.
					instFileFinal.setLength(0);
					FileChannel instDestChannel = instFileFinal.getChannel();
					instContainerFinal.writeContainer(instDestChannel);

					instDestChannel.close();
				} finally {
					instFileFinal.close();
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				source = null;
			} catch (IOException e) {
				e.printStackTrace();
				source = null;
			}

			// These streams can only be closed here, after the container has read the tracks from
			// them.
			for (FileInputStream instFIS : lsFileStream) {
				try {
					instFIS.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if(source != null) {
				for (int loopCount = 0; loopCount < cntRec; loopCount++) {
					File fileRemove = getSoundFile(loopCount, taskIdx);
					if (fileRemove.exists())
						fileRemove.delete();
				}
				source.renameTo(instTarget);
			}
			Utils.mApps.record_file = instTarget;
		} else {
			File recordedFile  = getSoundFile(0, taskIdx);
			recordedFile.renameTo(instTarget);
			Utils.mApps.record_file = instTarget;
		}
	}

	/**
	 * Discards the packets through cancel and returns to stopped; any m4a segments already written
	 * stay on disk.
	 */
	public void cancelRecording() {
		if(isRecording() || isPaused()) {
			if(records != null) {
				if(isRecording()) stopSoundRecording();
				records.cancel();
				records = null;
			}
			setStop();
		}
	}
	

	/**
	 * Returns stopSoundRecording's result when live audio was running, and true when paused or
	 * already stopped. Only with isAdd2List are the soundCount segments merged and the sound file
	 * handed to records.EnCloseFile. Otherwise the RecordPacket is simply dropped.
	 */
	public boolean stopRecording(boolean isAdd2List) {
		boolean ret = true;
		if(isRecording() || isPaused()) {
			if(records != null) {
				if(isRecording()) ret = stopSoundRecording();
				if(isAdd2List) {
					combineSoundFiles(soundCount, mDocManager.selectTaskIdx);
					records.EnCloseFile(Utils.mApps.record_file);
				}
				records = null;
			}
			setStop();
		}
		return ret;
	}

	/**
	 * Unlike stopSoundRecording, a successful pause keeps the recorder object. Only a failure
	 * releases it and shows a retry message.
	 */
	public boolean pauseSoundRecording() {
		boolean ret = false;
		if(isRecording()) {
			try {
				Utils.mApps.recorder.stop();
				Utils.mApps.recorder.reset();
				ret = true; 
			} catch(Exception e) {
				 e.printStackTrace();
				 Utils.ShowMessage(Utils.mApps, R.string.error_in_recording_retry);
				 Utils.mApps.recorder.release();
				 Utils.mApps.recorder = null;
			}
		}
		return ret; 
	}

	/**
	 * stopSoundRecording must run before setPause, since it checks isRecording. Pausing first
	 * would leave the audio running.
	 */
	public void pauseRecording(int curPage)
	{
		if(records != null) {
			mLastFileNo = Utils.mApps.getFileNo();
			mLastPage   = curPage;
			records.pause();
		}
		stopSoundRecording();
		setPause();
	}

	/**
	 * Since the state is paused and records is kept, startRecording logs only changes through
	 * initRecording(false) and opens the next audio segment.
	 */
	public boolean resumeRecording(int curPage, String path)
	{
		if(records != null)
			records.resume();
		return startRecording(curPage, path);
	}

	/**
	 * For example, idx 2 and taskIdx 7 give HOME_PATH/7/now_recording_2.m4a.
	 */
	public static File getSoundFile(int idx, long taskIdx){
		return new File(Utils.mApps.HOME_PATH + "/" +
							taskIdx + "/" + "now_recording_" + idx + ".m4a");
	}

	/**
	 * On a fresh start, or when the open file differs from the one at pause, both file and page
	 * are logged. On a resume in the same file, a page packet is written only if the page changed.
	 * Then the pen state is set and the document manager is told recording began.
	 */
	private void initRecording(boolean isInit, int curPage, String path) {
		if(!isInit && Utils.mApps.getFileNo() == mLastFileNo) {
			if(curPage != mLastPage) {
				ChangePage(curPage);
			}
		} else {
			FileInfoN fileInfo = mDocManager.fileList.get(Utils.mApps.getFileNo());
			ChangeFile(fileInfo.index, path, fileInfo.fileNo);
			ChangePage(curPage);
		}

		mDocManager.PenState(true, false);
		mDocManager.startRecording();
	}

	private boolean startRecording(int curPage, String path)
	{
		if(isStoped() || isPaused()) {
			// The state must be started before initRecording, or its ChangeFile and ChangePage
			// packets would be skipped by isRecording.
			setStart();
			if(records == null) {
				mLastFileNo = -1;
				mLastPage 	= -1;
				records = new RecordPacket(mDocManager.selectTaskIdx);
				initRecording(true, curPage, path);
			} else {
				initRecording(false, curPage, path);
			}
			try {		
				// The post-increment numbers segments from 0: the first start writes segment 0 and
				// leaves soundCount at 1, and one resume writes segment 1, so stopping joins two
				// segments.
				Utils.mApps.record_file = getSoundFile(soundCount++, mDocManager.selectTaskIdx);
				Utils.mApps.recorder = new MediaRecorder();
				Utils.mApps.recorder.reset();
				Utils.mApps.recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);

				// The two newer branches set the same values; the oldest branch leaves sample rate
				// and bit rate at their defaults.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					Utils.mApps.recorder.setAudioSamplingRate(44100);
					Utils.mApps.recorder.setAudioEncodingBitRate(96000);
					Utils.mApps.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
					Utils.mApps.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					Utils.mApps.recorder.setAudioSamplingRate(44100);
					Utils.mApps.recorder.setAudioEncodingBitRate(96000);
					Utils.mApps.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
					Utils.mApps.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				} else {
					Utils.mApps.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
					Utils.mApps.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				}

				Utils.mApps.recorder.setOutputFile(Utils.mApps.record_file.toString());
				// The listener only shows the info code for a reached maximum duration; none is
				// set here.
				Utils.mApps.recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
					@Override
					public void onInfo(MediaRecorder mr, int what, int extra) {
						if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
							Toast.makeText(Utils.mApps, "" + what, Toast.LENGTH_SHORT).show();
						}
					}
				});


				Utils.mApps.recorder.prepare();
				Utils.mApps.recorder.start();
			} catch(Exception e) {
				e.printStackTrace();
				Utils.ShowMessage(R.string.error_in_recording_retry);
				if (Utils.mApps.recorder != null)
					Utils.mApps.recorder.release();
				Utils.mApps.recorder = null;
				records = null;
				setStop();
				return false;
			}
		}

		// Also returns true when recording was already running, in which case nothing is done.
		return true;
	}

	/**
	 * soundCount is reset on every call. Old sound.mp4 and .m4a files are deleted only when the
	 * recorder is stopped.
	 */
	public boolean startRecording(int curPage, String path, long taskIdx) {
		soundCount = 0;
		if(isStoped()) {
			//사운드 파일 삭제
			File delete = new File(Utils.mApps.HOME_PATH + "/" + taskIdx + "/" + "sound.mp4");
			if (delete.exists())
				delete.delete();
			Utils.deleteFiles(Utils.mApps.HOME_PATH + "/" + taskIdx, ".m4a");
		}
		return startRecording(curPage, path);
	}

	/**
	 * Writes powwow.pow only if it does not already exist. The file holds the packet size and then
	 * the sound size as little-endian ints, followed by the packet.dat bytes and then the
	 * sound.mp4 bytes, so a reader can split the body by those sizes. On any failure the streams
	 * are closed and the partial file is deleted.
	 */
	public static void EnCloseFile(long taskIdx ) {

		String		pathDir		= Utils.mApps.HOME_PATH + "/" + taskIdx + "/";
		
		File soundFile  = new File(pathDir + "sound.mp4");
		File theFile    = new File(pathDir + "powwow.pow");

		if (theFile.exists() == false) {
			FileOutputStream fo = null;
			FileInputStream fi = null;
			FileInputStream fiSound = null;
			try {
				File packetFile = new File(pathDir + "packet.dat");

				// A missing file has length 0. Opening it below then throws, which ends in the
				// catch and no output file.
				int soundSize 		= (int) soundFile.length();
				int packetSize 		= (int) packetFile.length();				

				byte[] packetBuffer = new byte[1024];
				
				if(theFile.exists())
					theFile.delete();
				
				fo = new FileOutputStream(theFile);
				fo.write(ByteUtils.toBytesLittle(packetSize));
				fo.write(ByteUtils.toBytesLittle(soundSize));
				
				fi = new FileInputStream(packetFile);
				int size = 0;
				while ((size = fi.read(packetBuffer)) != -1) fo.write(packetBuffer, 0, size);
				fi.close();
				
				fiSound = new FileInputStream(soundFile);
				int sizeSound = 0;
				while ((sizeSound = fiSound.read(packetBuffer)) != -1) fo.write(packetBuffer, 0, sizeSound);
				fiSound.close();
				
				fo.close();
			}
			catch(Exception e) {
				e.printStackTrace();
				Utils.closeQuietly(fi);
				Utils.closeQuietly(fiSound);
				Utils.closeQuietly(fo);
				theFile.delete();
			}
		}
	}


}
