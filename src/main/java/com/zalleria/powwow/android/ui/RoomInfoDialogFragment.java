/*
 * Shows room settings in an alert dialog: show builds the arguments, onCreateDialog reads them
 * into fields and wires the checkboxes and text views, and onResult sends the edited values back
 * through the host activity. Only the room creator can edit and gets a Change button; everyone
 * else sees the same controls disabled behind an OK button. The password and chat fields follow
 * the checkbox listeners as they are clicked, while title, direct code, secure, attendee mic and
 * co-hosting are read straight from the views when Change is pressed. The host activity must
 * implement RoomInfoDialogListener, since onResult casts it to that type.
 */
package com.zalleria.powwow.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.app.GlobalApps;
import com.zalleria.powwow.android.util.Utils;

public class RoomInfoDialogFragment extends DialogFragmentHelper implements View.OnClickListener, TextView.OnEditorActionListener   {
  /**
   * Kept in step with the password checkbox: spaces are removed and it is cleared when the box is
   * unchecked, so onResult sends this field, not the view's text.
   */
  private String passwd;
	private String connectCode;
  private String chatOpt;
  private String dCodeOpt;
  private String roomTitle;
	private EditText titleEdit;
  private TextView connectCodeView;
  private TextView passwordView;
  private CheckBox groupChatBox;
  private CheckBox secureBox;
  private LinearLayout authPassLayout;
	private CheckBox autoPassBox;
	private CheckBox directCodeBox;
	private CheckBox avAttendeeMicBox;
	private CheckBox coHostingBox;
	private LinearLayout avAttendeeMicLayout;
	private boolean isCreator;
	private boolean isSecure;
	private int roomType;
  private boolean avAttendeeMic;
  private boolean useCoHosting;
	public GlobalApps mApps;
	
  public final int LoadingUser = 100;
  /**
   * Restored into the title field when it loses focus blank, and cleared from it when it gains
   * focus.
   */
  private String defaultTitle = "";
  private FragmentActivity activity = null;
  private View rootView;

  public interface RoomInfoDialogListener {
	   public void onUpdateRoomInfo(final String title, final String passwd, final String group_opt, final String dCode_opt, final boolean isSecure, final boolean changed, final boolean avAttendeeMic, final boolean useCoHosting);
	}

  public RoomInfoDialogFragment () {
		super();
		Log.d(RoomInfoDialogFragment.class.toString(), "RoomInfoDialogFragment()");
	}
	
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
	}
   
  @Override
  public void onPause () {
  	super.onPause();
  	// The dialog closes whenever the fragment pauses, so it is never left open after the activity
  	// loses the foreground.
  	this.dismiss();
  }
  
  public View findViewById(int id){
    // Looks views up in the inflated dialog layout, so it works only after rootView is set in
    // onCreateDialog.
    return rootView.findViewById(id);
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public static void show(FragmentActivity activity, String title, String passwd, String chatOpt, String dCodeOpt, String connectCode, boolean isSecure, boolean isCredator, int roomType, boolean avAttendeeMic, boolean useCoHosting) {
		// A new dialog is added only when no fragment with this tag exists yet, so repeated calls
		// do not stack copies.
		DialogFragmentHelper  frag = (DialogFragmentHelper )activity.getSupportFragmentManager().findFragmentByTag("RoomInfoDialogFragment");
    if(frag == null) {
    	Bundle args = createArguments(Utils.getString(R.string.room_info), null, RequestCodes.SHOW_ROOM_INFO);
    	args.putString("roomTitle", title);
    	args.putString("passwd", passwd);
    	args.putString("chatOpt", chatOpt);
    	args.putString("dCodeOpt", dCodeOpt);
    	args.putString("connectCode", connectCode);
    	args.putBoolean("isCreator", isCredator);
    	args.putBoolean("isSecure", isSecure);
    	args.putBoolean("avAttendeeMic", avAttendeeMic);
    	args.putBoolean("useCoHosting", useCoHosting);
    	args.putInt("roomType", roomType);
    	show(activity, new RoomInfoDialogFragment(), args, "RoomInfoDialogFragment");
		}
	}
	
	@Override
  public Dialog onCreateDialog(Bundle onState) {
		
		Bundle args =  getArguments();
		roomTitle = args.getString("roomTitle");
		passwd = args.getString("passwd");
		chatOpt = args.getString("chatOpt");
    dCodeOpt = args.getString("dCodeOpt");
    connectCode = args.getString("connectCode");
		isCreator = args.getBoolean("isCreator");
		// passwd, chatOpt and dCodeOpt must be non-null in the arguments, because they are
		// dereferenced below without a check.
		passwd = passwd.replace(" ", "");
		isSecure = args.getBoolean("isSecure");
		roomType = args.getInt("roomType");
    avAttendeeMic = args.getBoolean("avAttendeeMic");
    useCoHosting = args.getBoolean("useCoHosting");
    
		activity = getActivity();
    mApps = (GlobalApps)getActivity().getApplicationContext();
    AlertDialog alert = createDialog();
    rootView = activity.getLayoutInflater().inflate(R.layout.dlg_room_info, null);

    titleEdit = (EditText)findViewById(R.id.edit_title);
    titleEdit.setText(roomTitle);
		
    connectCodeView = (TextView)findViewById(R.id.edit_connect_code);
    passwordView = (TextView)findViewById(R.id.password);
    
    passwordView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// autoPassBox is assigned further down; this is fine because the click runs only
				// after onCreateDialog has finished.
				if(autoPassBox.isChecked()){
					Utils.copyToClipboard(passwordView.getText().toString().replace(" ", ""), "Wenote Room Password");
					Utils.ShowMessage(Utils.getString(R.string.copied_password_to));
				}
			}
		});
    
    connectCodeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(directCodeBox.isChecked()){
					Utils.copyToClipboard(connectCodeView.getText().toString(), "Wenote Room DirectCode");
					Utils.ShowMessage(Utils.getString(R.string.copied_direct_code_to));
				}
			}
		});
    
    autoPassBox = (CheckBox)findViewById(R.id.checkAutoPass);
    autoPassBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click replaces the shown password with underlined text from Utils.MakePass
				// given the new checked state; unchecking then blanks the view and the field.
				setSpannableString(passwordView, Utils.MakePass(autoPassBox.isChecked()));
				if(autoPassBox.isChecked()){
					passwordView.setTextColor(Color.parseColor("#3388ee"));
					passwd = passwordView.getText().toString().replace(" ", "");
				}else{
					passwordView.setTextColor(Color.GRAY);
					passwordView.setText("");
					passwd = "";
				}
			}
		});
    
    authPassLayout = (LinearLayout)findViewById(R.id.layAuthPass);
	
    directCodeBox = (CheckBox)findViewById(R.id.checkDirectCode);
    directCodeBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(directCodeBox.isChecked()){
					connectCodeView.setTextColor(Color.parseColor("#3388ee"));
					// Checking the box shows the connect code that came with the arguments;
					// unchecking only blanks the view, and onResult sends "0".
					setSpannableString(connectCodeView, connectCode);
				} else {
					connectCodeView.setTextColor(Color.GRAY);
					connectCodeView.setText("");
				}
			}
		});
		
    groupChatBox = (CheckBox)findViewById(R.id.checkGroupChat);
    // Any chatOpt other than "0" shows group chat as on; a click stores "1" or "0" back into
    // chatOpt.
    groupChatBox.setChecked(!chatOpt.equals("0"));
    groupChatBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chatOpt = groupChatBox.isChecked()?"1":"0";
			}
		});
    
    // The initial state of the direct-code and password boxes is set here, after their listeners,
    // and setChecked does not fire the click listeners, so no new password is made.
    if(dCodeOpt.equals("1")){
    	directCodeBox.setChecked(true);
    	setSpannableString(connectCodeView, connectCode);
    }else{
      connectCodeView.setText("");
      directCodeBox.setChecked(false);
      connectCodeView.setTextColor(Color.GRAY);
    }
    if(!passwd.equals("")){
      autoPassBox.setChecked(true);
      setSpannableString(passwordView, passwd);
    }else{
      passwordView.setText("");
      passwordView.setTextColor(Color.GRAY);
      autoPassBox.setChecked(false);
    }
    	
    titleEdit.setOnEditorActionListener(this);
    titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {    
            	if(titleEdit.getText().toString().equals(defaultTitle))
            		titleEdit.setText("");
            }else{
            	if(titleEdit.getText().toString().trim().length() == 0){
            		titleEdit.setText(defaultTitle);
            	}
            }
        }
	});
    
    titleEdit.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        	titleEdit.setFocusableInTouchMode(true);
            
        }
    });
    // the title only becomes editable after it is clicked
    titleEdit.setFocusableInTouchMode(false);
    
    secureBox = (CheckBox)findViewById(R.id.checkSecure);
    secureBox.setChecked(isSecure);
	
    avAttendeeMicLayout = (LinearLayout)findViewById(R.id.layAvAttendeeMic);
    avAttendeeMicBox = (CheckBox)findViewById(R.id.chkAvAttendeeMic);
    avAttendeeMicBox.setChecked(avAttendeeMic);
    
	coHostingBox = (CheckBox)findViewById(R.id.chkUseCoHosting);
	coHostingBox.setChecked(useCoHosting);

    // The creator gets Cancel and Change; any other user gets only OK, which maps to the negative
    // button and so never calls onResult.
    if(isCreator){
    	alert.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.cancel), this);
      	alert.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.change), this);
    }else{
    	alert.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.ok), this);
    	titleEdit.setEnabled(false);
    	groupChatBox.setEnabled(false);
    	directCodeBox.setEnabled(false);
    	autoPassBox.setEnabled(false);
    	secureBox.setEnabled(false);
    	avAttendeeMicBox.setEnabled(false);
        coHostingBox.setEnabled(false);
    }
		
    // For room type 10 the secure, password, attendee mic and co-hosting options are hidden.
    if (roomType == 10) {
    	secureBox.setVisibility(View.GONE);
    	authPassLayout.setVisibility(View.GONE);
        avAttendeeMicLayout.setVisibility(View.GONE);
        avAttendeeMicBox.setVisibility(View.GONE);
        coHostingBox.setVisibility(View.GONE);
    }

    //hide av attendee mic layout when no use voice
    if (!Utils.mApps.useVoice()) {
        avAttendeeMicLayout.setVisibility(View.GONE);
        avAttendeeMicBox.setVisibility(View.GONE);
    }
	    
    alert.setView(rootView);
    return (alert);
  }
  
  public void setSpannableString(TextView view, String mtext){
		
	    SpannableString content = new SpannableString(mtext);
	    // Underlines the whole text so the shown code or password looks tappable for copying.
	    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
	    view.setText(content);	    
	    
  }
	
	@Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }
	  
	@Override
  public void onStart() {
    super.onStart();
  }

	@Override
	protected void onResult(int which) {
		if (which == Dialog.BUTTON_POSITIVE) {
			// Hidden or disabled boxes still report their checked state, so for example the
			// attendee mic value from the arguments is sent unchanged even when its row is hidden.
			String title = titleEdit.getText().toString();

			String directCodeOpt = directCodeBox.isChecked()?"1":"0";
			String groupChat = groupChatBox.isChecked()?"1":"0";
			isSecure = secureBox.isChecked();
			useCoHosting = coHostingBox.isChecked();

			((RoomInfoDialogFragment.RoomInfoDialogListener)getActivity()).onUpdateRoomInfo(title, passwd, groupChat, directCodeOpt, isSecure, true, avAttendeeMicBox.isChecked(),useCoHosting);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The superclass handles the click first; only the positive button goes on to onResult,
		// and the negative button adds nothing.
		super.onClick(dialog, which);
		switch(which) {
		case Dialog.BUTTON_POSITIVE:
			onResult(which);
			break;
		case Dialog.BUTTON_NEGATIVE:
			break;
		}
	}

	@Override
	public void onClick(View v) {
    
	}
	
	@Override
	public void onDismiss (DialogInterface dialog) {
		// The soft keyboard is hidden before dismissal so it does not stay on screen after the
		// title field is gone.
		Utils.HideKeyBoard(getActivity());
		super.dismiss();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// The Next action on the title field just hides the keyboard and consumes the event, so
		// focus does not move on.
		if(EditorInfo.IME_ACTION_NEXT == actionId){
			Utils.HideKeyBoard(titleEdit);
			return true;
		}
		return false;
	}
}
