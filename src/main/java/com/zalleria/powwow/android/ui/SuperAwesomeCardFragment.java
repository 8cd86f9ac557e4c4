/*
 * Shows a placeholder card: a centered TextView labeled with its one-based position, inside a
 * FrameLayout that fills its parent.
 */
package com.zalleria.powwow.android.ui;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.zalleria.powwow.android.R;

public class SuperAwesomeCardFragment extends SherlockFragment {

    private int position;

    /**
     * Stores the position in the arguments bundle so it survives fragment recreation; onCreate
     * reads it back.
     */
    public static SuperAwesomeCardFragment newInstance(int position) {
        SuperAwesomeCardFragment f = new SuperAwesomeCardFragment();
        Bundle b = new Bundle();
        b.putInt("position", position);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        position = getArguments().getInt("position");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT);
        FrameLayout fl = new FrameLayout(getActivity());
        fl.setLayoutParams(lp);

        // Converts 8 dp into pixels for the current screen, for example 16 px at a display density
        // of 2.0.
        final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources()
                .getDisplayMetrics());

        TextView v = new TextView(getActivity());
        lp.setMargins(margin, margin, margin, margin);
        v.setLayoutParams(lp);
        v.setLayoutParams(lp);
        v.setGravity(Gravity.CENTER);
        v.setBackgroundResource(R.drawable.background_card);
        // Position 0 is labeled "CARD 1".
        v.setText("CARD " + (position + 1));

        fl.addView(v);
        return fl;
    }

}
