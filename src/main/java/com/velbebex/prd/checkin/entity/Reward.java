/*
 * Holds one reward and its customer's details, all as strings, with getters only. The class has no
 * setters or constructor that sets them, so every field stays null unless something outside the
 * class fills it.
 */
package com.velbebex.prd.checkin.entity;

/**
 * A customer's reward, as the check-in service sends it.
 */
public class Reward {
    private String id;
    private String type;
    private String desc;
    private String fname;
    private String lname;
    /**
     * Dates are plain strings; nothing here parses or checks them.
     */
    private String birthDate;
    private String anDate;
    private String email;
    private String visitCount;
    private String firstVisit;
    private String smsPhone;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    public String getFname() {
        return fname;
    }

    public String getLname() {
        return lname;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public String getAnDate() {
        return anDate;
    }

    public String getEmail() {
        return email;
    }

    public String getVisitCount() {
        return visitCount;
    }

    public String getFirstVisit() {
        return firstVisit;
    }

    public String getSmsPhone() {
        return smsPhone;
    }
}
