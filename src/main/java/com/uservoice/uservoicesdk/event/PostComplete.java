package com.uservoice.uservoicesdk.event;

/**
 * Posted on the EventBus when a comment has been posted and shown.
 */
public class PostComplete {
}
