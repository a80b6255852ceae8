/*
 * Shows an HTML help page from the app's assets inside a dialog fragment, with the page chosen by
 * a HelpScreen value. newInstance puts the screen into the argument bundle. onCreate reads it back
 * into the screen field, and onCreateView then uses that field for the title and to load the page
 * into a WebView. The dialog therefore expects its arguments to be set before onCreate runs. The
 * OK button dismisses the dialog, and a fixed fallback message is shown when the asset cannot be
 * read.
 */
package com.sylevel.bmmaps.help;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sylevel.bmmaps.R;
import com.sylevel.bmmaps.classes.Logger;

import java.io.IOException;
import java.io.InputStream;

public class HelpDialog extends DialogFragment {

	/**
	 * Set in onCreate from the arguments and read in onCreateView, so it is null until onCreate
	 * has run.
	 */
	private HelpScreen screen;
	
	/**
	 * Each constant pairs an HTML asset file name with the title shown on the dialog.
	 */
	public enum HelpScreen {
		Map("help_map.html", "Help: Map Screen"),
		List("help_list.html", "Help: List Screen"),
		Sheet("help_sheet.html", "Help: Datasheet Screen"),
		Photo("help_photo.html", "Help: Take Photograph"),
		Settings("help_settings.html", "Help: Settings");
		
		private final String file;
		private final String title;
		
		private HelpScreen(String htmlFile, String title) {
			this.file = htmlFile;
			this.title = title;
		}
		
		public String getFileName() {
			return file;
		}
		
		public String getTitle() {
			return title;
		}
	}
	
	/**
	 * The callback for when the "OK" button is clicked.
	 */
	private final View.OnClickListener okClickListener = v -> onOkClick(v);  
		
	public HelpDialog() {
		Logger.enter("HelpDialog", ".ctor()");
		Logger.exit("HelpDialog", ".ctor()");
	}

	/**
	 * Allocates a buffer of stream.available() bytes, fills it with a single read and decodes it
	 * with the platform default charset. If opening or reading throws IOException, the error is
	 * logged and the fallback text is returned instead.
	 */
	private String loadHelpText(HelpScreen screen) {

		Logger.enter("HelpDialog", "getHelpText()");
		
		String text = "No help available for this screen.";
		
		try {
			InputStream stream = getActivity().getAssets().open(screen.getFileName());
			byte[] buffer = new byte[stream.available()];
			stream.read(buffer);
			stream.close();
			text = new String(buffer);
		}
		catch (IOException ioe) {
			Logger.errorWithCause("HelpDialog", "getHelpText()", "Could not load help for screen: " + screen.toString(), ioe);
		}

		Logger.exit("HelpDialog", "getHelpText()");
		
		return text;
	}

	/**
	 * Causes the dialog to fade out of existence.
	 */
	private void onOkClick(View v) {
		Logger.enter("HelpDialog", "onOkClick.onClick()");
		dismissAllowingStateLoss();
		Logger.exit("HelpDialog", "onOkClick.onClick()");
	}
	
	/**
	 * The screen is stored in the arguments Bundle under the key "message", which works because
	 * enum values are Serializable; onCreate reads it from the same key.
	 */
	public static HelpDialog newInstance(HelpScreen screen) {
		
		Bundle args = new Bundle();
		args.putSerializable("message", screen);
		
		HelpDialog dialog = new HelpDialog();
		dialog.setArguments(args);
		
		return dialog;
	}
	
	@Override
	public void onAttach(Activity activity) {
		Logger.enter("HelpDialog", "onAttach()");
		super.onAttach(activity);
		Logger.exit("HelpDialog", "onAttach()");
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		Logger.enter("HelpDialog", "onCancel()");
		super.onCancel(dialog);
		Logger.exit("HelpDialog", "onCancel()");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.enter("HelpDialog", "onCreate()");
		super.onCreate(savedInstanceState);
		// setStyle takes effect only before the dialog is built, so it is called in onCreate
		// rather than in onCreateView.
		setStyle(STYLE_NORMAL, android.R.style.Theme_DeviceDefault_DialogWhenLarge);
		screen = (HelpScreen)getArguments().get("message");
		Logger.exit("HelpDialog", "onCreate()");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Logger.enter("HelpDialog", "onCreateView()");
		
		// Set the title and allow a cancel.
		getDialog().setTitle(screen.getTitle());
		setCancelable(true);

		// Inflate and initialize our view.
		View view = inflater.inflate(R.layout.dialog_help, container, false);
		view.findViewById(R.id.helpdialog_ok).setOnClickListener(okClickListener);
		WebView text = view.findViewById(R.id.helpdialog_view);
		// The asset is read synchronously on the calling thread, and the resulting markup is
		// passed to the WebView as HTML with a UTF-8 encoding label.
		text.loadData(loadHelpText(screen), "text/html", "utf-8");
		// The dialog theme's background shows through the page.
		text.setBackgroundColor(Color.TRANSPARENT);
				
		Logger.exit("HelpDialog", "onCreateView()");
		
		return view;
	}
}
