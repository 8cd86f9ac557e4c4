/*
 * Holds integer and string constants shared across the app, grouped by prefix: content types, task
 * types, send codes, click, insert and enter codes, loop and animation message codes, room-server
 * message codes, JSON data codes, dialog ids, popup ids, and fixed HTTPS endpoint URLs. Values are
 * unique only within some groups, and the same number recurs across groups; for example, 200 is
 * both JSON_LOGIN_DATA and DIALOG_LOGIN. A value can therefore only be read correctly when the
 * group it came from is known.
 */
package com.zalleria.powwow.android;

public class DEFINE
{
    /**
     * Content type codes run from 1 to 4 and from 6 to 8; no constant here takes 5, so a switch
     * over these values has no case for it.
     */
    public  static  final   int     CONTENT_TYPE_MEMO                   = 1;
    public  static  final   int     CONTENT_TYPE_TEXT                   = 2;
    public  static  final   int     CONTENT_TYPE_IMAGE                  = 3;
    public  static  final   int     CONTENT_TYPE_VOICE                  = 4;
    
    public  static  final   int     CONTENT_TYPE_MOVIE                  = 6;
    public  static  final   int     CONTENT_TYPE_LINK                   = 7;
    public  static  final   int     CONTENT_TYPE_DRAW                   = 8;
    
    
    /**
     * Task type codes are not in declaration order: RECORDNOW_TOGETHER is 10 while FILE is 9, and
     * 6 to 8 are unused here.
     */
    public  static  final   int     TASKTYPE_CONFNOW                    = 0;
    public  static  final   int     TASKTYPE_CONFER                     = 1;
    public  static  final   int     TASKTYPE_NOTE                       = 2;
    public  static  final   int     TASKTYPE_BIZ                        = 3;
    public  static  final   int     TASKTYPE_RECORDNOW                  = 4;
    public  static  final   int     TASKTYPE_RECORD                     = 5;
    
    public  static  final   int     TASKTYPE_RECORDNOW_TOGETHER         = 10;
    public  static  final   int     TASKTYPE_FILE                       = 9;
    /**
     * SEND_OPEN_MEMO and SEND_OPEN_VOICE equal CONTENT_TYPE_MEMO and CONTENT_TYPE_VOICE (1 and 4),
     * and SEND_TEXT below is 9, the same value as TASKTYPE_FILE.
     */
    public  static  final   int     SEND_OPEN_MEMO                      = 1;
    public  static  final   int     SEND_OPEN_VOICE                     = 4;
    public static final int REQUIRE_COOKIE_AUTH = 1;
    
    public  static  final   int     SEND_TEXT                           = 9;
    
    
    
    
    public  static  final   int     CLICK_CONTENT_REMOTE                = 8000;
    public  static  final   int     CLICK_CONTENT                       = 9000;
    
    /**
     * INSERT_TEXT at 1000 equals JSON_SVRPORT_DATA, and PREV_PAGE_ANIMATION and DIALOG_SEARCHTASK
     * both use 2100, so these codes must stay in separate handlers.
     */
    public  static  final   int     INSERT_TEXT                         = 1000;
    public  static  final   int     INSERT_IMAGE                        = 3000;
    public  static  final   int     INSERT_VOICE                        = 4000;
    public  static  final   int     ENTER_CONFERENCE                    = 20000;
    public  static  final   int     ENTER_RECORD                        = 21000;
    
    /**
     * Loop and control message codes fill 1011 to 1018 across several groups: RECORDING_LOOP 1011,
     * PLAYTIME_LOOP 1012, MESSAGE_LOOP 1013, RECORD_LOOP 1014, CLOSE_MASTER 1015, CLEAR_ALLPAGE
     * 1016, CLOSE_CONFIRM 1017, VIEW_MODE_CHANGEED 1018. A new code in that range must avoid all
     * of them.
     */
    public  static  final   int     PLAYTIME_LOOP                       = 1012;
    public  static  final   int     RECORDING_LOOP                      = 1011;
    public  static  final   int     RECORD_LOOP                         = 1014;
    public  static  final   int     FINISH_CONVERT_IMAGE                = 5200;
    
    
    
    public  static  final   int     NEXT_PAGE_ANIMATION                 = 2000;
    public  static  final   int     PREV_PAGE_ANIMATION                 = 2100;
    
    public  static  final   int     CLEAR_ALLPAGE                       = 1016;
    public  static  final   int     VIEW_MODE_CHANGEED                  = 1018;
    
    public  static  final   int     MESSAGE_LOOP                        = 1013;
    
    
    /**
     * Fixed HTTPS endpoint URLs on a single host; every one except the first ends with a slash, so
     * text concatenated onto them starts a new path segment.
     */
    public static final String UCLOUD_INIT_URL = "https://gate.ucloud.com/api/kt_ipad/init";    
    public static final String UCLOUD_GOTO_FOLDER_URL = "https://gate.ucloud.com/api/kt_ipad/folder/";
    public static final String UCLOUD_UPLOAD_PREPARE_URL = "https://gate.ucloud.com/api/kt_ipad/create/folder/";
    public static final String UCLOUD_DELETE_URL = "https://gate.ucloud.com/api/kt_ipad/move/file/";
    public static final String UCLOUD_DOWNLOAD_URL = "https://gate.ucloud.com/api/kt_ipad/down/file/";

    /**
     * Room-server and microphone message codes form one consecutive run from 11004 to 11008.
     */
    public  static  final   int     MESSAGE_ROOM_SERVER_ONCONNECT       = 11004;    
    public  static  final   int     MESSAGE_ROOM_SERVER_NEWUSER         = 11005;
    public  static  final   int     MESSAGE_ROOM_SERVER_LEAVEUSER       = 11006;
    
    public  static  final   int     MESSAGE_ROOM_MIC_ON                 = 11007;
    public  static  final   int     MESSAGE_ROOM_MIC_OFF                = 11008;

    /**
     * JSON data codes step by 100 from 200 to 900, then use 1000 and 1100. Several of them are
     * also dialog ids: 200 is DIALOG_LOGIN, 300 DIALOG_NEWTASK, 400 DIALOG_TASKSORT, 500
     * DIALOG_EDITTASK, 600 DIALOG_CONFIDENCE and 900 DIALOG_MAKENOTE.
     */
    public  static  final   int     JSON_LOGIN_DATA                     = 200;
    public  static  final   int     JSON_USERLIST_DATA                  = 300;
    public  static  final   int     JSON_MAKEROOM_DATA                  = 400;
    public  static  final   int     JSON_ROOMLIST_DATA                  = 500;
    public  static  final   int     JSON_ROOMINFO_DATA                  = 600;
    public  static  final   int     JSON_FILELIST_DATA                  = 700;
    public  static  final   int     JSON_PATICAL_DATA                   = 800;
    public  static  final   int     JSON_UPLOAD_DATA                    = 900;

    
    public  static  final   int     JSON_CHANGE_PASS                    = 1100;
    public  static  final   int     JSON_SVRPORT_DATA                   = 1000;
    public  static  final   int     CLOSE_MASTER                        = 1015;
    
    public  static  final   int     CLOSE_CONFIRM                       = 1017;
    
    /**
     * DIALOG_INPUTPASS at 10000 sits just below the content dialog range, which starts at 10100.
     */
    public  static  final   int     DIALOG_LOGIN                        = 200;
    public  static  final   int     DIALOG_INVITE                       = 1200;
    public  static  final   int     DIALOG_INPUTPASS                    = 10000;
    public  static  final   int     DIALOG_AUTHORITY                    = 1400;
    public  static  final   int     DIALOG_FILECHANGE                   = 1600;
    public  static  final   int     DIALOG_OPEN                         = 1700;
    public  static  final   int     DIALOG_BIZFORM                      = 1800;
    
    public  static  final   int     DIALOG_NEWTASK                      = 300;
    public  static  final   int     DIALOG_TASKSORT                     = 400;
    public  static  final   int     DIALOG_EDITTASK                     = 500;
    public  static  final   int     DIALOG_EDITFOLDER                   = 100;
    
    public  static  final   int     DIALOG_CONFIDENCE                   = 600;
    public  static  final   int     DIALOG_MAKENOTE                     = 900;
    public  static  final   int     DIALOG_MAKEBIZ                      = 910;
    public  static  final   int     DIALOG_SEARCHTASK                   = 2100;
    public  static  final   int     DIALOG_SAVE_RECORD                  = 2200;
    
    /**
     * Content dialogs pair an id with a delete id one higher, for text (10100), image (10200),
     * movie (10250) and voice (10400); memo at 10300 and the movie player at 10450 have no delete
     * partner.
     */
    public  static  final   int     DIALOG_TEXT                         = 10100;
    public  static  final   int     DIALOG_TEXT_DELETE                  = 10101;
    public  static  final   int     DIALOG_IMAGE                        = 10200;
    public  static  final   int     DIALOG_IMAGE_DELETE                 = 10201;
    public  static  final   int     DIALOG_MOVIE                        = 10250;
    public  static  final   int     DIALOG_MOVIE_DELETE                 = 10251;
    
    public  static  final   int     DIALOG_MEMO                         = 10300;
    public  static  final   int     DIALOG_VOICE                        = 10400;
    public  static  final   int     DIALOG_VOICE_DELETE                 = 10401;
    public  static  final   int     DIALOG_MOVIE_PLAYER                 = 10450;
    public  static  final   int     DIALOG_NETWORK_RESET                = 10500;
    
    
    /**
     * Popup ids continue the ten-thousands range after DIALOG_NETWORK_RESET at 10500 and collide
     * with none of the dialog ids.
     */
    public  static  final   int     POPUP_AUTHORITY                     = 10600;
    public  static  final   int     POPUP_UPDATE                        = 10700;
    
    
    
    
    
}
