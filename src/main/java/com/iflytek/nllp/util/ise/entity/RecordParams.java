/*
 * Mutable holder of evaluation parameters, all kept as strings; it does no validation or parsing.
 */
package com.iflytek.nllp.util.ise.entity;

/**
 * 评测参数：科目、类别、录音时长（毫秒）、资源ID、评测内容类型
 */
public class RecordParams {

    private String category;
    private String group;
    /**
     * Duration in milliseconds, held as a string.
     */
    private String recordTime;
    private String resId;
    private String ent;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getRecordTime() {
        return recordTime;
    }

    public void setRecordTime(String recordTime) {
        this.recordTime = recordTime;
    }

    public String getResId() {
        return resId;
    }

    public void setResId(String resId) {
        this.resId = resId;
    }

    public String getEnt() {
        return ent;
    }

    public void setEnt(String ent) {
        this.ent = ent;
    }
}
