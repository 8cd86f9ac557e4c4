/*
 * Central per-room controller for a shared PDF session, holding two parallel drawing stacks (a
 * Painter and a ContentManager each for online and for offline use), the room socket client, and
 * the laser-pointer stamp state. Most drawing and content calls take an offline flag and pick the
 * matching stack through getPainter or getContentManager. Outgoing events go through thin send
 * methods to RoomClientAsyncSocketIO, many of them gated on authority or skipped for
 * record-now-together tasks. The sendSnapshot methods replay the current file, page, pen, zoom and
 * playback state to the room in one burst. Methods that touch docView need setDocView called
 * first.
 */
package com.zalleria.powwow.android.pdf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;

import com.zalleria.android.wenote.client.RoomClientAsyncSocketIO;
import com.zalleria.android.wenote.client.model.ChatMessage;
import com.zalleria.android.wenote.client.model.PacketData;
import com.zalleria.powwow.android.DEFINE;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.models.DataContent;
import com.zalleria.powwow.android.models.DataLine;
import com.zalleria.powwow.android.models.DataTask;
import com.zalleria.powwow.android.models.RoomFileList;
import com.zalleria.powwow.android.models.RoomUserList;
import com.zalleria.powwow.android.poll.Poll;
import com.zalleria.powwow.android.ui.FileInfoN;
import com.zalleria.powwow.android.ui.PDFReaderView;
import com.zalleria.powwow.android.ui.Painter;
import com.zalleria.powwow.android.util.ActionRecorder;
import com.zalleria.powwow.android.util.DBManager;
import com.zalleria.powwow.android.util.Utils;
import com.zalleria.powwow.android.util.player.PlayList;

import java.util.LinkedHashMap;

public class PDFManager extends DocumentManager {

	/**
	 * Receives pen-state changes from PenState and every zoom from sendZoom, including zooms that
	 * are not broadcast to the room.
	 */
	private ActionRecorder actionRecorder = new ActionRecorder(this);

	/**
	 * Built with this manager as its owner. Every socket send method in this class forwards to it.
	 */
	private final RoomClientAsyncSocketIO socketClient = new RoomClientAsyncSocketIO(this);

	/**
	 * Online annotation store. getContentManager(false) returns it, and clearAllContent clears
	 * only this one.
	 */
	private final ContentManager contentManager;
	/**
	 * Offline annotation store, selected when the offline flag is true. It is cleared per task by
	 * clearContent together with the online store.
	 */
	private final ContentManager offlineContentManager;

	private boolean pageMoving = false;
	// poll관련 추가
	private Poll poll;

	public final RoomUserList currentRoomUsers = new RoomUserList();

	// inRoomUser ID/ NAME
	public final LinkedHashMap<String, String> InRoomUser = new LinkedHashMap<String, String>();

    public static final int MY_ROOM_STATUS_ONLINE_MODE=0;
    public static final int MY_ROOM_STATUS_SINGLE_MODE=1;
    public static final int MY_ROOM_STATUS_AWAY=2;
    public static final int MY_ROOM_STATUS_SPEAKING=3;

	private int stampIndex = 0;
	/**
	 * Index 0 holds no resource. Indexes 1 to 9 are three pointer kinds times three colours, with
	 * index = kind + 3 * colour for kind 1 to 3 and colour 0 to 2.
	 */
	private final int[] stampIconResources = new int[] {
			0,
			R.drawable.laser_cursor_01_01, R.drawable.laser_cursor_01_02, R.drawable.laser_cursor_01_03,
			R.drawable.laser_cursor_02_01, R.drawable.laser_cursor_02_02, R.drawable.laser_cursor_02_03,
			R.drawable.laser_cursor_03_01, R.drawable.laser_cursor_03_02, R.drawable.laser_cursor_03_03
	};
		/**
		 * Indexed by laserKindNew (0 to 2). setStampKindNewIcon tints the chosen drawable with
		 * laserColorNew instead of using a colour-specific resource.
		 */
		private final int[] stampIconResourcesNew = new int[] {
				R.drawable.ic_action_qbar_pointer_01, R.drawable.ic_action_qbar_pointer_02, R.drawable.ic_action_qbar_pointer_03
	};
	/**
	 * Cursor position in unscaled coordinates. getStampRect and getCurrentCursorY multiply it by
	 * the current scale.
	 */
	public float currentCursorX = 0.0f;
	public float currentCursorY = 0.0f;
	/**
	 * laserKind is 1-based (setStampKindNewIcon stores kindNew + 1), while laserKindNew is the
	 * 0-based kind sent in sendLaserPointer.
	 */
	public int laserKind = 1;
	public int laserKindNew = 0;
	public int laserColor = 0;
	public int laserColorNew=0;
	private int stampWidth = 0, stampHeight = 0;
	private Drawable stampIcon = null;

	/**
	 * -1 means no pending file. Any other value takes precedence over the global file number in
	 * getFileNo and getCurrentPDFName.
	 */
	public int waitFileNo = -1;
	private int offlineFileNo = -1;

	private int offlinePage = -1;

	private PlayList playList = null;

	public boolean mIsVoiceOn = false;

	public boolean mIsSoundOn = false;

	public boolean mIsMicOn = false;

	public boolean mAvVoice = false;

	private final Painter painter;
	private final Painter offlinePainter;

	private PDFReaderView docView;
	public final DataTask mDataTask;

	public final long selectTaskIdx;
	public final RoomFileList fileList;

	/**
	 * With authority, sendSnapshot(), sendZoom broadcasts and the sync-play messages are allowed.
	 * Without it, only sendInfoRequest is allowed.
	 */
	private boolean authority;

	public final String roomServerIp;
    public final int roomServerPort;
    public final String mRoomServerProtocol;
    public final String roomId;

    public boolean isMYCreate=false;

    /**
     * 0 means presentation mode (see isPresentationMode). sendSnapshot(String) sends this value to
     * the room.
     */
    public int mAuthType = Utils.mApps.getDefaultRoomAuthType();
	/**
	 * Both painters and both content managers are created and initialised here. docView is not, so
	 * anything that reads docView fails until setDocView is called.
	 */
	public PDFManager(DataTask mTaskInfo, boolean auth, boolean isMYCreate, long selectTaskIdx, RoomFileList fileList,
					  String serverIP, int serverPort, String roomId, String mRoomServerProtocol)
	{
		this.painter = new Painter(this);
		this.offlinePainter = new Painter(this);
		this.mDataTask = mTaskInfo;

		// Init painter
		painter.init();
		offlinePainter.init();



		this.contentManager = new ContentManager(this);
		this.offlineContentManager = new ContentManager(this);

		contentManager.init();
		offlineContentManager.init();

		this.authority = auth;

		this.selectTaskIdx = selectTaskIdx;
		this.fileList = fileList;
        this.isMYCreate=isMYCreate;

        this.roomServerIp=serverIP;
        this.roomServerPort=serverPort;
        this.mRoomServerProtocol=mRoomServerProtocol;
        this.roomId=roomId;


	}

	/**
	 * Replaces any existing poll with a new one keyed by the room id and the logged-in user;
	 * guesttype is "1" for guest logins and "0" otherwise. While it is held, sendSnapshot(String)
	 * re-announces it once pollno is set.
	 */
	public Poll makePoll(){
		poll = new Poll();

		poll.pollkey=roomId;
		poll.userkey = Utils.mApps.getUserNo();
        poll.guesttype=Utils.mApps.isGuestLogin ? "1" : "0";
        poll.usernm = Utils.mApps.getUserName();
        poll.pollgroupno = mDataTask.groupno;
		return poll;
	}

	private boolean isNoteTask(){
		return mDataTask != null && mDataTask.isNote();
	}

	/**
	 * Once cleared, sendSnapshot(String) no longer sends the poll.
	 */
	public void endPoll(){
		poll = null;
	}

	public void setPlayList(PlayList items){
		this.playList = items;
	}

	public PlayList getPlayList(){
		return playList;
	}
    public void setOfflinePage(int page){
        this.offlinePage=page;
    }
	public int getOfflinePage(){
		return this.offlinePage;
	}

	/**
	 * Only switching to offline does extra work: it copies the online pen onto the offline painter
	 * and points the offline file at the current file, falling back to list index 0.
	 */
	public void setOfflineMode(boolean isOffline){
		Utils.mApps.setOfflineMode(isOffline);
		if(isOffline){
			setOfflinePen();
			setOfflineFileNo(getFileNo(), 0);
		}
	}

	/**
	 * A positive fileNo is taken as given. Otherwise the file at index is used if the list is long
	 * enough. For example, (0, 0) with an empty list leaves offlineFileNo unchanged.
	 */
	public void setOfflineFileNo(int fileNo, int index){
		if (fileNo > 0){
			offlineFileNo = fileNo;
		} else{

			if (fileList.size() > index){
				offlineFileNo = fileList.getFileNoByIndex(index);
			}
		}
	}

	public int getOfflineFileNo(){
		return offlineFileNo;
	}

	public void setFileNo(int fileNo){
		Utils.mApps.setFileNo(fileNo);
	}

	public void setWaitFileNo(int fileNo){
		waitFileNo = fileNo;
	}

	/**
	 * A pending wait file wins over the global file number, so this reports the file being
	 * downloaded rather than the one on screen.
	 */
	public int getFileNo(){
		return isWaitFileDownload() ? getWaitFileNo() : Utils.mApps.getFileNo();
	}

	public String getCurrentPDFName(int position){
		return fileList.get(position).name;
	}

	public String getCurrentPDFName(){
		return isWaitFileDownload() ? getWaitPDFName() : Utils.mApps.getCurrentPDFName();
	}

	/**
	 * Uses waitFileNo as the fileList lookup key, so it is only meaningful while
	 * isWaitFileDownload is true.
	 */
	public String getWaitPDFName(){
		return fileList.get(waitFileNo).name;
	}

	public int getWaitFileNo(){
		return waitFileNo;
	}

	public boolean isWaitFileDownload(){
		return waitFileNo != -1;
	}

	public boolean isPresentationMode()
	{
		return mAuthType == 0;
    }

	/**
	 * Parsed as (!auth && !offline && !note) || useFileWrite. Viewers, and file writes, get the
	 * exact scaled Y. In every other case the pointer is raised by scalePX(50). For example, Y 100
	 * at ratio 2 gives 200 for a viewer and 200 - scalePX(50) for the presenter.
	 */
	public float getCurrentCursorY(float canvasRatio, boolean useFileWrite){
		return (!isAuthority() && !isOffline() && !isNoteTask() || useFileWrite) ? currentCursorY * canvasRatio : currentCursorY * canvasRatio - Utils.scalePX(50);
	}

	/**
	 * Same condition as the overload above, but applied to an already-scaled y instead of
	 * currentCursorY.
	 */
	public float getCurrentCursorY(float y, float canvasRatio, boolean useFileWrite){
		return (!isAuthority() && !isOffline() && !isNoteTask()|| useFileWrite) ? y - Utils.scalePX(0) : y - Utils.scalePX(50);
	}

	public void setPageMoving(boolean pageMoving) {
		this.pageMoving = pageMoving;
	}

	public boolean isPageMoving() {
		return pageMoving;
	}

	public long getTaskIdx() {
		return mDataTask.task_idx;
	}

	/**
	 * Returns -1 until setDocView has supplied a view.
	 */
	public int getCurrentPage() {
		return docView != null ? docView.currentpage : -1;
	}

	public boolean isAuthority() {
		return this.authority;
	}

	public void setAuthority(boolean auth) {
		this.authority = auth;
	}

	/**
	 * DocView 초기화
	 * @param docView
	 */
	public void setDocView(PDFReaderView docView) {
		this.docView = docView;
	}

	public ContentManager getContentManager() {
		return contentManager;
	}

	public ContentManager getContentManager(boolean offline) {
		return offline ? offlineContentManager : contentManager;
	}

	public void clearAllContent() {
		contentManager.clearAll();
	}

	/**
	 * Unlike clearAllContent, this clears the given task from both the offline and online stores.
	 */
	public void clearContent(long task) {
		offlineContentManager.clear(task);
		contentManager.clear(task);
	}

	/**
	 * The store is chosen by the current global offline flag, not by where the content was
	 * created.
	 */
	public void SavePage(int fileKey, int number, long taskKey){
		getContentManager(isOffline()).SavePage(fileKey, number, taskKey);
	}

	private boolean isSpecialTask(long task){
		DataTask dataTask = Utils.mApps.tasklist.get(task);
		// These task types never load stored annotations. A task missing from tasklist counts as
		// not special.
		return dataTask != null && (dataTask.task_type == DEFINE.TASKTYPE_RECORDNOW ||dataTask.task_type == DEFINE.TASKTYPE_RECORD || dataTask.task_type == DEFINE.TASKTYPE_RECORDNOW_TOGETHER);
	}

	/**
	 * Reads stored annotations for this task and the current PDF name (which may be a pending wait
	 * file) from tbl_content in datadb.db3. Each row becomes a DataContent tagged with fileNo.
	 * Record-type tasks return before any database access.
	 */
	public void loadAnotations(int fileNo, long taskKey) {

		if (isSpecialTask(taskKey)){
			return;
		}

		DBManager dbManager = new DBManager(Utils.mApps, "datadb.db3");
		// Single quotes are doubled for the SQL string literal, so O'Neil.pdf is matched as
		// 'O''Neil.pdf'.
		String query = "select * from [tbl_content] where [content_task]=" + taskKey + " and [content_pdf]='" + getCurrentPDFName().replaceAll("'", "''") + "';";
		boolean hasNextRow = dbManager.Query(query);

		while (hasNextRow) {

			// Columns 0 to 8 are parsed positionally, so a change to the table's column order
			// changes what these fields receive.
			final DataContent dataAnno = new DataContent(Long.parseLong(dbManager.GetData(0)),Integer.parseInt(dbManager.GetData(1)),dbManager.GetData(2),
					Integer.parseInt(dbManager.GetData(3)),Integer.parseInt(dbManager.GetData(4)),Integer.parseInt(dbManager.GetData(5)),
					Integer.parseInt(dbManager.GetData(6)),Integer.parseInt(dbManager.GetData(7)),Long.parseLong(dbManager.GetData(8)),fileNo);
			// Each row goes to the store that matches its own offline flag, regardless of the
			// current mode.
			getContentManager(dataAnno.isOffline()).addContent(dataAnno.getFileNo(), dataAnno.getPageNumber(), 0, dataAnno, dataAnno.content_idx);
			hasNextRow = dbManager.NextLine();
		}
		dbManager.close();

	}

	public ActionRecorder getActionRecorder() {
		return actionRecorder;
	}

    /**
     * Replays the full room state: file (with path), page, pen, zoom, auth type, playback, any
     * active poll and the room info. Unlike the no-argument version it has no authority check.
     * Pages go out 1-based, so currentpage 0 is sent as 1.
     */
    public void sendSnapshot(String fileName) {
        sendFileChange(fileName, Utils.mApps.getCurrentPDFName());
        if (docView.currentpage >= 0)
            sendChageCurrentPage(docView.currentpage + 1);
        // Resets the pen state on the online painter. If that painter is in laser mode, this also
        // re-sends the pointer.
        PenState(false, false);
        docView.sendZoom(true);
        sendChangeAuthType(mAuthType);
	    sendSyncPlayState();
	    if(poll!=null) {
	        if (poll.pollno != null && !poll.pollno.isEmpty())
	            sendPollAdd(Utils.mApps.getUserNo(), poll.pollno);
	    }

	    updateRoomInfo(mDataTask.task_title, Utils.mApps.conferencePass, mDataTask.chatOpt, mDataTask.dCodeOpt,
                mDataTask.task_secure, mIsVoiceOn, mDataTask.avAttendeeMic);
    }

	/**
	 * Only acts for record-now-together tasks with a playlist. Playing sends play with the player
	 * position, paused sends pause with the position, stopped sends stop, and any other state
	 * sends nothing.
	 */
	public void sendSyncPlayState(){
		if (mDataTask.isTypeRecordNowTogether() && playList != null){
			if (playList.isPlaying()){
				sendSyncPlay(playList.player.getCurrentPosition());
			} else if (playList.isPause()){
				sendSyncPlayPause(playList.player.getCurrentPosition());
			} else if (playList.isStopd()){
				sendSyncPlayStop();
			}
		}
	}

	/**
	 * Shorter replay for authority holders only. It identifies the file by the global file number
	 * and omits auth type, poll and room info.
	 */
	public void sendSnapshot() {
		if(isAuthority()){
			sendFileChange(Utils.mApps.getFileNo(), Utils.mApps.getCurrentPDFName());
			sendChageCurrentPage(docView.currentpage + 1);
			PenState(false, false);
			docView.sendZoom(true);
			sendSyncPlayState();
		}
	}


	// sendRequest ///////////////////////////////////////////////////////////
	public void connect(final Handler handler) {
		socketClient.connect(handler);
	}

	/**
	 * Without an available network this returns without attempting a reconnect.
	 */
	public void reConnect(final Handler handler) {
		if (Utils.availableNetwork(Utils.mApps)) socketClient.reConnect(handler);
	}

	public void sendPing(){
		socketClient.sendPing();
	}

	public void destory(){
		if (socketClient != null){
			socketClient.disConnect();
		}
	}

	public void disConnect() {
			socketClient.disConnect();
	}

	public boolean isLiveConnection(){
		return socketClient.isLiveConnection();
	}

	public boolean isConnect(){
		return socketClient.isConnect();
	}

	public PacketData getPacketData() {
		return socketClient.getPacketData();
	}

	public void sendMasterDone() {
		socketClient.sendMasterDone();
	}

	public void sendDone() {
		socketClient.sendDone();
	}

	/**
	 * This and the other drawing, pen, page, file and undo/redo sends are dropped for
	 * record-now-together tasks. Free-text, chat, poll and room messages are not gated this way.
	 */
	public void sendEraserMode(int eraserMode, int pageNo) {
		if(!mDataTask.isTypeRecordNowTogether()){
			socketClient.sendEraserMode(eraserMode, pageNo);
		}
	}

	public void sendMasterWithDraw(final boolean isRequest) {
		socketClient.sendMasterWithDraw(isRequest);
	}

	public void sendMasterChange(final String userId) {
		socketClient.sendMasterChange(userId);
	}

	/**
	 * Only users without authority ask for room info; the authority holder is the one who sends
	 * snapshots.
	 */
	public void sendInfoRequest() {
		if (!isAuthority()) {
			socketClient.sendInfoRequest();
		}
	}

	public void sendMemoTouchEnded(final float x, final float y, final float fromX,final  float fromY) {
		socketClient.sendMemoTouchEnded(x, y, fromX, fromY);
	}

	/**
	 * DataContent handle
	 */

	public void sendBeganEnded(float beganX, float beganY, float endX, float endY, int pageNo) {
		if(!mDataTask.isTypeRecordNowTogether()){
			socketClient.sendBeganEnded(beganX, beganY, endX, endY, pageNo);
		}
	}

	/**
	 * Appends the current laserColor field to the caller's pen values.
	 */
	public void sendPenSetting(int penColor, int myPenColor, int penWidth, int myPenWidth, int stampKind) {
		if(!mDataTask.isTypeRecordNowTogether()){
			socketClient.sendPenSetting(penColor, myPenColor, penWidth, myPenWidth, stampKind, laserColor);
		}
	}

	public void sendLaserPointer(int kind, int color) {
		if(!mDataTask.isTypeRecordNowTogether()){
			socketClient.sendLaserPointer(kind, color);
		}
	}

	public void sendMoveEvent(int moveEvent, float x, float y, int pageNo) {
		if(!mDataTask.isTypeRecordNowTogether()){
			socketClient.sendMoveEvent(moveEvent, x, y, pageNo);
		}
	}

	public void sendCursorEvent(float x, float y, int pageNo) {
		if(!mDataTask.isTypeRecordNowTogether()){
			socketClient.sendCursorEvent(x, y, pageNo);
		}
	}

	/**
	 * fileIndex is the fileList lookup key. The message carries that entry's own index and fileNo.
	 */
	public void sendFileChange(int fileIndex, String fileName) {
		if(!mDataTask.isTypeRecordNowTogether()){
			FileInfoN fileInfo = fileList.get(fileIndex);
			socketClient.sendFileChange(fileInfo.index, fileName, fileInfo.fileNo);
		}
	}

	/**
	 * The entry is looked up by the current global file number, and filePath is sent alongside its
	 * index and fileNo.
	 */
	public void sendFileChange(String filePath, String fileName) {
		if(!mDataTask.isTypeRecordNowTogether()){
			FileInfoN fileInfo = fileList.get(Utils.mApps.getFileNo());
			socketClient.sendFileChange(filePath, fileName, fileInfo.index, fileInfo.fileNo);
		}
	}

	public void sendChageCurrentPage(int page) {
		if(!mDataTask.isTypeRecordNowTogether()){
			socketClient.sendChageCurrentPage(page);
		}
	}

	public void sendUndo() {
		if(!mDataTask.isTypeRecordNowTogether()){
			socketClient.sendUndo();
		}
	}

	public void sendRedo() {
		if(!mDataTask.isTypeRecordNowTogether()){
			socketClient.sendRedo();
		}
	}

	/**
	 * FreeText handle
	 */

	public void sendObjectCreate(float x, float y, float w, float h, int pageNo) {
		socketClient.sendObjectCreate(x, y, w, h, pageNo);
	}

	public void sendFreetextViewtype(int viewType, int pageNo) {
		socketClient.sendFreetextViewtype(viewType, pageNo);
	}

	public void sendObjectDelete() {
		socketClient.sendObjectDelete();
	}

	public void sendFreetextChangeColor(int r, int g, int b) {
		socketClient.sendFreetextChangeColor(r, g, b);
	}

	public void sendFreeTextResize(float x, float y, float w, float h) {
		socketClient.sendFreeTextResize(x, y, w, h);
	}

	public void sendFreeTextWrite(final String text, float x, float y, float w, float h) {
		socketClient.sendFreeTextWrite(text, x, y, w, h);
	}

	public void sendObjectSelect(float x, float y, float w, float h, int pageNo) {
		socketClient.sendObjectSelect(x, y, w, h, pageNo);
	}

	public void sendTouchedView(){
		socketClient.sendTouchedView();
	}

	public void sendBegan(float x, float y, int pageNo) {
		if(!mDataTask.isTypeRecordNowTogether()){
			socketClient.sendBegan(x, y, pageNo);
		}
	}

	public void sendEnded(float x, float y, int pageNo) {
		if(!mDataTask.isTypeRecordNowTogether()){
			socketClient.sendEnded(x, y, pageNo);
		}
	}

	public void sendMoved(float x, float y, int pageNo) {
		if(!mDataTask.isTypeRecordNowTogether()){
			socketClient.sendMoved(x, y, pageNo);
		}
	}

	public void sendChatMsg(ChatMessage msg) {
		socketClient.sendChatMsg(msg);
	}

	public void sendChatMsg(ChatMessage msg, String attendee) {
		socketClient.sendChatMsg(msg, attendee);
	}

	public void sendChangeAuthType(int authType) {
		socketClient.sendChangeAuthType(authType);
	}

	/**
	 * Coordinates are converted with the online painter in every mode. The recorder sees every
	 * zoom, but the room only gets it from the authority holder outside record-now-together tasks.
	 */
	public void sendZoom(float scale, float x, float y, boolean isTaskZoom) {

		actionRecorder.sendZoom(scale, painter.getNewFixedX(x), painter.getNewFixedY(y), isTaskZoom);

		if(isAuthority() && !mDataTask.isTypeRecordNowTogether()){
			socketClient.sendZoom(scale, painter.getNewFixedX(x), painter.getNewFixedY(y), isTaskZoom);
		}
	}

	/**
	 * Sends the view centre as a task zoom only when docView.setZoomInfo() reports true.
	 */
	public void startRecording() {
		if (docView.setZoomInfo()) {
			sendZoom(docView.getScale(), docView.getLeftOfCenter(),
					docView.getTopOfCenter(), true);
		}

	}

	public void updateRoomInfo(String roomName, String roomPass, String chatOpt, String dCodeOpt, int secretFile, boolean useVoice, boolean attendeeMic) {
		socketClient.updateRoomInfo(roomName, roomPass, chatOpt, dCodeOpt, secretFile, useVoice, attendeeMic);
	}



	public void sendAddFile(String url, String fileName,
			String date, long size, String hash, int fileNo) {
		socketClient.sendAddFile(url, fileName, date, size, hash, fileNo);
	}

	public void getRoomFileInfo(int fileNo) {
		socketClient.getroomfileinfo(fileNo);
	}

    public void sendEnterRoom(String roomId,String userNo,String userId,String userName){
        socketClient.sendEnterRoom(roomId,userNo,userId,userName);
    }

    public void sendLeaveRoom(String roomId,String userNo,String userId,String userName){
        socketClient.sendLeaveRoom(roomId, userNo, userId, userName);
    }

	public void sendPollAdd(String userNo, String pollno){
		socketClient.sendPollAdd(userNo, pollno);
	}

	public void sendPollAnswer(String userNo, String pollno){
		socketClient.sendPollAnswer(userNo, pollno);
	}

	public void sendPollEnd(String userNo, String pollno){
		socketClient.sendPollEnd(userNo, pollno);
	}

	public void sendPollShowResult(String userNo, String pollno){
		socketClient.sendPollShowResult(userNo, pollno);
	}

	// sync play state: 1 = play, 0 = stop, 2 = pause
	public void sendSyncPlay(int playDuration){
		// The reverse of the drawing gate: playback sync is sent only for record-now-together
		// tasks, and only by the authority holder.
		if (mDataTask.isTypeRecordNowTogether() && isAuthority()){
			socketClient.sendSyncPlay(1, playDuration);
		}
	}

	public void sendSyncPlayStop(){
		if (mDataTask.isTypeRecordNowTogether() && isAuthority()){
			socketClient.sendSyncPlay(0, 0);
		}
	}

	public void sendSyncPlayPause(int playDuration){
		if (mDataTask.isTypeRecordNowTogether() && isAuthority()){
			socketClient.sendSyncPlay(2, playDuration);
		}
	}

    public void sendSetSpeaker(boolean speaker) {
		socketClient.setSpeaker(speaker);
	}
    /**
     * Fills in this room's id and the logged-in user number around the caller's status.
     */
    public void sendSetMyStatus(int status) {
		socketClient.sendSetMyStatus(roomId,Utils.mApps.getUserNo(),status);
	}

	///painter control

	public Painter getPainter(boolean offline) {
		return offline ? offlinePainter : painter;
	}


	/**
	 * Both lineSetting overloads always use the online painter, whatever the offline mode.
	 */
	public void lineSetting(int penMode){
		painter.lineSetting(penMode);
	}

	public void lineSetting(View view,int penMode, float x, float y, float scale) {
		painter.lineSetting(view, penMode, x, y, scale);
	}

	public void lineSettingOrg(View view,float x, float y, float orgX, float orgY, float scale, boolean offline) {
		getPainter(offline).lineSettingOrg(view, x, y, orgX, orgY, scale);
	}

	public void calcScale(View view, boolean offline) {
		getPainter(offline).calcScale(view);
	}

	public void calcOrgScale(View view, boolean offline){
		getPainter(offline).calcOrgScale(view);
	}

	public void calcOrgScaleForWidth(int mCanvasWidth, int mCanvasHeight, boolean offline) {
		getPainter(offline).calcOrgScaleForWidth(mCanvasWidth, mCanvasHeight);
	}

	public void calcScale(final int mCanvasWidth, final int mCanvasHeight, boolean offline) {
		getPainter(offline).calcScale(mCanvasWidth, mCanvasHeight);
	}

	public float getOrgX(float x, boolean offline) {
		return getPainter(offline).getOrgX(x);
	}

	public float getOrgY(float y, boolean offline) {
		return getPainter(offline).getOrgY(y);
	}

	public float getFixedX(float x, boolean offline) {
		return getPainter(offline).getFixedX(x);
	}

	public float getFixedY(float y, boolean offline) {
		return getPainter(offline).getFixedY(y);
	}

	public boolean isScaled(boolean offline) {
		return getPainter(offline).isScaled();
	}

	public float getNewOrgX(final float x, boolean offline) {
		return getPainter(offline).getNewOrgX(x);
	}

	public float getNewOrgY(final float y, boolean offline) {
		return getPainter(offline).getNewOrgY(y);
	}

	public float getNewFixedX(final float x, boolean offline) {
		return getPainter(offline).getNewFixedX(x);
	}

	public float getNewFixedY(final float y, boolean offline) {
		return getPainter(offline).getNewFixedY(y);
	}

	/**
	 * Scales w by the painter's stored width factor.
	 */
	public float getOrgWidth(float w, boolean offline){
		return getPainter(offline).getOrgWidth() * w;
	}

	public void insertPoint(View view, int penMode, float x, float y, float scale, boolean offline) {
		getPainter(offline).insertPoint(view, penMode, x, y, scale);
	}

	public void drawPath(Canvas canvas, Path path, Paint paint, float canvasRatio, boolean offline) {
		getPainter(offline).drawPath(canvas, path, paint, canvasRatio);
	}

	public void PenState(boolean isFixMode, boolean offline) {
		getPainter(offline).PenState(isFixMode, actionRecorder);

		// In laser mode the current pointer kind and colour are re-sent after the pen state
		// changes.
		if(getPainter(offline).getMenuState() == Painter.MENU_LASER){
			sendLaserPointer(laserKindNew, laserColorNew);
		}
	}

	/**
	 * Called when entering offline mode, so offline drawing starts with the same pen as online
	 * drawing.
	 */
	public void setOfflinePen(){
		offlinePainter.setPen(painter.getPen());
	}

	public DataLine getTemp(boolean offline) {
		return getPainter(offline).getTemp();
	}

	public Paint getTempPaint(float scale, boolean offline) {
		return getPainter(offline).getTempPaint(scale);
	}

	public void setPen(int r, int g, int b, int width, int alphaPercent, boolean offline) {
		getPainter(offline).setPen(r, g, b, width, alphaPercent);
	}

	public void setMyPen(int r, int g, int b, int width, int alphaPercent, boolean offline){
		getPainter(offline).setMyPen(r, g, b, width, alphaPercent);
	}

	public DataLine getSingle(boolean offline) {
		return getPainter(offline).getSingle();
	}

	public int getPenSizeState(boolean offline) {
		return getPainter(offline).getPenSizeState();
	}

	public int getHPenSizeState(boolean offline) {
		return getPainter(offline).getHPenSizeState();
	}

	public int getEraserSizeState(boolean offline) {
		return getPainter(offline).getEraserSizeState();
	}

	public int getPenColorState(boolean offline) {
		return getPainter(offline).getPenColorState();
	}

	public int getPenColor(boolean offline) {
		return getPainter(offline).getPenColor();
	}

	public int getPenSize(boolean offline) {
		return getPainter(offline).getPenSize();
	}

	public int getEraserSize(boolean offline) {
		return getPainter(offline).getEraserSize();
	}

	public int getHighColorState(boolean offline) {
		return getPainter(offline).getHighColorState();
	}

	public void setPenSizeState(int size, boolean offline) {
		getPainter(offline).setPenSizeState(size);
	}

	public void setPenSize(int size, boolean offline) {
		getPainter(offline).setPenSize(size);
	}

	public void setHPenSizeState(int size, boolean offline) {
		getPainter(offline).setHPenSizeState(size);
	}

	public void setEraserSizeState(int size, boolean offline){
		getPainter(offline).setEraserSizeState(size);
	}

	public void setEraserSize(int size, boolean offline){
		getPainter(offline).setEraserSize(size);
	}

	public void setPenColorState(int colorIndex, boolean offline) {
		getPainter(offline).setPenColorState(colorIndex);
	}

	public void setPenColor(int color, boolean offline) {
		getPainter(offline).setPenColor(color);
	}

	public void setHighColorState(int index, boolean offline) {
		getPainter(offline).setHighColorState(index);
	}

	public float getOrgScale(float w, boolean offline) {
		return getPainter(offline).getOrgScale(w);
	}

	/**
	 * The offline painter also gets setData after a menu change; the online painter gets only the
	 * state change.
	 */
	public void setMenuState(int menuState, boolean offline) {
		getPainter(offline).setMenuState(menuState);
		if (offline){
			getPainter(offline).setData();
		}
	}

	public boolean isHandMode(boolean offline) {
		return getPainter(offline).getMenuState() == Painter.MENU_HAND;
	}

	public boolean isPenMode(boolean offline) {
		return getPainter(offline).getMenuState() == Painter.MENU_PEN;
	}

	public boolean isHPenMode(boolean offline) {
		return getPainter(offline).getMenuState() == Painter.MENU_HPEN;
	}
	public boolean isEraserMode(boolean offline) {

		return getPainter(offline).getMenuState() ==Painter.MENU_ERASER;
	}
	public boolean isLaserMode(boolean offline) {
		return getPainter(offline).getMenuState() == Painter.MENU_LASER;
	}

	public int getMenuState(boolean offline) {
		return getPainter(offline).getMenuState();
	}

	/**
	 * Expects a combined index 1 to 9 (see stampIconResources). It resets laserColorNew to a fixed
	 * value on every call, even when nothing else changes. It reloads the icon only for a positive
	 * kind that differs from the current one, and returns whether it did.
	 */
	public boolean setStampKind(int kind) {
		laserColorNew= 0xFFCC0101;
		boolean ret=false;
		if(kind>0 && kind!=stampIndex) {
			stampIndex = kind;
			// Maps a combined stamp index back to a 0-based kind. For example, kind 5 gives (5 - 1)
			// % 3 = 1 and kind 4 gives 0.
			laserKindNew = (kind - 1) % 3;

			stampIcon = Utils.mApps.getResources()
					.getDrawable(stampIconResources[stampIndex]);

			stampHeight = stampIcon.getIntrinsicHeight();
			stampWidth = stampIcon.getIntrinsicWidth();

			ret=true;
		}

		return ret;
	}
	//New
	public boolean setStampKindNewIcon(int kindNew, int color,boolean now){
		boolean ret=false;
		if(kindNew!=laserKindNew || color!=laserColorNew || now) {
			stampIndex = kindNew + 1;
			laserKind = stampIndex;
			laserKindNew = kindNew;
			laserColorNew = color;

			// Stamp size is read from the tinted drawable's intrinsic size, which getStampRect
			// uses to centre it.
			stampIcon =  Utils.convertDrawableToColorScale(Utils.mApps.getResources().getDrawable(stampIconResourcesNew[laserKindNew]),laserColorNew);

			stampHeight = stampIcon.getIntrinsicHeight();
			stampWidth = stampIcon.getIntrinsicWidth();
			ret=true;
		}
		return ret;
	}
	public boolean setStampKindNewIcon(int kindNew, int color){
		return setStampKindNewIcon(kindNew,color,false);
	}

	public void getStameWidth(){
	}

	/**
	 * Packs kind and colour into one index. For example, kind 2 and colour 1 give 5, and
	 * laserKindNew becomes (5 - 1) % 3 = 1.
	 */
	public void setStampKind(int kind, int color) {
		setStampKind(kind + (3 * color));
	}
	public void setStampKindNew(int kind, int color){
		setStampKindNewIcon(kind,color);
	}
	/**
	 * Forces a rebuild with the current kind and colour even if neither changed.
	 */
	public void setStampKindNew(){setStampKindNewIcon(laserKindNew, laserColorNew,true);}

	/**
	 * With the defaults laserKind 1 and laserColor 0, this selects index 1.
	 */
	public void setStampKind() {
		setStampKind(laserKind + (3 * laserColor));
	}
	public int getStampKind(){ return laserKind;}

	/**
	 * Builds the tinted icon lazily on first use.
	 */
	public Drawable getStampIcon() {
		if (stampIcon == null)
			setStampKindNew();
		return stampIcon;
	}

	/**
	 * While stampIndex is still 0 (no resource), this derives it from laserKind and laserColor
	 * before the lookup.
	 */
	public int getStampIconRes() {
		// kind(0~2) + ( 색상 (0~2) * 3)
		if (stampIndex == 0)
			setStampKind();
		return stampIconResources[stampIndex];
	}

	/**
	 * kind is expected to be 1 to 3, since index 0 of the table holds no resource.
	 */
	public int getStampIconRes(int kind) { // 손도장 사용
		return stampIconResources[kind + (laserColor * 3)];
	}

	/**
	 * Centres the stamp on the scaled cursor using integer half-sizes. For example, cursor (10,
	 * 20), scale 2 and a 30x30 stamp for a viewer give left 5, right 35, top 25 and bottom 55. An
	 * odd width of 31 yields a rect only 30 wide.
	 */
	public Rect getStampRect(float scale, boolean useFileWrite) {
		int left = (int) (currentCursorX * scale) - (stampWidth / 2);
		int right = (int) (currentCursorX * scale) + (stampWidth / 2);
		int top = (int) getCurrentCursorY(scale, useFileWrite)
				- (stampHeight / 2);
		int bottom = (int) getCurrentCursorY(scale, useFileWrite)
				+ (stampHeight / 2);
		return new Rect(left, top, right, bottom);
	}

	/**
	 * offline check
	 */
	public boolean isOffline(){
		// Reads the app-wide flag that setOfflineMode writes.
		return Utils.mApps.isOfflineMode();
	}


	public boolean isDrawingMode(boolean useOfflineMode) {
		// Hand mode is the only state checked here that is not a drawing mode. Pen, highlighter,
		// eraser and laser all count as drawing.
		return isPenMode(useOfflineMode)
				|| isHPenMode(useOfflineMode)
				|| isEraserMode(useOfflineMode)
				|| isLaserMode(useOfflineMode);
	}

}
