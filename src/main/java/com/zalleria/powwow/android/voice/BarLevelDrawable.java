/*
 * Custom view that draws a row of fifteen oval bars as a level meter, one per entry in barColors;
 * setLevel stores the value and invalidates so onDraw repaints.
 */
package com.zalleria.powwow.android.voice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.View;

public final class BarLevelDrawable extends View 
{
	  private ShapeDrawable barDrawable;
	  private double level = 0.05;
	  final int[] barColors = {
		0x555555FF, 0x555555FF, 0x5500FF00, 0x5500FF00, 0x5500FF00, 0x5500FF00,
	    0x5500FF00, 0x5500FF00, 0x55FFFF00, 0x55FFFF00, 0x55FFFF00, 0x55FFFF00,
	    0x55FF0000, 0x55FF0000, 0x55FF0000
	  };
	  final int inactiveColor = 0x22888888;
	  int barAlpha = 255;

	  public BarLevelDrawable(Context context) 
	  {
	    super(context);
	    resetLevel();
	  }

	  public BarLevelDrawable(Context context, AttributeSet attrs) 
	  {
	    super(context, attrs);
	    resetLevel();
	  }

	  public void setLevel(double newLevel) 
	  {
	    level = newLevel;
	    invalidate();
	  }

	  public double getLevel() 
	  {
	    return level;
	  }

	  public void setAlpha(int alpha) 
	  {
	  }
	  
	  private void resetLevel() 
	  {
	    level = 0.05;
	  }

	  private void drawBars(Canvas canvas) 
	  {
	    int topPadding = getHeight() / 10;
	    // Each bar gets an equal share of the width minus spacing on both sides, with the spacing
	    // being one 110th of the width.
	    int spacing = (getWidth() / 110) * 1;
	    int width = ((int) Math.floor(getWidth()
	        / barColors.length))
	        - (2 * spacing);
	    int height = getHeight() ;
	    int x = 0;
	    
	    barDrawable = new ShapeDrawable(new OvalShape());
	    
	    for (int i = 0; i < barColors.length; i++) 	    
	    {
	      x += spacing;
	      // Bar i lights when level times 15 exceeds i + 0.5. At level 0.5, 7.5 > i + 0.5 holds
	      // for i 0 to 6, so seven bars light; a level above about 0.967 lights all.
	      if (level * barColors.length > i + 0.5) 
	      {
	    	 barDrawable.getPaint().setColor(barColors[i]);
	      } 
	      else 
	      {
	    	 barDrawable.getPaint().setColor(inactiveColor);
	      }
	      barDrawable.setBounds(x, topPadding, x + width, height + topPadding);
	      barDrawable.draw(canvas);
	      x += width + spacing;
	    }
	  }

	  @Override
	  protected void onDraw(Canvas canvas) 
	  {
	    drawBars(canvas);
	  }
}
