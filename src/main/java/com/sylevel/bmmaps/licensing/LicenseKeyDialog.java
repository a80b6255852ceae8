/*
 * Checks a license key typed by the user against a server and, when it matches, records the
 * upgrade in AppSettings. The OK listener swaps the buttons for a progress view and sends an
 * asynchronous GET whose URL CheckInTask builds from the email; the key itself is never sent.
 * verifyResponseHandler parses the reply into a key and a product list and compares them with the
 * form. On a match it stores the purchase and closes the dialog, otherwise it shows a toast, and
 * in both cases it brings the buttons back. Both callbacks reach the form through rootView, which
 * onCreateView sets.
 */
package com.sylevel.bmmaps.licensing;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.sylevel.bmmaps.R;
import com.sylevel.bmmaps.classes.Logger;
import com.sylevel.bmmaps.AppSettings;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class LicenseKeyDialog extends DialogFragment {

    private final View.OnClickListener cancelClickListener = view -> onCancelClick(view);
    /**
     * Set in onCreateView and read by both listeners to get the typed values and to toggle the
     * progress and control views.
     */
    private View rootView;
    private final View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Logger.enter("ManualLicenseEntryDialog", "btnOK_OnClick.onClick()");

            // The progress view replaces the buttons while a check runs; every exit path below
            // (the empty-field branch and both response callbacks) shows the buttons again.
            rootView.findViewById(R.id.dialogkey_progress).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.dialogkey_cntrl).setVisibility(View.GONE);

            String lEmail = ((EditText) rootView.findViewById(R.id.dialogkey_emailaddress)).getText().toString();
            String lKey = ((EditText) rootView.findViewById(R.id.dialogkey_key)).getText().toString();

            // Both fields must be non-empty; otherwise no request is sent and the buttons return
            // at once with no message.
            if ((!lEmail.isEmpty()) && (!lKey.isEmpty())) {
                String lEmailMD5 = com.sylevel.bmmaps.checkin.CheckInTask.buildEmailParam(lEmail);
                String lURL = com.sylevel.bmmaps.checkin.CheckInTask.buildUrl(getActivity(), lEmailMD5);

                AsyncHttpClient lClient = new AsyncHttpClient();
                lClient.setConnectTimeout(60000);
                lClient.setResponseTimeout(60000);
                lClient.setTimeout(60000);
                // The call returns at once; the reply reaches verifyResponseHandler, a single
                // handler shared by every click.
                lClient.get(getActivity(), lURL, verifyResponseHandler);

                Logger.debug("ManualLicenseEntryDialog", "btnOK_OnClick.onClick()", "Launched client: " + lURL);
            } else {
                rootView.findViewById(R.id.dialogkey_progress).setVisibility(View.GONE);
                rootView.findViewById(R.id.dialogkey_cntrl).setVisibility(View.VISIBLE);
            }

            Logger.exit("ManualLicenseEntryDialog", "btnOK_OnClick.onClick()");
        }
    };
    private final AsyncHttpResponseHandler verifyResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            Logger.enter("ManualLicenseEntryDialog", "onCheckReturned.onFailure()");

            // Show an alert.
            Toast.makeText(getActivity(), "Could not connect to server to verify license!", Toast.LENGTH_LONG).show();

            rootView.findViewById(R.id.dialogkey_progress).setVisibility(View.GONE);
            rootView.findViewById(R.id.dialogkey_cntrl).setVisibility(View.VISIBLE);

            Logger.errorWithCause("ManualLicenseEntryDialog", "onCheckReturned.onFailure()", "Client returned error. HTTP Status: " + statusCode, error);

            Logger.exit("ManualLicenseEntryDialog", "onCheckReturned.onFailure()");
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            String response = new String(responseBody, StandardCharsets.UTF_8);
            // The response is made of "key:value" lines.

            String[] crlfSplit = response.split("\\r?\\n|\\r");
            ArrayList<String> prods = new ArrayList<>();
            String licKey = "";

            for (String s : crlfSplit) {
                // split drops trailing empty parts, so a line with no colon, or with nothing after
                // its colon, has length 1 and is skipped.
                String[] split = s.split(":");
                if (split.length > 1) {
                    String left = split[0];
                    StringBuilder right = new StringBuilder(split[1]);

                    // Parts after the second are joined back with colons, so a value may contain
                    // them: "bmmaps.licensekey:AB:CD" splits into three parts and right becomes
                    // "AB:CD".
                    for (int i = 2; i < split.length; i++) {
                        right.append(":").append(split[i]);
                    }

                    // Key names match without regard to case. The key value is trimmed and
                    // upper-cased so it compares with the entered key the same way, and if a name
                    // appears twice the later line wins.
                    if (left.toLowerCase(Locale.US).equals("bmmaps.licensekey")) {
                        licKey = right.toString().trim().toUpperCase(Locale.US);
                    } else if (left.toLowerCase(Locale.US).equals("bmmaps.licenseprods")) {
                        // Products are separated by semicolons, so "x;com.sylevel.bmmaps.pre1"
                        // yields two entries; spaces around each are trimmed in the check below.
                        prods = new ArrayList<>(Arrays.asList(right.toString().split(";")));
                    }
                }
            }

            boolean tsqOk = false;
            String licEmail = ((EditText) rootView.findViewById(R.id.dialogkey_emailaddress)).getText().toString();
            // Normalised like licKey, so " ab-12 " typed by the user matches a server value of
            // "AB-12".
            String enteredKey = ((EditText) rootView.findViewById(R.id.dialogkey_key)).getText().toString().trim().toUpperCase(Locale.US);

            if (enteredKey.equals(licKey)) {
                // Only the product id com.sylevel.bmmaps.pre1 unlocks the upgrade. For it, the
                // purchase flag, both check dates (set to now), the email and the key are saved.
                for (String prod : prods) {
                    if (prod.trim().equals("com.sylevel.bmmaps.pre1")) {
                        AppSettings.setPurPre1(getActivity(), true);
                        AppSettings.setLastLicCheck(getActivity(), Calendar.getInstance());
                        AppSettings.setLastTsqCheckDate(getActivity(), Calendar.getInstance());

                        AppSettings.setEmailCheckAddr(getActivity(), licEmail);
                        AppSettings.setLicenseKey(getActivity(), enteredKey);
                        tsqOk = true;
                        Toast.makeText(getActivity(), "Thanks for upgrading!", Toast.LENGTH_LONG).show();
                        // Allowing state loss keeps the dismissal from throwing if the reply
                        // arrives after the activity has saved its state.
                        dismissAllowingStateLoss();
                    }
                }
            }

            // A key mismatch, a missing key line or a product list without the upgrade all end
            // here with the same toast.
            if (!tsqOk) {
                Toast.makeText(getActivity(), "Could not verify key with server!", Toast.LENGTH_LONG).show();
            }

            // Runs even after a successful dismiss, acting on the closed dialog's view.
            rootView.findViewById(R.id.dialogkey_progress).setVisibility(View.GONE);
            rootView.findViewById(R.id.dialogkey_cntrl).setVisibility(View.VISIBLE);
        }
    };

    private void onCancelClick(View aView) {
        Logger.enter("ManualLicenseEntryDialog", "btnCancel_OnClick.onClick()");
        dismissAllowingStateLoss();
        Logger.exit("ManualLicenseEntryDialog", "btnCancel_OnClick.onClick()");
    }

    public static LicenseKeyDialog newInstance() {
        return new LicenseKeyDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.enter("ManualLicenseEntryDialog", "onCreate()");

        super.onCreate(savedInstanceState);

        Logger.exit("ManualLicenseEntryDialog", "onCreate()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.enter("ManualLicenseEntryDialog", "onCreateView()");

        getDialog().setTitle(getString(R.string.dialogkey_enterinfo));
        // Not cancelable, so back presses and outside taps cannot close it; only Cancel or a
        // verified key does.
        setCancelable(false);

        View lRootView = inflater.inflate(R.layout.dialog_licensedetails, container, false);

        lRootView.findViewById(R.id.dialogkey_cancel).setOnClickListener(cancelClickListener);
        lRootView.findViewById(R.id.dialogkey_ok).setOnClickListener(okClickListener);

        rootView = lRootView;

        Logger.exit("ManualLicenseEntryDialog", "onCreateView()");

        return lRootView;
    }

    @Override
    public void onDestroy() {
        Logger.enter("ManualLicenseEntryDialog", "onDestroy()");

        super.onDestroy();

        Logger.exit("ManualLicenseEntryDialog", "onDestroy()");
    }
}
