/*
 * Shows a gray popover where the user picks one of three pointer shapes and one of six palette
 * colors, and reports the choice through the default EventBus when the popover closes. init must
 * run before show, because show and the tinting helpers use the stored activity for the popover,
 * dp conversion and resources. show seeds pointerType, pointerColor and colorIndex, then after a
 * short delay finds the radio buttons, checks the matching ones and attaches listeners that update
 * those same three fields. On dismissal the delegate posts a SetPointerMenuSelectEvent built from
 * the fields, so callers receive the last selection.
 */
package com.zalleria.powwow.android.ui;

import android.content.Context;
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

import com.zalleria.powwow.android.R;
import com.zalleria.powwow.android.app.GlobalApps;
import com.zalleria.powwow.android.pdf.PDFManager;
import com.zalleria.powwow.android.ui.widget.PopoverViewGray;
import com.zalleria.powwow.android.util.Utils;

import de.greenrobot.event.EventBus;

public class PointerOptionsPresenter {

    private PopoverViewGray popover;
    public GlobalApps mApps;
	private FragmentActivity activity; 
	LayoutInflater inflater = null;
	protected PDFManager mDocManager;
	
	/**
	 * Returns the mutated drawable tinted with a fixed opaque gray. SRC_IN keeps the icon's alpha
	 * shape and replaces its colors. Mutating first keeps the tint off other drawables loaded from
	 * the same resource. A null drawable gives null.
	 */
	public Drawable convertDrawableToGrayScale(Drawable drawable) {
		Drawable res = null;
		if (drawable == null) {
			return null;
		}
		res = drawable.mutate();
		res.setColorFilter(0xFF888888, PorterDuff.Mode.SRC_IN);
		return res;
	}

	/**
	 * Enabled buttons get the untouched resource icon and disabled ones get the gray-tinted copy,
	 * so the disabled state is visible as well as functional.
	 */
	public void setImageButtonEnabled(Context ctx, boolean isEnabled, ImageButton item, int iconResId) {
		item.setEnabled(isEnabled);
		Drawable originalIcon = ctx.getResources().getDrawable(iconResId);
		Drawable icon = (isEnabled) ? originalIcon : convertDrawableToGrayScale(originalIcon);
		item.setImageDrawable(icon);
	}
		

	/**
	 * Zero saturation turns each color into a gray level that keeps its brightness, unlike the
	 * flat single-color tint of convertDrawableToGrayScale.
	 */
	public static void setGrayScale(ImageView imgView) {
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
		imgView.setColorFilter(cf);
    }

	public static void setGrayScale(ImageButton imgBtn) {
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
		imgBtn.setColorFilter(cf);
    }

	/**
	 * Works like convertDrawableToGrayScale but uses a caller-chosen ARGB color. A null drawable
	 * returns null.
	 */
	public Drawable convertDrawableToColorScale(Drawable drawable, int color) {
		Drawable res = null;
		if (drawable == null) {
			return null;
		}
		res = drawable.mutate();
		res.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		return res;
	}

	public void setImageButtonColor(Context ctx, ImageButton item, int iconResId, int color) {
		Drawable originalIcon = ctx.getResources().getDrawable(iconResId);
		Drawable colorIcon = convertDrawableToColorScale(originalIcon, color);
		item.setImageDrawable(colorIcon);
	}
	
	/**
	 * selectColor uses this to paint each pointer option's background in the current pointer
	 * color.
	 */
	public void setRadioButtonColor(Context ctx, RadioButton item, int iconResId, int color) {
		Drawable originalIcon = ctx.getResources().getDrawable(iconResId);
		Drawable colorIcon = convertDrawableToColorScale(originalIcon, color);
		item.setBackgroundDrawable(colorIcon);
	}
	
    

    /**
     * Only stores the container and the document manager; init(activity) must still be called
     * before show.
     */
    public PointerOptionsPresenter(FrameLayout container, PDFManager docManager) {
        this.container = container;
		this.mDocManager = docManager;
    }
	
	
	/**
	 * The view group the popover is shown inside.
	 */
	private FrameLayout container;

    private RadioGroup colorGroup, pointerGroup;

    private RadioButton pointer01Button, pointer02Button, pointer03Button;
    private int pointerType;
    private RadioButton color01Button;
    private RadioButton color02Button;
    private RadioButton color03Button;
    private RadioButton color04Button;
    private RadioButton color05Button;
    private RadioButton color06Button;
    private int pointerColor;
    private int colorIndex;
    /**
     * Six opaque ARGB colors. colorIndex is an index into this array, and rbColor01 to rbColor06
     * map to it in order.
     */
    private final int[] colorPalette = new int[] { 0xffff0000, 0xffe45d03, 0xffffdc00, 0xff65b500, 0xff0e6fd3, 0xff670acf };
    /**
     * Maps a color radio button id to its palette index, stores both the color and the index, then
     * re-tints the three pointer buttons. Any unlisted id, including -1 for no selection, falls to
     * index 0. For example, rbColor04 gives index 3, so pointerColor becomes colorPalette[3] and
     * all pointer icons take that tint.
     */
    private void selectColor(int buttonId) {
		int colorIdx = 0;
        switch (buttonId) {
            case R.id.rbColor02: colorIdx = 1; break;
            case R.id.rbColor03: colorIdx = 2; break;
            case R.id.rbColor04: colorIdx = 3; break;
            case R.id.rbColor05: colorIdx = 4; break;
            case R.id.rbColor06: colorIdx = 5; break;
			default: 					colorIdx = 0; break;
        }
        pointerColor = colorPalette[colorIdx];
		colorIndex = colorIdx;

		setRadioButtonColor(activity, pointer01Button, R.drawable.ic_action_qbar_pointer_01, pointerColor);
		setRadioButtonColor(activity, pointer02Button, R.drawable.ic_action_qbar_pointer_02, pointerColor);
		setRadioButtonColor(activity, pointer03Button, R.drawable.ic_action_qbar_pointer_03, pointerColor);
    }

    /**
     * Maps rbPointer02 to 1, rbPointer03 to 2 and any other id to 0. These are the same values
     * show switches on to check a pointer button.
     */
    private void selectPointer(int buttonId) {
		int type = 0;

        switch (buttonId) {
            case R.id.rbPointer02:
                type = 1;
                break;
            case R.id.rbPointer03:
                type = 2;
                break;
			default:
				type = 0;
				break;
           
        }
        pointerType = type;
    }
    
    /**
     * type and colorIdx choose which radio buttons start checked. color only lasts until the
     * delayed setup calls selectColor, which replaces it with the palette entry for the checked
     * color button.
     */
    public void show(final View button,int type, int color, int colorIdx) {
        pointerType = type;
        pointerColor = color;
		colorIndex = colorIdx;
        popover = new PopoverViewGray(activity, R.layout.viewer_new_option_pointers);
        popover.setContentSizeForViewInPopover(new Point((int)Utils.convertDpToPixel(260, activity),
        		(int)Utils.convertDpToPixel(160, activity)));
        popover.setDelegate(new PopoverViewGray.PopoverViewGrayDelegate() {

			@Override
			public void popoverViewWillShow(PopoverViewGray popoverView) {
				
			}

			@Override
			public void popoverViewDidShow(PopoverViewGray popoverView) {
				
			}

			@Override
			public void popoverViewWillDismiss(PopoverViewGray popoverView) {
				
			}

			@Override
			public void popoverViewDidDismiss(PopoverViewGray pv) {
				// Runs on each dismissal, whether it comes from the close button or another path,
				// and carries whatever the three fields hold at that moment.
				EventBus.getDefault().post(new SetPointerMenuSelectEvent(pointerType, pointerColor, colorIndex));	
			}
			
		});
        // the popover content is only available once the popover has been laid out
        popover.postDelayed(new Runnable() {

            @Override
            public void run() {
                colorGroup = (RadioGroup) popover.findViewById(R.id.rgColorOptions);
                pointerGroup = (RadioGroup) popover.findViewById(R.id.rgPointerOptions);
                pointer01Button = (RadioButton) popover.findViewById(R.id.rbPointer01);
                pointer02Button = (RadioButton) popover.findViewById(R.id.rbPointer02);
                pointer03Button = (RadioButton) popover.findViewById(R.id.rbPointer03);
                color01Button = (RadioButton) popover.findViewById(R.id.rbColor01);
                color02Button = (RadioButton) popover.findViewById(R.id.rbColor02);
                color03Button = (RadioButton) popover.findViewById(R.id.rbColor03);
                color04Button = (RadioButton) popover.findViewById(R.id.rbColor04);
                color05Button = (RadioButton) popover.findViewById(R.id.rbColor05);
                color06Button = (RadioButton) popover.findViewById(R.id.rbColor06);

                // A pointerType outside 0..2 leaves no pointer button checked.
                switch (pointerType) {
                    case 0:
                        pointer01Button.setChecked(true);
                        break;
                    case 1:
                        pointer02Button.setChecked(true);
                        break;
                    case 2:
                        pointer03Button.setChecked(true);
                        break;
                }
                switch (colorIndex) {
                    case 0: color01Button.setChecked(true); break;
                    case 1: color02Button.setChecked(true); break;
                    case 2: color03Button.setChecked(true); break;
                    case 3: color04Button.setChecked(true); break;
                    case 4: color05Button.setChecked(true); break;
                    case 5: color06Button.setChecked(true); break;
                }
                // The listeners are attached after the initial setChecked calls, so seeding the
                // checked state runs neither selectColor nor selectPointer.
                colorGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        selectColor(checkedId);
                    }
                });
                pointerGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        selectPointer(checkedId);
                    }
                });

                // Applies the seeded color explicitly, because no listener fired for it. This
                // tints the pointer buttons and resets pointerColor to a palette value. If
                // colorIndex was outside 0..5, no color is checked, the id is -1 and index 0 is
                // used.
                selectColor(colorGroup.getCheckedRadioButtonId());

                ImageButton btnClose = (ImageButton)popover.findViewById(R.id.btnClose);
                btnClose.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						hide();
					}
				});
            }
        }, 50);
        popover.showPopoverFromRectInViewGroup(container, PopoverViewGray.getFrameForView(button), 
				PopoverViewGray.PopoverArrowDirectionDown, true);
		
    }
    
	
	
    /**
     * Stores the activity that show uses to build the popover, convert dp sizes and load icon
     * resources, so this call must come before show.
     */
    public void init(FragmentActivity activity) {
		this.activity = activity;
		inflater = this.activity.getLayoutInflater();
	}

	
    public void destroy() {
    }
    
    

    /**
     * Returns false before the first show as well as after the popover is dismissed.
     */
    public boolean isShown() {
        return popover != null && popover.isShown();
    }

    /**
     * Does nothing if the popover was never created or is no longer shown.
     */
    public void hide() {
        if(popover != null && popover.isShown()) {
            popover.dissmissPopover(false);
        }
    }
	
	/**
	 * This event is posted to the default EventBus when the popover closes. It is a non-static
	 * inner class, so each instance holds a reference to its presenter.
	 */
	public class SetPointerMenuSelectEvent {
		public int type;
		public int color; 
		public int colorIdx;
        public SetPointerMenuSelectEvent(int type, int color, int colorIdx) {
            this.type = type;
			this.color = color;
			this.colorIdx = colorIdx;
        }
    }
}
