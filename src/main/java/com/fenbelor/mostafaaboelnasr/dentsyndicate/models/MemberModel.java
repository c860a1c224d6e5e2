/*
 * Carries one member's id, name, position, des and goals text. The Firebase mapper in
 * NavContentFragment builds it through the empty constructor; afterwards the values are only read
 * through the getters.
 */
package com.fenbelor.mostafaaboelnasr.dentsyndicate.models;

/**
 * One syndicate member under <state>/Members/<id>; the field names are the stored keys.
 */
public class MemberModel {
    private String id;
    private String name;
    private String position;
    private String des;
    private String goals;

    public MemberModel() {
    }

    public MemberModel(String id, String name, String position, String des, String goals) {
        this.id = id;
        this.name = name;
        this.position = position;
        this.des = des;
        this.goals = goals;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPosition() {
        return position;
    }

    public String getDes() {
        return des;
    }

    public String getGoals() {
        return goals;
    }
}
