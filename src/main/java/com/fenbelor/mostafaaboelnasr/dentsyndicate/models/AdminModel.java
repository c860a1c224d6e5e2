package com.fenbelor.mostafaaboelnasr.dentsyndicate.models;

/**
 * One record under admins: the id of a user who may post and delete in his own state.
 */
public class AdminModel {
    private String user_id;

    /**
     * The database mapper needs this no-argument constructor. user_id is the stored key.
     */
    public AdminModel() {
    }

    public String getUser_id() {
        return user_id;
    }
}
