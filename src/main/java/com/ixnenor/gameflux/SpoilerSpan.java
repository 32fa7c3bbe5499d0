package com.ixnenor.gameflux;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import timber.log.Timber;

public class SpoilerSpan extends ClickableSpan 
{
	private int id;
	private TextPaint textPaint;
	private boolean visibleState = false;
	
	public SpoilerSpan(int id, String bgColor, int textColor)
	{
	}	
	
	@Override
	public void onClick(View widget) 
	{
	}
	
	@Override
	public void updateDrawState(TextPaint ds) 
	{
		try
		{
			// The last paint is kept so changeSpanBgColor can reapply the new state. It is null
			// before the first draw.
			textPaint = ds;
			if (!visibleState)
			{
				// While hidden, the text matches its gray background and is unreadable.
				ds.bgColor = Color.GRAY;
				textPaint.setColor(Color.GRAY);
				
			}
			else
			{
				// Set white text
				ds.bgColor = Color.GRAY;
				textPaint.setARGB(255, 255, 255, 255);
				
			}
			ds.setUnderlineText(false);
		} catch (Exception e) {Timber.d("null something updateDrawState");}
	}
	
	public void changeSpanBgColor(View v)
	{
		// Each call toggles between hidden and visible.
		visibleState ^= true; // flip to opposite state

		// Define the properties for the clickable string
		updateDrawState(textPaint);
		
		// force a redraw of the string with its new properties
		v.invalidate();
	}
	
}
