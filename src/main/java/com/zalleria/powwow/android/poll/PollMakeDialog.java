/*
 * Dialog fragment that builds a poll from a question, a poll type ("0" or "1"), one selected
 * answer option and a duration, and sends it to the server. onCreateDialog reads the Poll from the
 * fragment arguments and wires the click handlers. Choosing a type panel runs showAnswerItems,
 * which sets style, itemList and adapter; updateGridLayout needs those, so reload is only
 * meaningful after a type has been picked. sendPoll turns the selected temporary items into
 * poll.itemlist, sets start and end times, and on a successful reply posts SendMakePollEvent and
 * closes the dialog.
 */
package com.zalleria.powwow.android.poll;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.Wenote;
import com.zalleria.powwow.android.ui.DialogFragmentHelper;
import com.zalleria.powwow.android.util.Utils;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PollMakeDialog extends DialogFragmentHelper implements AdapterView.OnItemClickListener {
	private View rootView;
	private EditText inputQuestion;
	private CheckBox checkType0, checkType1;
	private CheckBox checkMultiple;
	private GridView itemList;
	private PollAnswerItemsAdapter adapter;
	private Dialog dialog;
	private RelativeLayout layType0Options;
	private RelativeLayout layTimeOptions;
	private RadioGroup radioDuration;
	// 문항, 폴타입, 지속시간
	Poll poll;
	
	/**
	 * Indexed by the position of the checked radio button inside radioDuration, so the third child
	 * gives 120 seconds; the group's children must stay in this order and number.
	 */
	static int[] durationSeconds = {30, 60, 120, 180};
	
	PollItemStyle style;
	private TextView txtItemCount;
	private TextView txtOptionType1Msg;
	/**
	 * Layout sizes keyed by poll.polltype; showAnswerItems looks the style up by that string, so a
	 * type with no entry here leaves style null.
	 */
	final Map<String, PollItemStyle> styles = new HashMap<String, PollItemStyle>(){
		private static final long serialVersionUID = 1L;

		{{
			// poll type 0
			put("0", new PollItemStyle(50.0F, 6.0F, 22.0F));
			// poll type 1
			put("1", new PollItemStyle(120.0F, 12.0F, 22.0F));
			}};
	};
	
	private FragmentActivity activity = null;

	public static void show(FragmentActivity activity, Poll poll) {

		// The tag lookup keeps a second call from stacking another dialog while one is already
		// shown; the poll travels as a Serializable argument and is read back in onCreateDialog.
		DialogFragmentHelper f = (DialogFragmentHelper) activity.getSupportFragmentManager().findFragmentByTag("PollMakeDialog");
		if(f == null){
			Bundle args = createArguments("Title", null, STYLE_NO_TITLE);
			args.putSerializable("poll", poll);
			show(activity, new PollMakeDialog(), args, "PollMakeDialog");
		}
	}
	
	public static void reload(FragmentActivity activity) {
		// Does nothing when the dialog is not showing; otherwise only the grid sizing is
		// recomputed, not the adapter.
		PollMakeDialog f = (PollMakeDialog) activity.getSupportFragmentManager().findFragmentByTag("PollMakeDialog");
		if(f != null)
			f.reload();
	}
	
	public void reload() {
		updateGridLayout();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		
		poll = (Poll) this.getArguments().getSerializable("poll");
		
		//create dialog
		dialog = super.onCreateDialog(savedInstanceState);   
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity = this.getActivity();
		
		View view = activity.getLayoutInflater().inflate(R.layout.poll_make, null);
		rootView = view;
		dialog.setContentView(view);
		
        // The transparent background and full-screen size let the inflated layout draw its own
        // frame, and clearing FLAG_DIM_BEHIND leaves the screen behind undimmed.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));         
        dialog.getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.MATCH_PARENT);
        
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); 

        //init layout
        inputQuestion = (EditText)view.findViewById(R.id.inputQuestion);
        checkType0 = (CheckBox)view.findViewById(R.id.checkPollType0);
        checkType1 = (CheckBox)view.findViewById(R.id.checkPollType1);
        
        LinearLayout layType0 = (LinearLayout)view.findViewById(R.id.layPollType0);        
        // polltype must be set before showAnswerItems, which reads it to choose the style, the
        // adapter colors and the panel title; the two checkboxes are kept as an exclusive pair by
        // hand.
        layType0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.d("","");
				poll.polltype = "0";
				checkType0.setChecked(true);
				checkType1.setChecked(false);
				showAnswerItems();
			}
		});
        
        LinearLayout layType1 = (LinearLayout)view.findViewById(R.id.layPollType1);
        layType1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				poll.polltype = "1";
				checkType0.setChecked(false);
				checkType1.setChecked(true);
				showAnswerItems();
			}
		});
        
        LinearLayout layTime = (LinearLayout)view.findViewById(R.id.layEndTime);
        layTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showTimeOptions();
			}
		});
        
        Button btnClose = (Button)view.findViewById(R.id.btnClose);        
        btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The keyboard is hidden before dismiss so it does not stay over the activity once
				// the dialog window is gone.
				Utils.HideKeyBoard(inputQuestion);
				dismiss();
			}
		});

        Button btnSendPoll = (Button)view.findViewById(R.id.btnSendPoll);
        btnSendPoll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				sendPoll();
			}
		});

        // set layout event handler
        Button btnType0OK = (Button)view.findViewById(R.id.btnType0OK);
        // Closing the answer panel writes a summary next to the type row: type "0" shows the item
        // count formatted into the number_of string, type "1" shows the text Poll reports for its
        // temporary items.
        btnType0OK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				layType0Options.setVisibility(View.GONE);
				if(poll.polltype.equals("0")){
					String str = Utils.getString(R.string.number_of);
					txtItemCount.setText(String.format(str, poll.getTempItemCount()));
				}
				if(poll.polltype.equals("1")){
					txtOptionType1Msg.setText(poll.getTempItemText());
				}
			}
		});
        
        Button btnTimeOptionOK = (Button)view.findViewById(R.id.btnTimeOptionOK);
        btnTimeOptionOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				layTimeOptions.setVisibility(View.GONE);
			}
		});
        
        // These fields are assigned after the listeners above are created, but the listeners only
        // run on user clicks after the dialog is returned, by which point all of them are set.
        layType0Options = (RelativeLayout)rootView.findViewById(R.id.layPollType0Options);
        layType0Options.setVisibility(View.GONE);        
        layTimeOptions = (RelativeLayout)rootView.findViewById(R.id.layPollTimeOptions);
        layTimeOptions.setVisibility(View.GONE);        
        checkMultiple = (CheckBox)rootView.findViewById(R.id.checkPollType0OptionMultiple);
        
        radioDuration = (RadioGroup)rootView.findViewById(R.id.radioGroupDuration);
        
        txtItemCount = (TextView)rootView.findViewById(R.id.txtItemCount); 
        txtOptionType1Msg = (TextView)rootView.findViewById(R.id.txtOptionType1Msg); 
        
		return dialog;
	}
	
	/**
	 * Both panels are hidden first so that only the time panel ends up visible.
	 */
	private void showTimeOptions() {
		layTimeOptions.setVisibility(View.GONE);
		layType0Options.setVisibility(View.GONE);
		layTimeOptions.setVisibility(View.VISIBLE);
		
	}

	/**
	 * A new adapter is built on every call over the poll's temporary list, so the isSelected flags
	 * live in the PollAnswerItem objects themselves and are what sendPoll later reads.
	 */
	private void showAnswerItems() {
		layTimeOptions.setVisibility(View.GONE);
		layType0Options.setVisibility(View.GONE);
		
		//set style
		List<PollAnswerItem> list = poll.getTempItemList();
		
		style = styles.get(poll.polltype);
		
		itemList = (GridView)rootView.findViewById(R.id.itemList);
		
		adapter = new PollAnswerItemsAdapter(activity.getApplicationContext(), list, poll.polltype, style);
		itemList.setAdapter(adapter);
		itemList.setOnItemClickListener(this);
		
		updateGridLayout();

		TextView txtTitle = (TextView)rootView.findViewById(R.id.txtTitle); 
		if(poll.polltype.equals("0")){
			txtTitle.setText(R.string.poll_make_type0_options_title);
			checkMultiple.setVisibility(View.VISIBLE);
		}
		else{
			txtTitle.setText(R.string.poll_make_type1_options_title);
			checkMultiple.setVisibility(View.GONE);
		}
		
		layType0Options.setVisibility(View.VISIBLE);
	}

	/**
	 * Sets the grid width from the item count: fewer than 3 items take one column each, so 2 items
	 * give 2 * cellWidth + 3 dp; otherwise, if at least five itemSize cells fit across the screen,
	 * 4 items give 4 * cellWidth + 3 dp and 7 items are capped at 5 * cellWidth + 3 dp; on
	 * narrower screens the grid is fixed at 3 cells.
	 */
	private void updateGridLayout() {
		List<PollAnswerItem> list = poll.getTempItemList();
		int itemCnt = list.size();
		
		ViewGroup.LayoutParams params = itemList.getLayoutParams(); 
		// The display width comes in pixels and is converted to dp so it can be compared with
		// style.itemSize, which is in dp.
		int displayWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
		float displayWidthDp = Utils.convertPixelsToDp(displayWidth, activity);
		
		int width = 0;
		// grid width: one column per item up to 2, then up to 5 columns on wide screens, else 3
		if(itemCnt < 3) width = (int) Utils.convertDpToPixel(itemCnt * style.cellWidth + 3.0F, activity);
		else if(displayWidthDp / style.itemSize >= 5) {			
			if(itemCnt < 5) width = (int) Utils.convertDpToPixel(itemCnt * style.cellWidth + 3.0F, activity);
			else width = (int) Utils.convertDpToPixel(style.cellWidth * 5 + 3.0F, activity);
		}
		else width = (int) Utils.convertDpToPixel(style.cellWidth * 3 + 3.0F, activity);
		
		params.width = width;
		itemList.setLayoutParams(params); 
		
		// Columns use itemSize while the grid width above uses cellWidth, so the gap between the
		// two plus the spacing decides how many columns actually fit.
		int columWidth =(int) Utils.convertDpToPixel(style.itemSize, activity);
		itemList.setColumnWidth (columWidth);
        
        int verticalSpace =(int) Utils.convertDpToPixel(style.spacing, activity);
        itemList.setVerticalSpacing (verticalSpace);
        
        int horizontalSpace =(int) Utils.convertDpToPixel(style.spacing, activity);
        itemList.setHorizontalSpacing (horizontalSpace);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Hiding the keyboard here covers every way the dialog closes, including back, the close
		// button and a successful send.
		Utils.HideKeyBoard(inputQuestion);
        
		super.onDismiss(dialog);
	}
	
	public static void hide(FragmentActivity activity) {
		hide(activity, "PollMakeDialog");
	}

	/**
	 * Non-static inner event carrying the server-assigned poll number to EventBus subscribers
	 * after a send succeeds.
	 */
	public class SendMakePollEvent {
		public String pollNo;
		
		public SendMakePollEvent(String _pollNo){
			pollNo = _pollNo;
		}
	}
	
	public class PollAnswerItemsAdapter extends BaseAdapter{

		final Map<Integer, Integer> defaultColors = new HashMap<Integer, Integer>() {
			private static final long serialVersionUID = 1L;

			{
				put(1, R.color.poll_item2);
				put(2, R.color.poll_item3);
			}
		};
		
		final Map<Integer, Integer> itemColors;
				
		private Context context;
		private final LayoutInflater inflater;
		private List<PollAnswerItem> items;
		private String pollType;
		private PollItemStyle style;

		public PollAnswerItemsAdapter(Context c, List<PollAnswerItem> items, String pollType, PollItemStyle style) {
			context = c;
			inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			this.items = items;
			this.pollType = pollType;
			
			// Color resource maps are chosen per poll type and keyed by item index; any other type
			// leaves itemColors null.
			if(this.pollType.equals("0")){
				itemColors = Poll.ITEM_COLORS0;
			}
			else if(this.pollType.equals("1")){
				itemColors = Poll.ITEM_COLORS1;
			}
			else{
				itemColors = null;
			}
			
			this.style = style; 
		}
		
		/**
		 * Looks the color up by the item's itemidx, not by its grid position, then resolves the
		 * resource id to a color value.
		 */
		private int getItemColor(PollAnswerItem item){
			return context.getResources().getColor(itemColors.get(item.itemidx));
		}

		public void clear(){
			items.clear();
		}
		
		public void addItem(PollAnswerItem _item){
			items.add(_item);
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public PollAnswerItem getItem(int position) {
			PollAnswerItem obj = items.get(position); 
			if(obj == null)
				Log.d("ERROR", position + "obj NULLLLLLLLLLLLLLLLLLLLLLLLLLLLLL");
			return obj;
		}

		/**
		 * These helpers change the shared PollAnswerItem objects in place, so a change shows up in
		 * sendPoll without any copying.
		 */
		public void toggleChecked(int position) {
			items.get(position).isSelected = !items.get(position).isSelected;
		}

		public void setCheck(int position, boolean checked) {
			items.get(position).isSelected = checked;
		}

		public boolean isChecked(int position) {
			return items.get(position).isSelected;
		}

		@Override
		public long getItemId(int position) {
			// Returns the item's own itemidx as the id, or -1 for a position past the end.
			if(position >= getCount())
				return -1;
			else
				return items.get(position).itemidx;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View root = null;
			if(position < items.size()) {
				PollAnswerItem obj = getItem(position); 
				if(obj != null){
					// A fresh view is inflated on every call and convertView is not reused, so
					// each cell is rebuilt from the item's current state.
					root = inflater.inflate(R.layout.poll_answer_item, null);
					Button btnItem = (Button)root.findViewById(R.id.btnItem);	
					ImageView imgSelected = (ImageView)root.findViewById(R.id.imgSelected);
					
					ShapeDrawable oval=new ShapeDrawable(new OvalShape());
					oval.getPaint().setColor(getItemColor(obj));
					btnItem.setBackgroundDrawable(oval);

					// set text
					btnItem.setText(obj.itemnm);

					if(obj.isSelected == true)
						imgSelected.setVisibility(View.VISIBLE);
					else
						imgSelected.setVisibility(View.GONE);

					// set event handler
					Button btnItemClickEvent = (Button)root.findViewById(R.id.btnItemClickEvent);
					// The inner views are made non-clickable so touches fall through to the
					// GridView, which then calls onItemClick.
					btnItem.setClickable(false);
					imgSelected.setClickable(false);
					btnItemClickEvent.setClickable(false);

					// set style
					btnItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.textSize);

					// The same params object is applied to all three views, so the button, the
					// selection mark and the click overlay share one itemSize-square box.
					ViewGroup.LayoutParams params = btnItem.getLayoutParams(); 
					params.width = (int) Utils.convertDpToPixel(style.itemSize, activity);
					params.height = (int) Utils.convertDpToPixel(style.itemSize, activity);
					btnItem.setLayoutParams(params);
					
					imgSelected.setLayoutParams(params);
					btnItemClickEvent.setLayoutParams(params);

						
			        // For type "0" the first cell is made INVISIBLE rather than GONE, so it still
			        // takes up its grid slot but is not drawn.
			        if(pollType.equals("0") && position == 0){
			        	root.setVisibility(View.INVISIBLE);
			        }
			        else{
			        	root.setVisibility(View.VISIBLE);
			        }
				}
			}
			
			return root;
		}

		/**
		 * Keeps a single selection: every flag is cleared, then only the clicked position is set,
		 * and the method always returns true.
		 */
		public boolean selectItem(AdapterView<?> avParent, int position) {
			// unselect others
			for(int i=0;i<getCount();i++){
				getItem(i).isSelected = false;
			}
			
			// select the item which selected
			getItem(position).isSelected = true;
			return true;
		}
		
	}
	
	// selects the clicked item and unselects the others
	@Override
	public void onItemClick(AdapterView<?> avParent, View v, int position, long id) {
		// notifyDataSetChanged makes the grid call getView again, so the selection mark moves to
		// the clicked cell.
		adapter.selectItem(avParent, position);
		adapter.notifyDataSetChanged();
	}

	private void sendPoll() {		
		
		List<PollAnswerItem> list = poll.getTempItemList(); 
		
		// Maps the checked button to its child index, which picks the entry in durationSeconds.
		int checkIndex = radioDuration.indexOfChild(rootView.findViewById(radioDuration.getCheckedRadioButtonId()));
		int duration = durationSeconds[checkIndex];

		Date now = Wenote.getNow();
		// The start is formatted before setTime moves now forward, so a 120 second choice gives an
		// end time two minutes after the start in the same yyyyMMddHHmmss format.
		DateFormat d = new SimpleDateFormat("yyyyMMddHHmmss");
		String startDateTime = d.format(now);
		now.setTime(now.getTime() + duration * 1000);
		
		poll.startdatetime = startDateTime;
		poll.enddatetime = d.format(now);
		
		// itemlist is replaced on each send, so options from an earlier attempt are not carried
		// over.
		poll.itemlist = new ArrayList<PollAnswerItem>();
		
		// One answer is allowed per voter unless the type "0" multiple checkbox raises it below.
		poll.allowcnt = 1;
		poll.setTitle(inputQuestion.getText().toString().trim());
		
		// For type "0" a selected item with itemidx n adds options named "1" through n, so itemidx
		// 4 gives "1", "2", "3", "4"; with multiple checked, allowcnt then becomes 4.
		if(poll.polltype.equals("0")){			
			for(int i=0; i<list.size(); i++){
				PollAnswerItem obj = list.get(i);
				if(obj.isSelected){
					for(int j=1;j<=obj.itemidx;j++){
						poll.itemlist.add(new PollAnswerItem(j + ""));
					}
				}
			}
			if(checkMultiple.isChecked()){
				poll.allowcnt = poll.itemlist.size();
			}
		}
		else if(poll.polltype.equals("1")){
			// For type "1" the first temporary item stands for an O/X pair and the second for an
			// agree/disagree pair, so the list must hold at least two items.
			if(list.get(0).isSelected == true){
				poll.itemlist.add(new PollAnswerItem("O"));
				poll.itemlist.add(new PollAnswerItem("X"));
			}
			if(list.get(1).isSelected == true){
				poll.itemlist.add(new PollAnswerItem(Utils.getString(R.string.agree_short_form)));
				poll.itemlist.add(new PollAnswerItem(Utils.getString(R.string.disagree_short_form)));
			}
		}
		Log.d("Poll_debugging","sendPoll 직전");
		// The request runs through a callback; on success the returned pollno is stored on the
		// poll before the event is posted, so subscribers can read it from either place.
		PollClient.sendPoll(poll, new PollClient.Callbacks(){

				@Override
				public void onSuccess(PollClient.BasicResult basicResult) {
					Log.d("Poll_debugging","sendPoll의 결");
			    	PollClient.AddPollResult r = (PollClient.AddPollResult)basicResult;
			    	poll.pollno = r.pollno;
					
					EventBus.getDefault().post(new SendMakePollEvent(poll.pollno));
					// dismissAllowingStateLoss is used because the reply can arrive after the
					// activity has saved its state, where a plain dismiss would throw.
					dismissAllowingStateLoss();
				}

				@Override
				public void onError(String error) {
					Log.d("Poll_debugging","sendPoll error: " + error);
					// Only a non-empty error text is shown, and the dialog stays open so the user
					// can try sending again.
					if (error != null && error.length() > 0)
						Utils.ShowMessage(error);
				}
		});
	}	
}
