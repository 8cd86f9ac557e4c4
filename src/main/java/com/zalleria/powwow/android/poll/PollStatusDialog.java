/*
 * Shows live participation for a running poll in a full-screen dialog fragment. It has a circular
 * bar and a percentage for answered over total users, a count line, and a countdown to the poll's
 * end time. The static show, hide, reload and reloadStatus methods find the instance by the
 * class's simple name used as the tag. reloadStatus swaps in a new Poll, redraws the figures and
 * closes the dialog once answers reach the total. A Timer posts a tick to a Handler every second
 * to update the remaining time or close the dialog, and onDismiss stops the timer and posts an end
 * event carrying the poll number.
 */
package com.zalleria.powwow.android.poll;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.Wenote;
import com.zalleria.powwow.android.ui.DialogFragmentHelper;
import com.zalleria.powwow.android.util.Utils;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 투표 참여 현황 창
 */
public class PollStatusDialog extends DialogFragmentHelper {

	private Dialog dialog;
	Poll poll;
	HoloCircularProgressBar progressBar;
	private GridView itemGrid;
	private TextView answerCountView;
	private TextView remainTimeView;
	private TextView progressText;
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Created on the thread that builds the fragment; timer ticks are posted here so that view
	 * updates run on that thread, not on the Timer's own thread.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Same per-type sizes as the result dialog: type "0" is 40 dp columns with 4 dp spacing, and
	 * type "1" is 120 dp columns with 12 dp spacing.
	 */
	final Map<String, StatusItemStyle> styles = new HashMap<String, StatusItemStyle>() {
		private static final long serialVersionUID = 1L;
	    {
	        put("0", new StatusItemStyle(40.0f, 4.0f, 25.0f));
	        put("1", new StatusItemStyle( 120.0f, 12.0f, 25.0f));
	    }
	};
	
	StatusItemStyle style;

	private FragmentActivity activity = null;

	class StatusItemStyle {
		float columnWidth;
		float spacing;
		float margin;
		float itemSize;
		
		StatusItemStyle(float columnWidth, float spacing, float margin) {
			this.columnWidth = columnWidth;
			this.spacing = spacing;
			this.margin = margin;
			this.itemSize = columnWidth + spacing;
		}
	}
	
	/**
	 * 투표 참여 현황 창을 활성화합니다.
	 * 
	 * @param activity 투표 참여 현황 창을 연 부모 activity
	 * @param poll 투표 참여 현황 창에 표시될 poll
	 */
	public static void show(FragmentActivity activity, Poll poll) {
		FragmentManager fm = activity.getSupportFragmentManager();
		String statusTag = PollStatusDialog.class.getSimpleName();
		DialogFragmentHelper dialog = (DialogFragmentHelper)fm.findFragmentByTag(statusTag);

		// A dialog is created only when none with this tag exists; a later call with another poll
		// does nothing, and new data reaches an open dialog through reloadStatus instead.
		if (dialog == null) {
			Bundle args = createArguments("Title", null, 1);

			args.putSerializable("poll", poll);
			
			dialog = new PollStatusDialog();
			show(activity, dialog, args, statusTag);
		}
	}
	
	/**
	 * 투표 참여 현황 창을 비활성화합니다.
	 * 
	 * @param activity 투표 참여 현황 창을 연 부모 acitivity
	 */
	public static void hide(FragmentActivity activity) {
		FragmentManager fm = activity.getSupportFragmentManager();
		String statusTag = PollStatusDialog.class.getSimpleName();
		PollStatusDialog status = (PollStatusDialog)fm.findFragmentByTag(statusTag);
		if (status != null) {
			status.dismissAllowingStateLoss();
		}
	}
	
	/**
	 * 투표 참여 현황 창을 다시 읽어들입니다.
	 * 
	 * @param activity 투표 참여 현황 창을 연 부모 acitivity
	 */
	public static void reload(FragmentActivity activity) {
		FragmentManager fm = activity.getSupportFragmentManager();
		String statusTag = PollStatusDialog.class.getSimpleName();
		PollStatusDialog status = (PollStatusDialog)fm.findFragmentByTag(statusTag);
		if (status != null) {
			status.reload();
		}
	}

	/**
	 * 투표 참여 현황 창의 상태를 보고 다시 읽어들입니다.
	 * 
	 * @param activity 투표 참여 현황 창을 연 부모 acitivity
	 */
	public static void reloadStatus(FragmentActivity activity, Poll poll) {
		FragmentManager fm = activity.getSupportFragmentManager();
		String statusTag = PollStatusDialog.class.getSimpleName();
		PollStatusDialog status = (PollStatusDialog)fm.findFragmentByTag(statusTag);
		if (status != null) {
			status.reloadStatus(poll);
		}
	}

	/**
	 * 투표 참여 현황 창을 다시 읽어들입니다.
	 */
	public void reload() {
		updateGridLayout();
	}
	
	/**
	 * 투표 참여 현황 창의 상태를 보고 다시 읽어들입니다.
	 * 
	 * @param poll 상태 반영을 위한 poll 객체
	 */
	public void reloadStatus(Poll poll) {
		this.poll = poll;
		
		// The bar and percentage change only when both counts are positive, which also keeps the
		// division away from zero. For example, 3 of 8 gives 0.375 and the text "37%", because the
		// cast truncates.
		if (this.poll.answerusercnt > 0 && this.poll.totalUserCount > 0) {
			float progress = (float)this.poll.answerusercnt/this.poll.totalUserCount;
			progressBar.setProgress(progress);
			progressText.setText(String.format("%d%%", (int)(progress*100)));
		}
		
		String normalStyle = Utils.getString(R.string.participant_statistic);
		answerCountView.setText(
				String.format(normalStyle, 
						this.poll.totalUserCount,
						this.poll.answerusercnt));

		// Closes once answers reach the total; with a total of 0 this holds at once, so such a
		// poll's window closes as soon as its status is first loaded.
		if (this.poll.answerusercnt >= this.poll.totalUserCount) {
			dismissAllowingStateLoss();
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		
		poll = (Poll)args.getSerializable("poll");

		this.dialog = super.onCreateDialog(savedInstanceState);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		activity = getActivity();

		LayoutInflater inflater = activity.getLayoutInflater();
		View rootView = inflater.inflate(R.layout.poll_status, null);
		dialog.setContentView(rootView);
		
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		progressBar = (HoloCircularProgressBar) rootView.findViewById(R.id.progressBar);
		progressBar.setProgressBackgroundColor(Color.TRANSPARENT);
		progressBar.setProgressColor(0xFF9EEEBD);
		// The later 1f overrides 0.3, so the ring starts full until reloadStatus sets a real
		// fraction.
		progressBar.setProgress(0.3f);
		progressBar.setProgress(1f);
		
		ImageButton closeButton = (ImageButton) rootView.findViewById(R.id.btnClose);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		
		answerCountView = (TextView) rootView.findViewById(R.id.txtAnswerdCount);
		remainTimeView = (TextView) rootView.findViewById(R.id.txtRemainTime);
		progressText = (TextView) rootView.findViewById(R.id.txtProgress);
		
		// Status is loaded only after the text views are found, since reloadStatus writes to them;
		// the countdown starts after that.
		reloadStatus(poll);
		startCountdown();
		
		return dialog;
	}
	
	/**
	 * Sets the grid width to n items if fewer than 3, otherwise up to 5 items when at least 5
	 * columns fit the screen's dp width, else 3 items. Each item is columnWidth plus spacing, and
	 * 3 dp is added before converting to pixels. For example, type "0" with 4 items on a 360 dp
	 * screen fits 9 columns and gives 4 × 44 + 3 = 179 dp.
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
		
		params.width = (int)itemSize;

		itemGrid.setLayoutParams(params);
		itemGrid.setColumnWidth((int)Utils.convertDpToPixel(style.columnWidth, activity));

		itemGrid.setVerticalSpacing((int)Utils.convertDpToPixel(style.spacing, activity));
		itemGrid.setHorizontalSpacing((int)Utils.convertDpToPixel(style.spacing, activity));
	}	
	

	/**
	 * Parses the yyyyMMddHHmmss form; on failure it prints the stack trace and returns null.
	 */
	private Date parseDate(String date) {
		DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		Date dateObj = null;
		try {
			dateObj = formatter.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return dateObj;
	}
	
	/**
	 * Called from the handler's runnable; dismissAllowingStateLoss avoids an exception if the
	 * activity has already saved its state.
	 */
	private void dismissDialog() {
		dismissAllowingStateLoss();
	}
	
	private void onCountdownEnd() {
		// do stuff when the countdown is complete
	}

	/**
	 * Milliseconds from Wenote.getNow() to the poll's enddatetime; zero or negative means the end
	 * has passed.
	 */
	private long getRemainingMillis() {
		Date end = parseDate(poll.enddatetime);
		Date now = Wenote.getNow();
		return end.getTime() - now.getTime();
	}
	
	private void startCountdown() {
		// schedule task
		timerTask = new TimerTask() {
			@Override
			public void run() {
				// hand the update over to the handler's thread
				handler.post(new Runnable() {
					long remainMillis;
					@Override
					public void run() {
						remainMillis = getRemainingMillis();
						// At or past the end the dialog closes, which runs onDismiss and cancels
						// this timer.
						if (remainMillis <= 0) {
							onCountdownEnd();
							dismissDialog();
						} else {
							// Below 10 seconds the text turns red and stays red, since nothing
							// resets the color.
							if (remainMillis < 10000) {
								remainTimeView.setTextColor(Color.RED);
							}
							remainTimeView.setText(formatRemainTime(remainMillis));
						}
					}
				});
			}

		};
		timer = new Timer();
		timer.schedule(timerTask, 1, 1000);
	}
	
	/**
	 * Truncates to whole seconds. At 60 seconds or more it uses the minute-and-second string, e.g.
	 * 125000 ms gives 2 and 5; below that it uses the seconds string, e.g. 9500 ms gives 9.
	 */
	private String formatRemainTime(long millis) {
		int secondsTotal = (int)(( millis/1000 ));
		if (secondsTotal >= 60) {
			int minute = secondsTotal/60;
			int second = secondsTotal%60;
			return String.format(Utils.getString(R.string.left_min_and_second), minute, second );
		} else {
			return String.format(Utils.getString(R.string.left_second), secondsTotal%60);
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Runs on every dismissal, whether from the close button, the countdown, full
		// participation or hide. The timer and task are cancelled so no further ticks are posted,
		// and then the end event is sent.
		super.onDismiss(dialog);
		if (this.dialog != null) {
			this.dialog.dismiss();
			this.dialog = null;
		}
		
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		
	    EventBus.getDefault().post(new SendPollEndEvent(poll.pollno));
	}
	
	/**
	 * Posted on the default EventBus from onDismiss, carrying the poll's number as pollNo.
	 */
	public class SendPollEndEvent {
	    public SendPollEndEvent(String pollNo) {
	        this.pollNo = pollNo;
	    }

	    public String pollNo;
	}
}
