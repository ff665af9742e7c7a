/*
 * Forwards each message it receives to the AppActivity given at construction. handleMessage takes
 * the message's data Bundle and passes it to the activity's refresh method, on the thread whose
 * Looper the handler is bound to.
 */
package com.sybenex.catalog;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

//----------------------------------------------------------------------------------------------------------------
public class AppHandler extends Handler{
//----------------------------------------------------------------------------------------------------------------
	
	//------------------------------------------------------------------------------------------------------------
	// VARIABLES PRIVADAS
	//------------------------------------------------------------------------------------------------------------
	private AppActivity activity = null;

	//------------------------------------------------------------------------------------------------------------
	// INIT
	//------------------------------------------------------------------------------------------------------------
	public AppHandler(AppActivity activity)
	{
		this.activity = activity;
	}
	
	/**
	 * En la recepció d'un missatge s'invoca al refresh de l'activity
	 */
	@Override
	public void handleMessage(Message msg) {
	    Bundle bundle = msg.getData();
	    // Senders only need to put their payload in the Bundle. A message sent without data still
	    // reaches refresh, with the empty Bundle that getData creates.
	    activity.refresh(bundle);
	}

}
