/*
 * Replays a recorded session: a MediaPlayer plays the task's sound.mp4 while timed drawing packets
 * from packet.dat are applied to the document and content managers as the audio position passes
 * each packet's RunTime. Load fills the listpack queue, and while playing a Handler tick every 100
 * ms samples the position into currentTime and signals mainHandler when the head packet is due.
 * Due packets are read with getPacket, applied with ParsePacket and dropped with RemoveOnePacket.
 * fileNo and currentpage are shared state set by file and page change packets and used by every
 * drawing call.
 */
package com.zalleria.powwow.android.util.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.artifex.mupdf.ArrayDeque;
import com.eclipsesource.json.JsonObject;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zalleria.android.wenote.client.model.PacketData;
import com.zalleria.powwow.android.DEFINE;
import com.zalleria.powwow.android.app.GlobalApps;
import com.zalleria.powwow.android.pdf.ContentManager;
import com.zalleria.powwow.android.pdf.PDFManager;
import com.zalleria.powwow.android.util.ByteUtils;
import com.zalleria.powwow.android.util.Utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayList implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
	public static final int STATE_STOP = 0;
	public static final int STATE_PLAY = 1;
	public static final int STATE_PAUSE = 2;
	/**
	 * Constant names must equal the lowercased cmd (or from) value; valueOf throws on any other
	 * name, which ParsePacket catches, so such packets are skipped.
	 */
	private enum CommandType {
		began,moved,ended,eraserbegan,erasermoved,eraserended,cursor,filechange,pensetting,chagecurrentpage,erasermode,undo,redo,touchedview,menu_select,zoom
	}
	
	public static final Gson GSON = new GsonBuilder().create();
    long task_idx = 0;
    ArrayDeque<PacketData> cachePackets = new ArrayDeque<PacketData>(); 
    GlobalApps mApps = null; 
    public int state = STATE_STOP;
	public MediaPlayer player = null;
	int currentTime;
	
	/**
	 * Message 999 is the playback tick; the no-argument Handler is bound to the Looper of the
	 * thread that constructs the PlayList, so ticks run on that thread.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 999:
				if(player!=null){
					currentTime = player.getCurrentPosition();
					// Locks listpack like the packet getters and RemoveOnePacket do, so the head
					// cannot change between size() and peek().
					synchronized (listpack) {
						// Sends RECORD_LOOP only when the head packet's RunTime is strictly earlier than
						// the position. PLAYTIME_LOOP is sent on every tick.
						if(listpack.size()>0  && currentTime>listpack.peek().RunTime){
							mainHandler.sendEmptyMessage(DEFINE.RECORD_LOOP);
						}
					}
					mainHandler.sendEmptyMessage(DEFINE.PLAYTIME_LOOP);
					// Reschedules only while state is PLAY, so pause or stop ends the chain after
					// the current tick; startPacketLoop or start restarts it.
					if(player!=null&&isPlaying())sendEmptyMessageDelayed(999,100);
				}
				break;
			}
		}
	};
	
	public int getMax(){
		return mMaxMili;
	}
	public String getTimeText(){
		if(player==null) return getTimeText(0);
		else return getTimeText(player.getCurrentPosition());
	}
	/**
	 * Audio length in milliseconds from getDuration; stays 1 until a player has been started.
	 */
	int mMaxMili = 1;
	/**
	 * Formats position i and mMaxMili as mm:ss/mm:ss with whole seconds truncated; i=125000 with
	 * mMaxMili=600000 gives 02:05/10:00. Minutes of 100 or more print as three digits.
	 */
	public String getTimeText(int i){
		String txt = "";
		int totalSecond = mMaxMili/1000;
		int currentSecond = i/1000;
		if((currentSecond/60)<10) txt += "0";
		txt += currentSecond/60;
		txt += ":";
		
		if((currentSecond%60)<10) txt += "0";
		txt += currentSecond%60;
		txt += "/";
		
		if((totalSecond/60)<10) txt += "0";
		txt += totalSecond/60;
		txt += ":";
		
		if((totalSecond%60)<10) txt += "0";
		txt += totalSecond%60;
		
		return txt;
	}
	public boolean isStopd(){
		return state == STATE_STOP;
	}
	public boolean isPause(){
		return state == STATE_PAUSE;
	}
	public boolean isPlaying(){
		return state == STATE_PLAY;
	}
	/**
	 * Does nothing unless playing; the pause position is sent to the document manager before the
	 * player stops.
	 */
	public void pause(){
		if(state == STATE_PLAY){
			state = STATE_PAUSE;
			mDocManager.sendSyncPlayPause(player.getCurrentPosition());
			player.pause();
		}
	}
	/**
	 * Toggles playback like play but without clearing pages, loading packets or starting the tick,
	 * so drawn pages are kept; call startPacketLoop to resume packet ticks. In STOP an existing
	 * player resumes from its current position.
	 */
	public void playAfterSeek(){
		
		if(state == STATE_STOP){
			state = STATE_PLAY;
			if(player==null){
				File sound = new File(mApps.HOME_PATH+"/"+task_idx+"/sound.mp4");
				player = new MediaPlayer();
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(sound);
					FileDescriptor mFD = fis.getFD();
		            player.setDataSource(mFD);
					player.prepare();
					player.setOnPreparedListener(this);
					player.setOnCompletionListener(this);
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				} catch (IOException e) {
					Log.d("1234","audio error:"+e.toString());
					e.printStackTrace();
				}
				// The stream can be closed once setDataSource has returned, because MediaPlayer
				// holds its own copy of the descriptor.
				if(fis!=null){
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			turnLoudnessEnhancer();
			player.start();
			mMaxMili = player.getDuration();
		}else if(state == STATE_PAUSE){
			player.start();
			state = STATE_PLAY;
		}else if(state == STATE_PLAY){
			player.pause();
			state = STATE_PAUSE;
		}
	}
	/**
	 * Clears any pending tick before posting one, so only one 100 ms tick chain runs.
	 */
	public void startPacketLoop(){
		handler.removeMessages(999);
		handler.sendEmptyMessage(999);
	}
	/**
	 * Only in STOP: replaces any player with a fresh one and starts it to read the duration, then
	 * stop() rewinds it, clears all content and sends the stop sync. On an IO or state error the
	 * player is released and left null.
	 */
	public void init(){
		if(state == STATE_STOP){
			File sound = new File(mApps.HOME_PATH+"/"+task_idx+"/sound.mp4");
			if (player != null) {
				player.release();
				player = null;
			}
			player = new MediaPlayer();
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(sound);
				FileDescriptor mFD = fis.getFD();
	            player.setDataSource(mFD);
				player.prepare();
				player.setOnPreparedListener(this);
				player.setOnCompletionListener(this);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				
				turnLoudnessEnhancer();
				player.start();
				mMaxMili = player.getDuration();
				stop();
			} catch (IOException e) {
				e.printStackTrace();
				player.release();
				player = null;
			} catch (IllegalStateException e) {
				e.printStackTrace();
				player.release();
				player = null;
			}
			if(fis!=null){
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	////////////////////Loudness Enhancement 을 위해
	
	private int boostVolume = 20;
	private boolean avLoudnessEnhancer() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
	
	private LoudnessEnhancer mLoudnessEnhancer;
	/**
	 * Binds a new enhancer to the current player's audio session after releasing the previous one;
	 * any failure is only logged and audio plays unboosted. Needs a non-null player.
	 */
	private void turnLoudnessEnhancer() {
		if (avLoudnessEnhancer()) {
			try {
				if (mLoudnessEnhancer != null) {
					mLoudnessEnhancer.release();
					mLoudnessEnhancer = null;
				}
				mLoudnessEnhancer = new LoudnessEnhancer(player.getAudioSessionId());
				// Target gain is in millibels: boostVolume 20 gives 2000 mB, a 20 dB boost.
				mLoudnessEnhancer.setTargetGain(boostVolume * 100);
				mLoudnessEnhancer.setEnabled(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * From STOP: asks the main handler to clear all pages, creates the player if absent, reloads
	 * packets, starts audio and the tick, and sends the play sync. PAUSE resumes through start();
	 * PLAY pauses with a pause sync.
	 */
	public void play(){
					
		if(state == STATE_STOP){
			state = STATE_PLAY;
			mainHandler.sendEmptyMessage(DEFINE.CLEAR_ALLPAGE);
			if(player==null){ 
				File sound = new File(mApps.HOME_PATH+"/"+task_idx+"/sound.mp4");
				if (player != null) {
					player.release();
					player = null;
				}
				player = new MediaPlayer();
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(sound);
					FileDescriptor mFD = fis.getFD();
		            player.setDataSource(mFD);
					player.prepare();
					player.setOnPreparedListener(this);
					player.setOnCompletionListener(this);
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				} catch (IOException e) {
					e.printStackTrace();
					player.release();
					player = null;
				} catch (IllegalStateException e) {
					e.printStackTrace();
					player.release();
					player = null;
				}
				if(fis!=null){
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			// Player creation failed: return to STOP without loading packets or starting the tick.
			if(player==null){
				state = STATE_STOP;
				return;
			}
			// Packets are loaded before audio starts so the queue is full when the first tick
			// samples the position.
			Load();
			turnLoudnessEnhancer();
			player.start();
			mMaxMili = player.getDuration();
			handler.removeMessages(999);
			handler.sendEmptyMessage(999);
			mDocManager.sendSyncPlay(player.getCurrentPosition());
		}else if(state == STATE_PAUSE){
			start();
		}else if(state == STATE_PLAY){
			player.pause();
			state = STATE_PAUSE;
			mDocManager.sendSyncPlayPause(player.getCurrentPosition());
		}
	}
	/**
	 * Resumes the player and restarts the tick chain; player must be non-null.
	 */
	public void start() {
		player.start();
		state = STATE_PLAY;
		handler.removeMessages(999);
		handler.sendEmptyMessage(999);
		mDocManager.sendSyncPlay(player.getCurrentPosition());
	}
	
	/**
	 * Rewinds to 1 ms and pauses like stop(), but keeps drawn content and sends no main-handler or
	 * sync messages.
	 */
	public void stopForSeek() {
		
		state = STATE_STOP;
		player.seekTo(1);
		player.pause();
		
	}
	/**
	 * Rewinds to 1 ms, pauses, erases all replayed content, sends PLAYTIME_LOOP to the main
	 * handler and sends the stop sync.
	 */
	public void stop() {
		state = STATE_STOP;
		player.seekTo(1);
		player.pause();
		mContentsManager.clearAll();
		mainHandler.sendEmptyMessage(DEFINE.PLAYTIME_LOOP);
		mDocManager.sendSyncPlayStop();
	}
	Handler mainHandler;
	boolean isLoaded = false;
	
	File packetFile;
	ArrayDeque<PacketData> listpack;
	private final LinkedHashMap<Long, File> pdffilelist; 
	private final PDFManager mDocManager; 
	private final ContentManager mContentsManager;
	
	public boolean isLoaded(){
		return isLoaded;
	}
	/**
	 * Packets are not read here; Load must run (play calls it) before any packet can be returned.
	 * packetFile uses Utils.mApps while the sound paths use the mApps argument.
	 */
	public PlayList(long task_idx, GlobalApps mApps, Handler mainHandler, LinkedHashMap<Long, File> pdffilelist, PDFManager mDocManager) {
		this.task_idx = task_idx;
		this.mApps = mApps;
		this.mainHandler = mainHandler;
		this.packetFile =  new File(Utils.mApps.HOME_PATH + "/" + task_idx + "/packet.dat");
		this.listpack = new ArrayDeque<PacketData>();
		this.pdffilelist = pdffilelist;
		this.mDocManager = mDocManager;
		this.mContentsManager = this.mDocManager.getContentManager();
	}
	/**
	 * Each record is a 4-byte little-endian RunTime and a 4-byte little-endian length, then that
	 * many bytes: UniqueCode at 0, TotalSize at 4, HeaderSize at 8, header text from 12, BodySize
	 * at 12+HeaderSize, body from 16+HeaderSize. HeaderSize 20 puts BodySize at byte 32 and the
	 * body at 36. Records with BodySize over 4096 are skipped; a record too long for the 4096-byte
	 * buffer throws, ending the load with the packets read so far.
	 */
	public void Load(){
		synchronized (listpack) {
			listpack.clear();
		}
		byte[] runTimeBytes = new byte[4];
		byte[] recordLengthBytes = new byte[4];
		byte[] btemp = new byte[4096];
		FileInputStream fis = null;
		try {
			
			fis = new FileInputStream(packetFile);
			while(true){
				PacketData pdata = new PacketData();
				if(fis.read(runTimeBytes) != -1){
					pdata.RunTime = ByteUtils.toIntLittle(runTimeBytes, 0);
					fis.read(recordLengthBytes);
					fis.read(btemp, 0, ByteUtils.toIntLittle(recordLengthBytes, 0));
					pdata.UniqueCode = ByteUtils.toInt(btemp, 0);
					pdata.TotalSize = ByteUtils.toInt(btemp, 4);
					pdata.HeaderSize = ByteUtils.toInt(btemp, 8);
					pdata.BodySize = ByteUtils.toInt(btemp, 12 + pdata.HeaderSize);
					if(pdata.BodySize<=4096){
						pdata.Header = new String(btemp, 12, pdata.HeaderSize);
						pdata.Body = new String(btemp, 16 + pdata.HeaderSize, pdata.BodySize);
						listpack.add(pdata);
					}
				}else{
					break;
				}
			}
			fis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e){
			e.printStackTrace();
		} finally {
			if(fis!=null){
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Set even when the file is missing or reading stopped early.
		isLoaded = true;
	}
	public PacketData getPacket(){
		return getPacket(currentTime);
	}
	/**
	 * Returns the head without removing it, and only when its RunTime is strictly before
	 * milisecond; a head at 1500 gives null for 1500 and the packet for 1501.
	 */
	public PacketData getPacket(int milisecond){
		PacketData pdata = null;
		synchronized (listpack) {
			if(listpack.size()==0) return null;
			else{
				pdata = listpack.peek();
			}
			if(pdata!=null && milisecond>pdata.RunTime){
				return pdata;
			}
			return null;
		}
	}
	///맨 앞 패킷 다음의 패킷을 받아줌.
	public PacketData getNextPacket(){
		return getNextPacket(currentTime);
	}
	/**
	 * Returns the second packet regardless of time: the head is polled, the next peeked and the
	 * head pushed back, leaving the queue unchanged; null with fewer than two packets.
	 */
	public PacketData getNextPacket(int milisecond){
		PacketData head = null;
		PacketData next = null;
		synchronized (listpack) {
			if(listpack.size()<=1) return null;
			else{
				head = listpack.poll();
				next = listpack.peek();
				listpack.addFirst(head);
			}
			return next;
		}
	}
	public void RemoveOnePacket(){
		synchronized (listpack) {
			if(listpack.size()>0) listpack.poll();
		}
	}
	@Override
	public void onCompletion(MediaPlayer mp) {
		stop();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		
	}
	/**
	 * Applies the pen and my-pen settings, the menu and the stamp kind to the document manager;
	 * always returns true.
	 */
	public boolean onSetPen(PenSettingCommand cmd) throws JSONException{	
		mDocManager.setPen(cmd.pen_r_color, cmd.pen_g_color, cmd.pen_b_color, cmd.pen_line_width, cmd.pen_alpha_width, false);
		mDocManager.setMyPen(cmd.mypen_r_color, cmd.mypen_g_color, cmd.mypen_b_color, cmd.mypen_line_width, cmd.mypen_alpha_width, false);
		mDocManager.setMenuState(cmd.menuselect, false);
		mDocManager.setStampKind(cmd.stamp_kind);
		
		return true;
	}
				
	/**
	 * Maps a packet file index to a file number through fileList when the index is in range, else
	 * uses it unchanged: with 3 files, index 5 stays 5.
	 */
	private int getFileNo(int txFileNo){
		if(mDocManager.fileList.size() > txFileNo)
			return mDocManager.fileList.getFileNoByIndex(txFileNo);
		else
			return txFileNo;
	}
	private void setFileNo(int fileNo){
		this.fileNo = fileNo;
	}
	/**
	 * Makes the pdffilelist entry for count the current PDF, waiting for pending line saves before
	 * restarting that queue. A count absent from the map throws a NullPointerException here.
	 */
	public void LoadFile(int count){
		Utils.mApps.setCurrentPDFName(pdffilelist.get((long)count).getName()); 
		Utils.mApps.saveDrawLineTaskQueue.waitFinished(); 
		Utils.mApps.saveDrawLineTaskQueue.start(); 
	}	
	private int fileNo = 0;
	private int currentpage = 0;
	PacketData lastFileChagePacket = null;
	/**
	 * The page is saved under the old fileNo before fileNo changes, then the new file loads at
	 * page 0. The packet is kept for seekToPacket only while the replayed file differs from the
	 * app's current file.
	 */
	private boolean onFileChange(PacketData pdata, FileChangeCommand cmd) throws JSONException{
		int fileNo;
		{
			fileNo = getFileNo(cmd.count);
		}
		if(this.fileNo!=fileNo){
			SavePage();
			
			setFileNo(fileNo);
			LoadFile(cmd.count);
			
			currentpage = 0;
		}
		if(this.fileNo!=Utils.mApps.getFileNo())lastFileChagePacket = pdata;
		else lastFileChagePacket = null;
		return true;
	}
	public void SavePage(){
		mContentsManager.SavePage(fileNo, currentpage, task_idx);
		Log.e("PlayList", String.format("SavePage(%d)", currentpage));
	}
	PacketData lastPageChagePacket = null;
	/**
	 * Converts the 1-based page to 0-based, saving the old page first if it changes; the packet is
	 * always kept for seekToPacket.
	 */
	private boolean onChangeCurrentPage(PacketData pdata, PageChangeCommand cmd) throws JSONException{
		int currentpage = cmd.currentpage-1;		
		if(currentpage != this.currentpage){
			SavePage();
			this.currentpage = currentpage; 
		}
		lastPageChagePacket = pdata;
		return true;
	}
	
	PacketData lastZoomPacket = null; 
	/**
	 * Draws nothing; only keeps the latest zoom packet so seekToPacket can re-queue it.
	 */
	private void onZoom(PacketData pdata, JSONObject json) throws JSONException{
		lastZoomPacket = pdata;
	}
	public boolean onBegan(BeganCommand cmd) throws JSONException{
		return mContentsManager.onBegan(fileNo, cmd.getPage(), cmd.menuselect, cmd.locationx, cmd.locationy, false);
	}
	
	/**
	 * Reused for every packet to read its command name, so reset must run before getCmd.
	 */
	PacketCommand cmd = new PacketCommand();	
	/**
	 * One Move instance is reset with each moved or erasermoved packet's JSON instead of being
	 * built by Gson.
	 */
	private Move move = new Move();
	
	public boolean onMoved(Move cmd) throws JSONException{
		return mContentsManager.onMoved(fileNo, cmd.getPage(), cmd.menuselect, cmd.locationx, cmd.locationy, false);
	}

	public boolean onEnded(EndedCommand cmd) throws JSONException{
		return mContentsManager.onEnded(fileNo, cmd.getPage(), cmd.menuselect, task_idx, false);
	}
	private boolean onEraserMode(EraserModeCommand cmd) throws JSONException{
		// 2: 현재 페이지만 지움, 그 외: 전체 페이지 지움
		if(cmd.eraserMode == 2){
			EraseCurrentPage();
		}else{
			EraseAllPage(true);
		}
		return true;
	}
	/**
	 * Removes every page of fileNo; the current page is re-initialised only when isUseUndo is
	 * true.
	 */
	private void EraseAllPage(boolean isUseUndo){
		mContentsManager.removeAllPage(fileNo, task_idx);
		if(isUseUndo)initPage("", currentpage);
	}
	
	private void EraseCurrentPage(){
		mContentsManager.removePage(fileNo, currentpage, task_idx);
		initPage("", currentpage);
	}	
	private void initPage(String user_key, int currentPage){
		mContentsManager.initPage(fileNo, currentPage);
	}
	
	private boolean onUnDo(){
		mContentsManager.undo(fileNo, currentpage);
		return true;
	}
	private boolean onReDo(){
		mContentsManager.redo(fileNo, currentpage); 
		return true;
	}
	/**
	 * Skips bodies under 10 characters, then reads cmd (or from when cmd is absent), lowercases it
	 * and dispatches on CommandType, so cmd "Began" runs onBegan. Any exception, such as an
	 * unknown name or missing key, is printed and the packet counts as handled; it always returns
	 * true.
	 */
	public boolean ParsePacket(PacketData pdata){
		if(pdata!=null){
			if(pdata.Body.length()<10) return true;
			try{
				JsonObject json = JsonObject.readFrom(pdata.Body);
				cmd.reset(json); 
				switch (CommandType.valueOf(cmd.getCmd())) {
				case began:
				case eraserbegan:
					onBegan(GSON.fromJson(pdata.Body, BeganCommand.class));
					break;
				case moved:
				case erasermoved:
					move.reset(json);
					onMoved(move);
					break;
				case ended:
				case eraserended:
					onEnded(GSON.fromJson(pdata.Body, EndedCommand.class));
					break;
				case filechange:
					onFileChange(pdata, GSON.fromJson(pdata.Body, FileChangeCommand.class));
					break;
				case pensetting:
					onSetPen(GSON.fromJson(pdata.Body, PenSettingCommand.class));
					break;
				case chagecurrentpage:
					onChangeCurrentPage(pdata, GSON.fromJson(pdata.Body, PageChangeCommand.class));
					break;
				case erasermode:
					onEraserMode(GSON.fromJson(pdata.Body, EraserModeCommand.class));
					break;
				case undo:
					onUnDo();
					break;
				case redo:
					onReDo();
					break;
				case zoom:
					onZoom(pdata, null);
					break;

				// cursor, touchedview and menu_select end up here and are ignored.
				default:
					break;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return true;
	}
	boolean isCancled = false;
	public void cancle(){
		isCancled = true;
	}
	
	boolean isSeeking = false;
	/**
	 * Rebuilds drawn state by applying and removing every packet due before smiliseconds. With
	 * isFirst it starts from the app's current file and the given page; otherwise fileNo and
	 * currentpage become -1, so the first file and page change packets always count as changes,
	 * and the content manager is reset. Packets at 100, 200 and 300 with smiliseconds 250 apply
	 * the first two and leave the third queued.
	 */
	public void seekToPacket(int smiliseconds, boolean isFirst, int page){
		isSeeking = true;
		PacketData pdata;
		if(isFirst){
			fileNo = Utils.mApps.getFileNo();
			currentpage = page; 
		}else{
			fileNo = -1;
			currentpage = -1;
			mContentsManager.init();
		}
		do{
			pdata = getPacket(smiliseconds);
			if(pdata!=null){
				ParsePacket(pdata);
				RemoveOnePacket();
			}
		}while(pdata!=null);
		// The last page-change, file-change and zoom packets go back to the front in that order,
		// so the queue starts zoom, file change, page change and the next replay reapplies them.
		if(lastPageChagePacket!=null){
			listpack.addFirst(lastPageChagePacket);
			lastPageChagePacket = null;
		}
		if(lastFileChagePacket!=null){
			listpack.addFirst(lastFileChagePacket);
			lastFileChagePacket = null;
		}
		if(lastZoomPacket!=null){
			listpack.addFirst(lastZoomPacket);
			lastZoomPacket = null;
		}
		isSeeking = false;
	}
}
