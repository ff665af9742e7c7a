/*
 * Touch listener that gives an ImageView a pressed look and reports a tap. The down image shows
 * while the finger is on the view, and the up image shows when it slides off or lifts inside. Only
 * a lift inside the view calls onTouchAction with the action code given at construction.
 */
package com.sybenex.catalog.adapters;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageView;

import com.sybenex.catalog.interfaces.OnTouchInterface;

//----------------------------------------------------------------------------------------------------------------
public class OnTouchImageAdapter implements OnTouchListener {
//----------------------------------------------------------------------------------------------------------------
	
	//------------------------------------------------------------------------------------------------------------
	// VARIABLES PRIVADAS
	//------------------------------------------------------------------------------------------------------------
	private final OnTouchInterface context;
	private int imageDown = 0;
	private int imageUp = 0;
	private int action = 0;
	
	//------------------------------------------------------------------------------------------------------------
	// INIT
	//------------------------------------------------------------------------------------------------------------
	public OnTouchImageAdapter(OnTouchInterface context, int action, int imageDown, int imageUp)
	{
		this.context = context;
		this.action = action;
		this.imageDown = imageDown;
		this.imageUp = imageUp;
	}

	//-----------------------------------------------------------------------------------------------------
	public boolean onTouch(View v, MotionEvent event) {
	//-----------------------------------------------------------------------------------------------------
		int x = (int)event.getX();
		int y = (int)event.getY();
		// The bounds come from the view's layout params, so they act as pixel bounds only when
		// width and height are set as fixed sizes. Coordinates are relative to the view, and a
		// point on the 0 edge counts as outside.
		int maxWidth = v.getLayoutParams().width;
		int maxHeight = v.getLayoutParams().height;

		if (event.getAction()==MotionEvent.ACTION_DOWN) {
			((ImageView) v).setImageResource(imageDown);
			}
		else if (event.getAction()==MotionEvent.ACTION_MOVE) {
			if ((x<=0) || (y<=0) || (x>=maxWidth) || (y>=maxHeight)) {
				((ImageView) v).setImageResource(imageUp);
				}
			else
				((ImageView) v).setImageResource(imageDown);
			}
		else if (event.getAction()==MotionEvent.ACTION_UP) {
			if ((x>0) && (y>0) && (x<maxWidth) && (y<maxHeight)) {
				((ImageView) v).setImageResource(imageUp);
				context.onTouchAction(action);
				}
			}
		
        // Returning true consumes the gesture, so the move and up events keep arriving here.
        return true;
		}	
}
//----------------------------------------------------------------------------------------------------------------
