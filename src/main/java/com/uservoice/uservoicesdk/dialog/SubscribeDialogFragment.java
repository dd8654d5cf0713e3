/*
 * Prompts for an e-mail address and calls ForumService.subscribeSuggestion with subscribe set to
 * true. The forum and suggestion come from the fragment arguments. The target fragment must
 * implement DialogInterface, because both onCreateDialog and onCancel cast it to one. Calling
 * cancel() on that target is the only signal this dialog sends back: on the negative button, on
 * back or an outside tap, and on a failed request. A successful request sends nothing.
 */
package com.uservoice.uservoicesdk.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.bean.Forum;
import com.uservoice.uservoicesdk.bean.Suggestion;
import com.uservoice.uservoicesdk.service.ForumService;
import com.uservoice.uservoicesdk.util.UserAccountUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Asks for the e-mail to subscribe to a suggestion with. The target fragment has already shown
 * "subscribed"; it is cancel()ed (as a DialogInterface) when the user backs out or the request
 * fails.
 */
public class SubscribeDialogFragment extends DialogFragment {

    /**
     * Values are stored under their class names, the same keys onCreateDialog uses to read them.
     */
    public static SubscribeDialogFragment getInstance(Forum forum, Suggestion suggestion) {
        SubscribeDialogFragment fragment = new SubscribeDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(Forum.class.getName(), forum);
        bundle.putParcelable(Suggestion.class.getName(), suggestion);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Forum forum = getArguments().getParcelable(Forum.class.getName());
        final Suggestion suggestion = getArguments().getParcelable(Suggestion.class.getName());
        // The cast happens while the dialog is being built, so a target that is not a
        // DialogInterface throws ClassCastException before anything is shown.
        final DialogInterface target = (DialogInterface) getTargetFragment();
        // The application context is captured because the request callback can outlive the
        // dialog's activity.
        final Context context = getActivity().getApplicationContext();
        final EditText email = new EditText(getActivity());
        // The field is prefilled from the saved account, but the edited text is what gets sent,
        // and this dialog never saves it back.
        email.setText(UserAccountUtils.getEMail(context));
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.uv_subscribe)
                .setView(email)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A button press dismisses the dialog without calling onCancel, so the
                        // target has to be cancelled here explicitly.
                        target.cancel();
                    }
                })
                .setPositiveButton(R.string.uv_subscribe, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The name still comes from the saved account even if the user changed the
                        // e-mail. The value true asks to subscribe.
                        new ForumService(context).subscribeSuggestion(email.getText().toString(),
                                UserAccountUtils.getName(context), forum.getId(), suggestion.getId(), true,
                                new Callback<JsonElement>() {
                                    // Nothing is sent back on success, so the target keeps the
                                    // state it already shows.
                                    @Override
                                    public void success(JsonElement json, Response response) {
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        // A failed request cancels the target, the same as backing
                                        // out, so the target can reverse the subscribed state it
                                        // showed.
                                        target.cancel();
                                    }
                                });
                    }
                })
                .create();
    }

    /**
     * Back or a tap outside, like the negative button, leaves the suggestion unsubscribed.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // The target is read again here rather than captured, and it gets the same cancel call as
        // the negative button and a failed request.
        super.onCancel(dialog);
        ((DialogInterface) getTargetFragment()).cancel();
    }
}
