/*
 * Holds one news post as eight strings, set all at once by the full constructor and read back
 * through one getter per field; the class has no setters, so once it is built its values change
 * only through the fields themselves.
 */
package com.fenbelor.mostafaaboelnasr.dentsyndicate.models;

/**
 * One post under <state>/News/<postID>; the field names are the stored keys, and image is "1"
 * when the post has a picture in storage, else "0".
 */
public class postModuel {
    private String postID;
    private String image;
    private String userId;
    private String postName;
    private String postUserName;
    private String text;
    private String date;
    private String hour;

    /**
     * Leaves every field null; the no-argument form is what bean-style mappers need to build an
     * instance.
     */
    public postModuel() {
    }

    public postModuel(String postID, String image, String userId, String postName, String postUserName, String text, String date, String hour) {
        this.postID = postID;
        this.image = image;
        this.userId = userId;
        this.postName = postName;
        this.postUserName = postUserName;
        this.text = text;
        this.date = date;
        this.hour = hour;
    }

    public String getPostID() {
        return postID;
    }

    public String getImage() {
        return image;
    }

    public String getUserId() {
        return userId;
    }

    public String getPostName() {
        return postName;
    }

    public String getPostUserName() {
        return postUserName;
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
