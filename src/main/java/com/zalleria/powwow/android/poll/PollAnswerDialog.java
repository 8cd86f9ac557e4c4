/*
 * Shows a full-screen poll answer dialog with a grid of colored circle items to tap, a live
 * countdown to the poll's end time, and a send button that posts the selection. The static show,
 * reload and hide helpers find the single instance by the "AnswerDialog" tag. onCreateDialog reads
 * the Poll from the arguments, fills the grid through the inner adapter, sizes it with
 * updateGridLayout, and starts a one-second Timer whose ticks are posted through handler. The
 * adapter works on poll.itemlist itself, so the selection flags it flips live on the poll's own
 * items. onDismiss stops the timer.
 */
package com.zalleria.powwow.android.poll;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.Wenote;
import com.zalleria.powwow.android.ui.DialogFragmentHelper;
import com.zalleria.powwow.android.util.Utils;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PollAnswerDialog extends DialogFragmentHelper implements AdapterView.OnItemClickListener {

    // Item style per poll type
    final Map<String, PollItemStyle> itemStyles = new HashMap<String, PollItemStyle>() {
        // The double-brace initializer makes an anonymous HashMap subclass, and as a Serializable
        // class it declares its own serialVersionUID.
        private static final long serialVersionUID = 1L;

        {
            put("0", new PollItemStyle(70.f, 6.f, 25.f));
            put("1", new PollItemStyle(70.f, 15.f, 22.f));
        }
    };

    private GridView itemGrid;
    private TextView remainTimeText;
    private Button sendButton;
    private PollAnswerItemsAdapter itemsAdapter;
    private Dialog dialog;
    private FragmentActivity activity = null;
    /**
     * The itemStyles entry for poll.polltype, set once in onCreateDialog before the adapter draws
     * anything.
     */
    private PollItemStyle itemStyle;
    Poll poll;

    /**
     * Built with the fragment, so it posts to the looper of the thread that constructed it; the
     * countdown uses it to move each tick off the Timer's background thread.
     */
    private Handler handler = new Handler();
    private TimerTask timerTask;
    private Timer timer;

    /**
     * Does nothing when a fragment tagged "AnswerDialog" already exists, so repeated calls never
     * stack a second dialog. The poll goes into the arguments so that onCreateDialog can read it
     * back, also when the fragment is recreated.
     */
    public static void show(FragmentActivity activity, Poll poll) {
        DialogFragmentHelper old =
                (DialogFragmentHelper)activity.getSupportFragmentManager().findFragmentByTag("AnswerDialog");
        if (old == null) {
            Bundle args = createArguments("Title", null, 1);
            args.putSerializable("poll", poll);
            show(activity, new PollAnswerDialog(), args, "AnswerDialog");
        }
    }

    /**
     * Re-sizes the grid of the dialog that is showing, if there is one; it neither rebuilds the
     * items nor restarts the countdown.
     */
    public static void reload(FragmentActivity activity) {
        PollAnswerDialog old = (PollAnswerDialog)activity.getSupportFragmentManager().findFragmentByTag("AnswerDialog");
        if (old != null) {
            old.reload();
        }
    }

    /**
     * dismissAllowingStateLoss lets this run even after the activity has saved its state.
     */
    public static void hide(FragmentActivity activity) {
        PollAnswerDialog old = (PollAnswerDialog)activity.getSupportFragmentManager().findFragmentByTag("AnswerDialog");
        if (old != null) {
            old.dismissAllowingStateLoss();
        }
    }

    public void reload() {
        updateGridLayout();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Every step below reads this poll, so the arguments must come from show.
        poll = (Poll)getArguments().getSerializable("poll");

        dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // This must be set before updateGridLayout and getView, which convert dp with it.
        activity = getActivity();

        LayoutInflater inflater = activity.getLayoutInflater();
        View v = inflater.inflate(R.layout.poll_answer, null);
        dialog.setContentView(v);
        // The window gets no background color of its own and covers the whole screen, so only the
        // inflated layout is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        itemStyle = itemStyles.get(poll.polltype);

        TextView txtTitle = (TextView)v.findViewById(R.id.txtTitle);
        // An empty title keeps whatever text the layout gives txtTitle.
        if (!poll.title.isEmpty()) {
            txtTitle.setText(poll.title);
        }
        remainTimeText = (TextView)v.findViewById(R.id.txtRemainTime);

        sendButton = (Button)v.findViewById(R.id.btnSendAnswer);
        itemGrid = (GridView)v.findViewById(R.id.itemList);

        // The adapter gets poll.itemlist itself, not a copy, so its toggles change the isSelected
        // flags of the poll's own items.
        itemsAdapter = new PollAnswerItemsAdapter(activity.getApplicationContext(), poll.itemlist, poll.polltype);
        itemGrid.setAdapter(itemsAdapter);
        itemGrid.setOnItemClickListener(this);

        if (poll.getSelectedItemCount() > 0)
            sendButton.setVisibility(View.VISIBLE);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendAnswer();
            }
        });

        // Grid sizing needs the adapter set and activity known. The countdown starts last, so its
        // first tick, 1 ms later, finds remainTimeText assigned.
        updateGridLayout();
        startCountdown();
        return dialog;
    }

    /**
     * Posted on the default EventBus with the poll number once the server accepts an answer. As a
     * non-static inner class, each event keeps a reference to this dialog.
     */
    public class SendAnswerEvent {
        public String pollNo;

        public SendAnswerEvent(String pollNo) {
            this.pollNo = pollNo;
        }
    }

    /**
     * On success the event is posted before the dialog closes. On error only a non-empty message
     * is shown, so code -131, which PollClient reports as an empty string, leaves the dialog open
     * and shows nothing.
     */
    private void sendAnswer() {

        PollClient.sendAnswer(poll, new PollClient.Callbacks () {
            @Override
            public void onSuccess(PollClient.BasicResult basicResult) {
                EventBus.getDefault().post(new SendAnswerEvent(poll.pollno));
                dismissAllowingStateLoss();
            }

            @Override
            public void onError(String error) {
                if (error != null && error.length() > 0)
                    Utils.ShowMessage(error);
            }
        });
    }

    /**
     * Each cell counts as 88 dp (80 plus 8), plus 3 dp slack. With fewer than 3 items the grid is
     * as wide as the items, so 2 items give 179 dp. Otherwise a screen at least 480 dp wide (six
     * 80 dp cells) allows up to 5 columns: 4 items give 355 dp and 7 items 443 dp. Narrower
     * screens cap the grid at 3 columns, 267 dp.
     */
    private void updateGridLayout() {
        float circleSize = 80.0f + 8.0f;
        float screenTotalWidthInDp;
        int items = poll.itemlist.size();
        ViewGroup.LayoutParams params = itemGrid.getLayoutParams();

        screenTotalWidthInDp = Utils.convertPixelsToDp(activity.getWindowManager().getDefaultDisplay().getWidth(), activity);


        if (items < 3) {
            params.width = (int)Utils.convertDpToPixel(circleSize*items + 3.f, activity);
        } else {
            if (screenTotalWidthInDp / 80.0f >= 6.f) {
                if (items < 5)
                    params.width = (int)Utils.convertDpToPixel(circleSize*items + 3.f, activity);
                else
                    params.width = (int)Utils.convertDpToPixel(circleSize*5.f + 3.f, activity);
            } else
                params.width = (int)Utils.convertDpToPixel(circleSize*3.f + 3.f, activity);
        }
        itemGrid.setLayoutParams(params);
    }

    /**
     * Expects a 14-digit year-to-second string, read in the device's default time zone; when
     * parsing fails the stack trace is printed and null is returned.
     */
    private Date parseDate(String date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date parsedDate = null;
        try {
            parsedDate = dateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return parsedDate;
    }

    /**
     * Positive while the poll is open, and zero or negative once enddatetime has passed relative
     * to Wenote.getNow().
     */
    private long getRemainingMillis() {
        return parseDate(poll.enddatetime).getTime() - Wenote.getNow().getTime();
    }

    /**
     * The Timer first fires after 1 ms and then every 1000 ms on its own thread, and each run
     * posts to handler so the views are touched only on the handler's thread. When the remaining
     * time reaches zero the dialog dismisses itself, and onDismiss cancels the timer.
     */
    private void startCountdown() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        long remainMillis = getRemainingMillis();

                        if (remainMillis <= 0) {
                            onCountdownFinished();
                            dismissDialog();
                        } else {
                            // Under ten seconds the text turns red, and nothing sets the color
                            // back.
                            if (remainMillis < 10000)
                                remainTimeText.setTextColor(Color.RED);
                            remainTimeText.setText(formatRemainingTime(remainMillis));
                        }
                    }
                });
            }
        };
        timer = new Timer();
        timer.schedule(timerTask, 1, 1000);
    }

    /**
     * Milliseconds are cut down to whole seconds. 125400 ms gives 125 s, which fills the
     * minutes-and-seconds string with 2 and 5; 45000 ms gives 45, which goes into the seconds-only
     * string.
     */
    private String formatRemainingTime(long remainTime) {
        int secondsLeft = (int)(remainTime / 1000);
        String formatStr;

        if (secondsLeft > 60) {
            formatStr = Utils.getString(R.string.left_min_and_second);
            formatStr = String.format(formatStr, secondsLeft/60, secondsLeft%60);
        } else {
            formatStr = Utils.getString(R.string.left_second);
            formatStr = String.format(formatStr, secondsLeft%60);
        }

        return formatStr;
    }

    /**
     * Empty hook, called just before the countdown dismisses the dialog.
     */
    private void onCountdownFinished() {
    }

    private void dismissDialog() {
        dismissAllowingStateLoss();
    }

    /**
     * Runs on every kind of dismissal: a sent answer, the end of the countdown, hide, or a user
     * cancel. Cancelling both the timer and the task stops ticks that would otherwise keep posting
     * to a closed dialog.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The parameter shadows the field, so this.dialog is needed here. The field is cleared so
        // that a second dismissal does nothing more.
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
    }

    /**
     * With allowcnt above 1, taps toggle freely until allowcnt items are selected; at that limit
     * only a selected item can be toggled off. With allowcnt 3 and 3 items chosen, tapping an
     * unselected item does nothing. With allowcnt 1 or less, the tapped item replaces any earlier
     * choice.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        if (poll.allowcnt > 1) {
            if (poll.getSelectedItemCount() >= poll.allowcnt) {
                if (itemsAdapter.isChecked(position)) {
                    itemsAdapter.toggleChecked(position);
                }
            }
            else {
                itemsAdapter.toggleChecked(position);
            }
        }
        else
            itemsAdapter.selectItem(adapterView, position);

        // The send button shows only while something is selected; INVISIBLE keeps its space in the
        // layout.
        if (poll.getSelectedItemCount() > 0)
            sendButton.setVisibility(View.VISIBLE);
        else
            sendButton.setVisibility(View.INVISIBLE);

        // getView reads isSelected, so the grid must redraw to show the new check marks.
        itemsAdapter.notifyDataSetChanged();
    }

    public class PollAnswerItemsAdapter extends BaseAdapter {
        /**
         * Maps an item index to a color resource id; the constructor picks it by poll type and
         * sets null for any type other than "0" and "1".
         */
        final Map<Integer, Integer> itemColors;

        private Context context;
        private String pollType;
        private List<PollAnswerItem> items;
        private final LayoutInflater inflater;

        /**
         * Looks up the color resource id by the item's itemidx and resolves it through context.
         */
        private int getItemColor(PollAnswerItem pollItem) {
            return context.getResources().getColor(itemColors.get(pollItem.itemidx));
        }

        public PollAnswerItemsAdapter(Context context, List<PollAnswerItem> items, String pollType) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = items;

            this.pollType = pollType;
            if (this.pollType.equals("0"))
                itemColors = Poll.ITEM_COLORS0;
            else if (this.pollType.equals("1"))
                itemColors = Poll.ITEM_COLORS1;
            else
                itemColors = null;
        }

        /**
         * clear and addItem change the list shared with the poll directly; the grid redraws only
         * after notifyDataSetChanged.
         */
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

        /**
         * A null entry is logged under the "ERROR" tag but still returned; getView skips null
         * items.
         */
        @Override
        public PollAnswerItem getItem(int position) {
            PollAnswerItem obj = items.get(position);
            if (obj == null)
                Log.d("ERROR", position + "obj NULLLLLLLLLLLLLLLLLLLLLLLLLLLLLLL");

            return obj;
        }

        public void toggleChecked(int position) {
            items.get(position).isSelected = !items.get(position).isSelected;
        }

        public void setCheck(int position, boolean value) {
            items.get(position).isSelected = value;
        }

        public boolean isChecked(int position) {
            return items.get(position).isSelected;
        }

        /**
         * The id is the item's itemidx, or -1 for a position past the end.
         */
        @Override
        public long getItemId(int position) {
            if (position >= getCount())
                return -1;
            else
                return items.get(position).itemidx;
        }


        /**
         * Inflates a new view on every call and ignores convertView; a position past the list or a
         * null item yields null.
         */
        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            View itemRoot = null;

            if (index < items.size()) {
                PollAnswerItem item = getItem(index);

                if (item != null) {
                    itemRoot = inflater.inflate(R.layout.poll_answer_item, null);

                    Button itemButton = (Button) itemRoot.findViewById(R.id.btnItem);
                    ImageView checkImg = (ImageView) itemRoot.findViewById(R.id.imgSelected);
                    ShapeDrawable d = new ShapeDrawable(new OvalShape());
                    d.getPaint().setColor(getItemColor(item));
                    itemButton.setBackgroundDrawable(d);
                    itemButton.setPadding(0, 0, 0, 0);
                    itemButton.setGravity(Gravity.CENTER);

                    itemButton.setText(item.itemnm);

                    if (item.isSelected) {
                        checkImg.setVisibility(View.VISIBLE);
                    } else {
                        checkImg.setVisibility(View.GONE);
                    }

                    // All three child views are made non-clickable so a tap reaches the GridView
                    // and onItemClick fires.
                    Button clickEventButton = (Button) itemRoot.findViewById(R.id.btnItemClickEvent);
                    itemButton.setClickable(false);
                    checkImg.setClickable(false);
                    clickEventButton.setClickable(false);

                    itemButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, itemStyle.textSize);

                    // The button's own layout params are resized in place, and that same object is
                    // handed to checkImg, so both views end up circleSizeDp square.
                    ViewGroup.LayoutParams params = itemButton.getLayoutParams();
                    params.width = (int) Utils.convertDpToPixel(itemStyle.circleSizeDp, activity);
                    params.height = (int) Utils.convertDpToPixel(itemStyle.circleSizeDp, activity);
                    checkImg.setLayoutParams(params);
                }
            }
            return itemRoot;
        }

        /**
         * Clears every item's flag before setting the tapped one, which gives single selection; it
         * returns true in every case.
         */
        public boolean selectItem(AdapterView<?> adapterView, int position) {
            for (int i = 0; i < getCount(); i++) {
                getItem(i).isSelected = false;
            }

            getItem(position).isSelected = true;
            return true;
        }
    }
}
