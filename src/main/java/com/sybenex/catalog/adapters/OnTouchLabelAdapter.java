/*
 * Touch listener that gives a TextView a pressed text colour and reports a tap. colorDown shows
 * while the finger is on the label, and colorUp shows when it slides off or lifts inside. Only a
 * lift inside the label calls onTouchAction with the action code given at construction.
 */
package com.sybenex.catalog.adapters;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.TextView;

import com.sybenex.catalog.interfaces.OnTouchInterface;

//----------------------------------------------------------------------------------------------------------------
public class OnTouchLabelAdapter implements OnTouchListener {
//----------------------------------------------------------------------------------------------------------------
	
	//------------------------------------------------------------------------------------------------------------
	// VARIABLES PRIVADAS
	//------------------------------------------------------------------------------------------------------------
	private final OnTouchInterface context;
	private int colorDown = 0;
	private int colorUp = 0;
	private int action = 0;
	
	//------------------------------------------------------------------------------------------------------------
	// INIT
	//------------------------------------------------------------------------------------------------------------
	public OnTouchLabelAdapter(OnTouchInterface context, int action, int colorDown, int colorUp)
	{
		this.context = context;
		this.action = action;
		this.colorDown = colorDown;
		this.colorUp = colorUp;
	}

	//-----------------------------------------------------------------------------------------------------
	public boolean onTouch(View v, MotionEvent event) {
	//-----------------------------------------------------------------------------------------------------
		int x = (int)event.getX();
		int y = (int)event.getY();
		// The bounds use the measured size, so they match the label as laid out. Coordinates are
		// relative to the view, and points on the 0 or far edge count as outside; with a measured
		// width of 200, a lift at x = 200 does not fire the action.
		int maxWidth = ((TextView) v).getMeasuredWidth();
		int maxHeight = ((TextView) v).getMeasuredHeight();

		if (event.getAction()==MotionEvent.ACTION_DOWN) {
			((TextView) v).setTextColor(colorDown);
			}
		else if (event.getAction()==MotionEvent.ACTION_MOVE) {
			if ((x<=0) || (y<=0) || (x>=maxWidth) || (y>=maxHeight)) {
				((TextView) v).setTextColor(colorUp);
				}
			else
				((TextView) v).setTextColor(colorDown);
			}
		else if (event.getAction()==MotionEvent.ACTION_UP) {
			if ((x>0) && (y>0) && (x<maxWidth) && (y<maxHeight)) {
				((TextView) v).setTextColor(colorUp);
				context.onTouchAction(action);
				}
			}
		
        // Returning true consumes the gesture, so later move and up events come here and the
        // view's own click handling does not run.
        return true;
		}	
}
//----------------------------------------------------------------------------------------------------------------
