/*
 * Lets the user link a Dropbox account, browse its folders and either pick files for a selection
 * list or send one file to a download task. Access tokens live in the "prefs" shared preferences;
 * createAuthSession rebuilds a session from them, so avDropbox and the fragment's own dropboxApi
 * both depend on saveTokens and clearSavedTokens. Folder listing runs through LoadFilesTask, which
 * fetches metadata off the UI thread, rewrites the shared currentEntry and parentPath fields, and
 * then rebuilds the list adapter. The nested Content, Node, State and Path types form a separate
 * JSON-serialisable folder tree with a load/save file format.
 */
package com.zalleria.powwow.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.jsonextract.JsonExtractionException;
import com.dropbox.client2.jsonextract.JsonList;
import com.dropbox.client2.jsonextract.JsonMap;
import com.dropbox.client2.jsonextract.JsonThing;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenPair;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalleria.android.wenote.client.DropboxDownloadFile;
import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.adapters.DropboxFileListAdapter;
import com.zalleria.powwow.android.util.ArgUtils;
import com.zalleria.powwow.android.util.Utils;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Extends ProgressFragment, whose setContentShown toggles between a progress indicator and the
 * content, and listens both for clicks on the "up" row and for taps on file list rows.
 */
public class DropboxFragment extends ProgressFragment
  implements View.OnClickListener, AdapterView.OnItemClickListener
{
  /**
   * Both app credentials are read from Utils.mApps once, when the class is first loaded, so
   * Utils.mApps must already be set up by then.
   */
  private static final String appKey = Utils.mApps.getDropboxAppKey();

  private static final String appSecret = Utils.mApps.getDropboxAppSecret();

  /**
   * Full-Dropbox access rather than an app folder; every session built by createAuthSession uses
   * it.
   */
  private static final Session.AccessType accessType = Session.AccessType.DROPBOX;

  /**
   * Shared do-nothing default, so callbacks is never null even when the host activity does not
   * implement Callbacks.
   */
  private static Callbacks noopCallbacks = new Callbacks()
  {
    public void onShowHideMenu()
    {
    }
  };
  private TextView currentPathText;
  private TextView upText;
  private LinearLayout upLayout;
  private PullToRefreshListView fileListView;
  /**
   * Built in onActivityCreated; onResume, logOut and refresh dereference it, so they rely on that
   * having run first.
   */
  private DropboxAPI<AndroidAuthSession> dropboxApi;
  /**
   * Mirrors whether the session is linked; every change goes through setLoggedIn so the options
   * menu is redrawn.
   */
  private boolean loggedIn;
  /**
   * Value from the "position" argument, passed on to the list adapter and to SelectedItemsManager
   * to tag selections.
   */
  private int position;
  private boolean selectionMode = true;
  private LayoutInflater layoutInflater = null;
  private DropboxFileListAdapter fileAdapter = null;
  private View contentView = null;
  /**
   * Both paths start at the root and are restored from the saved state bundle; parentPath is also
   * overwritten by each LoadFilesTask run.
   */
  private String currentPath = "/";
  private String parentPath = "/";
  /**
   * Last tapped row; confirmDownload's dialog reads it later, when the user confirms.
   */
  private FileInfoN selectedFile = null;
  /**
   * Metadata of the folder most recently listed, written from LoadFilesTask's background thread.
   */
  private DropboxAPI.Entry currentEntry = null;
  private View connectView;
  private View mainView;
  private ImageButton showHideButton;
  private Callbacks callbacks = noopCallbacks;
  /**
   * Defaults only; onCreate replaces both with the "top_menu" and "itemid" arguments, which
   * Bundle.getInt reads as 0 when absent.
   */
  private int topMenu = 1;
  private int subMenu = 302;

  static int MODE_NONE = 0;
  static int MODE_FIRST = 1;
  static int MODE_SECOND = 2;
  boolean showHideVisible = false;

  public DropboxFragment()
  {
    Log.d("DropboxFragment", "DropboxFragment()");
  }

  /**
   * Packs every constructor input into the arguments bundle so that onCreate can read it back,
   * including after the system re-creates the fragment.
   */
  public static DropboxFragment newInstance(int position, int itemId, int taskType, int top_menu, boolean selectionMode) {
    DropboxFragment fragment = new DropboxFragment();
    Bundle args = new Bundle();
    args.putInt("position", position);
    args.putInt("itemid", itemId);
    args.putInt("task_type", taskType);
    args.putInt("top_menu", top_menu);
    ArgUtils.putIsSelectionMode(args, selectionMode);
    fragment.setArguments(args);
    return fragment;
  }

  private View findContentView(int id) {
    return this.contentView.findViewById(id);
  }

  public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState)
  {
    Log.d("DropboxFragment", "onInflate");
    super.onInflate(activity, attrs, savedInstanceState);
  }

  /**
   * Returns the key and secret only when both are stored; if either is missing it returns null, so
   * a half-written pair is treated as no login.
   */
  private static String[] loadSavedTokens() {
	SharedPreferences prefs = Utils.mApps.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    String key = prefs.getString("ACCESS_KEY", null);
    String secret = prefs.getString("ACCESS_SECRET", null);
    if ((key != null) && (secret != null)) { 
    	return new String[] { key, secret };}
    else {
    	return null;
    }
  }

  /**
   * With saved tokens the session is created already linked; without them it needs
   * startAuthentication before any API call succeeds.
   */
  private static AndroidAuthSession createAuthSession()
  {
    AppKeyPair keyPair = new AppKeyPair(appKey, appSecret);
    
    String[] tokens = loadSavedTokens();
    AndroidAuthSession session;
    if (tokens != null) {
      AccessTokenPair accessTokenPair = new AccessTokenPair(tokens[0], tokens[1]);
      session = new AndroidAuthSession(keyPair, accessType, accessTokenPair);
    } else {
      session = new AndroidAuthSession(keyPair, accessType);
    }
    return session;
  }

  /**
   * The inflater captured here is later used by LoadFilesTask.updateView only as a null check: a
   * fragment that was never attached skips rebuilding the adapter.
   */
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    Log.d("DropboxFragment", "onAttach");
    if ((activity instanceof Callbacks)) {
      this.callbacks = ((Callbacks)activity);
    }
    this.layoutInflater = activity.getLayoutInflater();
  }

  /**
   * Assumes the arguments bundle set by newInstance is present; the "task_type" value it stored is
   * not read here.
   */
  public void onCreate(Bundle savedInstanceState)
  {
    Log.d("DropboxFragment", "onCreate");
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    this.position = args.getInt("position");
    this.subMenu = args.getInt("itemid");
    this.topMenu = args.getInt("top_menu");
    this.selectionMode = ArgUtils.getIsSelectionMode(args);
  }

  /**
   * Builds a fresh session from the stored tokens on each call, so the result reflects what is
   * saved in preferences and not this fragment's dropboxApi.
   */
  public static boolean avDropbox() {
    AndroidAuthSession session = createAuthSession();
    DropboxAPI<AndroidAuthSession> dropboxApi = new DropboxAPI<AndroidAuthSession>(session);
    
    return dropboxApi.getSession().isLinked();
  }

  /**
   * Order matters: setContentView must run before getContentView, and contentView must be set
   * before any findContentView call.
   */
  public void onActivityCreated(Bundle savedInstanceState)
  {
    Log.d("DropboxFragment", "onActivityCreated");
    super.onActivityCreated(savedInstanceState);
    // A saved bundle replaces the default "/" paths, so after re-creation the first load lists the
    // folder the user was in.
    if (savedInstanceState != null) {
      this.currentPath = savedInstanceState.getString("currentPath");
      this.parentPath = savedInstanceState.getString("parentPath");
    }
    // Calling setContentShown(true) shows the content at once; LoadFilesTask switches the progress
    // view back on while it loads.
    setContentView(R.layout.dropbox_fragment);
    setContentShown(true);
    this.contentView = getContentView();
    AndroidAuthSession session = createAuthSession();
    this.dropboxApi = new DropboxAPI<AndroidAuthSession>(session);
    setLoggedIn(this.dropboxApi.getSession().isLinked());

    this.fileListView = ((PullToRefreshListView)findContentView(R.id.listFiles));
    this.fileListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
    {
      public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        DropboxFragment.this.refresh();
      }
    });
    this.fileListView.setOnItemClickListener(this);

    this.upLayout = ((LinearLayout)findContentView(R.id.lay_up));
    this.upLayout.setOnClickListener(this);

    this.upText = ((TextView)findContentView(R.id.txt_up));
    this.currentPathText = ((TextView)findContentView(R.id.txt_current_path));
    // Only a linked session can list folders; otherwise the connect view set up below stays on
    // screen.
    if (this.loggedIn) {
      new LoadFilesTask(null)
      .execute(new String[] { this.currentPath });
    }

    registerForContextMenu(this.fileListView);
    this.showHideButton = ((ImageButton)findContentView(R.id.btnShowHide));
    // The drawable is cast to AnimationDrawable below, so this resource has to be a frame
    // animation.
    this.showHideButton.setImageResource(R.anim.menu_left_slide);
    if (this.showHideVisible)
      this.showHideButton.setVisibility(View.VISIBLE);
    else {
      this.showHideButton.setVisibility(View.GONE);
    }
    this.showHideButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v) {
        DropboxFragment.this.callbacks.onShowHideMenu();
      }
    });
    AnimationDrawable frameAnimation = 
      (AnimationDrawable)this.showHideButton.getDrawable();
    frameAnimation.start();

    this.mainView = findContentView(R.id.layMain);
    this.connectView = findContentView(R.id.layConnect);

    // Connect view and file list are mutually exclusive.
    if (avDropbox()) {
      this.connectView.setVisibility(View.GONE);
      this.mainView.setVisibility(View.VISIBLE);
    } else {
      this.connectView.setVisibility(View.VISIBLE);
      this.mainView.setVisibility(View.GONE);
    }
    // Starts the Dropbox login flow; onResume finishes it when the user comes back to the
    // activity.
    this.connectView.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v) {
        if (!DropboxFragment.this.loggedIn)
        {
          DropboxFragment.this.dropboxApi.getSession().startAuthentication(DropboxFragment.this.getActivity());
        }
      }
    });
    invalidateOptionsMenu();
  }

  /**
   * Can be called before the view exists: the flag is stored and onActivityCreated applies it once
   * the button has been looked up.
   */
  public void showShowHideButton(boolean showHideVisible)
  {
    this.showHideVisible = showHideVisible;
    if (this.showHideButton != null) {
      if (this.showHideVisible)
        this.showHideButton.setVisibility(View.VISIBLE);
      else
        this.showHideButton.setVisibility(View.GONE);
    }
  }

  /**
   * After the login flow returns, authenticationSuccessful is true once; finishing it here, saving
   * the token pair and reloading makes the link persist across sessions, because createAuthSession
   * reads those preferences.
   */
  public void onResume()
  {
    super.onResume();
    AndroidAuthSession session = this.dropboxApi.getSession();
    if (session.authenticationSuccessful()) {
      try {
        session.finishAuthentication();

        TokenPair tokens = session.getAccessTokenPair();

        saveTokens(tokens.key, tokens.secret);

        setLoggedIn(true);

        new LoadFilesTask(null)
        .execute(new String[] { this.currentPath });
      } catch (IllegalStateException e) {
        // finishAuthentication failure leaves loggedIn and the stored tokens as they were and only
        // reports the error.
        ShowMessage("Couldn't authenticate with Dropbox:" + e.getLocalizedMessage());
        Log.i("DropboxFragment", "Error authenticating", e);
      }
    }
    // Runs on every resume, so the connect view reflects tokens that were saved or cleared while
    // the fragment was paused.
    if (avDropbox()) {
      this.connectView.setVisibility(View.GONE);
      this.mainView.setVisibility(View.VISIBLE);
    } else {
      this.connectView.setVisibility(View.VISIBLE);
      this.mainView.setVisibility(View.GONE);
    }
  }

  /**
   * commit writes synchronously, so the tokens are stored before the reload that follows in
   * onResume.
   */
  private void saveTokens(String key, String secret)
  {
	SharedPreferences prefs = Utils.mApps.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("ACCESS_KEY", key);
    editor.putString("ACCESS_SECRET", secret);
    editor.commit();
  }

  /**
   * Clears every key in the "prefs" file, not only the two token entries.
   */
  private void clearSavedTokens() {
	  SharedPreferences prefs = Utils.mApps.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.clear();
    editor.commit();
  }

  /**
   * Redraws the options menu on every change, since the menu can depend on the login state.
   */
  private void setLoggedIn(boolean loggedIn) {
    this.loggedIn = loggedIn;
    invalidateOptionsMenu();
  }

  public boolean isLogin() {
    return this.loggedIn;
  }

  /**
   * Unlinks the live session, then removes the stored tokens so that avDropbox, which builds a new
   * session from preferences, reports not linked and the connect view is shown below.
   */
  public void logOut()
  {
    this.dropboxApi.getSession().unlink();

    clearSavedTokens();
    setLoggedIn(false);

    // A new adapter with a null item list leaves the list visibly empty instead of showing the
    // logged-out account's files.
    this.fileAdapter = new DropboxFileListAdapter(getActivity(), this.position, this.selectionMode);
    this.fileAdapter.setListItems(null);
    this.fileListView.setAdapter(this.fileAdapter);
    this.fileAdapter.notifyDataSetChanged();
    invalidateOptionsMenu();

    if (avDropbox()) {
      this.connectView.setVisibility(View.GONE);
      this.mainView.setVisibility(View.VISIBLE);
    } else {
      this.connectView.setVisibility(View.VISIBLE);
      this.mainView.setVisibility(View.GONE);
    }
  }

  /**
   * Does nothing when already linked; any exception from starting the login flow is only logged.
   */
  public void startAuthentication() {
    if (!this.loggedIn)
      try {
        this.dropboxApi.getSession().startAuthentication(getActivity());
      } catch (Exception ex) {
        Log.d("DropboxFragment", "exp : " + ex.getMessage());
        Log.d("DropboxFragment", "exp : " + ex.toString());
      }
  }

  public void onStart()
  {
    super.onStart();
  }

  public void onClick(View view)
  {
    if (view == this.upLayout)
      onBackPressed();
  }

  /**
   * Folder rows navigate; file rows toggle selection in selection mode, otherwise they ask to
   * confirm a download.
   */
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    if (parent == this.fileListView.getRefreshableView()) {
      // The adapter index is one less than the list position, treating position 0 as the
      // pull-to-refresh header row.
      this.selectedFile = ((FileInfoN)this.fileAdapter.getItem(position - 1));
      if (this.selectedFile.isDirectory()) {
        if (this.loggedIn) {
          // The old currentPath becomes the provisional parent, then LoadFilesTask replaces
          // parentPath with the parent from the fetched metadata.
          this.parentPath = this.currentPath;
          this.currentPath = this.selectedFile.absoluteFile;
          new LoadFilesTask(null).execute(new String[] { this.selectedFile.absoluteFile });
        }

      }
      else if (this.selectionMode) {
        // Size limits come per file type; the message is formatted before the check, e.g. type
        // "PDF" with the limit passed through humanReadableByteCount.
        int maxFileSize = Utils.mApps.getMaxFileSize(Utils.getFileType(this.selectedFile.getName()));
        int max_room_files = Utils.mApps.getMaxRoomFiles();

        String type = Utils.getExtension(this.selectedFile.getAbsolutePath());
        type = type.toUpperCase();
        String msgFormat = Utils.getString(R.string.alert_can_use_files_max);
        String msg = String.format(msgFormat, new Object[] { type, Utils.humanReadableByteCount(maxFileSize, false) });
        // Oversized files are rejected even when the tap would deselect them.
        if (this.selectedFile.length() > maxFileSize) {
          Utils.ShowMessage(msg);
          return;
        }
        int count = SelectedItemsManager.getInstance().getCount();
        // The count limit only blocks new selections: with a limit of 5 and 5 selected, a sixth
        // unselected file is refused, but tapping a selected one still deselects it.
        if ((!this.selectedFile.isSelected()) && (count >= max_room_files)) {
          msg = Utils.getString(R.string.alert_can_select_files_max);
          msg = String.format(msg, new Object[] { Integer.valueOf(max_room_files) });
          Utils.ShowMessage(msg);
        } else {
          DropboxFileListAdapter.ViewHolder holder = (DropboxFileListAdapter.ViewHolder)view.getTag();
          // The file flag is toggled first, so SelectedItemsManager and the adapter both receive
          // the new state.
          this.selectedFile.select(!this.selectedFile.isSelected());
          SelectedItemsManager.getInstance().select(this.position, SelectedItemsManager.Type.DROPBOX, this.selectedFile.getAbsolutePath(), this.selectedFile.isSelected(), this.selectedFile.fileSize, this.selectedFile.getDateTime());
          this.fileAdapter.select(holder, this.selectedFile);
        }
      } else {
        confirmDownload(Utils.getString(R.string.confirm_use_in_wenote));
      }
    }
  }

  /**
   * Uses parentPath as set by the last LoadFilesTask, so each press goes up one level.
   */
  public boolean onBackPressed() {
    boolean ret = true;
    // Returning false tells the caller the back press was not handled here, which happens at the
    // root (whose parent path is ""), when there is no recorded parent or the user is logged out.
    if (this.currentPath.equals("/") || this.currentPath.equals(this.parentPath) || (!this.loggedIn)) ret = false;
    else
    {
      // The task is given parentPath directly; currentPath is updated right after, before the
      // task's background work replaces parentPath again.
      new LoadFilesTask(null)
      .execute(new String[] { this.parentPath });
      this.currentPath = this.parentPath;
    }
    return ret;
  }

  /**
   * Saves only the two paths; the listing itself is fetched again after re-creation.
   */
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    Log.d("DropboxFragment", "onSaveInstanceState : " + this);
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putString("currentPath", this.currentPath);
    savedInstanceState.putString("parentPath", this.parentPath);
  }

  /**
   * The dialog's OK handler reads selectedFile when pressed, so it uses whichever file was tapped
   * last.
   */
  public void confirmDownload(String msg) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(msg)
    .setCancelable(true)
    .setTitle(R.string.export_to_wenote)
    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int id)
      {
        // Starts a DropboxDownloadFile task for the selected file's absolute path, with an empty
        // onResponse.
        new DropboxDownloadFile(DropboxFragment.this.getActivity(), DropboxFragment.this.dropboxApi, DropboxFragment.this.selectedFile.absoluteFile)
        {
          public void onResponse()
          {
          }
        }
        .execute(new Void[0]);
      }
    })
    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int id)
      {
      }
    });
    builder.show();
  }

  /**
   * Also serves as the pull-to-refresh handler; when not linked it starts the login flow instead
   * of reloading.
   */
  public void refresh() {
    if (this.loggedIn) {
      new LoadFilesTask(null)
      .execute(new String[] { this.currentPath });
    }
    else if (this.dropboxApi != null)
      this.dropboxApi.getSession().startAuthentication(getActivity());
  }

  public int getTopMenu()
  {
    return this.topMenu;
  }

  public int getSubMenu()
  {
    return this.subMenu;
  }

  /**
   * JSON-serialisable folder tree whose nodes hold either a Folder or a File.
   */
  public static abstract class Content
  {
    public abstract Object toJson();

    /**
     * Maps each child name to its Node; serialised as a JSON object with one member per child.
     */
    public static final class Folder extends DropboxFragment.Content
    {
      public final HashMap<String, DropboxFragment.Node> children = new HashMap();

      public JSONObject toJson() {
        this.children.entrySet();
        JSONObject jsonObj = new JSONObject();
        for (Map.Entry e : this.children.entrySet()) {
          jsonObj.put(e.getKey(), ((DropboxFragment.Node)e.getValue()).toJson());
        }
        return jsonObj;
      }

      /**
       * Each map value is decoded through Node.fromJson, so a malformed child makes the whole
       * folder throw JsonExtractionException.
       */
      public static Folder fromJson(JsonMap jsonObj)
        throws JsonExtractionException
      {
        Folder folder = new Folder();
        for (Map.Entry e : jsonObj) {
          Node child = DropboxFragment.Node.fromJson((JsonThing)e.getValue());
          folder.children.put((String)e.getKey(), child);
        }
        return folder;
      }
    }

    /**
     * Stores its three metadata values as strings and serialises them as a three-element array in
     * a fixed order.
     */
    public static final class File extends DropboxFragment.Content
    {
      public final String size;
      public final String lastModified;
      public final String clientMtime;

      public File(String size, String lastModified, String clientMtime)
      {
        this.size = size;
        this.lastModified = lastModified;
        this.clientMtime = clientMtime;
      }

      public JSONArray toJson()
      {
        JSONArray n = new JSONArray();
        n.add(this.size);
        n.add(this.lastModified);
        n.add(this.clientMtime);
        return n;
      }

      /**
       * Reads the positions in the order toJson writes them: size, lastModified, clientMtime.
       */
      public static File fromJson(JsonList jsonList) throws JsonExtractionException
      {
        return new File(jsonList.get(0).expectString(), jsonList.get(1).expectString(), jsonList.get(2).expectString());
      }
    }
  }

  /**
   * Serialised as a two-element array [path, content]; the path may be null.
   */
  public static final class Node
  {
    public String path;
    public DropboxFragment.Content content;

    public Node(String path, DropboxFragment.Content content)
    {
      this.path = path;
      this.content = content;
    }

    public final JSONArray toJson() {
      JSONArray jsonList = new JSONArray();
      jsonList.add(this.path);
      jsonList.add(this.content.toJson());
      return jsonList;
    }

    /**
     * The second element's JSON kind selects the type: an array decodes as File, an object as
     * Folder, anything else throws.
     */
    public static Node fromJson(JsonThing thing) throws JsonExtractionException
    {
      JsonList jsonList = thing.expectList();
      String path = jsonList.get(0).expectStringOrNull();
      DropboxFragment.Content content = null;
      thing = jsonList.get(1);
      if (thing.isList()) {
        content = DropboxFragment.Content.File.fromJson(thing.expectList());
      }
      else if (thing.isMap())
        content = DropboxFragment.Content.Folder.fromJson(thing.expectMap());
      else
        throw thing.unexpected();
      return new Node(path, content);
    }
  }

  /**
   * Saved tree snapshot with credentials; the file is one JSON object with "app_key",
   * "access_token", "tree" and an optional "cursor".
   */
  public static final class State
  {
    public final AppKeyPair appKey;
    public final AccessTokenPair accessToken;
    public final DropboxFragment.Content.Folder tree;
    public String cursor;

    public State(AppKeyPair appKey, AccessTokenPair accessToken, DropboxFragment.Content.Folder tree)
    {
      this.appKey = appKey;
      this.accessToken = accessToken;
      this.tree = tree;
    }

    /**
     * A null cursor is left out of the file rather than written as null.
     */
    public void save(String outPath)
    {
      JSONObject jsonObj = new JSONObject();

      JSONArray appKeyObj = new JSONArray();
      appKeyObj.add(this.appKey.key);
      appKeyObj.add(this.appKey.secret);
      jsonObj.put("app_key", appKeyObj);

      JSONArray accessTokenObj = new JSONArray();
      accessTokenObj.add(this.accessToken.key);
      accessTokenObj.add(this.accessToken.secret);
      jsonObj.put("access_token", accessTokenObj);

      jsonObj.put("tree", this.tree.toJson());

      if (this.cursor != null) {
        jsonObj.put("cursor", this.cursor);
      }
      // Write errors are swallowed, so a failed save leaves no trace to the caller.
      try
      {
        FileWriter writer = new FileWriter(outPath);
        try {
          jsonObj.writeJSONString(writer);
        }
        finally
        {
          writer.close();
        }
      }
      catch (IOException ignored)
      {
      }
    }

    /**
     * Returns null when the file cannot be read, is not valid JSON, or does not have the expected
     * shape.
     */
    public static State load(String inPath) {
      JsonThing jsonThing = null;
      try {
        FileReader reader = new FileReader(inPath);
        try {
          JSONParser parser = new JSONParser();
          jsonThing = new JsonThing(parser.parse(reader));
        }
        catch (ParseException e) {
          jsonThing = null;
        }
        finally
        {
          reader.close();
        }
      } catch (IOException ignored) {
      }
      // Missing or unparsable file: nothing to load.
      if (jsonThing == null) {
        return null;
      }
      // Any missing key or wrongly typed value throws JsonExtractionException, handled by
      // returning null.
      try {
        JsonMap jsonObj = jsonThing.expectMap();

        JsonList appKeyObj = jsonObj.get("app_key").expectList();
        AppKeyPair appKey = new AppKeyPair(appKeyObj.get(0).expectString(), appKeyObj.get(1).expectString());

        JsonList accessTokenObj = jsonObj.get("access_token").expectList();
        AccessTokenPair accessToken = new AccessTokenPair(accessTokenObj.get(0).expectString(), accessTokenObj.get(1).expectString());

        DropboxFragment.Content.Folder tree = DropboxFragment.Content.Folder.fromJson(jsonObj.get("tree").expectMap());

        State state = new State(appKey, accessToken, tree);

        // "cursor" is optional, matching save, which omits it when null.
        JsonThing curThing = jsonObj.getOrNull("cursor");
        if (curThing != null) {
          state.cursor = curThing.expectString();
        }
        return state;
      }
      catch (JsonExtractionException ignored) {
      }
      return null;
    }
  }

  /**
   * Splits an absolute path into its folder segments and final name.
   */
  public static final class Path
  {
    public final String[] branch;
    public final String leaf;

    public Path(String[] branch, String leaf)
    {
      assert (branch != null);
      assert (leaf != null);

      this.branch = branch;
      this.leaf = leaf;
    }

    /**
     * Example: "/a/b/c" splits to ["", "a", "b", "c"], giving branch ["a", "b"] and leaf "c"; the
     * leading empty segment is skipped by copying from index 1.
     */
    public static Path parse(String path)
    {
      assert (path.startsWith("/"));

      String[] parts = path.split("/");
      assert (parts.length > 0);

      // Holds every segment between the leading empty one and the leaf, so it has two fewer
      // entries than parts.
      String[] branch = new String[parts.length - 2];
      System.arraycopy(parts, 1, branch, 0, branch.length);

      String leaf = parts[(parts.length - 1)];

      return new Path(branch, leaf);
    }
  }

  /**
   * Orders by name with String.compareTo, which is case-sensitive: "Zed" sorts before "apple".
   */
  public class SortFileName
  implements Comparator<FileInfoN>
  {
    public SortFileName()
    {
    }

    public int compare(FileInfoN file0, FileInfoN file1)
    {
      return file0.name.compareTo(file1.name);
    }
  }

  /**
   * Orders folders before files and treats two items of the same kind as equal.
   */
  public class SortFolder
  implements Comparator<FileInfoN>
  {
    public SortFolder()
    {
    }

    public int compare(FileInfoN file0, FileInfoN file1)
    {
      // Returning 0 for equal kinds lets the stable Collections.sort keep the name order from the
      // earlier pass.
      if (((file0.isDirectory()) && (file1.isDirectory())) || ((!file0.isDirectory()) && (!file1.isDirectory())))
        return 0;
      if ((file0.isDirectory()) && (!file1.isDirectory())) {
        return -1;
      }
      return 1;
    }
  }

  /**
   * Loads one folder's listing off the UI thread; each caller passes a null entry and the folder
   * path as the single parameter.
   */
  private class LoadFilesTask extends AsyncTask<String, Void, Boolean>
  {
    private ArrayList<FileInfoN> files = null;
    private DropboxAPI.Entry entry = null;
    private String errorMessage = "";

    /**
     * A non-null entry would be listed as given, without a network request.
     */
    LoadFilesTask(DropboxAPI.Entry entry)
    {
      this.entry = entry;
    }

    /**
     * Switches the fragment to its progress view until updateView runs.
     */
    protected void onPreExecute() {
      DropboxFragment.this.setContentShown(false);
    }

    /**
     * Returns true on success; a DropboxException is caught and its message kept for updateView to
     * show.
     */
    protected Boolean doInBackground(String[] params)
    {
      boolean ret = false;

      try {
        if (this.entry == null) {
          // Requests the folder with its contents list, up to 10000 entries, with no hash or
          // revision.
          DropboxFragment.this.currentEntry = DropboxFragment.this.dropboxApi.metadata(params[0], 10000, null, true, null);
        }
        else {
          DropboxFragment.this.currentEntry = this.entry;
        }

        if (this.files == null) this.files = new ArrayList();

        this.files.clear();
        // Writes the fragment's parentPath from the fetched metadata; onBackPressed and updateView
        // read it afterwards.
        DropboxFragment.this.parentPath = DropboxFragment.this.currentEntry.parentPath();
        for (DropboxAPI.Entry fileInfo : DropboxFragment.this.currentEntry.contents) {
          if (!fileInfo.isDeleted) {
            // Deleted entries are skipped; files are kept only when Utils.getFileType gives a
            // non-zero type, while folders are always kept.
            int fileType = 0;
            Date fileDate = new Date(fileInfo.modified);
            if (!fileInfo.isDir) {
              fileType = Utils.getFileType(fileInfo.fileName());
            }

            if ((fileInfo.isDir) || (fileType != 0)) {
              FileInfoN info = new FileInfoN(fileType, fileInfo.fileName(), fileInfo.bytes, fileInfo.path, fileDate, fileInfo);
              this.files.add(info);
            }
          }
        }
        // Two passes on a stable sort: by name, then folders first. Example: [b.txt, Docs, a.pdf,
        // Apps] becomes [Apps, Docs, a.pdf, b.txt].
        Collections.sort(this.files, new DropboxFragment.SortFileName());
        Collections.sort(this.files, new DropboxFragment.SortFolder());
        ret = true;
      } catch (DropboxException e) {
        this.errorMessage = e.getMessage();
      }

      return Boolean.valueOf(ret);
    }

    protected void onPostExecute(Boolean results) {
      updateView(results);
    }

    /**
     * Runs on the UI thread after the load and updates the header, the up row and the list.
     */
    protected void updateView(Boolean results)
    {
      // The fragment's view may already be gone when the task finishes, in which case nothing is
      // touched.
      if (DropboxFragment.this.getView() != null) {
        DropboxFragment.this.setContentShown(true);
        if (results.booleanValue()) {
          // At the root the up row is hidden; one level down the up row offers a return to the
          // root; deeper, it names the parent folder.
          if (DropboxFragment.this.currentPath.compareTo("/") == 0) {
            DropboxFragment.this.upLayout.setVisibility(View.GONE);
            DropboxFragment.this.currentPathText.setText("Dropbox");
          } else {
            DropboxFragment.this.upLayout.setVisibility(View.VISIBLE);
            if (DropboxFragment.this.parentPath.compareTo("/") == 0) {
              DropboxFragment.this.upText.setText(R.string.return_to_dropbox);
            } else {
              // Drops the last '/' and what follows when it is past index 0, e.g. "/a/b/" becomes
              // "/a/b", so getFolderName receives a value without the trailing slash.
              if (DropboxFragment.this.parentPath.lastIndexOf("/") > 0) {
            	  DropboxFragment.this.parentPath = DropboxFragment.this.parentPath.substring(0, DropboxFragment.this.parentPath.lastIndexOf("/"));
              }
              String text = Utils.getString(R.string.return_to);
              text = String.format(text, new Object[] { Utils.getFolderName(DropboxFragment.this.parentPath) });
              DropboxFragment.this.upText.setText(text);
            }
            DropboxFragment.this.currentPathText.setText(Utils.getFolderName(DropboxFragment.this.currentPath));
          }
          // Without an inflater the adapter is not rebuilt and the method returns before
          // onRefreshComplete is called.
          if (DropboxFragment.this.layoutInflater == null) return;
          DropboxFragment.this.fileAdapter = new DropboxFileListAdapter(DropboxFragment.this.getActivity(), DropboxFragment.this.position, DropboxFragment.this.selectionMode);
          DropboxFragment.this.fileAdapter.setListItems(this.files);
          DropboxFragment.this.fileListView.setAdapter(DropboxFragment.this.fileAdapter);
          DropboxFragment.this.fileAdapter.notifyDataSetChanged();
        }
        else if (this.errorMessage != null) {
          DropboxFragment.this.ShowMessage(this.errorMessage);
        }
        // Ends the pull-to-refresh animation after both success and failure.
        DropboxFragment.this.fileListView.onRefreshComplete();
      }
    }
  }

  /**
   * Implemented by the host activity to receive show/hide button clicks; onAttach picks it up.
   */
  public static abstract interface Callbacks
  {
    public abstract void onShowHideMenu();
  }
}
