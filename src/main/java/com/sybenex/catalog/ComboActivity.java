/*
 * Shows a caption and one tappable row for each string in the STRINGS extra, and returns the
 * chosen row's index as the activity result code. The cancel button and Back return
 * MainActivity.RETURN_NONE instead, and onTouch tints rows while they are pressed.
 */
package com.sybenex.catalog;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

//----------------------------------------------------------------------------------------------------------------
public class ComboActivity extends Activity implements OnTouchListener, OnClickListener {
//----------------------------------------------------------------------------------------------------------------
	
	private LinearLayout[] layouts = null;
	private Button btnCancel = null;
	
	private String caption = null;
	private String[] stringsArray = null;
	
	// -----------------------------------------------------------------------------------------------------
	public void onCreate(Bundle savedInstanceState) {
	// -----------------------------------------------------------------------------------------------------
		super.onCreate(savedInstanceState);
	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_combo);
	
		stringsArray = getIntent().getStringArrayExtra("STRINGS");
		caption = getIntent().getStringExtra("CAPTION");
		
		LinearLayout comboSurface = (LinearLayout) findViewById(R.id.comboSurface);
		TextView comboCaption = (TextView) findViewById(R.id.comboCaption);
		comboCaption.setText(caption);
		
		// The STRINGS extra must be present; without it stringsArray is null and this line throws.
		layouts = new LinearLayout[stringsArray.length];
		for (int cont1=0; cont1<stringsArray.length; cont1++) {
			LayoutInflater.from(getApplicationContext()).inflate(R.layout.combo_option, comboSurface, true);
			layouts[cont1] = (LinearLayout) findViewById(R.id.layoutOption);
			layouts[cont1].setOnTouchListener(this);
			layouts[cont1].setOnClickListener(this);
			// Each inflated row reuses the same ids, and findViewById returns the first match.
			// Clearing the id of the row and of its text after use makes the next iteration find
			// only the freshly added row.
			layouts[cont1].setId(0);
			
			TextView layoutOptionText = (TextView) findViewById(R.id.layoutOptionText);
			layoutOptionText.setText(stringsArray[cont1]);
			layoutOptionText.setId(0);
			}
		
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		
		}
	
	// -----------------------------------------------------------------------------------------------------
	public boolean onTouch(View v, MotionEvent event) {
		// -----------------------------------------------------------------------------------------------------
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The false returned below lets the touch go on to click handling, so this only tints
			// the row: highlighted while held, white on release or any other action.
			v.setBackgroundColor(Color.parseColor("#aaaa80"));
			}
		else if (event.getAction() == MotionEvent.ACTION_UP) {
			v.setBackgroundColor(Color.parseColor("#ffffff"));
			}
		else {
			v.setBackgroundColor(Color.parseColor("#ffffff"));
		}
		
		return false;
	}
	
	// -----------------------------------------------------------------------------------------------------
	public void onClick(View v) {
	// -----------------------------------------------------------------------------------------------------
		int response = 	MainActivity.RETURN_NONE;
		// The clicked view is compared with each stored row, and the cancel button matches none,
		// so it leaves RETURN_NONE. Example: tapping the third row returns result code 2.
		for (int cont1=0; cont1<stringsArray.length; cont1++) {
			if (v == layouts[cont1]) {
				response = cont1;
				}
			}	
			
	    setResult(response);
		finish();
		}	
	
	//-----------------------------------------------------------------------------------------------------
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	//-----------------------------------------------------------------------------------------------------
		boolean response = true;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	        setResult(MainActivity.RETURN_NONE);
			finish();
		    }
		else
			response = super.onKeyDown(keyCode, event);		
		
	    return response;
	    }	

}
	
//----------------------------------------------------------------------------------------------------------------
