/*
 * Shows a dialog that collects a name, an email address and a free-text message about a purchase
 * problem. On Send it combines them with the feature, error code and error message passed in the
 * arguments into one text. That text is queued to ServerRequestService under the "purchase" tag.
 * Cancel only closes the dialog.
 */
package com.zalneren.callsautoresponder.screen.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.logging.Logger;
import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.R;
import app.res.ViewIds;

import com.zalneren.callsautoresponder.service.ServerRequestService;

public class HelpPurchaseDialog extends DialogFragment {

    private static String TAG = "HelpPurchaseDialog";

    private EditText nameField;
    private EditText emailField;
    private EditText messageField;

    /**
     * The arguments must come from here, since onCreateDialog reads them without a null check.
     */
    public static HelpPurchaseDialog newInstance(String appFeature, int errorCode, String errorMessage) {
        HelpPurchaseDialog f = new HelpPurchaseDialog();

        Bundle args = new Bundle();
        args.putString("appFeature", appFeature);
        args.putInt("errorCode", errorCode);
        args.putString("errorMessage", errorMessage);

        f.setArguments(args);

        return f;
    }


    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Logger.info(TAG, "onCreateDialog");
        final String appFeature = getArguments().getString("appFeature");
        final int errorCode = getArguments().getInt("errorCode");
        final String errorMessage = getArguments().getString("errorMessage");

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater factory = getActivity().getLayoutInflater();

        View dialogView = factory.inflate(
                R.layout.help_purshase_dialog, null);

        nameField = (EditText) dialogView.findViewById(ViewIds.name);
        emailField = (EditText) dialogView.findViewById(ViewIds.email);
        messageField = (EditText) dialogView.findViewById(ViewIds.user_msg);

        builder.setTitle(R.string.info_title);
        builder.setMessage(R.string.help_purshase_message);
        builder.setView(dialogView);

        builder.setPositiveButton(R.string.btn_send, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Logger.info(TAG, "btn_send.onClick");
                // The fields are joined in a fixed order with spaces. For example, name "A", email
                // "b", feature "f", code 3, error "m" and text "t" give "Purchase problem : A b
                // appFeature=f errorCode=3 errorMessage=m t". Empty fields are kept, which leaves
                // extra spaces.
                String bodyMessage = "Purchase problem : " + nameField.getText().toString() + " " + emailField.getText().toString() + " appFeature="+appFeature+" errorCode="+errorCode+" errorMessage="+errorMessage+" " + messageField.getText().toString();
                // This only queues the message; sending it is left to ServerRequestService.
                ServerRequestService.enqueueMessage(getContext(), "purchase", bodyMessage);
                dismiss();
            }
        });

        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Logger.info(TAG, "btn_cancel.onClick");
                dismiss();
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();

    }

    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commit();
    }


}
