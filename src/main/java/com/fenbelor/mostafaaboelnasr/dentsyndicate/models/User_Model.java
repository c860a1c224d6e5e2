/*
 * Holds one user's record under Users/<id>. SignInFragment has it built by the Firebase mapper
 * through the empty constructor; the full constructor sets all nine fields at once. password holds
 * the stored hash, which SignInFragment compares exactly with RegisterFragment.hashPassword's
 * result, never with the typed text.
 */
package com.fenbelor.mostafaaboelnasr.dentsyndicate.models;

/**
 * One registered user under Users/<id>; the field names are the stored keys. The verified flag is
 * stored beside these fields as Users/<id>/verified.
 */
public class User_Model {
    private String id;
    private String first_name;
    private String last_name;
    private String clinic_name;
    private String phone_number;
    private String email;
    private String username;
    private String password;
    private String state;

    public User_Model() {
    }

    public User_Model(String id, String first_name, String last_name, String clinic_name, String phone_number, String email, String username, String password, String state) {
        this.id = id;
        this.first_name = first_name;
        this.last_name = last_name;
        this.clinic_name = clinic_name;
        this.phone_number = phone_number;
        this.email = email;
        this.username = username;
        // Kept as given: the constructor neither hashes nor checks it, so the caller must pass the
        // already-hashed value.
        this.password = password;
        this.state = state;
    }

    public String getId() {
        return id;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public String getEmail() {
        return email;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getState() {
        return state;
    }
}
