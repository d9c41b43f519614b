/*
 * Plain data holder for one contact. ContactDao_Impl reads and writes it column for column, and it
 * is also filled from server JSON. The boxed Integer fields can be null, matching nullable
 * columns, while state is a primitive that stays 0 when absent.
 */
package com.dorlarix.starlink.model;

/**
 * One row of the contact table; Gson fills it from the server's JSON. Only uid and state are NOT
 * NULL there.
 */
public class Contact {
    private String uid;
    private String accountID;
    private String usercode;
    private String username;
    private String id;
    private String hospital;
    private String department;
    private String name;
    /**
     * Matched by search alongside name; ContactsAdapter shows its first character as the avatar
     * letter.
     */
    private String pinyin;
    /**
     * Sort key for ContactDao.search; SQLite puts null weights first in ascending order.
     */
    private Integer weight;
    /**
     * An ARGB colour int used as the avatar background; when it is null, ContactsAdapter falls
     * back to grey.
     */
    private Integer color;
    private Integer type;
    /**
     * ContactDao_Impl.search reads this column as a nullable Integer and setState unboxes it, so
     * the column's NOT NULL rule is what keeps that unboxing from throwing.
     */
    private int state;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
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

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHospital() {
        return hospital;
    }

    public void setHospital(String hospital) {
        this.hospital = hospital;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public Integer getColor() {
        return color;
    }

    public void setColor(Integer color) {
        this.color = color;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
