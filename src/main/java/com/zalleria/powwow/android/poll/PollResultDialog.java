/*
 * Shows a poll's outcome in a full-screen dialog fragment. It holds a grid with one cell per
 * answer item, and each cell has a colored circle button, an answer count and a progress bar
 * animated to that item's progress value. A summary line gives total, answered and unanswered
 * users. The static show, hide and reload methods find the instance by the class's simple name
 * used as the fragment tag, and show only adds a dialog when none with that tag is found.
 * onCreateDialog reads the poll and authority flag from the arguments, builds the views, picks a
 * style by poll type and then sizes the grid; reload sizes the grid again, redraws the cells and
 * refreshes the summary.
 */
package com.zalleria.powwow.android.poll;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.ui.DialogFragmentHelper;
import com.zalleria.powwow.android.ui.widget.MarqueeTextView;
import com.zalleria.powwow.android.util.StringUtils;
import com.zalleria.powwow.android.util.Utils;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 투표 결과 창
 */
public class PollResultDialog extends DialogFragmentHelper {

	private Dialog dialog;
	private View rootView;
	private PollAnswerItemsAdapter adapter;
	private GridView itemGrid;
	private TextView answerCountView;
	Poll poll;
	
	/**
	 * Styles are keyed by the poll's polltype string. Type "0" uses 40 dp columns with 4 dp
	 * spacing, and type "1" uses 120 dp columns with 12 dp spacing; onCreateDialog picks one with
	 * styles.get.
	 */
	final Map<String, ResultItemStyle> styles = new HashMap<String, ResultItemStyle>() {
		private static final long serialVersionUID = 1L;
	    {
	        put("0", new ResultItemStyle(40.0f, 4.0f, 25.0f));
	        put("1", new ResultItemStyle( 120.0f, 12.0f, 25.0f));
	    }
	};
	
	ResultItemStyle style;
	private FragmentActivity activity = null;
	private boolean authority = false;
	
	/**
	 * Sizes in dp for one grid item; itemSize is the column width plus one spacing, e.g. 40 + 4 =
	 * 44 dp for type "0".
	 */
	class ResultItemStyle {
		float columnWidth;
		float spacing;
		float margin;
		float itemSize;
		
		ResultItemStyle(float columnWidth, float spacing, float margin) {
			this.columnWidth = columnWidth;
			this.spacing = spacing;
			this.margin = margin;
			this.itemSize = columnWidth + spacing;
		}
	}
	
	/**
	 * 투표 결과 창을 활성화합니다.
	 * 
	 * @param activity 투표 결과 창을 연 부모 activity
	 * @param poll 투표 결과 창에 표시될 poll
	 */
	public static void show(FragmentActivity activity, Poll poll, boolean isAuthrity) {
		FragmentManager fm = activity.getSupportFragmentManager();
		String resultTag = PollResultDialog.class.getSimpleName();
		DialogFragmentHelper dialog = (DialogFragmentHelper)fm.findFragmentByTag(resultTag);

		// A new dialog is built only when no fragment with this tag exists; otherwise the call
		// does nothing, and the poll passed in is not handed to the dialog already shown.
		if (dialog == null) {
			Bundle args = createArguments("Title", null, 1);

			// The keys "poll" and "isAuthrity" are read back by onCreateDialog, so the spelling
			// must match in both places.
			args.putSerializable("poll", poll);
			args.putBoolean("isAuthrity", isAuthrity);
			
			dialog = new PollResultDialog();
			show(activity, dialog, args, resultTag);
		}
	}
	
	/**
	 * 투표 결과 창을 비활성화합니다.
	 * 
	 * @param activity 투표 결과 창을 연 부모 acitivity
	 */
	public static void hide(FragmentActivity activity) {
		FragmentManager fm = activity.getSupportFragmentManager();
		String resultTag = PollResultDialog.class.getSimpleName();
		PollResultDialog result = (PollResultDialog)fm.findFragmentByTag(resultTag);
		if (result != null) {
			// dismissAllowingStateLoss lets the dismissal go through even after the activity has
			// saved its state, where plain dismiss would throw.
			result.dismissAllowingStateLoss();
		}
	}
	
	/**
	 * 투표 결과 창을 다시 읽어들입니다.
	 * 
	 * @param activity 투표 결과 창을 연 부모 acitivity
	 */
	public static void reload(FragmentActivity activity) {
		FragmentManager fm = activity.getSupportFragmentManager();
		String resultTag = PollResultDialog.class.getSimpleName();
		PollResultDialog result = (PollResultDialog)fm.findFragmentByTag(resultTag);
		if (result != null) {
			result.reload();
		}
	}
	
	/**
	 * 투표 결과 창을 다시 읽어들입니다.
	 */
	public void reload() {
		// The grid is sized first, then the adapter redraws its cells and the summary line is
		// rebuilt from the poll.
		updateGridLayout();
		adapter.notifyDataSetChanged();
		reloadStatus();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		
		// Both values must be read before any view setup, since the button visibility, the style
		// lookup and the adapter all depend on them.
		authority = args.getBoolean("isAuthrity");
		poll = (Poll)args.getSerializable("poll");
		
		this.dialog = super.onCreateDialog(savedInstanceState);

		// The title feature must be requested before content is set on the window, which is why
		// this comes ahead of setContentView.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		activity = getActivity();

		LayoutInflater inflater = activity.getLayoutInflater();
		rootView = inflater.inflate(R.layout.poll_result, null);
		dialog.setContentView(rootView);
		
		// A transparent background, full-screen size and no dimming let the inflated layout supply
		// all the visible chrome over the activity.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		Button btnClose = (Button) rootView.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		
		Button btnSendResult = (Button) rootView.findViewById(R.id.btnSendResult);
		btnSendResult.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EventBus.getDefault().post(new SendPollResultEvent(poll.pollno));
			}
		});

		// The send-result button is kept only for callers that passed authority true; for others
		// it is removed from layout, not just hidden.
		if (!authority) {
			btnSendResult.setVisibility(View.GONE);
		}
		
		// The style must be set before updateGridLayout runs, since that method reads
		// style.columnWidth, style.itemSize and style.spacing.
		style = styles.get(poll.polltype);
		
		itemGrid = (GridView) rootView.findViewById(R.id.itemList);
		// The adapter keeps poll.itemlist itself rather than a copy, so its clear, addItem and
		// selection methods change the poll's own list.
		adapter = new PollAnswerItemsAdapter(activity.getApplicationContext(), poll.itemlist, poll.polltype, style);
		itemGrid.setAdapter(adapter);
		
		answerCountView = (TextView) rootView.findViewById(R.id.txtAnswerdCount);
		TextView voteTitle = (MarqueeTextView) rootView.findViewById(R.id.txtPollStartTime);
		// Without a title, the heading is built from startdatetime parsed as yyyyMMddHHmmss and
		// shown as HH:mm, e.g. hour 09 and minute 30 give "09:30", followed by the result_of_poll
		// string. If parsing fails, the heading keeps its layout text.
		if (StringUtils.isEmpty(poll.title)) {
			DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");

			try {
				Date startTime = formatter.parse(poll.startdatetime);
				DateFormat formatterTime = new SimpleDateFormat("HH:mm");
				String title = formatterTime.format(startTime) + dialog.getContext().getString(R.string.result_of_poll);
				voteTitle.setText(title);
			} catch (ParseException e) {
				e.printStackTrace();
			}			
		}
		else {
			voteTitle.setText(poll.title);
		}

		// Both calls write to views found above, so they run last, just before the dialog is
		// returned.
		updateGridLayout();
		reloadStatus();
		
		return dialog;
	}
	
	/**
	 * Fills the result_statistic format with three numbers in order: total users, answered users
	 * and their difference. For example, 10 total and 7 answered give 10, 7, 3.
	 */
	public void reloadStatus() {
		poll.setProgress();
		
		String normalStyle = Utils.getString(R.string.result_statistic);
		answerCountView.setText(
				String.format(normalStyle, 
						poll.totalUserCount,
						poll.answerusercnt,
						poll.totalUserCount - poll.answerusercnt));
	}
	
	/**
	 * Display.getWidth gives the screen width in pixels. The grid's layout width and its column
	 * width are both set to that width minus 100 px, so one column is as wide as the grid; for
	 * example, a 1080 px screen gives 980 px for both. Vertical and horizontal spacing come from
	 * the style, converted from dp to pixels.
	 */
	private void updateGridLayout() {
		int n = poll.itemlist.size();
		
		ViewGroup.LayoutParams params = itemGrid.getLayoutParams();
		Display display = activity.getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();
		
		float widthDp = Utils.convertPixelsToDp(width, activity);
		float columnCount = widthDp/style.columnWidth;

		float itemSize = 0;

		if (n < 3) {
			itemSize = Utils.convertDpToPixel(n * style.itemSize + 3, activity);
		} else if (columnCount >= 5.0f) {
			if (n < 5) {
				itemSize = Utils.convertDpToPixel(n * style.itemSize + 3, activity);
			} else {
				itemSize = Utils.convertDpToPixel((5 * style.itemSize) + 3, activity);
			}
		} else {
			itemSize = Utils.convertDpToPixel((3 * style.itemSize) + 3, activity);
		}
		
		float colWidth = Utils.convertDpToPixel(style.itemSize, activity);
		params.width = width -100;
		
		itemGrid.setLayoutParams(params);
		itemGrid.setColumnWidth(width -100);

		itemGrid.setVerticalSpacing((int)Utils.convertDpToPixel(style.spacing, activity));
		itemGrid.setHorizontalSpacing((int)Utils.convertDpToPixel(style.spacing, activity));
	}

	/**
	 * getView inflates a fresh poll_result_item for every call instead of reusing convertView, so
	 * each call also starts a new progress animation for that cell. Circle colors come from
	 * Poll.ITEM_COLORS0 or ITEM_COLORS1 according to the poll type and are looked up by each
	 * item's itemidx.
	 */
	public class PollAnswerItemsAdapter extends BaseAdapter {
	    final Map<Integer, Integer> defaultColors = new HashMap<Integer, Integer>() {
			private static final long serialVersionUID = 1L;

	        {
	            put(1, R.color.poll_item2);
	            put(2, R.color.poll_item3);
	        }
	    };
	    
	    final Map<Integer, Integer> colors;
	    
		private Context context;
	    private final LayoutInflater inflater;
	    private List<PollAnswerItem> items;
	    private String pollType;
	    
		public PollAnswerItemsAdapter(Context context, List<PollAnswerItem> items, String pollType, ResultItemStyle style) {
			this.context = context;
			
			this.inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			
			this.items = items;
			this.pollType = pollType;
			
			if (this.pollType.equals("0"))
				colors = Poll.ITEM_COLORS0; 
			else if (this.pollType.equals("1"))
				colors = Poll.ITEM_COLORS1;
			else
				colors = null;

			// Also writes the style to the enclosing dialog, the same value onCreateDialog has
			// just assigned.
			PollResultDialog.this.style = style;
		}
		
		private int getItemColor(PollAnswerItem item) {
			// colors maps itemidx to a color resource id, which getColor turns into the ARGB value
			// painted on the circle.
			return context.getResources().getColor(colors.get(item.itemidx));
		}
	    
		public void clear() {
			items.clear();
		}
		
		public void addItem(PollAnswerItem item) {
			items.add(item);
		}
		
		@Override
		public int getCount() {
			return items.size();
		}
		
		@Override
		public PollAnswerItem getItem(int position) {
			PollAnswerItem obj = items.get(position);
			if (obj == null) {
				Log.d("ERROR", position + "obj NULLLLLLLLLLLLLLLLLLLLLLLLLLLLLL");
			}
			return obj;
		}
		
		public void toggleChecked(int pos) {
			items.get(pos).isSelected = !items.get(pos).isSelected;
		}
		
		public void setCheck(int pos, boolean bChk) {
			items.get(pos).isSelected = bChk;
		}
			
		public boolean isChecked(int pos) {
				return items.get(pos).isSelected;
		}
			
		@Override
		public long getItemId(int position) {
			// Positions past the end give -1; otherwise the id is the item's itemidx, not its
			// position.
			return (position >= getCount()) ? -1 : items.get(position).itemidx;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = null;
			
			// No view is returned for positions past the list, and null is also returned when the
			// stored item is null.
			if (position >= items.size()) {
				return null;
			}
			
			PollAnswerItem item = getItem(position);
			if (item != null) {
				view = inflater.inflate(R.layout.poll_result_item, null);
				Button btnItem = (Button) view.findViewById(R.id.btnItem);
				
				ShapeDrawable circleDrawable = new ShapeDrawable(new OvalShape());
				circleDrawable.getPaint().setColor(getItemColor(item));
				btnItem.setBackgroundDrawable(circleDrawable);
				btnItem.setGravity(Gravity.CENTER);
				btnItem.setText(item.itemnm);
				btnItem.setPadding(0, 0, 0, 0);
				
				TextView txtParticipants = (TextView) view.findViewById(R.id.txtAnswerUserCount);
				txtParticipants.setText(String.format(Utils.getString(R.string.number_of_people), item.answercnt));
				
				ProgressBar gauge = (ProgressBar) view.findViewById(R.id.progressBar);
				gauge.setMax(100);
				
				// The bar uses a 0 to 100 scale and animates over 500 ms toward item.progress.
				animate(gauge, null, item.progress, 500);
			}
			
			return view;
		}
		
		/**
		 * Builds an ObjectAnimator on the bar's "progress" property ending at targetValue, with an
		 * end listener that sets targetValue once more so the bar lands on that exact value. An
		 * update listener copies each animated value to the bar, and the caller's listener is
		 * added only when it is not null.
		 */
		public void animate(final ProgressBar barView,final Animator.AnimatorListener animatorListener,final int targetValue, final int duration) {
			animator = ObjectAnimator.ofInt(barView, "progress", targetValue);
			animator.setDuration(duration);
			
			animator.addListener(new Animator.AnimatorListener() {
		        @Override
		        public void onAnimationCancel(final Animator animation) {
		        }

		        @Override
		        public void onAnimationEnd(final Animator animation) {
		            barView.setProgress(targetValue);
		        }

		        @Override
		        public void onAnimationRepeat(final Animator animation) {
		        }

		        @Override
		        public void onAnimationStart(final Animator animation) {
		        }
		    });
			
			if (animatorListener != null) {
				animator.addListener(animatorListener);
			}
			animator.reverse();
			
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
		        public void onAnimationUpdate(final ValueAnimator animation) {
		        	barView.setProgress((Integer)animation.getAnimatedValue());
		        }
		    });
			
			animator.start();
		}

		/**
		 * Each animate call overwrites this with the animator it has just created.
		 */
		private ObjectAnimator animator;

		
		
		/**
		 * Clears isSelected on every item and then sets it on the given position, so exactly one
		 * item is selected afterwards; the method returns true.
		 */
		public boolean selectItem(AdapterView<?> adapter, int position) {

			for (int i = 0; i < getCount(); i++)
				getItem(i).isSelected = false;
			getItem(position).isSelected = true;
			
			return true;
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
	
	/**
	 * Posted on the default EventBus when the send-result button is tapped; subscribers receive
	 * the poll number as pollNo.
	 */
	public class SendPollResultEvent {
	    public SendPollResultEvent(String pollNo) {
	        this.pollNo = pollNo;
	    }

	    public String pollNo;
	}
}
