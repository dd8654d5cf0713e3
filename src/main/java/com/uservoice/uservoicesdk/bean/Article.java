/*
 * Holds one knowledge-base article as a mutable bean whose setters let a parser fill it field by
 * field. BaseBean carries it across a Parcel as one JSON string, so every field, including those
 * that only have setters, survives the round trip.
 */
package com.uservoice.uservoicesdk.bean;

import java.util.Date;

/**
 * A knowledge-base article, filled by KBFields from the EKM fields.
 */
public class Article extends BaseBean {

    /**
     * The id is kept as a string, unlike the int ids of Forum and Suggestion.
     */
    private String id;
    private String title;
    private Topic topic;
    private Date createdAt;
    private Date updatedAt;
    private String answer;
    private String answerHTML;
    private String languageCode;
    /**
     * The three priorities are only written here; no getter in this class reads them, though they
     * still go into the parcelled JSON.
     */
    private int catalogPriority;
    private int newsPriority;
    private int topFAQPriority;
    private int uses;

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public Topic getTopic() { return topic; }

    public void setTopic(Topic topic) { this.topic = topic; }

    public void setCreatedAt(Date createdAt) { this.createdAt = createdAt; }

    public void setUpdatedAt(Date updatedAt) { this.updatedAt = updatedAt; }

    public String getAnswer() { return answer; }

    public void setAnswer(String answer) { this.answer = answer; }

    public String getAnswerHTML() { return answerHTML; }

    public void setAnswerHTML(String answerHTML) { this.answerHTML = answerHTML; }

    public String getLanguageCode() { return languageCode; }

    public void setLanguageCode(String languageCode) { this.languageCode = languageCode; }

    public void setCatalogPriority(int catalogPriority) { this.catalogPriority = catalogPriority; }

    public void setNewsPriority(int newsPriority) { this.newsPriority = newsPriority; }

    public void setTopFAQPriority(int topFAQPriority) { this.topFAQPriority = topFAQPriority; }

    /**
     * How often the article was read, as the server counts it.
     */
    public int getUses() { return uses; }

    /**
     * Android looks up this static field by name to rebuild an Article from the JSON that
     * writeToParcel wrote.
     */
    public static final Creator<Article> CREATOR = creator(Article.class);
}
