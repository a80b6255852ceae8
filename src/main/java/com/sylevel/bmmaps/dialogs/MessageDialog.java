/*
 * Shows a titled dialog whose message is rendered from HTML, with a single OK button. newInstance
 * stores the message, title and exit flag in the fragment arguments, onCreate copies them into
 * fields, and onCreateView builds the view from those fields. Pressing OK dismisses the dialog
 * and, if the flag was set, also finishes the host activity.
 */
package com.sylevel.bmmaps.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylevel.bmmaps.R;

public class MessageDialog extends DialogFragment
{
    private View.OnClickListener okClickListener = view -> onOkClick(view);

    private void onOkClick(View view)
    {
        dismissAllowingStateLoss();

        if (exitOnDismiss) {
            getActivity().finish();
        }
    }

    /**
     * Values travel in the arguments bundle rather than in fields so they survive the system
     * recreating the fragment.
     */
    public static MessageDialog newInstance(String message, String title, boolean exitOnDismiss)
    {
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putString("title", title);
        args.putBoolean("exit", exitOnDismiss);

        MessageDialog result = new MessageDialog();
        result.setArguments(args);
        return result;
    }
    private String message;
    private String title;
    private boolean exitOnDismiss;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Dialog);

        // Reads back the keys written by newInstance, so the dialog must be created through that
        // method.
        message = getArguments().getString("message");
        title = getArguments().getString("title");
        exitOnDismiss = getArguments().getBoolean("exit");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        getDialog().setTitle(title);
        setCancelable(true);

        View rootView = inflater.inflate(R.layout.dialog_msgok, container, false);

        rootView.findViewById(R.id.helpdialog_ok).setOnClickListener(okClickListener);

        TextView text = rootView.findViewById(R.id.dialog_msgok_text);
        text.setText(Html.fromHtml(message));

        return rootView;
    }
}
