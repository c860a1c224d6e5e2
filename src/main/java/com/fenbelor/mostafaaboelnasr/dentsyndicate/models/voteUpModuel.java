package com.fenbelor.mostafaaboelnasr.dentsyndicate.models;

/**
 * One up vote under <state>/News/<postID>/upVote/<user_id>; the field names are the stored keys.
 */
public class voteUpModuel {
    private String user_id;
    private String user_name;
    private String date;
    private String hour;

    /**
     * Kept for the database mapping, which needs a public no-argument constructor.
     */
    public voteUpModuel() {
    }

    public voteUpModuel(String user_id, String user_name, String date, String hour) {
        this.user_id = user_id;
        this.user_name = user_name;
        this.date = date;
        this.hour = hour;
    }

    /**
     * Equals the key the vote is stored under, so a user holds at most one up vote per post.
     */
    public String getUser_id() {
        return user_id;
    }
}
