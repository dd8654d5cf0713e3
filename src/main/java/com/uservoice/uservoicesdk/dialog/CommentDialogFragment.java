/*
 * Shows an AlertDialog with one text box. Its positive button sends the text through
 * ForumService.createComment, using the e-mail and name saved in UserAccountUtils. Forum and
 * Suggestion travel in the fragment arguments as Parcelables, so the fragment must be built with
 * getInstance for onCreateDialog to find them. The request callback does nothing but post an
 * event, and the dialog has closed by then. A screen that wants the outcome must be registered on
 * the default EventBus.
 */
package com.uservoice.uservoicesdk.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.bean.Comment;
import com.uservoice.uservoicesdk.bean.Forum;
import com.uservoice.uservoicesdk.bean.Suggestion;
import com.uservoice.uservoicesdk.service.ForumService;
import com.uservoice.uservoicesdk.util.UserAccountUtils;

import de.greenrobot.event.EventBus;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Asks for a comment on a suggestion and posts it as the saved user. The outcome is posted on the
 * default EventBus as a PostCommentSuccessEvent or PostCommentFailureEvent.
 */
public class CommentDialogFragment extends DialogFragment {

    /**
     * Hands listeners the comment the server created, as it came back from the request.
     */
    public static class PostCommentSuccessEvent {
        private final Comment mComment;

        /**
         * The constructor is package-private, so only this dialog creates the event.
         */
        PostCommentSuccessEvent(Comment comment) {
            mComment = comment;
        }

        public Comment getComment() {
            return mComment;
        }
    }

    /**
     * This event carries no detail; the RetrofitError is not passed on.
     */
    public static class PostCommentFailureEvent {
    }

    public static CommentDialogFragment getInstance(Forum forum, Suggestion suggestion) {
        CommentDialogFragment fragment = new CommentDialogFragment();
        Bundle bundle = new Bundle();
        // Class names serve as the keys, and onCreateDialog reads the values back with the same
        // keys.
        bundle.putParcelable(Forum.class.getName(), forum);
        bundle.putParcelable(Suggestion.class.getName(), suggestion);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Forum forum = getArguments().getParcelable(Forum.class.getName());
        final Suggestion suggestion = getArguments().getParcelable(Suggestion.class.getName());
        // The application context is captured because the request callback can run after the
        // dialog and its activity are gone.
        final Context context = getActivity().getApplicationContext();
        // The EditText is built in code rather than inflated, and it is the dialog's whole
        // content.
        final EditText text = new EditText(getActivity());
        text.setHint(R.string.uv_comment_hint);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.uv_post_a_comment)
                .setView(text)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.uv_post_comment, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The request starts on the click, after the dialog closes. The text is
                        // sent as typed, even if it is empty.
                        new ForumService(context).createComment(UserAccountUtils.getEMail(context),
                                UserAccountUtils.getName(context), forum.getId(), suggestion.getId(),
                                text.getText().toString(), new Callback<Comment>() {
                                    @Override
                                    public void success(Comment comment, Response response) {
                                        EventBus.getDefault().post(new PostCommentSuccessEvent(comment));
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        // Failure still posts an event, so listeners always get
                                        // one of the two events per click.
                                        EventBus.getDefault().post(new PostCommentFailureEvent());
                                    }
                                });
                    }
                })
                .create();
    }
}
