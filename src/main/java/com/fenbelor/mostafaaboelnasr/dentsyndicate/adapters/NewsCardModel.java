/*
 * Holds one news post: ids, the poster's name, text, date and hour strings, an image string, and
 * counts of upvotes, downvotes and comments. The empty constructor and the matching getter/setter
 * pairs are the bean shape that DataSnapshot.getValue(Class) uses to fill an object, as the
 * adapters do with MemberModel.
 */
package com.fenbelor.mostafaaboelnasr.dentsyndicate.adapters;

public class NewsCardModel {
   private String postIDS;
   private String userIds;
   private String postNames;
   private String texts;
   private String post_date;
   private String post_hour;
   private String image;
   /**
    * Plain ints with no checks: nothing here ties them to the number of votes or comments, or
    * keeps them from going negative.
    */
   private int upVotesCounter;
   private int downVotesCounter;
   private int commentsCounter;

    /**
     * Leaves every string null and all three counters at 0.
     */
    public NewsCardModel() {
    }

    /**
     * Copies each argument unchanged; no field is checked or derived from another.
     */
    public NewsCardModel(String postIDS, String userIds, String postNames, String texts, String post_date, String post_hour, String image, int upVotesCounter, int downVotesCounter, int commentsCounter) {
        this.postIDS = postIDS;
        this.userIds = userIds;
        this.postNames = postNames;
        this.texts = texts;
        this.post_date = post_date;
        this.post_hour = post_hour;
        this.image = image;
        this.upVotesCounter = upVotesCounter;
        this.downVotesCounter = downVotesCounter;
        this.commentsCounter = commentsCounter;
    }

    public String getPostIDS() {
        return postIDS;
    }

    public void setPostIDS(String postIDS) {
        this.postIDS = postIDS;
    }

    public String getUserIds() {
        return userIds;
    }

    public void setUserIds(String userIds) {
        this.userIds = userIds;
    }

    public String getPostNames() {
        return postNames;
    }

    public void setPostNames(String postNames) {
        this.postNames = postNames;
    }

    public String getTexts() {
        return texts;
    }

    public void setTexts(String texts) {
        this.texts = texts;
    }

    public String getPost_date() {
        return post_date;
    }

    public void setPost_date(String post_date) {
        this.post_date = post_date;
    }

    public String getPost_hour() {
        return post_hour;
    }

    public void setPost_hour(String post_hour) {
        this.post_hour = post_hour;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getUpVotesCounter() {
        return upVotesCounter;
    }

    public void setUpVotesCounter(int upVotesCounter) {
        this.upVotesCounter = upVotesCounter;
    }

    public int getDownVotesCounter() {
        return downVotesCounter;
    }

    public void setDownVotesCounter(int downVotesCounter) {
        this.downVotesCounter = downVotesCounter;
    }

    public int getCommentsCounter() {
        return commentsCounter;
    }

    public void setCommentsCounter(int commentsCounter) {
        this.commentsCounter = commentsCounter;
    }
}
