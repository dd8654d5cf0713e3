package com.uservoice.uservoicesdk.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * One page (or a gathered list) of articles; starts empty, never null.
 */
public class ListArticles extends BaseBean {

    private List<Article> articles = new ArrayList<Article>();

    public List<Article> getArticles() { return articles; }

    public void setArticles(List<Article> articles) { this.articles = articles; }

    public static final Creator<ListArticles> CREATOR = creator(ListArticles.class);
}
