/*
 * Holds one problem report as seven strings, set together by the full constructor; the empty
 * constructor leaves all of them null, and the class has no getters or setters.
 */
package com.fenbelor.mostafaaboelnasr.dentsyndicate.models;

/**
 * One problem report under System/Problems/<id>; state is "0" for a new report.
 */
public class sendProblemModel {
    private String id;
    private String user_id;
    private String user_name;
    private String date;
    private String problem;
    private String advice;
    private String state;

    public sendProblemModel() {
    }

    public sendProblemModel(String id, String user_id, String user_name, String date, String problem, String advice, String state) {
        this.id = id;
        this.user_id = user_id;
        this.user_name = user_name;
        this.date = date;
        this.problem = problem;
        this.advice = advice;
        this.state = state;
    }
}
