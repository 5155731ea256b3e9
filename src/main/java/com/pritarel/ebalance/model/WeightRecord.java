/*
 * Maps one weight reading to a row of the user_weight_info table through xUtils annotations,
 * holding the user id, the reading time as text and the weight as a float.
 */
package com.pritarel.ebalance.model;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 体重数据数据表
 */
@Table(name ="user_weight_info")
public class WeightRecord {
    /**
     * isId marks this column as the table's primary key.
     */
    @Column(name = "id",isId = true)
    private long id;

    @Column(name = "user_id")
    private long user_id;

    @Column(name = "user_weight_time")
    private String user_weight_time;

    @Column(name = "user_weight_value")
    private float user_weight_value;

    /**
     * No-argument constructor for the database layer, which creates row objects by reflection
     * before filling their columns.
     */
    public WeightRecord() {
    }

    /**
     * Leaves id at its default 0; the time text is stored as given, with no format checked here.
     */
    public WeightRecord(long user_id, String user_weight_time, float user_weight_value) {
        this.user_id = user_id;
        this.user_weight_time = user_weight_time;
        this.user_weight_value = user_weight_value;
    }

    public long getUser_id() {
        return user_id;
    }

    public void setUser_id(long user_id) {
        this.user_id = user_id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUser_weight_time() {
        return user_weight_time;
    }

    public void setUser_weight_time(String user_weight_time) {
        this.user_weight_time = user_weight_time;
    }

    public float getUser_weight_value() {
        return user_weight_value;
    }

    public void setUser_weight_value(float user_weight_value) {
        this.user_weight_value = user_weight_value;
    }
}
