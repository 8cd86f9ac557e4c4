/*
 * Displays a PDF through the MuPDF reader view and applies collaboration packets from a shared
 * room to it. ParsePacket decodes each packet's JSON body and takes its command from the "cmd" or
 * "from" key. Authority and room commands are handled in place or passed to the registered
 * EventsListener; drawing, eraser, zoom, page and file commands go to private handlers. Those
 * handlers either draw on the live OpContentView of the displayed page, or record the raw packet
 * through ActionRecorder while ContentManager updates stored page content. Which one runs depends
 * on offline mode, the packet's page and whether a file download is pending. The working and
 * finished flags gate parsing across calls, setDocManager must be called before packets are
 * parsed, and touches are offered to the content view for drawing before MuPDF gesture handling.
 */
package com.zalleria.powwow.android.ui;

import android.app.Activity;
import android.graphics.RectF;
import android.support.v4.view.MotionEventCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.artifex.mupdf.MuPDFPageView;
import com.artifex.mupdf.MuPDFReaderView;
import com.zalleria.android.wenote.client.model.ChatMessage;
import com.zalleria.android.wenote.client.model.PacketData;
import com.zalleria.android.wenote.client.model.RoomUser;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.app.GlobalApps;
import com.zalleria.powwow.android.models.DataTask;
import com.zalleria.powwow.android.pdf.ContentManager;
import com.zalleria.powwow.android.pdf.PDFManager;
import com.zalleria.powwow.android.util.ActionRecorder;
import com.zalleria.powwow.android.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class PDFReaderView extends MuPDFReaderView {
    /**
     * Receives the room and document events that ParsePacket forwards; while it is null
     * ParsePacket returns true for every packet without reading it, and destroy sets it back to
     * null.
     */
    private EventsListener listener;

    /**
     * Set by setDocManager together with the recorder and content manager taken from it; most
     * packet handlers dereference it, so setDocManager has to run before the first packet is
     * parsed.
     */
    private PDFManager pdfManager;
    private ActionRecorder actionRecorder;
    private ContentManager contentManager;

    /**
     * Callbacks for events this view does not apply itself, such as room membership, chat, polls,
     * authority changes and new files; each is called synchronously from ParsePacket or its
     * handlers.
     */
    public interface EventsListener {
        void onCloseMaster();

        void onChangePDFFile(int pagecount, int fileno);

        void onShowMessage(String msg);

        void onEnterRoom(String roomid, String userno, String userid, String username);

        void onLeaveRoom(String roomid, String userno, String userid, String username);

        void onChatMessage(ChatMessage message);

        void onUpdateRoomInfo(String title, String passwd, String chatOpt, String dcodeOpt, int secretFile, boolean voice, boolean attendeenmic);

        void onAuthorityToolOnoff(boolean isMaster);

        void onSetUserStatus(String userno, int status);

        void onShowPollResult(String userno, String pollno);

        void onAddPoll(String userno, String pollno);

        void onAnswerPoll(String userno, String pollno);

        void onEndPoll(String userno, String pollno);

        void onSyncPlay(int state, int time);

        void onJoinUser(String userid);

        void onLeaveUser(String userid);

        void onAddFile(String url, String name, String time, long size, String hash, int fileno);

        void onAuthType(int authtype);
    }

    /**
     * Copied from Utils.mApps in the constructor; the methods below read Utils.mApps directly
     * instead, and ParsePacket and onTouchEvent shadow this field with a local of the same name.
     */
    public GlobalApps mApps = null;

    @Override
    protected void onTapMainDocArea() {
    }

    @Override
    protected void onDocMotion() {
    }

    @Override
    protected boolean avPageNavigation() { //페이지 이동 허용
        return true;
    }


    @Override
    protected boolean avZoomByDoubleTab() { //더블탭 줌인 허용
        return true;
    }

    @Override
    protected boolean avZoom() { //줌을 허용
        return true;
    }

    /**
     * The task this view serves: its type decides touch handling and the record-together filter in
     * ParsePacket, and its task_idx tags ended strokes and saved pages.
     */
    private DataTask dataTask = null;

    public PDFReaderView(Activity activity, DataTask dataTask) {
        super(activity);

        this.dataTask = dataTask;

        initGlobalApps(activity);
    }

    /**
     * Takes the recorder and content manager from the given manager, so all three are replaced
     * together when this is called again.
     */
    public void setDocManager(PDFManager ndocManager) {
        pdfManager = ndocManager;

        actionRecorder = pdfManager.getActionRecorder();
        contentManager = pdfManager.getContentManager();
    }

    @Override
    protected boolean avPageScroll() { //페이지 스크롤 허용
        return true;
    }

    /**
     * Until this is called, ParsePacket ignores every packet and returns true.
     */
    public void setEventListener(EventsListener nListener) {
        listener = nListener;
    }

    /**
     * opencontentview 얻어 오기.
     *
     * @return
     */
    private OpContentView getContentView() {
        // Null when no page view is displayed; otherwise casts the displayed child to
        // MuPDFPageView to reach its drawing layer, which every live-drawing path in this class
        // uses.
        return getDisplayedView() != null ? ((MuPDFPageView) getDisplayedView())
                .getContentView() : null;
    }

    /**
     * Redraws only the displayed page's view, unlike invalidateAll, which the eraser paths use.
     */
    private void invalidateDisplayedView() {
        if (getDisplayedView() != null) {
            getDisplayedView().invalidate();
        }

    }

    /**
     * Always false; passed as the flag argument to every PDFManager call here, so changing it
     * affects pen, menu, zoom-coordinate and drawing-mode calls at once.
     */
    private boolean getDefaultFlag() {
        return false;
    }

    /**
     * Applies the shared pen and then the local pen from the pen_* and mypen_* keys; a missing key
     * throws before later settings are applied. Offline only the two pens change; online the raw
     * packet is recorded first, and the menu state and, for old packets, the stamp kind are
     * updated as well.
     */
    public void onSetPen(PacketData packet, JSONObject json) throws JSONException {
        if (Utils.mApps.isOfflineMode()) {
            int pen_r = json.getInt("pen_r_color");
            int pen_g = json.getInt("pen_g_color");
            int pen_b = json.getInt("pen_b_color");
            int pen_line_width = json.getInt("pen_line_width");
            int pen_alpha_width = json.getInt("pen_alpha_width");

            pdfManager.setPen(pen_r, pen_g, pen_b, pen_line_width, pen_alpha_width, getDefaultFlag());

            pen_r = json.getInt("mypen_r_color");
            pen_g = json.getInt("mypen_g_color");
            pen_b = json.getInt("mypen_b_color");
            pen_line_width = json.getInt("mypen_line_width");
            pen_alpha_width = json.getInt("mypen_alpha_width");

            pdfManager.setMyPen(pen_r, pen_g, pen_b, pen_line_width, pen_alpha_width, getDefaultFlag());
        } else {
            actionRecorder.saveToFile(packet.raw_packet);
            int pen_r = json.getInt("pen_r_color");
            int pen_g = json.getInt("pen_g_color");
            int pen_b = json.getInt("pen_b_color");
            int pen_line_width = json.getInt("pen_line_width");
            int pen_alpha_width = json.getInt("pen_alpha_width");

            pdfManager.setPen(pen_r, pen_g, pen_b, pen_line_width, pen_alpha_width, getDefaultFlag());

            pen_r = json.getInt("mypen_r_color");
            pen_g = json.getInt("mypen_g_color");
            pen_b = json.getInt("mypen_b_color");
            pen_line_width = json.getInt("mypen_line_width");
            pen_alpha_width = json.getInt("mypen_alpha_width");

            pdfManager.setMyPen(pen_r, pen_g, pen_b, pen_line_width, pen_alpha_width, getDefaultFlag());

            int menuselect = json.getInt("menuselect");
            pdfManager.setMenuState(menuselect, getDefaultFlag());

            // A missing v key leaves v at 0, so a packet without it is handled as an older one and
            // must carry stamp_kind.
            int v = 0;

            try {
                v = json.getInt("v");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (v < 2) {
                int stamp_kind = json.getInt("stamp_kind");
                // Maps the stamp kind to a laser kind of -1, 0 or 1 for non-negative input:
                // stamp_kind 4 gives 4 % 3 - 1 = 0, and stamp_kind 3 gives -1.
                pdfManager.laserKind = (stamp_kind % 3) - 1;
                // The displayed page is redrawn only when setStampKind returns true.
                if (pdfManager.setStampKind(stamp_kind))
                    invalidateDisplayedView();
            }
        }

    }

    /**
     * Only online packets take effect: the laser becomes the active menu and its kind and colour
     * are set, while offline the packet is ignored. The colour packs the channels as opaque ARGB,
     * so red 255, green 128, blue 0 gives 0xFFFF8000; values above 255 would overlap the next
     * channel.
     */
    private void onLaserPointer(PacketData packet, JSONObject json) throws JSONException {
        if (!Utils.mApps.isOfflineMode()) {
            int laserkind = json.getInt("type");
            int red = json.getInt("red");
            int green = json.getInt("green");
            int blue = json.getInt("blue");
            // opaque ARGB color
            int tempcolor = red << 16 | 0xff000000 | green << 8 | blue;

            actionRecorder.saveToFile(packet.raw_packet);
            pdfManager.setMenuState(Painter.MENU_LASER, getDefaultFlag());
            pdfManager.laserKind = laserkind;
            if (pdfManager.setStampKindNewIcon(laserkind, tempcolor))
                invalidateDisplayedView();
        }
    }

    /**
     * 필기시작.
     *
     * @param packet
     * @throws JSONException
     */
    private boolean handleBegan(PacketData packet, JSONObject json) throws JSONException {
        // Packet pages are 1-based and converted here, so page 3 becomes index 2. Offline, the
        // stroke start always goes to stored content for the offline file. Online, it is drawn
        // live only when the page is the current one, its view is displayed and no download is
        // pending; otherwise the raw packet is recorded and ContentManager stores the stroke under
        // the online file number. Also serves eraserbegan.
        boolean result = true;
        int page = json.getInt("page") - 1;
        int mode = json.getInt("menuselect");
        float locationx = 0;
        float locationy = 0;

        // Only drawing modes carry locationx and locationy; other modes pass 0,0 and need neither
        // key.
        if (Painter.isDrawingMode(mode)) {
            locationx = (float) json.getDouble("locationx");
            locationy = (float) json.getDouble("locationy");
        }

        if (Utils.mApps.isOfflineMode()) { //offline 시
            result = contentManager.onBegan(pdfManager.getOfflineFileNo(), page, mode, locationx, locationy, pdfManager.isAuthority());
        } else {
            if (currentpage != page) {
                actionRecorder.saveToFile(packet.raw_packet);
                result = contentManager.onBegan(pdfManager.getFileNo(), page, mode, locationx, locationy, pdfManager.isAuthority());
            } else {
                OpContentView contentView = getContentView();
                if (contentView != null && contentView.getPageNumber() == page
                        && !pdfManager.isWaitFileDownload()) {
                    // The live view receives the whole packet and JSON, and its return value
                    // becomes ParsePacket's result; this branch records nothing here.
                    result = contentView.onBegan(packet, json);
                } else {
                    actionRecorder.saveToFile(packet.raw_packet);
                    result = contentManager.onBegan(pdfManager.getFileNo(), page, mode, locationx, locationy, pdfManager.isAuthority());
                }
            }
        }

        return result;
    }

    /**
     * 필기 진행.
     *
     * @param packet
     * @throws JSONException
     */
    private boolean handleMoved(PacketData packet, JSONObject json) throws JSONException {
        // Continues a stroke with the same routing as handleBegan, page conversion included, and
        // also serves erasermoved; only the stored-content branches record the raw packet.
        boolean result = true;

        int page = json.getInt("page") - 1;
        int mode = json.getInt("menuselect");
        float locationx = 0;
        float locationy = 0;

        if (Painter.isDrawingMode(mode)) {
            locationx = (float) json.getDouble("locationx");
            locationy = (float) json.getDouble("locationy");
        }

        if (Utils.mApps.isOfflineMode()) { //offline
            result = contentManager.onMoved(pdfManager.getOfflineFileNo(), page, mode, locationx, locationy, pdfManager.isAuthority());
        } else {
            if (currentpage != page) { //현재 같은 페이지가 아닐경우 save file
                actionRecorder.saveToFile(packet.raw_packet);
                result = contentManager.onMoved(pdfManager.getFileNo(), page, mode, locationx, locationy, pdfManager.isAuthority());
            } else { //현재 페이지 같을 경우
                OpContentView contentView = getContentView();
                if (contentView != null && contentView.getPageNumber() == page
                        && !pdfManager.isWaitFileDownload()) {
                    result = contentView.onMoved(packet, json);
                } else {
                    actionRecorder.saveToFile(packet.raw_packet);
                    result = contentManager.onMoved(pdfManager.getFileNo(), page, mode, locationx, locationy, pdfManager.isAuthority());
                }
            }
        }

        return result;
    }

    /**
     * Title, password, the two option strings and secretfile are required and throw if missing;
     * voice and attendeemic are optional and count as on only when equal to "1".
     */
    private boolean handleUpdateRoomInfo(PacketData packet, JSONObject json) throws JSONException {
        String title = json.getString("title");
        String passwd = json.getString("passwd");
        String chatopt = json.getString("chatopt");
        String dcodeopt = json.getString("dcodeopt");
        int secretFile = json.getInt("secretfile");
        boolean voicesetting = false, attendeemic = false;

        // voice is read before attendeemic in one try block, so a missing voice key leaves both
        // false even when attendeemic is present.
        try {
            voicesetting = json.getString("voice").equals("1");
            attendeemic = json.getString("attendeemic").equals("1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returns true once the listener has been told.
        listener.onUpdateRoomInfo(title, passwd, chatopt, dcodeopt, secretFile, voicesetting, attendeemic);

        return true;
    }

    /**
     * Missing keys do not abort: reading stops at the first absent key, and the listener still
     * receives the defaults for it and for every key after it, such as fileno 0. Always returns
     * true and is not gated by authority.
     */
    private boolean handleAddFile(PacketData packet, JSONObject json) {
        String fileurl = "", filename = "", filetime = "", fileHashCode = "";
        long filesize = 0;

        int fileno = 0;
        try {
            fileurl = json.getString("url");
            filename = json.getString("name");
            filetime = json.getString("time");
            filesize = json.getLong("size");
            fileHashCode = json.getString("hash");
            fileno = json.getInt("fileno");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        listener.onAddFile(fileurl, filename, filetime, filesize, fileHashCode, fileno);
        return true;
    }

    /**
     * pointer
     *
     * @param packet
     * @param json
     * @return
     * @throws JSONException
     */
    private boolean handleCursor(PacketData packet, JSONObject json) throws JSONException {
        // Cursor positions are shown only online, only for the current page, and only on a
        // displayed view of that page; in every other case nothing is drawn or recorded and true
        // is returned.
        boolean result = true;
        int page = json.getInt("page") - 1;
        int mode = json.getInt("menuselect");

        if (Painter.isDrawingMode(mode)) {
        }

        if (!Utils.mApps.isOfflineMode()) {
            if (currentpage == page) {
                OpContentView contentView = getContentView();
                if (contentView != null && contentView.getPageNumber() == page) {
                    result = contentView.onCursor(packet, json);
                }
            }
        }

        return result;
    }


    /**
     * Finishes a stroke or erase with the same routing as handleBegan; the stored-content branches
     * also pass the data task's task_idx. Also serves eraserended.
     */
    private boolean handleEnded(PacketData packet, JSONObject json) throws JSONException {
        boolean result = true;
        int page = json.getInt("page") - 1;
        int mode = json.getInt("menuselect");

        if (Utils.mApps.isOfflineMode()) { //offline
            result = contentManager.onEnded(pdfManager.getOfflineFileNo(), page, mode, dataTask.task_idx, pdfManager.isAuthority());
        } else {
            if (currentpage != page) { //현재 같은 페이지가 아닐경우 save file
                actionRecorder.saveToFile(packet.raw_packet);
                result = contentManager.onEnded(pdfManager.getFileNo(), page, mode, dataTask.task_idx, pdfManager.isAuthority());
            } else {
                OpContentView contentView = getContentView();
                if (contentView != null && contentView.getPageNumber() == page
                        && !pdfManager.isWaitFileDownload()) {
                    result = contentView.onEnded(packet, json);
                } else {
                    actionRecorder.saveToFile(packet.raw_packet);
                    result = contentManager.onEnded(pdfManager.getFileNo(), page, mode, dataTask.task_idx, pdfManager.isAuthority());
                }
            }
        }

        return result;
    }


    /**
     * eraserMode 2 clears the current page; any other value clears every page of the file. Online
     * with a download pending, the packet is recorded and stored content is cleared; otherwise the
     * live view clears itself and all views are invalidated, and nothing happens when no view is
     * displayed.
     */
    private void handleEraserMode(PacketData packet, JSONObject json) throws JSONException {
        if (Utils.mApps.isOfflineMode()) {
            if (json.getInt("eraserMode") == 2) {
                contentManager.removePage(pdfManager.getOfflineFileNo(), currentpage, pdfManager.getTaskIdx());
            } else {
                contentManager.removeAllPage(pdfManager.getOfflineFileNo(), pdfManager.getTaskIdx());
            }
        } else {
            if (pdfManager.isWaitFileDownload()) {
                actionRecorder.saveToFile(packet.raw_packet);
                if (json.getInt("eraserMode") == 2) {
                    contentManager.removePage(pdfManager.getFileNo(), currentpage, pdfManager.getTaskIdx());
                } else {
                    contentManager.removeAllPage(pdfManager.getFileNo(), pdfManager.getTaskIdx());
                }
            } else {
                if (getContentView() != null) {
                    getContentView().onEraserMode(packet, json);
                    invalidateAll();
                }
            }
        }
    }

    /**
     * Offline, undo acts on stored content for the offline file and current page; online, the
     * packet is recorded and Left performs the undo on either the live view or stored content.
     */
    private void handleUndo(PacketData packet, JSONObject json) throws JSONException {
        if (Utils.mApps.isOfflineMode()) {
            contentManager.undo(pdfManager.getOfflineFileNo(), currentpage);
        } else {
            actionRecorder.saveToFile(packet.raw_packet);
            Left();
        }
    }

    /**
     * 줌 상태 전송.
     *
     * @param size
     * @param x
     * @param y
     * @param settled
     */
    @Override
    public void sendZoom(float size, float x, float y, boolean settled) {
        // Recomputes the content view's layout before the manager sends the zoom; with no
        // displayed view nothing is sent.
        if (getContentView() != null) {
            getContentView().calculate();
            pdfManager.sendZoom(size, x, y, settled);
        }
    }


    /**
     * 수신한 줌 적용. 적용하지 못한 경우 false.
     *
     * @param packet
     * @param json
     */
    private boolean handleZoom(PacketData packet, JSONObject json) throws JSONException {
        // During a pending download the zoom is only recorded and counts as applied; offline it is
        // ignored and also counts as applied. Online, x and y are mapped by the manager's
        // getNewOrgX and getNewOrgY before use.
        boolean result = true;
        if (pdfManager.isWaitFileDownload()) {
            actionRecorder.saveToFile(packet.raw_packet);
        } else {
            if (!Utils.mApps.isOfflineMode()) {
                float x1 = pdfManager.getNewOrgX((float) json.getDouble("x"), getDefaultFlag());
                float y1 = pdfManager.getNewOrgY((float) json.getDouble("y"), getDefaultFlag());
                float size = (float) json.getDouble("scale");
                int settle = json.getInt("settled");
                boolean settled = false;

                // setZoomInfo runs first on every online zoom. The zoom is then attempted if
                // setZoomInfo returns false, the scale differs from the current one, or the scale
                // is not 1.0; for example scale 1.0 at current scale 1.0 with setZoomInfo
                // returning true is skipped and returns true.
                if (!setZoomInfo() || size != super.getScale() || size != 1.0f) {
                    // A zoom arriving while the manager reports no scaling, while a layout reset
                    // is required or while the scroller is still running is refused with false and
                    // is not recorded.
                    if (getContentView() != null && pdfManager.isScaled(getDefaultFlag()) && !isRequredResetLayout() && isScrollerFinished()) { // 확대된 상태 + 스크롤이 완전 종료
                        getContentView().calculate();
                        actionRecorder.saveToFile(packet.raw_packet);
                        // Any nonzero settled value counts as settled.
                        if (settle == 0) {
                            settled = false;
                        } else {
                            settled = true;
                        }

                        super.onZoom(size, x1, y1, settled);
                    } else {
                        result = false;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Mirror of handleUndo: offline, redo acts on stored content; online, the packet is recorded
     * and Right redoes on the live view or stored content.
     */
    private void handleRedo(PacketData packet, JSONObject json) throws JSONException {
        if (Utils.mApps.isOfflineMode()) {
            contentManager.redo(pdfManager.getOfflineFileNo(), currentpage);
        } else {
            actionRecorder.saveToFile(packet.raw_packet);
            Right();
        }
    }

    /**
     * 페이지 변경.
     *
     * @param packet
     * @throws JSONException
     */
    private void handleChangeCurrentPage(PacketData packet, JSONObject json) throws JSONException {

        // currentpage in the packet is 1-based; a value of 0 or less gives a negative index, and
        // the packet is dropped without being recorded.
        int page = json.getInt("currentpage") - 1;
        if (page < 0) {
            return;
        }
        Log.e("PDFReaderView", "OnChangeCurrentPage(" + page + ")" + " currentpage : " + currentpage + " getDisplayedViewIndex : " + getDisplayedViewIndex());
        if (Utils.mApps.isOfflineMode()) {
            pdfManager.setOfflinePage(page);
        } else {
            if (currentpage != page) {
                this.actionRecorder.saveToFile(packet.raw_packet);
                // The page being left is saved before any move.
                SavePage();

                if (pdfManager.isWaitFileDownload()) { //다운로드 대기 중이면 페이지만 저장
                    // Only the index is stored; the view is not moved while the download is
                    // pending.
                    currentpage = page;
                } else {
                    View v = null;
                    // The flag picks the move: it stays 0 when the target has a view next to the
                    // displayed index and a single step is taken, becomes 3 when the target has a
                    // view further away, and becomes 1 when getView returns no view.
                    v = getView(page);
                    int flag = 0;
                    if (v != null) {
                        // Example: with displayed index 4, target 3 steps to the previous page and
                        // target 5 to the next, while target 7 with a view has its index set
                        // directly.
                        if (getDisplayedViewIndex() - 1 == page) {
                            moveToPrevious();
                        } else if (getDisplayedViewIndex() + 1 == page) {
                            moveToNext();
                        } else {
                            flag = 3;
                        }
                    } else {
                        flag = 1;
                    }

                    if (flag != 0) {
                        if (flag == 1) {
                            // Only this no-view jump assigns currentpage in this method; the step
                            // and direct-set cases leave it unchanged here.
                            setDisplayedViewIndex(page);
                            currentpage = page;
                            Log.e("PDFReaderView", "OnChangeCurrentPage Jump Page!");
                        } else if (flag == 3) {
                            setDisplayedViewIndex(page);
                        }
                    }
                }
            } else {
                Log.e("PDFReaderView", "OnChangeCurrentPage Same Page!");
            }
        }

        return;
    }

    /**
     * pdf file change
     *
     * @param packet
     * @throws JSONException
     */
    private void handleFileChange(PacketData packet, JSONObject json) throws JSONException {

        // When keys are missing, the defaults of 0 pages, file number -1 and an empty name remain;
        // reading stops at the first missing key, in the order count, fileno, filename.
        int pageCount = 0;
        String filename = "";
        int fileno = -1;

        try {
            pageCount = json.getInt("count");
            fileno = json.getInt("fileno");
            filename = json.getString("filename");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Offline, the manager switches file and working is cleared at once; online, the listener
        // handles the change, and the working flag set by ParsePacket before this call stays set
        // until setFinishWork is called.
        if (Utils.mApps.isOfflineMode()) {
            pdfManager.setOfflineFileNo(fileno, pageCount);
            setFinishWork("ChangePDFFile : " + fileno);
        } else {
            listener.onChangePDFFile(pageCount, fileno);
        }

        // The file change is recorded in both modes with the values read above, defaults included.
        this.actionRecorder.ChangeFile(pageCount, filename, fileno);

        return;
    }

    /**
     * Only a client that did not create the room is told to close; ParsePacket marks the view
     * finished either way.
     */
    private void handleMasterDone(PacketData packet, JSONObject json) throws JSONException {
        if (!pdfManager.isMYCreate) {
            listener.onCloseMaster();
        }
    }

    /**
     * 페이지 요청. 현재페이지만.
     *
     * @param packet
     * @throws JSONException
     */
    private void handleGetPage(PacketData packet, JSONObject json) throws JSONException {
        // Only the authority answers, sending its page as a 1-based number: index 0 is sent as 1,
        // which handleChangeCurrentPage on the receiving side turns back into 0.
        if (pdfManager.isAuthority()) {
            pdfManager.sendChageCurrentPage(currentpage + 1);
        }
    }

    /**
     * Clears the working flag so ParsePacket accepts packets again; the caller name is only
     * logged.
     */
    public void setFinishWork(String callerFuncName) {
        Log.e("PDFReaderView", "setFinishWork : " + callerFuncName);
        working = false;
    }

    /**
     * While working is set, ParsePacket refuses every packet by returning false.
     */
    public void setWorking(String callerFuncName) {
        Log.e("PDFReaderView", "setWorking :" + callerFuncName);
        working = true;
    }

    /**
     * finished becomes true after masterdone, and from then on ParsePacket returns true without
     * applying anything; working is only changed by setWorking and setFinishWork.
     */
    private boolean finished = false, working = false;

    /**
     * All four keys are required; a missing one throws before the listener is called. onLeaveRoom
     * below follows the same rule.
     */
    public void onEnterRoom(PacketData packet, JSONObject json) throws JSONException {
        String roomid = json.getString("roomid");
        String userno = json.getString("userno");
        String userid = json.getString("userid");
        String username = json.getString("username");
        listener.onEnterRoom(roomid, userno, userid, username);
    }

    public void onLeaveRoom(PacketData packet, JSONObject json) throws JSONException {
        String roomid = json.getString("roomid");
        String userno = json.getString("userno");
        String userid = json.getString("userid");
        String username = json.getString("username");
        listener.onLeaveRoom(roomid, userno, userid, username);
    }

    /**
     * Read by execWaitZoom, which clears it only once its zoom has been applied.
     */
    private PacketData pendingZoomPacket = null;

    /**
     * Lowercased command of the packet most recently decoded by getCmd; starts empty.
     */
    private String lastCmd = "";

    /**
     * Uses the "cmd" key when the body text contains it in quotes, otherwise "from", and
     * lowercases the result. A null packet, a parse error or a missing key gives the empty string,
     * and in those cases lastCmd keeps its old value.
     */
    public String getCmd(PacketData packet) {
        String cmd = "";
        try {
            if (packet != null) {
                JSONObject json = new JSONObject(packet.Body);

                if (packet.Body.contains("\"cmd\"")) {
                    cmd = json.getString("cmd").toLowerCase();
                } else {
                    cmd = json.getString("from").toLowerCase();
                }

                lastCmd = cmd;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return cmd;
    }

    public boolean avSkipChangePage(PacketData packet) {
        // The receiver lastCmd is read before getCmd runs as the argument, so the previous command
        // is compared with the new packet's. Because of the short circuit, getCmd, and with it the
        // update of lastCmd, runs only when the previous command was chagecurrentpage. Returns
        // true for two page changes in a row.
        if (lastCmd.equals("chagecurrentpage") && lastCmd.equals(getCmd(packet)))
            return true;

        return false;
    }

    /**
     * Resolves the string resource through the application's resources and passes the text to the
     * listener.
     */
    public void showMessage(int stringResId) {
        notifyShowMessage(Utils.mApps.getResources().getString(stringResId));
    }

    private void notifyShowMessage(String msg) {
        listener.onShowMessage(msg);
    }

    /**
     * Set when a touch other than a move is consumed as drawing, so the next confirmed single tap
     * is not reported as a tap on the document; onSingleTapConfirmed clears it.
     */
    boolean touchDrawn = false;

    /**
     * Returns false when the packet was not applied now: while working is set, when a page change
     * arrives before the document is loaded, or when a began, moved, cursor, ended or zoom handler
     * reports failure. Every other path returns true, ignored and malformed packets included.
     * overrideParseFlag 1 applies master commands even when this client holds authority; the from
     * argument is not read.
     */
    public boolean ParsePacket(PacketData packet, PacketData from, int overrideParseFlag) {
        if (listener == null) return true;

        if (packet == null) return true;

        GlobalApps mApps = Utils.mApps;

        // working is checked before finished, so even a finished view returns false while working
        // is set.
        if (working) return false;

        if (finished) return true;

        // Bodies shorter than 10 characters are skipped before any JSON parsing.
        if (packet.Body.length() < 10) return true;


        try {
            JSONObject json = new JSONObject(packet.Body);
            String cmd = "";

            // The key is chosen by a text search, so a quoted "cmd" anywhere in the body, even
            // inside a value, selects the cmd key; if that key is then absent, getString throws
            // and the catch below ends with true.
            if (packet.Body.contains("\"cmd\"")) {
                cmd = json.getString("cmd").toLowerCase();
            } else {
                cmd = json.getString("from").toLowerCase();
            }

            // The commands up to chat run for every task type and flag value, before the
            // record-together filter below.
            if (cmd != null && cmd.equals("masterdone")) {
                handleMasterDone(packet, json);
                finished = true;
                return true;
            } else if (cmd != null && cmd.equals("masterchange")) { //작성권 변경
                String userid = json.getString("userid");
                // This client gains authority only if the new master's id equals its effective
                // user id.
                if (userid.equals(mApps.getEffectiveUserId())) {
                    pdfManager.setAuthority(true);
                } else {
                    pdfManager.setAuthority(false);
                }

                // The master is cleared first and set again only on the user whose id matches, so
                // with no match the room has no master; every other user gets master 0.
                pdfManager.currentRoomUsers.setMaster(null);
                for (RoomUser user : pdfManager.currentRoomUsers.values()) {
                    if (user.userid.equals(userid)) {
                        user.master = 1;
                        // Only promotions of other users are announced, with the wording chosen by
                        // the task type.
                        if (!userid.equals(mApps.getEffectiveUserId())) {
                            if (dataTask.isTypeRecordNowTogether()) {
                                notifyShowMessage(Utils.format(R.string.alert_authority_pass_to_other_pnt, user.usernm));
                            } else {
                                notifyShowMessage(Utils.format(R.string.alert_authority_pass_to_other, user.usernm));
                            }
                        }

                        pdfManager.currentRoomUsers.setMaster(user);
                    } else {
                        user.master = 0;
                    }
                }

                listener.onAuthorityToolOnoff(pdfManager.isAuthority());
                return true;
            } else if (cmd != null && cmd.equals("setmystatus")) {
                String userno = json.getString("userno");
                int status = json.getInt("status");
                listener.onSetUserStatus(userno, status);
                return true;
            } else if (cmd != null && cmd.equals("masterwithdraw")) {
                // Authority goes back to the creator: a non-creator holding it loses it and is
                // told, the creator regains it without a message, and a non-creator without it is
                // only told.
                if (pdfManager.isAuthority() && !pdfManager.isMYCreate) {
                    pdfManager.setAuthority(false);
                    showMessage(R.string.alert_authority_pass_to_creator);
                } else {
                    if (pdfManager.isMYCreate) {
                        pdfManager.setAuthority(true);
                    } else {
                        showMessage(R.string.alert_authority_pass_to_creator);
                    }
                }

                pdfManager.currentRoomUsers.setMaster(null);
                // Every user marked as creator becomes master, and setMaster is called for each,
                // so with several creators the last one visited is kept.
                for (RoomUser user : pdfManager.currentRoomUsers.values()) {
                    if (user.creator == 1) {
                        user.master = 1;
                        pdfManager.currentRoomUsers.setMaster(user);
                    } else {
                        user.master = 0;
                    }
                }

                listener.onAuthorityToolOnoff(pdfManager.isAuthority());
                return true;
            } else if (cmd != null && cmd.equals("chat")) {
                String text = json.getString("text");
                String sender = json.getString("from");
                String chatid = json.getString("chatid");
                String time = json.getString("time");
                String to = json.getString("to");
                ChatMessage message = new ChatMessage();

                message.setData(chatid, text, time, sender, to);
                listener.onChatMessage(message);
            }

            if (cmd != null && cmd.equals("updateroominfo")) {
                return handleUpdateRoomInfo(packet, json);
            } else {
                // Poll and sync-play events reach the listener only on clients without authority,
                // except answerpoll, which every client forwards.
                if (cmd != null && cmd.equals("addpoll")) {
                    if (!pdfManager.isAuthority()) {
                        String userno = json.getString("userno");
                        String pollno = json.getString("pollno");
                        listener.onAddPoll(userno, pollno);
                    }
                } else if (cmd != null && cmd.equals("answerpoll")) {
                    String userno = json.getString("userno");
                    String pollno = json.getString("pollno");
                    listener.onAnswerPoll(userno, pollno);
                } else if (cmd != null && cmd.equals("endpoll")) {
                    if (!pdfManager.isAuthority()) {
                        String userno = json.getString("userno");
                        String pollno = json.getString("pollno");
                        listener.onEndPoll(userno, pollno);
                    }
                } else if (cmd != null && cmd.equals("showpollresult")) {
                    if (!pdfManager.isAuthority()) {
                        String userno = json.getString("userno");
                        String pollno = json.getString("pollno");
                        listener.onShowPollResult(userno, pollno);
                    }
                } else if (cmd != null && cmd.equals("syncplay")) {
                    if (!pdfManager.isAuthority()) {
                        int state = json.getInt("state");
                        int time = json.getInt("time");
                        listener.onSyncPlay(state, time);
                    }
                } else if (cmd != null && cmd.equals("getdata")) {
                    // Only the authority answers a data request, by sending a snapshot to the
                    // requesting user.
                    if (!pdfManager.isAuthority()) return true;
                    String userid = json.getString("userid");
                    pdfManager.sendSnapshot(userid);
                } else if (cmd != null && cmd.equals("enterroom")) {
                    onEnterRoom(packet, json);
                } else if (cmd != null && cmd.equals("leaveroom")) {
                    onLeaveRoom(packet, json);
                }

                // For record-together tasks, only syncplay packets or packets with an
                // overrideParseFlag other than 0 go past this point; everything else, drawing and
                // page changes included, ends here with true.
                if (dataTask.isTypeRecordNowTogether() && overrideParseFlag == 0 && cmd != null && !cmd.equals("syncplay")) {
                    return true;
                }

                if (cmd != null && cmd.equals("addfile")) {
                    return handleAddFile(packet, json);
                } else if (cmd != null && cmd.equals("pensetting")) {
                    // Master commands below apply only when this client lacks authority, unless
                    // overrideParseFlag is 1, so a client holding authority skips them by default.
                    if (!pdfManager.isAuthority() || overrideParseFlag == 1)
                        onSetPen(packet, json);
                } else if (cmd != null && cmd.equals("filechange")) { //문서 변경
                    if (!pdfManager.isAuthority() || overrideParseFlag == 1) {
                        // working is set before the change, so later packets return false until it
                        // is cleared; offline, handleFileChange clears it itself.
                        setWorking("filecnage");

                        handleFileChange(packet, json);
                    }
                } else if (cmd != null && cmd.equals("laserpointer")) {
                    if (!pdfManager.isAuthority() || overrideParseFlag == 1)
                        onLaserPointer(packet, json);
                } else if (cmd != null && cmd.equals("getsetting")) {
                    pdfManager.PenState(false, getDefaultFlag());
                } else if (cmd != null && cmd.equals("chagecurrentpage")) {
                    // A page change arriving before the document is loaded returns false and is
                    // not applied.
                    if (!isLoaded()) {
                        return false;
                    }

                    if (!pdfManager.isAuthority() || overrideParseFlag == 1) {
                        handleChangeCurrentPage(packet, json);
                    }
                } else if (cmd != null && cmd.equals("getpage")) { //현재 페이지 요청
                    handleGetPage(packet, json);
                } else if (cmd != null && cmd.equals("began")) {
                    if (!pdfManager.isAuthority() || overrideParseFlag == 1)
                        return handleBegan(packet, json);
                } else if (cmd != null && cmd.equals("moved")) {
                    if (!pdfManager.isAuthority() || overrideParseFlag == 1)
                        return handleMoved(packet, json);
                } else if (cmd != null && cmd.equals("cursor")) {
                    if (!pdfManager.isAuthority() || overrideParseFlag == 1)
                        return handleCursor(packet, json);
                } else if (cmd != null && cmd.equals("ended")) {
                    if (!pdfManager.isAuthority() || overrideParseFlag == 1)
                        return handleEnded(packet, json);
                } else if (cmd != null && cmd.equals("eraserbegan")) {
                    if (!pdfManager.isAuthority() || overrideParseFlag == 1)
                        return handleBegan(packet, json);
                } else if (cmd != null && cmd.equals("erasermoved")) {
                    if (!pdfManager.isAuthority() || overrideParseFlag == 1)
                        return handleMoved(packet, json);
                } else if (cmd != null && cmd.equals("eraserended")) {
                    if (!pdfManager.isAuthority() || overrideParseFlag == 1)
                        return handleEnded(packet, json);
                } else if (cmd != null && cmd.equals("erasermode")) {
                    if (!pdfManager.isAuthority() || overrideParseFlag == 1)
                        handleEraserMode(packet, json);
                } else if (cmd != null && cmd.equals("zoom")) {
                    if (!pdfManager.isAuthority() || overrideParseFlag == 1) {
                        return handleZoom(packet, json);
                    }
                } else if (cmd != null && cmd.equals("undo")) {
                    if (!pdfManager.isAuthority() || overrideParseFlag == 1) {
                        handleUndo(packet, json);
                    }
                } else if (cmd != null && cmd.equals("redo")) {
                    if (!pdfManager.isAuthority() || overrideParseFlag == 1) {
                        handleRedo(packet, json);
                    }
                } else if (cmd != null && cmd.equals("join")) {
                    String userid = json.getString("userid");
                    String username = json.getString("username");
                    // Joined users are kept in the manager's map by user id, and slavedone removes
                    // them by the same key.
                    pdfManager.InRoomUser.put(userid, username);
                    listener.onJoinUser(userid);
                } else if (cmd != null && cmd.equals("slavedone")) {

                    String userid = json.getString("userid");
                    pdfManager.InRoomUser.remove(userid);
                    listener.onLeaveUser(userid);
                } else if (cmd != null && cmd.equals("authtype")) {
                    int authtype = json.getInt("type");
                    listener.onAuthType(authtype);
                }
            }
        } catch (JSONException e) {
            // A missing or mistyped key in any handler ends here, after whatever that handler had
            // already changed, and the packet still returns true.
            Log.e("PDFReaderView", "error!!:" + e.toString());
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Retries the held zoom packet and clears it only when handleZoom returns true, so a refused
     * zoom stays held for the next call.
     */
    public void execWaitZoom() {
        if (pendingZoomPacket != null) {
            JSONObject json;
            try {
                json = new JSONObject(pendingZoomPacket.Body);
                if (handleZoom(pendingZoomPacket, json)) {
                    pendingZoomPacket = null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This method and the delegating methods that follow act on the displayed page's content view,
     * and do nothing or return null or false when no page is displayed.
     */
    public void initPage(String dir, int page) {
        if (getContentView() != null) {
            getContentView().initPage(dir, page);
        }
    }

    public void calculate() {
        if (getContentView() != null) {
            getContentView().calculate();
        }
    }

    public RectF getPdfViewRectF() {
        return getContentView() != null ? getContentView().getPdfViewRectF()
                : null;
    }

    public void saveDrawLine() {
        if (getContentView() != null) {
            getContentView().saveDrawLine();
        }
    }

    public void EraseCurrentPage() {
        if (getContentView() != null) {
            getContentView().EraseCurrentPage();
        }
    }

    /**
     * Also invalidates all views, so every page redraws after the erase.
     */
    public void EraseAllPage(boolean isCurrent) {
        if (getContentView() != null) {
            getContentView().EraseAllPage(isCurrent);
            invalidateAll();
        }
    }

    public void DestroyBitmap() {
        if (getContentView() != null) {
            getContentView().DestroyBitmap();
        }
    }

    public boolean isUndoAvailable() {
        return getContentView() != null ? getContentView().isUndoAvailable()
                : false;
    }

    public boolean isRedoAvailable() {
        return getContentView() != null ? getContentView().isRedoAvailable()
                : false;
    }

    /**
     * Undo: while a download is pending, it acts on stored content for the file number from
     * Utils.mApps and the current page; otherwise it uses the live view's Left, or returns false
     * when there is no view.
     */
    public boolean Left() {
        if (pdfManager.isWaitFileDownload()) {
            return contentManager.undo(Utils.mApps.getFileNo(), currentpage);
        } else {
            return getContentView() != null ? getContentView().Left() : false;
        }
    }

    /**
     * Redo counterpart of Left, with the same choice between stored content and the live view.
     */
    public boolean Right() {
        if (pdfManager.isWaitFileDownload()) {
            return contentManager.redo(Utils.mApps.getFileNo(), currentpage);
        } else {
            return getContentView() != null ? getContentView().Right() : false;
        }
    }

    public void setUndoRedo(int sentIndex) {
        if (getContentView() != null) {
            getContentView().setUndoRedo(sentIndex);
        }
    }

    public void sendParentParam(long p) {

    }

    public void SetFitState() {

    }

    /**
     * Saves the current page of the manager's file under this task's index;
     * handleChangeCurrentPage calls it before leaving a page.
     */
    @Override
    public void SavePage() {
        pdfManager.SavePage(pdfManager.getFileNo(), currentpage, dataTask.task_idx);
    }

    /**
     * global app
     *
     * @param activity
     */
    private void initGlobalApps(Activity activity) {
        // init activity's global variables
        mApps = Utils.mApps;

    }

    @Override
    public boolean onDown(MotionEvent e) {
        return super.onDown(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    private void onTouchPrepare(MotionEvent event) {
    }

    /**
     * Conference mode here means only that the task reports isConfNow.
     */
    private boolean isConfMode() {
        return dataTask.isConfNow();
    }

    /**
     * Only conference-now, note and conference tasks reach the drawing path; other tasks use the
     * reader's gestures unchanged.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        onTouchPrepare(e);
        boolean handled = false;

        GlobalApps mApps = Utils.mApps;

        if (dataTask.isConfNow() || dataTask.isNote() || dataTask.isConf()) {
            // A conference viewer without authority, in mode 0 and online, cannot draw, and gets
            // plain scrolling and zooming.
            if (isConfMode() && !pdfManager.isAuthority()
                    && mApps.currentmode == 0 && !mApps.isOfflineMode()) {
                return super.onTouchEvent(e);
            }

            final int action = MotionEventCompat.getActionMasked(e);

            //Skip DrawingView customs
            if (pdfManager.isDrawingMode(pdfManager.isOffline())) {
                MuPDFPageView muPDFPageView = ((MuPDFPageView) getDisplayedView());

                if (muPDFPageView != null) {
                    OpContentView contentview = getContentView();
                    if (contentview != null) {
                        // A second finger before a stroke starts resets the content view's event
                        // state and lets the reader handle the gesture, such as a pinch zoom.
                        if (e.getPointerCount() > 1 && !contentview.isDrawing()) {
                            contentview.setInitEvent();
                        } else {
                            if (contentview.LineEventNew(e, muPDFPageView.getLeft(), muPDFPageView.getTop())) {
                                // A consumed move returns without reaching the reader, so the page
                                // does not scroll under the pen; other consumed actions still
                                // reach the reader, with touchDrawn set.
                                if (action == MotionEvent.ACTION_MOVE) {
                                    return true;
                                } else {
                                    touchDrawn = true;
                                    return super.onTouchEvent(e);
                                }
                            }
                        }
                    }
                }
            }

            // Touches the content view does not consume, and every touch outside drawing mode, go
            // to the reader's gesture handling.
            handled = super.onTouchEvent(e);
        } else {
            handled = super.onTouchEvent(e);
        }

        return handled;
    }

    @Override
    protected void onMoveToChild(int i) {
        super.onMoveToChild(i);
    }

    @Override
    protected void onMoveOffChild(int i) {
        super.onMoveOffChild(i);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // touchDrawn is cleared on both paths, so it only affects the first tap confirmed after
        // drawing.
        boolean handled = super.onSingleTapConfirmed(e);
        if (!handled) {
            if (!touchDrawn) {
                onTapMainDocArea();
            }
            touchDrawn = false;
            return false;
        }

        touchDrawn = false;
        return true;
    }

    /**
     * Drops the listener and managers; afterwards ParsePacket returns true at once because the
     * listener is null, and methods that use the managers must no longer be called.
     */
    public void destroy() {
        listener = null;

        pdfManager = null;
        actionRecorder = null;
        contentManager = null;
    }
}
