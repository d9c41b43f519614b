/*
 * Holds one user's account, department, contact and display fields behind plain getters and
 * setters. The user table's validation in AppDatabase_Impl names this class, and every field has a
 * same-named column except roles. uid is the primary key. Values come in either through the
 * eight-argument constructor or through setters after the empty one.
 */
package com.dorlarix.starlink.model;

import java.util.ArrayList;

public class User {
    private String tenantId;
    private String accountID;
    private String usercode;
    private String username;
    private String name;
    private String userID;
    private String departmentID;
    private String departmentName;
    private String institutionID;
    private String token;




    private String nickName;
    private String pinyin;
    private String phone;
    /**
     * Boxed Integer, so weight can be null, matching the nullable weight column.
     */
    private Integer weight;
    public ArrayList getRoles() {
        return roles;
    }

    public void setRoles(ArrayList roles) {
        this.roles = roles;
    }

    /**
     * Raw ArrayList with no element type. The user table has no roles column, so this value is not
     * among the stored columns.
     */
    private ArrayList roles;

    public String getPinyin() {
        return pinyin;
    }

    /**
     * Returns the first character of pinyin; for example, "zhang" gives "z". It throws
     * NullPointerException when pinyin is null and StringIndexOutOfBoundsException when pinyin is
     * empty.
     */
    public String getPrePinyin() {
        return pinyin.substring(0, 1);
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    /**
     * Primary key of the user table, declared TEXT NOT NULL, so a User written there needs a uid.
     */
    private String uid;

    /**
     * Primitive int cannot hold null, which is why color and imageIndex are NOT NULL columns. An
     * unset value reads as 0.
     */
    private int color;
    private int imageIndex;

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountID() {
        return accountID;
    }

    public void setAccountID(String accountID) {
        this.accountID = accountID;
    }

    public String getUsercode() {
        return usercode;
    }

    public void setUsercode(String usercode) {
        this.usercode = usercode;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getImageIndex() {
        return imageIndex;
    }

    public void setImageIndex(int imageIndex) {
        this.imageIndex = imageIndex;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }



    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }


    /**
     * Leaves every reference field null and color and imageIndex at 0, for filling in through
     * setters.
     */
    public User() {
    }

    /**
     * Sets only eight fields: userID, departmentID, institutionID, token, username, pinyin, weight
     * and roles stay null, and color and imageIndex stay 0. The argument order differs from the
     * field order, with accountID first and uid last, so positional calls must follow this
     * signature.
     */
    public User(String accountID, String departmentName, String nickName, String phone, String usercode, String name, String tenantId, String uid) {
        this.accountID = accountID;
        this.departmentName = departmentName;
        this.nickName = nickName;
        this.phone = phone;
        this.usercode = usercode;
        this.name = name;
        this.tenantId = tenantId;
        this.uid = uid;

    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getDepartmentID() {
        return departmentID;
    }

    public void setDepartmentID(String departmentID) {
        this.departmentID = departmentID;
    }

    public String getInstitutionID() {
        return institutionID;
    }

    public void setInstitutionID(String institutionID) {
        this.institutionID = institutionID;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
