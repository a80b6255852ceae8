package com.sylevel.bmmaps.search;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sylevel.bmmaps.R;
import com.sylevel.bmmaps.classes.Logger;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Search box that treats two letters plus four digits as a PID and anything else as a place name
 * to geocode.
 */
public class SearchDialog extends DialogFragment {

	/**
	 * Case-insensitive; the PID is upper-cased later in DatasheetLoadRunnable.
	 */
	private static Pattern pidPattern = Pattern.compile("[A-Z]{2}[0-9]{4}", Pattern.CASE_INSENSITIVE);
	private View view;
	private boolean searchDone = false;
	
	/**
	 * Called when the "Cancel" button is clicked.
	 */
	private void onCancelClick(View v) {
		Logger.enter("MapSearchFragmentDialog", "onCancelClick.onClick()");
		dismissAllowingStateLoss();
		Logger.exit("MapSearchFragmentDialog", "onCancelClick.onClick()");
	}
	
	/**
	 * Called when the "Search" button is clicked.
	 */
	private void onSearchClick(View v) {
		performSearch();
	}
	
	/**
	 * Called when the "Done" button of the keyboard is pressed.
	 */
	private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		performSearch();
		return true;
	}
	
	/**
	 * Static creator method for instantiating a dialog.
	 */
	public static SearchDialog newInstance() {
		return new SearchDialog();
	}
	
	/**
	 * Each search runs on its own new thread; the callback re-enables the button on error.
	 */
	private void performSearch() {
		
		Logger.enter("MapSearchFragmentDialog", "performSearch()");
		
		// Disable the search button so it can't be clicked twice.
		Button search = view.findViewById(R.id.mapview_search_search);
		if (search != null) {
			search.setEnabled(false);
		}
		
		// Show the progress bar.
		ProgressBar progress = view.findViewById(R.id.mapview_search_progress);
		if (progress != null) {
			progress.setVisibility(View.VISIBLE);
		}
		
		// Check to make sure the search text is valid.
		EditText text = view.findViewById(R.id.mapview_search_text);
		if (text != null) {
			String searchValue = text.getText().toString().trim();
			// Empty or blank input starts no search, and the controls are given back at once.
			if (!searchValue.isEmpty()) {
				
				// Check to see if it looks like a PID.
				if (pidPattern.matcher(searchValue).matches()) {
					SearchCallback callback = new DatasheetSearchCallback(this);
					DatasheetLoadRunnable searchRunnable = new DatasheetLoadRunnable(getActivity(), searchValue, callback);
					Thread searchThread = new Thread(searchRunnable);
					searchThread.start();
				}
				else {
					SearchCallback callback = new GeocodeSearchCallback(this);
					GeocodeRunnable geocodeRunnable = new GeocodeRunnable(getActivity(), searchValue, callback);
					Thread geocodeThread = new Thread(geocodeRunnable);
					geocodeThread.start();
				}
			}
			else {
				if (search != null) {
					search.setEnabled(true);
				}
				if (progress != null) {
					progress.setVisibility(View.GONE);
				}
			}
		}
		
		Logger.exit("MapSearchFragmentDialog", "performSearch()");
	}
	
	/**
	 * Closes the dialog after a search. Called on the search thread, so the work goes to the UI
	 * thread; while the dialog is not resumed, as after the activity state was saved, the dialog
	 * closes when it resumes.
	 */
	void closeAfterSearch() {
		view.post(() -> {
			searchDone = true;
			if (isResumed()) {
				dismiss();
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (searchDone) {
			dismiss();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.enter("MapSearchFragmentDialog", "onCreate()");
		super.onCreate(savedInstanceState);
		Logger.exit("MapSearchFragmentDialog", "onCreate()");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Logger.enter("MapSearchFragmentDialog", "onCreateView()");
		
		// Set the title and don't allow a cancel.
		getDialog().setTitle("Search");
		// Cancelling by Back or outside tap is off, so only the buttons or a callback close it.
		setCancelable(false);
		
		// Show the soft keyboard when the dialog opens.
		Objects.requireNonNull(getDialog().getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		// Inflate and initialize our view.
		View newView = inflater.inflate(R.layout.dialog_search, container, false);
		newView.findViewById(R.id.mapview_search_cancel).setOnClickListener(v -> onCancelClick(v));
		newView.findViewById(R.id.mapview_search_search).setOnClickListener(v -> onSearchClick(v));
		((EditText)newView.findViewById(R.id.mapview_search_text)).setOnEditorActionListener((v, id, event) -> onEditorAction(v, id, event));
		// Stored for performSearch, which looks up its controls here rather than through getView.
		view = newView;
		
		Logger.exit("MapSearchFragmentDialog", "onCreateView()");
		
		return newView;
	}
}
