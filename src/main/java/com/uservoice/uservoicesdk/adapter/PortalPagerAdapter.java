/*
 * Supplies the pages of a view pager from two ordered lists of page types. The static list is
 * built once in the constructor from the SDK config, and the dynamic list is left empty by
 * computeDynamicPage. A pager position indexes the static list first and then the dynamic list.
 * getTypeByPosition turns the position into a type, which getItem and getPageTitle map to a
 * fragment and a title; only the knowledge base type yields a fragment.
 */
package com.uservoice.uservoicesdk.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.UserVoice;
import com.uservoice.uservoicesdk.fragment.FAQFragment;

import java.util.ArrayList;

public class PortalPagerAdapter extends FragmentPagerAdapter {
    private Context mContext;
    private Fragment mCurrentFragment = null;
    /**
     * Page types in position order; getCount adds the sizes of both lists, so both must exist
     * before the pager asks for pages.
     */
    private ArrayList<Integer> mStaticPage;
    private ArrayList<Integer> mDynamicPage;

    // tab type of the knowledge base page
    private static final int TAB_KB = 1;


    public PortalPagerAdapter(FragmentManager fragmentManager,Context context){
        super(fragmentManager);
        mContext = context;
        // computeStaticPage reads UserVoice.getConfig(), so the SDK config must be set before this
        // adapter is constructed.
        computeStaticPage();
        computeDynamicPage();
    }

    @Override
    public Fragment getItem(int position) {

        int type = getTypeByPosition(position);

        return getFragment(type);

    }



    /**
     * get page type by position
     * @param position
     * @return page type, or -1 if the position is out of range
     */
    private int getTypeByPosition(int position) {
        int type = -1;
        // With one static page and no dynamic pages: position 0 gives TAB_KB, and position 1 maps
        // to index 0 of the empty dynamic list, so it gives -1. Negative positions also give -1.
        if(position >= mStaticPage.size()){
            int i = position - mStaticPage.size();
            if(i < mDynamicPage.size()){
                type = mDynamicPage.get(i);
            }

        }else if(position >= 0){
            type =  mStaticPage.get(position);
        }

        return type;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        int type = getTypeByPosition(position);
        return getPageTitlebyType(type);
    }

    @Override
    public int getCount() {
        return mStaticPage.size() + mDynamicPage.size();
    }


    @Override
    public int getItemPosition(Object object) {
        // Reporting POSITION_NONE for every object makes the pager drop and recreate all pages on
        // each notifyDataSetChanged.
        return POSITION_NONE;
    }

    private Fragment getFragment(int type){

        // Any other type, including -1 for an out-of-range position, gives null.
        return type == TAB_KB ? FAQFragment.getInstance(FAQFragment.class):null;

    }

    private CharSequence getPageTitlebyType(int type) {
        // Every type but TAB_KB, including -1, is titled with the literal "Unknown".
        return type == TAB_KB? mContext.getResources().getString(R.string.uf_sdk_faq):"Unknown";
    }


    /**
     * Build the static page type list
     */
    private void computeStaticPage() {
        mStaticPage = new ArrayList<Integer>();
        if(UserVoice.getConfig().shouldShowKnowledgeBase()){
            mStaticPage.add(TAB_KB);
        }

    }

    /**
     * Build the dynamic page type list
     */
    public void computeDynamicPage() {
        mDynamicPage = new ArrayList<Integer>();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (mCurrentFragment != object) {
            mCurrentFragment = ((Fragment)object);
        }
        super.setPrimaryItem(container, position, object);
    }

}
