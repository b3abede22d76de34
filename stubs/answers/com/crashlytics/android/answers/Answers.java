/*
 * Stand-in for the Answers analytics service, which no registry here serves. It sends nothing:
 * each content view is written to the log.
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers
{
	private static final Answers INSTANCE = new Answers();

	public static Answers getInstance()
	{
		return INSTANCE;
	}

	public void logContentView(ContentViewEvent event)
	{
		Log.i("Answers", "content view " + event);
	}
}
