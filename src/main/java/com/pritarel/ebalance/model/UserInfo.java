/*
 * Holds one user profile as a database row: name, photo bytes, sex, age, target weight, height and
 * BMI, with everything but the photo stored as text. The six-argument constructor sets everything
 * except id and BMI. The id comes from the database and has no setter.
 */
package com.pritarel.ebalance.model;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 用户信息数据表; user_weight is the target weight.
 */
@Table(name = "user_info")
public class UserInfo {
    @Column(name = "id", isId = true)
    private long id;

    /**
     * The UNIQUE constraint makes a second row with the same name fail to insert.
     */
    @Column(name = "user_name", property = "UNIQUE")
    private String user_name;

    @Column(name = "user_img")
    private byte[] user_img;

    @Column(name = "user_sex")
    private String user_sex;

    /**
     * Age, weight, height and BMI are text, so callers must parse them before doing arithmetic.
     */
    @Column(name = "user_age")
    private String user_age;

    @Column(name = "user_weight")
    private String user_weight;

    @Column(name = "user_height")
    private String user_height;

    /**
     * Left null by the six-argument constructor until setUser_bmi runs.
     */
    @Column(name = "user_bmi")
    private String user_bmi;

    /**
     * No-argument constructor for rows read back from the database.
     */
    public UserInfo() {
    }

    public UserInfo(String user_name, byte[] user_img, String user_sex, String user_age, String user_weight, String user_height) {
        this.user_name = user_name;
        this.user_img = user_img;
        this.user_sex = user_sex;
        this.user_age = user_age;
        this.user_weight = user_weight;
        this.user_height = user_height;
    }

    public long getId() {
        return id;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public byte[] getUser_img() {
        return user_img;
    }

    public void setUser_img(byte[] user_img) {
        this.user_img = user_img;
    }

    public String getUser_sex() {
        return user_sex;
    }

    public void setUser_sex(String user_sex) {
        this.user_sex = user_sex;
    }

    public String getUser_age() {
        return user_age;
    }

    public void setUser_age(String user_age) {
        this.user_age = user_age;
    }

    public String getUser_weight() {
        return user_weight;
    }

    public void setUser_weight(String user_weight) {
        this.user_weight = user_weight;
    }

    public String getUser_height() {
        return user_height;
    }

    public void setUser_height(String user_height) {
        this.user_height = user_height;
    }

    public String getUser_bmi() {
        return user_bmi;
    }

    public void setUser_bmi(String user_bmi) {
        this.user_bmi = user_bmi;
    }
}
