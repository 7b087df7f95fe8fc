/*
 * Base for AsyncTask subclasses that logs at debug level the start time and, after completion, the
 * elapsed milliseconds, both under the tag "onPreExecute"; overrides must call super to keep
 * timing.
 */
package app.fragments;

import android.os.AsyncTask;
import android.util.Log;

public abstract class TimedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
	public long startTime = 0;

	@Override
	public void onPostExecute( Result result )
	{
		Log.d( "onPreExecute", getClass().getName() + " : " + ( System.currentTimeMillis() - startTime ) );
		super.onPostExecute( result );
	}

	@Override
	public void onPreExecute()
	{
		this.startTime = System.currentTimeMillis();
		Log.d( "onPreExecute", getClass().getName() + " : " + this.startTime );
		super.onPreExecute();
	}
}
