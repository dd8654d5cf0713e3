/*
 * Callbacks a host implements to hear dialog results: yes/no answers by tag, account actions,
 * sign-out confirmation and recommend-dialog outcomes.
 */
package com.teltario.zenlink.utils;

public interface BaseDialogFragmentActionListener {
    public void onYesNoDialogConfirmed(String tag);
    public void onYesNoDialogDenied(String tag);

    public void manageDevices();
    public void onSignOutDialogConfirmed(boolean isSigningOut);
    public void onSignOut();
    public void onClearHistory();

    //recommend zen link
    void onRecommendDialogDismissed();
    void onRecommendDialogDialogConfirmed();
}
