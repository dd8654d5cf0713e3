package com.uservoice.uservoicesdk.bean;

/**
 * Paging of a portal list reply; names as the portal sends them.
 */
public class PageInfo extends BaseBean {

    private int page;
    private int per_page;
    private int total_records;

    public int getPage() { return page; }

    public int getPer_page() { return per_page; }

    public int getTotal_records() { return total_records; }

    public static final Creator<PageInfo> CREATOR = creator(PageInfo.class);
}
