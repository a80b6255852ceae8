/*
 * Finds a station by its identifier off the UI thread and reports the result through a
 * SearchCallback. It checks the activity's database first, and only when that yields nothing does
 * it download a datasheet over HTTP and parse it into a Station. A found station goes to onSuccess
 * with its location and the station itself. Otherwise onError receives "Station not found.".
 */
package com.sylevel.bmmaps.search;

import android.content.Context;

import com.loopj.android.http.HttpGet;
import com.sylevel.bmmaps.AppSettings;
import com.sylevel.bmmaps.MainActivity;
import com.sylevel.bmmaps.classes.DatasheetProcessor;
import com.sylevel.bmmaps.classes.Logger;
import com.sylevel.bmmaps.classes.Station;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class DatasheetLoadRunnable implements Runnable {

	private MainActivity activity;
	private String pid;
	private SearchCallback callback;
	
	/**
	 * The context must be a MainActivity, or the cast throws. The identifier is upper-cased with
	 * the US locale, so "ab1234" is looked up as "AB1234".
	 */
	DatasheetLoadRunnable(Context context, String input, SearchCallback callback) {
		this.activity = (MainActivity)context;
		this.pid = input.toUpperCase(Locale.US);
		this.callback = callback;
	}
	
	/**
	 * Builds the URL by formatting the configured datasheet template with the identifier. It reads
	 * the body line by line and re-adds a newline after each line. Any Throwable during the
	 * request is logged, leaving data empty or partial. Returns null when the body is empty or
	 * when stripping leaves no text.
	 */
	private Station loadSheetFromNgs() {
		
		Logger.enter("RunnableSearchDatasheet", "loadSheetFromNGS()");
		
		String url = String.format(AppSettings.getUrlNgsDatasheet(activity), pid);
		StringBuilder data = new StringBuilder();
		
		HttpClient client = new DefaultHttpClient();
		try {
			HttpGet request = new HttpGet(url);
			HttpResponse response = client.execute(request);
			InputStream istream = response.getEntity().getContent();
			if (istream != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(istream));
				String newLine;
				while ((newLine = reader.readLine()) != null) {
					data.append(newLine).append("\n");
				}
				
				istream.close();
			}
		}
		catch (Throwable e) {
			Logger.errorWithCause("RunnableSearchDatasheet", "loadSheetFromNGS()", "Retrieving Datasheet for PID " + pid, e);
		}
		finally {
			// Shutting the connections down also releases a stream that an error left open.
			client.getConnectionManager().shutdown();
		}
		
		Station result = null;
		// An empty body covers both a failed request and an empty response; either one skips
		// parsing and returns null.
		if (data.length() > 0) {
		
			// Extract only the noteworthy data from the raw response.
			String scrubbed = DatasheetProcessor.stripDatasheetFromText(data.toString());
			if (scrubbed.length() > 0) {
				result = DatasheetProcessor.processMarker(activity, scrubbed);
			}
		}
		
		Logger.exit("RunnableSearchDatasheet", "loadSheetFromNGS()");
		
		return result;
	}
	
	@Override
	public void run() {
		
		Logger.enter("RunnableSearchDatasheet", "run()");
		
		// Try to find in the database first.
		Station station = activity.database.findStation(pid, true, true);
		
		// Fall back to network if not found.
		if (station == null) {
			station = loadSheetFromNgs();
		}
		
		// Complete as appropriate.
		if (station != null) {
			// A found station with no callback is logged, whereas a miss with no callback is
			// passed over without a log entry.
			if (callback != null) {
				callback.onSuccess(station.location, station);
			}
			else {
				Logger.error("RunnableSearchDatasheet", "run()", "Callback was null! Not doing anything!");
			}
		}
		else {
			if (callback != null) { 
				callback.onError("Station not found.", null);
			}
		}
		
		Logger.exit("RunnableSearchDatasheet", "run()");
	}
}
