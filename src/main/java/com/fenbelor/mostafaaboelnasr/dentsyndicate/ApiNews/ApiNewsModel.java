/*
 * Holds the nine text values of one news article, all set once by the constructor and never
 * changed afterwards. Callers read five of them through getters: the author, title, description,
 * publication time and image link.
 */
package com.fenbelor.mostafaaboelnasr.dentsyndicate.ApiNews;

/**
 * One article of the news API's answer, as StartFragment reads it: a missing value arrives as
 * the text "null".
 */
public class ApiNewsModel {
    private String id;
    private String name;
    private String author;
    private String title;
    private String description;
    private String url;
    private String urlToImage;
    private String publishedAt;
    private String content;

    /**
     * No value is checked, trimmed or converted here, so a null or the text "null" is stored and
     * later returned exactly as given.
     */
    public ApiNewsModel(String id, String name, String author, String title, String description, String url, String urlToImage, String publishedAt, String content) {
        this.id = id;
        this.name = name;
        this.author = author;
        this.title = title;
        this.description = description;
        this.url = url;
        this.urlToImage = urlToImage;
        this.publishedAt = publishedAt;
        this.content = content;
    }

    public String getAuthor() {
        return author;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPublishedAt() {
        return publishedAt;
    }

    public String getUrlToImage() {
        return urlToImage;
    }
}
