/*
 * Shows a popover of eraser controls anchored to a view and reports the user's choices over the
 * default EventBus as SetEraserMenuSelectEvent. init must run before show, because show builds the
 * popover with the stored activity. show stores the starting thickness and wires the controls 50
 * ms later; the seek bar keeps the thickness field current. Dismissal posts value 0 with the final
 * thickness, and the two clear buttons post 1 and 2 with size 0. The tinting and grayscale helpers
 * do not depend on the popover.
 */
package com.zalleria.powwow.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.app.GlobalApps;
import com.zalleria.powwow.android.pdf.PDFManager;
import com.zalleria.powwow.android.ui.widget.LineThicknessPanelView;
import com.zalleria.powwow.android.ui.widget.PopoverViewGray;
import com.zalleria.powwow.android.util.Utils;

import de.greenrobot.event.EventBus;

public class EraserOptionsPresenter {
	
	/**
	 * Event posted by this class: value 0 carries the chosen thickness in size after dismissal, 1
	 * asks to clear the page and 2 to clear all pages, both with size 0.
	 */
	public class SetEraserMenuSelectEvent
	{
		public int value;
		public int size;
		public SetEraserMenuSelectEvent(int value,int size){
			this.value = value;
			this.size = size;
		}
	}
	
	private SeekBar thicknessSeekBar;
	private LineThicknessPanelView thicknessPanel;
	LayoutInflater inflater;
	private FragmentActivity activity;
	protected PDFManager mDocManager;
	/**
	 * Shared by show, the seek bar listener and the dismiss callback; once the user moves the bar
	 * it stays between 10 and 60.
	 */
	int thickness = 15;
	private PopoverViewGray popover;
	public GlobalApps mApps;
	private FrameLayout parentLayout;
	public EraserOptionsPresenter(FrameLayout parentLayout, PDFManager docManager){
		this.parentLayout = parentLayout;
		this.mDocManager = docManager;
	}
	
	/**
	 * mutate() gives this drawable its own state, so the gray SRC_IN filter does not spread to
	 * other drawables loaded from the same resource. SRC_IN paints every opaque pixel gray and
	 * keeps its alpha. Null input returns null.
	 */
	public  Drawable convertDrawableToGrayScale(Drawable drawable){
		if (drawable == null){
			return null;
		}
		Drawable res = drawable.mutate();
		res.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
		return res;
	}

	/**
	 * Disabled buttons show the icon tinted flat gray; enabled ones show the resource as loaded.
	 */
	public  void setImageButtonEnabled(Context ctxt, boolean isEnabled, ImageButton item, int iconResId) {
	    item.setEnabled(isEnabled);
	    Drawable originalIcon = ctxt.getResources().getDrawable(iconResId);
	    Drawable icon = (isEnabled) ? originalIcon : convertDrawableToGrayScale(originalIcon);
	    item.setImageDrawable(icon);     
	}
	

	/**
	 * Saturation 0 turns the image into shades of gray and keeps its brightness, unlike the flat
	 * gray fill of convertDrawableToGrayScale.
	 */
	public static void setGrayScale(ImageView v) {
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		 
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
		v.setColorFilter(filter);
	}
	
	public static void setGrayScale(ImageButton v) {
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		 
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
		v.setColorFilter(filter);
	}
	
	

	/**
	 * Same mutate-then-SRC_IN tint as convertDrawableToGrayScale, with a color chosen by the
	 * caller; null returns null.
	 */
	public  Drawable convertDrawableToColorScale(Drawable drawable, int color){
		if (drawable == null){
			return null;
		}
		Drawable res = drawable.mutate();
		res.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		return res;
	}
	
	public  void setImageButtonColor(Context ctxt, ImageButton item, int iconResId, int color) {
		item.setImageDrawable(convertDrawableToColorScale(ctxt.getResources().getDrawable(iconResId),color));

	}
	
	public  void setRadioButtonColor(Context ctxt, RadioButton item, int iconResId, int color) {
		item.setBackgroundDrawable(convertDrawableToColorScale(ctxt.getResources().getDrawable(iconResId),color));
	}
	

	/**
	 * A starting thickness T maps to seek bar progress T-10 and a preview of T/2, so 15 gives
	 * progress 5 and preview 7. Values outside 10..60 are clamped by the seek bar, while the field
	 * keeps T until the bar is moved.
	 */
	public void show(View anchor, int thickness) {
		this.thickness = thickness;

		
		// A new popover is built on each call, and isShown and hide then act on it.
		popover = new PopoverViewGray(activity, R.layout.viewer_new_option_eraser);
		popover.setContentSizeForViewInPopover(new Point((int) Utils.convertDpToPixel(260, activity), (int) Utils.convertDpToPixel(220, activity)));
		popover.setDelegate(new PopoverViewGray.PopoverViewGrayDelegate(){
			@Override
			public void popoverViewWillShow(PopoverViewGray view) {}
			@Override
			public void popoverViewDidShow(PopoverViewGray view) {}
			@Override
			public void popoverViewWillDismiss(PopoverViewGray view) {}
			// Dismissal reports value 0 with whatever thickness the seek bar last set, so the
			// listener learns the final size only here.
			@Override
			public void popoverViewDidDismiss(PopoverViewGray view) {
				EventBus.getDefault().post(new SetEraserMenuSelectEvent(0,EraserOptionsPresenter.this.thickness));
			}
			
		});

		// The view lookups and listener wiring run 50 ms later, after
		// showPopoverFromRectInViewGroup below has been called.
		popover.postDelayed(new Runnable(){

			@Override
			public void run() {
				thicknessSeekBar = (SeekBar)popover.findViewById(R.id.sbThickness);
				thicknessPanel = (LineThicknessPanelView)popover.findViewById(R.id.lineThicknessPanelView);
				thicknessPanel.setColor(0xFFFFFFFF);
				thicknessPanel.setUseColorCircle(false);
				thicknessPanel.setUseAlphaPattern(false);
				thicknessSeekBar.setMax(50);
				thicknessSeekBar.setProgress(EraserOptionsPresenter.this.thickness-10);
				thicknessPanel.setThickness(EraserOptionsPresenter.this.thickness/2);
				
				thicknessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Progress p gives thickness p+10 and a preview of half that, so progress
						// 20 gives thickness 30 and preview 15.
						EraserOptionsPresenter.this.thickness = progress+10;
				        thicknessPanel.setThickness(EraserOptionsPresenter.this.thickness/2);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					
				});

				final ImageButton btnClose = (ImageButton) popover.findViewById(R.id.btnClose);
				btnClose.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						hide();
					}
				});
				

				final ImageButton btnClearPage = (ImageButton) popover.findViewById(R.id.btnClearPage);
				btnClearPage.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						// Clear actions send size 0 because no thickness applies; the popover
						// stays open.
						EventBus.getDefault().post(new SetEraserMenuSelectEvent(1,0));
					}
				});
				

				final ImageButton btnClearAllPage = (ImageButton) popover.findViewById(R.id.btnClearAllPage);
				btnClearAllPage.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						EventBus.getDefault().post(new SetEraserMenuSelectEvent(2,0));
					}
				});
			}
			
		}, 50);
		
		popover.showPopoverFromRectInViewGroup(
				parentLayout,
				PopoverViewGray.getFrameForView(anchor),
				PopoverViewGray.PopoverArrowDirectionDown, true);		
	}
	
	public void init(FragmentActivity activity)
	{
		this.activity = activity;
		inflater = activity.getLayoutInflater();
	}

	/**
	 * False before the first show, when no popover exists.
	 */
	public boolean isShown() {
		return popover != null && popover.isShown();
	}
	
	public void destroy()
	{
	}

	public void hide() {
		if (popover != null && popover.isShown()) {
			popover.dissmissPopover(false);
		}
	}
	
}
