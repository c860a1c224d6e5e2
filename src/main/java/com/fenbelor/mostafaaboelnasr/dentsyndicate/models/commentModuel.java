/*
 * Holds one comment: its own id, the commenting user's id and name, the text, and its date and
 * hour as separate strings. The empty constructor lets Firebase build it from a stored child; the
 * six-argument one sets every field at once.
 */
package com.fenbelor.mostafaaboelnasr.dentsyndicate.models;

/**
 * One comment under <state>/News/<postID>/Comments/<comment_id>; the field names are the stored keys.
 */
public class commentModuel {
    private String comment_id;
    private String user_id;
    private String user_name;
    private String text;
    private String date;
    private String hour;

    public commentModuel() {
    }

    /**
     * Every value is stored as given. Date and hour stay plain strings, so no parsing or ordering
     * by time happens here.
     */
    public commentModuel(String comment_id, String user_id, String user_name, String text, String date, String hour) {
        this.comment_id = comment_id;
        this.user_id = user_id;
        this.user_name = user_name;
        this.text = text;
        this.date = date;
        this.hour = hour;
    }

    public String getComment_id() {
        return comment_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getUser_name() {
        return user_name;
    }

    public String getText() {
        return text;
    }

    public String getDate() {
        return date;
    }

    public String getHour() {
        return hour;
    }
}
