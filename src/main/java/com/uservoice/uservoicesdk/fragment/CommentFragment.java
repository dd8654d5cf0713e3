/*
 * Shows a suggestion's comments as a paged list, with controls to subscribe, unsubscribe and post
 * a comment. The forum and suggestion come in as parcelable arguments from getInstance. They are
 * saved together with the loaded comments and the last page info, so a recreated fragment can
 * rebuild its adapter from tempData. Paging is driven by the list's load-more listener, which
 * calls loadComment, and the fragment itself is the Retrofit callback that appends each page. A
 * posted comment arrives as an event-bus event and is added to the adapter, and a PostComplete
 * event is posted two seconds later.
 */
package com.uservoice.uservoicesdk.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.adapter.CommentAdapter;
import com.uservoice.uservoicesdk.bean.Comment;
import com.uservoice.uservoicesdk.bean.Forum;
import com.uservoice.uservoicesdk.bean.ListComments;
import com.uservoice.uservoicesdk.bean.PageInfo;
import com.uservoice.uservoicesdk.bean.Suggestion;
import com.uservoice.uservoicesdk.dialog.CommentDialogFragment;
import com.uservoice.uservoicesdk.dialog.SubscribeDialogFragment;
import com.uservoice.uservoicesdk.event.PostComplete;
import com.uservoice.uservoicesdk.service.ForumService;
import com.uservoice.uservoicesdk.ui.UListView;
import com.uservoice.uservoicesdk.util.UserAccountUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CommentFragment extends UserVoiceBaseFragment implements DialogInterface, Callback<ListComments> {

    private UListView commentListView;
    private Handler handler;
    private TextView subscriberStatus;
    private ViewGroup subscriber;
    private Suggestion suggestion;
    private Forum forum;
    private ListComments currentComments;
    private boolean isSubscribed;
    private ViewGroup postComment;
    private CommentAdapter commentAdapter;
    private List<Comment> tempData;
    private ForumService forumService;

    /**
     * Replaces whatever is in the container and adds the change to the back stack under the class
     * name, so Back returns to the previous screen with the close animations.
     */
    public static void startCommentFragment(Forum forum, Suggestion suggestion, FragmentActivity act, int container) {
        act.getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.activity_open_enter,
                        R.anim.activity_open_exit,
                        R.anim.activity_close_enter,
                        R.anim.activity_close_exit)
                .replace(container, CommentFragment.getInstance(forum, suggestion),
                        CommentFragment.class.getName())
                .addToBackStack(CommentFragment.class.getName())
                .commit();
    }

    /**
     * Puts the forum and suggestion under their class names, which are the keys init and
     * onRestoreInstanceState read back.
     */
    public static CommentFragment getInstance(Forum forum, Suggestion suggestion) {
        CommentFragment commentFragment = new CommentFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(Forum.class.getName(), forum);
        bundle.putParcelable(Suggestion.class.getName(), suggestion);
        commentFragment.setArguments(bundle);
        return commentFragment;
    }

    @Override
    protected void init() {
        handler = new Handler();
        // Requires the arguments set by getInstance; without them suggestion is null and the
        // isSubscribed call below throws.
        suggestion = getArguments().getParcelable(Suggestion.class.getName());
        forum = getArguments().getParcelable(Forum.class.getName());
        currentComments = null;
        forumService = new ForumService(getActivity());
        // The title is cleared here and replaced with the forum name in onActivityCreated.
        setTitle("");
        // The subscription state starts from the suggestion and is toggled locally from then on.
        isSubscribed = suggestion.isSubscribed();
    }

    @Override
    protected boolean enableEventBus() {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(forum.getName());
    }

    @Override
    protected void setupView(View view) {
        this.commentListView = (UListView) findViewById(R.id.commentListview);
        this.subscriberStatus = (TextView) findViewById(R.id.uv_subscriber_status);
        // Must come after subscriberStatus is looked up, because setupSubscriberStatus writes to
        // that view.
        setupSubscriberStatus(isSubscribed);
        this.subscriber = (ViewGroup) findViewById(R.id.uv_subscriber);
        this.postComment = (ViewGroup) findViewById(R.id.comment);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(Forum.class.getName(), forum);
        outState.putParcelable(Suggestion.class.getName(), suggestion);
        // When the adapter was never built, no comment list is saved; tempData then restores as
        // null and setupAdapter starts an empty adapter.
        if (commentAdapter != null) {
            outState.putParcelableArrayList(Comment.class.getName(), new ArrayList<>(commentAdapter.getListComments()));
        }
        outState.putParcelable(ListComments.class.getName(), currentComments);
    }

    @Override
    public void onRestoreInstanceState(Bundle outState) {
        forum = outState.getParcelable(Forum.class.getName());
        suggestion = outState.getParcelable(Suggestion.class.getName());
        tempData = outState.getParcelableArrayList(Comment.class.getName());
        currentComments = outState.getParcelable(ListComments.class.getName());
    }

    @Override
    protected void setupAdapter() {
        // tempData is non-null only after onRestoreInstanceState, letting already loaded comments
        // reappear without being fetched again.
        if (tempData == null) {
            commentAdapter = new CommentAdapter(getActivity(), suggestion);
        } else {
            commentAdapter = new CommentAdapter(getActivity(), suggestion, tempData);
        }
        commentListView.setAdapter(commentAdapter);
    }

    @Override
    protected void setupEvent() {
        commentListView.setOnLoadMoreListener(new UListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadComment();
            }
        });
        subscriber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unsubscribing calls the service directly, while subscribing goes through a
                // dialog that has this fragment as its target.
                if (isSubscribed) {
                    forumService.CancelSubscribeSuggestion(
                            UserAccountUtils.getEMail(getActivity()),
                            UserAccountUtils.getName(getActivity()),
                            forum.getId(),
                            suggestion.getId());
                } else {
                    DialogFragment subscribeDialog =
                            SubscribeDialogFragment.getInstance(forum, suggestion);
                    subscribeDialog.setTargetFragment(CommentFragment.this, 0);
                    subscribeDialog.show(getFragmentManager(), SubscribeDialogFragment.class.getName());
                }
                // The flag is flipped at once, before the request or the dialog has any result;
                // cancel() flips it back.
                isSubscribed = !isSubscribed ? true : false;
                setupSubscriberStatus(isSubscribed);
            }
        });

        postComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommentDialogFragment.getInstance(forum, suggestion)
                        .show(getFragmentManager(), CommentDialogFragment.class.getName());
            }
        });
    }

    public void onEvent(CommentDialogFragment.PostCommentSuccessEvent event) {
        postCommentComplete(event.getComment());
    }

    /**
     * Failed posts change nothing here: no toast is shown and the comment count is left unchanged.
     */
    public void onEvent(CommentDialogFragment.PostCommentFailureEvent event) {
    }

    private void loadComment() {
        // With no page loaded yet, page 1 is requested. Otherwise the next page is requested only
        // while records remain; for example, with 45 records at 20 per page, page 2 gives 45 > 40
        // and page 3 is requested, and after page 3, 45 > 60 fails and no request is made.
        if (currentComments == null) {
            forumService.getSuggestionComments(1, forum.getId(), suggestion.getId(), this);
        } else {
            PageInfo pageInfo = currentComments.getPageInfo();
            if (pageInfo.getTotal_records() > pageInfo.getPage() * pageInfo.getPer_page()) {
                forumService.getSuggestionComments(pageInfo.getPage() + 1, forum.getId(), suggestion.getId(), this);
            }
        }
    }

    @Override
    protected int setupLayout() {
        return R.layout.uv_fragment_comment;
    }

    @Override
    public void failure(RetrofitError error) {
        // currentComments is left as it was, so the next load-more asks for the same page again.
        commentListView.onLoadMoreComplete();
    }

    @Override
    public void success(ListComments listComments, Response response) {
        // Keeps the newest page info, which is what loadComment uses to compute the next page
        // number.
        currentComments = listComments;
        commentAdapter.addListComments(listComments);
        commentListView.onLoadMoreComplete();
    }

    private void setupSubscriberStatus(boolean isSubscribed) {
        if (isSubscribed) {
            // The cancel and subscribe strings are joined with no separator.
            subscriberStatus.setText(getString(R.string.uv_cancel) + getString(R.string.uv_subscribe));
        } else {
            subscriberStatus.setText(R.string.uv_subscribe);
        }
    }

    private void postCommentComplete(Comment comment) {
        // PostComplete is posted 2000 ms later whether or not the comment is null.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new PostComplete());
            }
        }, 2000L);
        if (comment != null) {
            showToast(getString(R.string.uv_msg_comment_posted));
            // This updates the adapter's own suggestion object, which shadows the field of the
            // same name, so the count shown in the list goes up by one.
            Suggestion suggestion = commentAdapter.getSuggestion();
            suggestion.setCommentsCount(suggestion.getCommentsCount() + 1);
            commentAdapter.addNewComment(suggestion, comment);
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters from the default EventBus before the base teardown, so the onEvent methods
        // receive nothing after destruction.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void cancel() {
        // Reverses the optimistic toggle made in the subscriber click handler and refreshes the
        // label to match.
        isSubscribed = !isSubscribed;
        setupSubscriberStatus(isSubscribed);
    }

    @Override
    public void dismiss() {

    }
}
