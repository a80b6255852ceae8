/*
 * Offers the premium in-app product and starts its purchase. onCreateView fills the summary with
 * an HTML asset whose links are rewritten to open LicenseKeyDialog in place of this dialog. The OK
 * handler first connects the billing client if it is not ready. checkProductAvailability then
 * queries the product and launches the purchase flow for the first result, and failures end in a
 * toast or the error asset. The client is taken from MainActivity when that is the host, so both
 * share one connection; otherwise it is built in onCreate.
 */
package com.sylevel.bmmaps.licensing;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.sylevel.bmmaps.MainActivity;
import com.sylevel.bmmaps.R;
import com.sylevel.bmmaps.classes.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class UpgradeDialog extends DialogFragment
{
    private final View.OnClickListener cancelClickListener = view -> onCancelClick(view);
    private final View.OnClickListener okClickListener = view -> onOkClick(view);
    /**
     * Assigned in onCreate and used by the OK handler and the product query, which both expect it
     * to be set by then.
     */
    BillingClient billingClient = null;

    private void onCancelClick(View aView)
    {
        Logger.enter("UpgradeSKUFragmentDialog", "btnCancel_OnClick.onClick()");

        dismissAllowingStateLoss();

        Logger.exit("UpgradeSKUFragmentDialog", "btnCancel_OnClick.onClick()");
    }

    private void onOkClick(View aView)
    {
        Logger.enter("UpgradeSKUFragmentDialog", "btnOK_OnClick.onClick()");

        // No path below enables the button again, so each dialog allows one purchase attempt.
        aView.setEnabled(false);

        // A ready client is queried at once; otherwise the query waits for the connection callback
        // below.
        if (this.billingClient.isReady())
        {
            Logger.debug("UpgradeSKUFragmentDialog", "btnOK_OnClick.onClick()", "Calling function.");

            checkProductAvailability();
        }
        else
        {
            Logger.warn("UpgradeSKUFragmentDialog", "btnOK_OnClick.onClick()", "Google Search not ready. Starting.");

            // Holds this fragment for use inside the listener.
            final UpgradeDialog dlg = this;

            this.billingClient.startConnection(new BillingClientStateListener()
            {
                @Override
                public void onBillingServiceDisconnected()
                {
                    // A lost connection replaces the summary with the error asset, in the view
                    // that onCreateView returned.
                    dlg.showHtmlContent("pro_screen_error.html", dlg.getView());

                    Logger.warn("UpgradeSKUFragmentDialog", "btnOK_OnClick.onClick()", "Google Search was disconnected unexpectedly.");
                }

                @Override
                public void onBillingSetupFinished(BillingResult result)
                {
                    // 0 is the billing library's OK response code.
                    if (result.getResponseCode() == 0)
                    {
                        Logger.info("UpgradeSKUFragmentDialog", "btnOK_OnClick.onClick()", "Google Search ready on 2nd attempt.");

                        checkProductAvailability();
                    }
                    else
                    {
                        Logger.error("UpgradeSKUFragmentDialog", "btnOK_OnClick.onClick()", "Google Client STILL NOT READY. " + result.getDebugMessage());
                        // Nothing retries the connection here.
                        Toast.makeText(getActivity().getApplicationContext(), "Could not contact Play Store. \ud83d\ude20 Check network!", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        Logger.exit("UpgradeSKUFragmentDialog", "btnOK_OnClick.onClick()");
    }

    public static UpgradeDialog newInstance()
    {
        return new UpgradeDialog();
    }

    /**
     * Fragments need a public no-argument constructor so the system can recreate them; this one
     * only logs.
     */
    public UpgradeDialog()
    {
        Logger.enter("UpgradeSKUFragmentDialog", ".ctor()");

        Logger.exit("UpgradeSKUFragmentDialog", ".ctor()");
    }

    // Link that lets buyers enter a license key to activate the product.
    private final ClickableSpan manualEntrySpan = new ClickableSpan()
    {
        // Opens the key entry dialog in a new transaction under the tag "manual", then dismisses
        // this one so key entry takes its place. The same span object serves every link in the
        // HTML.
        @Override
        public void onClick(View widget)
        {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            LicenseKeyDialog manualDialog = LicenseKeyDialog.newInstance();
            manualDialog.show(ft, "manual");

            dismiss();
        }
    };

    /**
     * Called from onCreateView with the new root view and from the disconnect callback with
     * getView(); if that view has no summary TextView, nothing is shown.
     */
    private void showHtmlContent(String aAssetName, View aView)
    {
        // Load an HTML asset into the summary view, turning its links into the manual license entry link.

        Logger.enter("UpgradeSKUFragmentDialog", "setDisplayText()");

        // Any IOException while opening or reading the asset ends the method quietly, leaving the
        // summary text as it was.
        try
        {
            Logger.debug("UpgradeSKUFragmentDialog", "setDisplayText()", "Getting display: " + aAssetName);

            InputStream is = getActivity().getAssets().open(aAssetName);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            // Bytes are decoded with the platform default charset.
            String asText = new String(buffer);

            Spanned asSpanned = Html.fromHtml(asText);

            SpannableStringBuilder linksforButtons = new SpannableStringBuilder(asSpanned);

            // Collects every URL span across the whole text so each link can be swapped.
            URLSpan[] ranges = linksforButtons.getSpans(0, asSpanned.length(), URLSpan.class);

            for (URLSpan range : ranges)
            {
                int start = linksforButtons.getSpanStart(range);
                int end = linksforButtons.getSpanEnd(range);
                int flags = linksforButtons.getSpanFlags(range);

                // The shared span takes over each link's range and flags, so every link opens key
                // entry whatever its target was.
                linksforButtons.setSpan(manualEntrySpan, start, end, flags);

                // Need to remove the old one or else it gets fired instead!
                linksforButtons.removeSpan(range);
            }

            TextView tv = (TextView) aView.findViewById(R.id.appdialog_pur_summary);

            if (tv != null)
            {
                tv.setText(linksforButtons);
                tv.setLinksClickable(true);
                // LinkMovementMethod is what makes the TextView pass taps on to clickable spans.
                tv.setMovementMethod(LinkMovementMethod.getInstance());
            }

            Logger.exit("UpgradeSKUFragmentDialog", "setDisplayText()");
        }
        catch (IOException aio_ex)
        {
            // Just jump out.
            return;
        }
    }

    /**
     * Expects a connected client. It asks for one product of type inapp, a one-time purchase, and
     * hands the first returned details to launchBillingFlow. The purchase result goes to the
     * listener the client was built with, not to this dialog.
     */
    public void checkProductAvailability()
    {
        Logger.enter("UpgradeSKUFragmentDialog", "checkDuckDuckGo()");

        List<String> skuList = new ArrayList<>();

        skuList.add("com.sylevel.bmmaps.pre1");

        SkuDetailsParams.Builder lBuilder = SkuDetailsParams.newBuilder();
        lBuilder.setSkusList(skuList);
        lBuilder.setType("inapp");

        this.billingClient.querySkuDetailsAsync(lBuilder.build(), new SkuDetailsResponseListener()
        {
            @Override
            public void onSkuDetailsResponse(BillingResult aResult, List<SkuDetails> listSkuDetails)
            {
                Logger.enter("UpgradeSKUFragmentDialog", "checkDuckDuckGo.onSearchResponse()");
                Logger.debug("UpgradeSKUFragmentDialog", "checkDuckDuckGo.onSearchResponse()", "Search retrned: " + aResult.getResponseCode());

                if (aResult.getResponseCode() == 0)
                {
                    // A success with a null or empty list gets the same toast as an error code;
                    // only the first entry is used, since one product was requested.
                    if ((listSkuDetails != null) && (listSkuDetails.size() > 0))
                    {
                        Logger.debug("UpgradeSKUFragmentDialog", "checkDuckDuckGo.onSearchResponse()", "Got at least one result back.");

                        BillingFlowParams.Builder lFlowParams = BillingFlowParams.newBuilder();
                        lFlowParams.setSkuDetails(listSkuDetails.get(0));
                        BillingFlowParams lParams = lFlowParams.build();

                        // launchBillingFlow needs the host activity to show the purchase screen.
                        billingClient.launchBillingFlow(getActivity(), lParams);
                    }
                    else
                    {
                        Logger.debug("UpgradeSKUFragmentDialog", "checkDuckDuckGo.onSearchResponse()", "Did not get a result back.");
                        Toast.makeText(getActivity().getApplicationContext(), "Error with Google Play at the moment! \ud83d\ude20", Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    Logger.debug("UpgradeSKUFragmentDialog", "checkDuckDuckGo.onSearchResponse()", "Error from Search results: " + aResult.getDebugMessage());
                    Toast.makeText(getActivity().getApplicationContext(), "Error with Google Play at the moment! \ud83d\ude20", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Logger.exit("UpgradeSKUFragmentDialog", "checkDuckDuckGo()");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Logger.enter("UpgradeSKUFragmentDialog", "onCreate()");

        // When a new client is built here, its purchase listener does nothing and it starts
        // unconnected, so the first OK click takes the connection path.
        super.onCreate(savedInstanceState);

        // Settings shows this dialog too; there it gets a client of its own.
        this.billingClient = getActivity() instanceof MainActivity ? ((MainActivity) getActivity()).billingClient
                : BillingClient.newBuilder(getActivity()).setListener((result, purchases) -> { }).b().a();

        Logger.exit("UpgradeSKUFragmentDialog", "onCreate()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Logger.enter("UpgradeSKUFragmentDialog", "onCreateView()");

        getDialog().setTitle("Upgrade?");
        // Not cancelable, so only Cancel or a key-entry link closes it.
        setCancelable(false);

        View lRootView = inflater.inflate(R.layout.dialog_upgrade, container, false);

        lRootView.findViewById(R.id.appdialog_pur_cancel).setOnClickListener(cancelClickListener);
        ((Button) (lRootView.findViewById(R.id.appdialog_pur_ok))).setOnClickListener(okClickListener);

        // The first display is pro_screen.html, with its links rewritten to key entry.
        showHtmlContent("pro_screen.html", lRootView);

        Logger.exit("UpgradeSKUFragmentDialog", "onCreateView()");

        return lRootView;
    }

    @Override
    public void onDestroy()
    {
        Logger.enter("UpgradeSKUFragmentDialog", "onDestroy()");

        super.onDestroy();

        Logger.exit("UpgradeSKUFragmentDialog", "onDestroy()");
    }
}
