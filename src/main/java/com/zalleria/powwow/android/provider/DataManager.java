/*
 * Stores tasks, folders, page contents and a folder-order setting in the SQLite file datadb.db3
 * through DBManager, opening a fresh DBManager in each call and closing it at the end. Setup goes
 * through createTable: it upgrades first (getDbVersion, then upgradeToV1 for versions below 1),
 * then creates the V1 tbl_* tables and rewrites tbl_version, then makes sure tbl_conf has a row
 * and fills the caller's folder map. The other methods read and write tbl_task, tbl_content and
 * tbl_folder by building SQL strings, doubling single quotes in text values. Loaded rows go into
 * maps held on Utils.mApps (tasklist, folderlist, linelists), and insertTask, deleteTask and
 * eraseHideLine also update those maps.
 */
package com.zalleria.powwow.android.provider;

import android.content.Context;
import android.util.Log;

import com.zalleria.powwow.android.models.DataContent;
import com.zalleria.powwow.android.models.DataFolder;
import com.zalleria.powwow.android.models.DataTask;
import com.zalleria.powwow.android.pdf.ContentManager;
import com.zalleria.powwow.android.util.DBManager;
import com.zalleria.powwow.android.util.Utils;

import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class DataManager {
    private static final String TAG = DataManager.class.getName();
    /**
     * Every method opens this file; deleteContent passes the same name as a literal.
     */
    private static String dbName = "datadb.db3";
    /**
     * Reported by getDbVersion for a database that has tbl_task but no tbl_version, which makes
     * upgrade add the V1 columns.
     */
    static int oldVersion = 0;
    /**
     * Written into tbl_version by createTableV1, and reported for a database with neither
     * tbl_version nor tbl_task, so a fresh file skips upgradeToV1.
     */
    static int appVersion = 1;

    private void migrateDataForV2(Context context) {
        DBManager db = new DBManager(context, dbName);

        if (db.existTable("tbl_task")) {
            String queryStr = "select * from [tbl_task] where [folder_parent];";
            boolean res;
            res = db.Query(queryStr);

            while (res) {
            }

            db.existTable("tbl_folder");
            db.existTable("content");
            db.existTable("tbl_conf");
        }
    }

    /**
     * Creates the V2 tables task, folder, content and conf, whose columns drop the tbl_ table
     * prefix and the per-column prefixes of V1; IF NOT EXISTS means a repeat call leaves existing
     * tables and rows alone.
     */
    public static void createTableV2(Context context) {
        DBManager db = new DBManager(context, dbName);

        String sql = "CREATE TABLE IF NOT EXISTS [task] (";
        sql += "[idx] INT64,";
        sql += "[title] VARCHAR(1024),";
        sql += "[name] VARCHAR(1024),";
        sql += "[type] INT,";
        sql += "[file] VARCHAR(2000),";
        sql += "[date] VARCHAR(50),";
        sql += "[folder] INT64,";
        sql += "[comment] VARCHAR(1024),";
        sql += "[folder_parent] INT64";
        sql += ");";
        db.Query(sql);

        sql = "CREATE TABLE IF NOT EXISTS [folder] (";
        sql += "[idx] INT64, ";
        sql += "[name] VARCHAR(1024), ";
        sql += "[bg] INT";
        sql += ");";
        db.Query(sql);

        sql = "CREATE TABLE IF NOT EXISTS [content] (";
        sql += "[idx] INT64 primary key, ";
        sql += "[type] INT, ";
        sql += "[pdf] VARCHAR(1024), ";
        sql += "[page] INT, ";
        sql += "[x] INT, ";
        sql += "[y] INT, ";
        sql += "[w] INT, ";
        sql += "[h] INT, ";
        sql += "[task_idx] INT64";
        sql += ");";
        db.Query(sql);

        sql = "CREATE TABLE IF NOT EXISTS [conf] (";
        sql += "[folder_order] VARCHAR2(4000)";
        sql += ");";
        db.Query(sql);

        db.close();
    }

    /**
     * Creates the V1 tables when absent. A tbl_task made here already has chatopt and dcodeopt, so
     * it never needs upgradeToV1.
     */
    private static void createTableV1(Context context) {
        DBManager db = new DBManager(context, dbName);

        db.Query("CREATE TABLE IF NOT EXISTS [tbl_version] (version INT);");
        db.Query("CREATE TABLE IF NOT EXISTS [tbl_task] ([task_idx] INT64,[task_title] VARCHAR(1024),[task_name] VARCHAR(1024),[task_type] INT,[task_file] VARCHAR(2000),[task_date] VARCHAR(50),[task_folder] INT64,[task_comment] VARCHAR(1024),[folder_parent] INT64,[chatopt] CHAR(1), [dcodeopt] CHAR(1));");
        db.Query("CREATE TABLE IF NOT EXISTS [tbl_folder] ([foder_idx] INT64, [foder_name] VARCHAR(1024), [foder_bg] INT);");
        db.Query("CREATE TABLE IF NOT EXISTS [tbl_content] ([content_idx] INT64, [content_type] INT, [content_pdf] VARCHAR(1024), [content_page] INT, [content_x] INT, [content_y] INT, [content_w] INT, [content_h] INT, [content_task] INT64);");
        db.Query("CREATE TABLE IF NOT EXISTS [tbl_conf] ([folder_order] VARCHAR2(4000));");

        // Deleting before inserting keeps exactly one row in tbl_version, the row getDbVersion
        // reads.
        db.Query("DELETE FROM tbl_version");
        // The version goes in as quoted text; getDbVersion reads it back through Integer.parseInt,
        // so it must stay a plain integer.
        db.Query("INSERT INTO [tbl_version] ([version]) values('" + appVersion + "');");

        db.close();
    }

    /**
     * Adds chatopt and dcodeopt to a tbl_task created without them. ADD COLUMN appends at the end,
     * so they land at positions 9 and 10, where getTask and the loadTaskList methods read them.
     */
    public static void upgradeToV1(Context context) {
        DBManager db = new DBManager(context, dbName);
        db.Query("ALTER TABLE [tbl_task] ADD COLUMN [chatopt] CHAR(1);");
        db.Query("ALTER TABLE [tbl_task] ADD COLUMN [dcodeopt] CHAR(1);");
        db.close();
    }

    public static void upgradeToV2(Context context) {
        DBManager db = new DBManager(context, dbName);
        db.close();
    }

    /**
     * Picks the version from what the file holds: if tbl_version is present, its first row is used
     * (for example 1); tbl_task alone gives oldVersion 0; neither table gives appVersion 1. If
     * tbl_version has no row, the result stays -1.
     */
    public static int getDbVersion(Context context) {
        int ver = -1;
        DBManager db = new DBManager(context, dbName);
        if (db.existTable("tbl_version")) {
            boolean res = db.Query("select version from tbl_version;");
            if (res) {
                ver = Integer.parseInt(db.GetData(0));
            }
        } else {
            if (db.existTable("tbl_task"))
                ver = oldVersion;
            else
                ver = appVersion;
        }
        db.close();
        return ver;
    }

    /**
     * Any version below 1, which means 0 or -1, runs upgradeToV1; no later step exists here.
     */
    public static void upgrade(Context context) {
        int ver = getDbVersion(context);

        if (ver < 1)
            upgradeToV1(context);
    }

    /**
     * The caller's map receives every folder row keyed by idx; rows overwrite existing keys with
     * the same idx, and other entries stay.
     */
    public static void createTable(Context context, LinkedHashMap<Long, DataFolder> folderlist) {
        // Must run before createTableV1. That method overwrites tbl_version with appVersion, which
        // would hide a version-0 file, and it would not add missing columns to an existing
        // tbl_task.
        upgrade(context);
        createTableV1(context);
        DBManager db = new DBManager(context, dbName);
        boolean res;
        // Seeds one empty folder_order row only when tbl_conf is empty, so repeat calls keep a
        // single row.
        res = db.Query("select count(*) from tbl_conf;");
        if (res && Integer.parseInt(db.GetData(0)) == 0)
            db.Query("insert into [tbl_conf] ([folder_order]) values('');");

        res = db.Query("select * from [tbl_folder];");
        while (res) {
            // Column 0 is the folder idx, kept as a long key while DataFolder gets it parsed as an
            // int; column 1 is the name and column 2 is bg.
            long foderIdx = Long.parseLong(db.GetData(0));
            DataFolder tmp = new DataFolder(
                    Integer.parseInt(db.GetData(0)),
                    db.GetData(1),
                    Integer.parseInt(db.GetData(2)));
            folderlist.put(foderIdx, tmp);
            res = db.NextLine();
        }
        db.close();
    }

    /**
     * Counts tbl_task rows with this idx; true means one or more.
     */
    public static boolean existTask(long task_idx) {
        DBManager dbedit = new DBManager(Utils.mApps, dbName);
        dbedit.Query("select count(*) from [tbl_task] where [task_idx]=" + task_idx + ";");
        dbedit.close();
        return (Integer.parseInt(dbedit.GetData(0)) > 0);
    }

    public static boolean existTaskByRoomId(String roomId) {
        DBManager dbedit = new DBManager(Utils.mApps, dbName);
        // The room id is matched against the task_comment column; a null id becomes the text
        // "null".
        dbedit.Query("select count(*) from [tbl_task] where [task_comment]='" + String.valueOf(roomId).replaceAll("'", "''") + "';");
        dbedit.close();
        return (Integer.parseInt(dbedit.GetData(0)) > 0);
    }

    /**
     * Unlike updateFileList and updateTaskFileName, this stores a null list as the text "null"
     * instead of throwing NullPointerException.
     */
    public static void updateFileListTask(long task_idx, String file_list) {
        DBManager dbedit = new DBManager(Utils.mApps, dbName);
        dbedit.Query("update [tbl_task] set task_file = '" + String.valueOf(file_list).replaceAll("'", "''") + "' where task_idx = " + task_idx + ";");
        dbedit.close();
    }

    public static void updateTaskFileName(long task_idx, String task_filename) {
        DBManager dbedit = new DBManager(Utils.mApps, dbName);
        dbedit.Query("update [tbl_task] set [task_file] = '" + task_filename.replaceAll("'", "''") + "' where [task_idx] = " + task_idx + ";");
        dbedit.close();
    }

    /**
     * task_title, task_name and task_file must be non-null. The other strings are stored as "null"
     * when null. groupNo goes only to the in-memory task, never to the table.
     */
    static public void insertTask(long task_idx, String task_title, String task_name, String task_file, String task_date, long task_folder,
                                  int task_type, int task_folderparent, String task_comment, boolean update, String chatopt, String dcodeopt, String groupNo) {
        DBManager dbedit = new DBManager(Utils.mApps, dbName);
        // tbl_task as created in createTableV1 has no unique key, so inserting an idx that is
        // already stored adds a second row.
        String query =
                "insert into [tbl_task] ([task_idx], [task_title], [task_name], [task_type], [task_file], [task_date], [task_folder], [task_comment], [folder_parent], [chatopt], [dcodeopt]) values(" +
                        task_idx + ",'" + task_title.replaceAll("'", "''") + "','" + task_name.replaceAll("'", "''") + "'," + task_type + ",'" + task_file.replaceAll("'", "''") +
                        "','" + String.valueOf(task_date).replaceAll("'", "''") + "'," + task_folder + ",'" + String.valueOf(task_comment).replaceAll("'", "''") + "'," + task_folderparent
                        + ",'" + String.valueOf(chatopt).replaceAll("'", "''") + "','" + String.valueOf(dcodeopt).replaceAll("'", "''") + "');";
        dbedit.Query(query);
        // With update true, the new task also goes into Utils.mApps.tasklist under task_idx,
        // replacing any entry there; the fields after task_comment are fixed to "", 0 and "".
        if (update) {
            Utils.mApps.tasklist.put(task_idx, new DataTask(task_idx, task_title, task_name, task_type, task_file,
                    task_date, task_folder, task_comment, "", 0, "", chatopt, dcodeopt, groupNo));
        }
        dbedit.close();
    }

    /**
     * Deletes one content row by content_idx; the content's raw file is not touched here.
     */
    public static void deleteContent(long content_idx) {
        DBManager dbedit = new DBManager(Utils.mApps, "datadb.db3");
        dbedit.Query("delete from [tbl_content] where [content_idx]=" + content_idx + ";");
        dbedit.close();
    }

    /**
     * Rewrites the position, size and type of one content row by content_idx; pdf, page and
     * content_task keep their values.
     */
    public static void updateDB(long idx, int x, int y, int w, int h, int contentType) {
        DBManager db = new DBManager(Utils.mApps, dbName);
        String query = "UPDATE [tbl_content] SET [content_x]=" + x + ",[content_y]=" + y + ","
                + "[content_w]=" + w + ",[content_h]=" + h + ",[content_type]=" + contentType + " "
                + "where [content_idx]=" + idx + ";";
        db.Query(query);
        db.close();

    }

    /**
     * A null file_list throws NullPointerException at replaceAll before any query runs.
     */
    public static void updateFileList(long task_idx, String file_list) {
        DBManager db = new DBManager(Utils.mApps, dbName);
        db.Query("UPDATE [tbl_task] SET [task_file]='" + file_list.replaceAll("'", "''") + "' where [task_idx]=" + task_idx + ";");
        db.close();
    }

    /**
     * Deletes the task row, then every content row whose content_task matches, then drops the task
     * from Utils.mApps.tasklist; raw content files are not deleted here, unlike in
     * eraseAllContents.
     */
    public static void deleteTask(long task_idx) {
        DBManager db = new DBManager(Utils.mApps, dbName);
        db.Query("delete from [tbl_task] where [task_idx]=" + task_idx + ";");
        db.Query("delete from [tbl_content] where [content_task]=" + task_idx + ";");
        Utils.mApps.tasklist.remove(task_idx);
        db.close();
    }

    /**
     * Changes the idx in both tables so that content rows keep pointing at the renamed task;
     * Utils.mApps.tasklist keeps its old key.
     */
    public static void updateTaskIdx(long old_task_idx, long new_task_idx) {
        DBManager db = new DBManager(Utils.mApps, dbName);
        db.Query("UPDATE [tbl_task] SET [task_idx]=" + new_task_idx + " where [task_idx]=" + old_task_idx + ";");
        db.Query("UPDATE [tbl_content] SET [content_task]=" + new_task_idx + " where [content_task]=" + old_task_idx + ";");
        db.close();
    }

    /**
     * The new name is written to task_title, not to task_name.
     */
    public static void updateTaskName(long task_idx, String task_name) {
        DBManager db = new DBManager(Utils.mApps, dbName);
        String query = "UPDATE [tbl_task] SET [task_title]='" + task_name.replaceAll("'", "''") + "' "
                + "where [task_idx]=" + task_idx + ";";
        db.Query(query);
        db.close();
    }

    /**
     * Returns null when no row matches; otherwise it builds the task from the first row. Columns 0
     * to 7 are idx, title, name, type, file, date, folder and comment; column 8 (folder_parent) is
     * skipped; columns 9 and 10 are chatopt and dcodeopt; the group number is always "0".
     */
    public static DataTask getTask(long task_idx) {
        DBManager db = new DBManager(Utils.mApps, dbName);
        DataTask task = null;
        if (db.Query("select * from [tbl_task] where [task_idx]=" + task_idx + ";")) {
            task = new DataTask(
                    Long.parseLong(db.GetData(0)),
                    db.GetData(1),
                    db.GetData(2),
                    Integer.parseInt(db.GetData(3)),
                    db.GetData(4),
                    db.GetData(5),
                    Long.parseLong(db.GetData(6)),
                    db.GetData(7),
                    "",
                    0,
                    "",
                    db.GetData(9),
                    db.GetData(10),
                    "0");

        }
        db.close();
        return task;
    }

    /**
     * Stores one content row with task_idx in content_task, the last column; a null pdf is stored
     * as the text "null". The full query is logged before it runs.
     */
    public static void insertContentDB(long task_idx, long content_idx, int content_type, int x, int y, int w, int h, String pdf, int page, boolean isSecondary) {
        DBManager db = new DBManager(Utils.mApps, dbName);
        String query = "insert into tbl_content ([content_idx] ,[content_type], [content_pdf] , [content_page], [content_x], [content_y], [content_w], [content_h], [content_task]) values( " +
                +content_idx + "," + content_type + ",'" + String.valueOf(pdf).replaceAll("'", "''") + "'," + page + "," + x + "," + y + "," + w + "," + h + "," + task_idx + ");";
        Log.d("1234", "InsertContentDB:" + query);
        db.Query(query);
        db.close();
    }

    /**
     * Within one BeginTranjection/EndTranjection pair on this DBManager, ContentManager calls act
     * for each content of task_idx. act deletes the content's raw file and then its row by
     * content_idx.
     */
    public static void eraseAllContents(long task_idx, ContentManager contentManager) {
        DBManager db = new DBManager(Utils.mApps, dbName);
        db.BeginTranjection();
        contentManager.loopActWithClear(new ContentManager.Callbacks() {
            @Override
            public boolean act(long idx, DataContent data) {
                data.DeleteRawFile();
                db.Query("delete from [tbl_content] where [content_idx]=" + data.content_idx + ";");
                return true;
            }
        }, task_idx);
        db.EndTranjection();
        db.close();
    }

    /**
     * Keeps the first counter entries of Utils.mApps.linelists, in its key iteration order, and
     * erases the rest; nothing happens when the size is at most counter. For example, with 5
     * entries and counter 3, c reaches 4 and 5 on the last two keys, so those two ids are
     * collected.
     */
    public static void eraseHideLine(final int counter, ContentManager contentManager) {
        if (Utils.mApps.linelists.size() > counter) {
            final DBManager db = new DBManager(Utils.mApps, dbName);
            db.BeginTranjection();
            Vector<Long> removeList = new Vector<Long>();
            if (Utils.mApps.linelists.size() > counter) {
                int c = 0;
                for (long idx : Utils.mApps.linelists.keySet()) {
                    c++;
                    if (c > counter) removeList.add(idx);
                }

                // Removal happens in the callback after the keySet loop ends, so linelists is not
                // changed while it is being iterated. For each id, the callback deletes the raw
                // file when data is present, the tbl_content row and the linelists entry.
                contentManager.removeWithAct(removeList, new ContentManager.Callbacks() {
                    @Override
                    public boolean act(long idx, DataContent data) {
                        if (data != null) data.DeleteRawFile();
                        db.Query("delete from [tbl_content] where [content_idx]=" + idx + ";");
                        Utils.mApps.linelists.remove(idx);
                        return true;
                    }
                });
            }

            db.EndTranjection();
            db.close();
        }
    }

    /**
     * Loads every task into Utils.mApps.tasklist without clearing it first, so entries with the
     * same idx are replaced and others stay; a guest login loads only task_idx 1.
     */
    public static void loadTaskList() {
        boolean res;
        String query = "select * from [tbl_task];";
        if (Utils.mApps.isGuestLogin) {
            query = "select * from [tbl_task] where task_idx = '1';";
        }
        DBManager db = new DBManager(Utils.mApps, dbName);
        res = db.Query(query);
        while (res) {
            long task_idx = Long.parseLong(db.GetData(0));
            DataTask tmp = new DataTask(
                    task_idx,
                    db.GetData(1),
                    db.GetData(2),
                    Integer.parseInt(db.GetData(3)),
                    db.GetData(4),
                    db.GetData(5),
                    Long.parseLong(db.GetData(6)),
                    db.GetData(7),
                    "",
                    0,
                    "",
                    db.GetData(9),
                    db.GetData(10),
                    "0");
            Utils.mApps.tasklist.put(task_idx, tmp);
            res = db.NextLine();
        }
        db.close();
    }

    /**
     * Same as loadTaskList() but for one folder_parent; the guest restriction to task_idx 1
     * applies only to folder 0.
     */
    public static void loadTaskList(int folderParent) {
        boolean res;
        String query = "select * from [tbl_task] where [folder_parent]=" + folderParent + ";";
        if (folderParent == 0 && Utils.mApps.isGuestLogin) {
            query = "select * from [tbl_task] where [folder_parent]=" + folderParent + " and task_idx = '1';";
        }
        DBManager db = new DBManager(Utils.mApps, dbName);
        res = db.Query(query);
        while (res) {
            long task_idx = Long.parseLong(db.GetData(0));
            DataTask tmp = new DataTask(
                    task_idx,
                    db.GetData(1),
                    db.GetData(2),
                    Integer.parseInt(db.GetData(3)),
                    db.GetData(4),
                    db.GetData(5),
                    Long.parseLong(db.GetData(6)),
                    db.GetData(7),
                    "",
                    0,
                    "",
                    db.GetData(9),
                    db.GetData(10),
                    "0");
            Utils.mApps.tasklist.put(task_idx, tmp);
            res = db.NextLine();
        }
        db.close();
    }

    /**
     * Fills the caller's map instead of Utils.mApps.tasklist, with the same query and guest rule
     * as loadTaskList(int).
     */
    public static void loadTaskList(int folderParent, ConcurrentHashMap<Long, DataTask> mTaskList) {
        boolean res;
        String query = "select * from [tbl_task] where [folder_parent]=" + folderParent + ";";
        if (folderParent == 0 && Utils.mApps.isGuestLogin) {
            query = "select * from [tbl_task] where [folder_parent]=" + folderParent + " and task_idx = '1';";
        }
        DBManager db = new DBManager(Utils.mApps, dbName);
        res = db.Query(query);
        while (res) {
            long task_idx = Long.parseLong(db.GetData(0));
            DataTask tmp = new DataTask(
                    task_idx,
                    db.GetData(1),
                    db.GetData(2),
                    Integer.parseInt(db.GetData(3)),
                    db.GetData(4),
                    db.GetData(5),
                    Long.parseLong(db.GetData(6)),
                    db.GetData(7),
                    "",
                    0,
                    "",
                    db.GetData(9),
                    db.GetData(10),
                    "0");
            mTaskList.put(task_idx, tmp);
            res = db.NextLine();
        }
        db.close();
    }

    /**
     * folderlist의 자료들만 다시 읽는다.(bg를 기준으로)
     */
    public static boolean loadFolderList(int bg) {
        boolean res;
        // Clearing first leaves only the folders of this bg; the selection index and state are
        // reset to 0 after loading.
        Utils.mApps.folderlist.clear();
        DBManager db = new DBManager(Utils.mApps, dbName);
        res = db.Query("select * from [tbl_folder] where [foder_bg]=" + bg + ";");
        while (res) {
            long foderIdx = Long.parseLong(db.GetData(0));
            DataFolder tmp = new DataFolder(
                    Integer.parseInt(db.GetData(0)),
                    db.GetData(1),
                    Integer.parseInt(db.GetData(2)));
            Utils.mApps.folderlist.put(foderIdx, tmp);
            res = db.NextLine();
        }
        db.close();
        Utils.mApps.selectFolderIdx = 0;
        Utils.mApps.selectFolderState = 0;
        // The loop ends only when res is false, so the method returns false whenever it returns.
        return res;
    }
}
