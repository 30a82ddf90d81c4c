/*
 * Callback reporting either a url's loaded drawable or its failed load.
 */
package com.torterio.androidcore.views;

import android.graphics.drawable.Drawable;

public interface AsyncImageListener {
	
	public void complete(String url,Drawable drawable);
	
	public  void loadFail(String url);
}
