/*
 * Serializable holder for another user's profile, filled from server JSON by UserFetchTask and
 * UserListLoader. Strings start as "" rather than null. The avatar and name setters normalise
 * their input, while the other setters store what they get.
 */
package com.torvitro.hitmeup.model;

import java.io.Serializable;

public class UserProfile implements Serializable {
    private int id = 0;
    private String avatarUrl = "";
    private String name = "";
    private String hitokoto = "";
    private String updatedAt = "";
    /**
     * Boxed, with a setter but no getter here; it appears only in toString.
     */
    private Boolean switchStatus = false;
    private int greetingCount = 0;
    /**
     * Holds whatever string the caller passes; UserFetchTask passes seconds as text.
     */
    private String signupDate = "";
    private int gender = 0;
    private String country = "";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSwitchStatus(Boolean switchStatus) {
        this.switchStatus = switchStatus;
    }

    /**
     * Both "" and " " become "", so callers test for an empty string to mean no avatar.
     */
    public void setAvatarUrl(String avatarUrl) {
        // an empty or single-space url means no avatar
        if (!avatarUrl.equals("") && !avatarUrl.equals(" "))
            this.avatarUrl = avatarUrl;
        else
            this.avatarUrl = "";
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    /**
     * The reverse of the avatar rule: "" becomes " ", so a stored name is never the empty string.
     */
    public void setName(String name) {
        if (name.equals(""))
            this.name = " ";
        else
            this.name = name;
    }

    public void setGreetingCount(int greetingCount) {
        this.greetingCount = greetingCount;
    }

    public String getName() {
        return name;
    }

    public void setHitokoto(String hitokoto) {
        this.hitokoto = hitokoto;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getHitokoto() {
        return hitokoto;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setSignupDate(String signupDate) {
        this.signupDate = signupDate;
    }

    public int getGreetingCount() {
        return greetingCount;
    }


    public void setCountry(String country) {
        this.country = country;
    }

    public String getSignupDate() {
        return signupDate;
    }

    public int getGender() {
        return gender;
    }

    public String getCountry() {
        return country;
    }

    public String toString() {
        String returnValue = new String();
        // Gender and country are not included.
        returnValue = "id : " + String.valueOf(id) + "name : " + name + "\n avatarUrl : " + avatarUrl + "\n hitokoto : " + hitokoto + "\n updatedAt : " + updatedAt + "\n switchStatus : " + switchStatus + "\n greetingCount : " + String.valueOf(greetingCount) + "\n signupDate : " + signupDate + "\n";
        return returnValue;
    }
}
