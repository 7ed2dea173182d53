/*
 * Holds one shared Handler so code without a UI reference can post integer message codes to it;
 * postUiMessage drops the message while no handler is set or after removeUiHadler.
 */
package com.velbebex.prd.util;

import android.os.Handler;

public class UIMessanger {
	
	private static UIMessanger instance;
	private Handler uiHandler;
	
	private UIMessanger(){
		
	}
	public static UIMessanger getInstance()
	{
		if(instance == null)
		{
			instance = new UIMessanger();
		}
		return instance;
	}
	
	public void setUiHandler(Handler h) {
		this.uiHandler = h;
	}
	public void removeUiHadler() {
		this.uiHandler = null;
	}
	
	public void postUiMessage(int iMsg) {
		if(this.uiHandler != null) {
			this.uiHandler.obtainMessage(iMsg).sendToTarget();
		}
	}

}
