/*
 * Inflates the about layout on creation and does nothing more; it reads no intent extras and keeps
 * no state.
 */
package com.elvafen.freehindiradio;

import android.app.Activity;
import android.os.Bundle;

/** Says what the app is; opened by the about button and the "About" menu item. */
public class AboutActivity extends Activity 
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
