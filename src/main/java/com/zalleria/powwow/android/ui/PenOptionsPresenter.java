/*
 * Shows a popover where the user picks a pen color and thickness, and posts the final choice on
 * the default EventBus when the popover closes. show stores the incoming color and size, builds
 * the popover, and wires its radio group, color picker, thickness panel and seek bar 50 ms later.
 * From then on the listeners update penColor and penSize in place, and dismissal posts a
 * SetPenMenuSelectEvent carrying those two fields. init must supply the activity before show,
 * because the popover and its dp-to-pixel sizing use it. The class also has helpers that tint or
 * gray out image buttons, and several event classes for audio options.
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
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.app.GlobalApps;
import com.zalleria.powwow.android.pdf.PDFManager;
import com.zalleria.powwow.android.ui.widget.ColorPickerView;
import com.zalleria.powwow.android.ui.widget.LineThicknessPanelView;
import com.zalleria.powwow.android.ui.widget.PopoverViewGray;
import com.zalleria.powwow.android.util.Utils;

import de.greenrobot.event.EventBus;

public class PenOptionsPresenter
{
	/**
	 * The six preset radio colors in radio order; applyColor matches these exact ARGB values to
	 * select a radio.
	 */
	private static final int[] presetColors = new int[]{0xffff0000, 0xffe45d03, 0xffffdc00, 0xff65b500, 0xff0e6fd3, 0xff670acf};

	/**
	 * Posted on dismissal with value 0 and the popover's current color and size.
	 */
	public class SetPenMenuSelectEvent {
		public int value;
		public int penColor;
		public int penSize;

		public SetPenMenuSelectEvent(int value, int penColor, int penSize){
			this.value = value;
			this.penColor = penColor;
			this.penSize = penSize;
		}
	}
	
	protected PDFManager mDocManager;
	private FragmentActivity activity;

	public GlobalApps mApps;
	
	private PopoverViewGray popover;
	private RadioGroup colorOptions;
	private ColorPickerView colorPicker;
	private LineThicknessPanelView thicknessPanel;
	private SeekBar thicknessSeekBar;

	LayoutInflater layoutInflater;

	/**
	 * Fully opaque ARGB; show overwrites penColor and penSize before any listener reads them.
	 */
	int defaultColor = 0xFF00FF00;
	int penSize = 3;
	int penColor = defaultColor;

	private FrameLayout container;

	public PenOptionsPresenter(FrameLayout container, PDFManager pdfManager){
		this.container = container;
		this.mDocManager = pdfManager;
	}

	/**
	 * mutate keeps the gray filter from spreading to other users of the same drawable resource; a
	 * null drawable returns null.
	 */
	public Drawable convertDrawableToGrayScale(Drawable drawable) {
		if (drawable == null) {
			return null;
		}

		Drawable res = drawable.mutate();
		res.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
		return res;
	}

	public void setImageButtonEnabled(Context ctx, boolean enabled, ImageButton item, int iconResId) {
		item.setEnabled(enabled);
		Drawable originalIcon = ctx.getResources().getDrawable(iconResId);
		Drawable icon = enabled ? originalIcon : convertDrawableToGrayScale(originalIcon);

		item.setImageDrawable(icon);
	}

	/**
	 * Saturation 0 turns the image to gray while keeping its brightness, unlike the flat SRC_IN
	 * fill used by convertDrawableToGrayScale.
	 */
	public static void setGrayScale(ImageView imageView) {
		ColorMatrix ma = new ColorMatrix();
		ma.setSaturation(0f);
		ColorMatrixColorFilter maf = new ColorMatrixColorFilter(ma);
		imageView.setColorFilter(maf);
	}

	public static void setGrayScale(ImageButton imageButton) {
		ColorMatrix ma = new ColorMatrix();
		ma.setSaturation(0f);
		ColorMatrixColorFilter maf = new ColorMatrixColorFilter(ma);
		imageButton.setColorFilter(maf);
	}

	/**
	 * SRC_IN keeps the drawable's shape (its alpha) and fills it with the given color.
	 */
	public Drawable convertDrawableToColorScale(Drawable drawable, int color) {
		if (drawable == null) {
			return null;
		}

		Drawable res = drawable.mutate();
		res.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		return res;
	}

	public void setImageButtonColor(Context ctx, ImageButton item, int iconResId, int color) {
		Drawable originalIcon = ctx.getResources().getDrawable(iconResId);
		Drawable icon = convertDrawableToColorScale(originalIcon, color);

		item.setImageDrawable(icon);
	}

	public void setRadioButtonColor(Context ctx, RadioButton item, int iconResId, int color) {		
		Drawable originalIcon = ctx.getResources().getDrawable(iconResId);
		Drawable icon = convertDrawableToColorScale(originalIcon, color);

		item.setBackgroundDrawable(icon);
	}

	/**
	 * Each case strips the alpha from the preset. Example: rbColor03 gives 0x00ffdc00, and with a
	 * picker color of alpha 0x80 the result is 0x80ffdc00. An unknown id falls back to the first
	 * preset's RGB.
	 */
	private void onColorRadioChecked(int checkedId) {
		int newColor = presetColors[0] & 0x00FFFFFF;
		switch(checkedId)
		{
		case R.id.rbColor01:	newColor = presetColors[0] & 0x00FFFFFF; break;
		case R.id.rbColor02:	newColor = presetColors[1] & 0x00FFFFFF; break;
		case R.id.rbColor03:	newColor = presetColors[2] & 0x00FFFFFF; break;
		case R.id.rbColor04:	newColor = presetColors[3] & 0x00FFFFFF; break;
		case R.id.rbColor05:	newColor = presetColors[4] & 0x00FFFFFF; break;
		case R.id.rbColor06:	newColor = presetColors[5] & 0x00FFFFFF; break;
		default:	break;
		}
		// keep the picker's alpha, take the preset's RGB
		this.penColor = (colorPicker.getColor() & 0xFF000000) | newColor;
		// applyColor matches only exact preset values, so a radio is re-checked only when the
		// picker's alpha is 0xff.
		applyColor(this.penColor, true);
	}

	public void show(View anchorView, int color, int size){
		penColor = color;
		penSize = size;

		// A new popover is built on every show, and the fields below point at its views only after
		// the delayed runnable runs.
		popover = new PopoverViewGray(activity, R.layout.viewer_new_option_pen);
		popover.setContentSizeForViewInPopover(new Point((int) Utils.convertDpToPixel(260f, activity), (int) Utils.convertDpToPixel(380f, activity)));
		popover.setDelegate(new PopoverViewGray.PopoverViewGrayDelegate() {
			@Override
			public void popoverViewWillShow(PopoverViewGray view) {
			}
			@Override
			public void popoverViewDidShow(PopoverViewGray view) {
			}
			@Override
			public void popoverViewWillDismiss(PopoverViewGray view) {
			}
			@Override
			public void popoverViewDidDismiss(PopoverViewGray view) {
				// Reports whatever the listeners last left in penColor and penSize, even when the
				// user changed nothing.
				EventBus.getDefault().post(new SetPenMenuSelectEvent(0, penColor, penSize));
			}
		});
		// Views are looked up 50 ms after the popover is shown; colorPicker and colorOptions stay
		// unset until then, and applyColor depends on both.
		popover.postDelayed(new Runnable(){
			@Override
			public void run()
			{
				colorOptions = (RadioGroup) popover.findViewById(R.id.rgColorOptions);
				thicknessSeekBar = (SeekBar) popover.findViewById(R.id.sbThickness);
				colorOptions.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
						onColorRadioChecked(checkedId);
					}
				});
				colorPicker = (ColorPickerView) popover.findViewById(R.id.color_picker_view);
				thicknessPanel = (LineThicknessPanelView) popover.findViewById(R.id.lineThicknessPanelView);
				colorPicker.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
					@Override
					public void onColorChanged(int color) {
						penColor = color;
						thicknessPanel.setColor(colorPicker.getColor());
					}
				});
				
				// Progress 0 to 29 maps to sizes 1 to 30 through the plus-one below; a size of 3
				// starts the bar at 2.
				thicknessSeekBar.setMax(29);
				thicknessSeekBar.setProgress(penSize - 1);
				thicknessPanel.setThickness(penSize);
				thicknessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {	}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {	}

					@Override
					public void onProgressChanged(SeekBar seekBar, int val, boolean ext) {
						penSize = val + 1;
						thicknessPanel.setThickness(penSize);
					}
				});

				// Pushes the incoming color into the picker and checks a radio if it equals a
				// preset.
				applyColor(penColor, true);
				
				ImageButton buttonClose = (ImageButton) popover.findViewById(R.id.btnClose);
				buttonClose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hide();
					}
				});
			}
		}, 50);
		popover.showPopoverFromRectInViewGroup(container, PopoverViewGray.getFrameForView(anchorView), PopoverViewGray.PopoverArrowDirectionDown, true);
	}

	/**
	 * Needs colorPicker and colorOptions from the delayed setup in show. A color that matches no
	 * preset leaves the radio selection as it was.
	 */
	void applyColor(int color, boolean setColorPicker)
	{
		colorPicker.setColor(color, setColorPicker);
		switch(color)
		{
		case 0xffff0000:	colorOptions.check(R.id.rbColor01); break;
		case 0xffe45d03:	colorOptions.check(R.id.rbColor02); break;
		case 0xffffdc00:	colorOptions.check(R.id.rbColor03); break;
		case 0xff65b500:	colorOptions.check(R.id.rbColor04); break;
		case 0xff0e6fd3:	colorOptions.check(R.id.rbColor05); break;
		case 0xff670acf:	colorOptions.check(R.id.rbColor06); break;
		default:	break;
		}
	}
	
	public void init(FragmentActivity activity){
		this.activity = activity;
		layoutInflater = this.activity.getLayoutInflater();
	}

	public boolean isShown(){
		// Safe to call before any show, since it checks popover for null first.
		return popover != null && popover.isShown();
	}

	public void destroy() {}

	public void hide(){
		// Does nothing when no popover has been built or it is already hidden.
		if(popover != null && popover.isShown()) {
			popover.dissmissPopover(false);
		}	
	}

	/**
	 * Carries a boolean audio option; none of these event classes is posted in this file.
	 */
	public class UseVoiceOptionChangedEvent {
		public boolean useVoice;
		public UseVoiceOptionChangedEvent(boolean useVoice) {
			this.useVoice = useVoice;
		}
	}

	public class AvAttendeeMicOptionChangedEvent
	{
		public boolean avAttendeeMic;
		public AvAttendeeMicOptionChangedEvent(boolean avAttendeeMic) {
			this.avAttendeeMic = avAttendeeMic;
		}
	}

	public class SpeakerOnOffOptionChangedEvent
	{
		public boolean isOn;
		public SpeakerOnOffOptionChangedEvent(boolean isOn) {
			this.isOn = isOn;
		}
	}

	public class UseNoiseCancellingChangedEvent
	{
		public boolean useOption;
		public UseNoiseCancellingChangedEvent(boolean useOption) {
			this.useOption = useOption;
		}
	}

}
