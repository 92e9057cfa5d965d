/*
 * Holds one speech call's settings. Only audioPath and savePath have setters, so code needing
 * other values changed must build a new instance.
 */
package com.iflytek.croods.speech;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A speech call's parameters as the page sends them (JsonUtil: each field's name is its JSON key).
 * speechParams go to the engine as they are; for evaluation and synthesis they also carry the text
 * ("content").
 */
public class SpeechParam {

    /**
     * Boolean and int fields stay false or 0 when never filled.
     */
    private boolean isSaveFile;
    private String audioPath;
    private String savePath;
    private boolean retry;
    private boolean supportFix;
    private String engineType;
    private String domain;
    private String language;
    private String accent;
    private boolean hasDot;
    private String vadBos;
    private String vadEos;
    /**
     * Starts as an empty insertion-ordered map; getSpeechParams returns this same map, so entries
     * added through it change this object.
     */
    private Map<String, String> speechParams = new LinkedHashMap<>();
    private String authId;
    private int pwdType;
    private int rgn;

    public boolean isSaveFile() {
        return isSaveFile;
    }

    public String getAudioPath() {
        return audioPath;
    }

    /**
     * Settable after parsing, unlike the other fields.
     */
    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public boolean isRetry() {
        return retry;
    }

    public boolean isSupportFix() {
        return supportFix;
    }

    public String getEngineType() {
        return engineType;
    }

    public String getDomain() {
        return domain;
    }

    public String getLanguage() {
        return language;
    }

    public String getAccent() {
        return accent;
    }

    public boolean isHasDot() {
        return hasDot;
    }

    public String getVadBos() {
        return vadBos;
    }

    public String getVadEos() {
        return vadEos;
    }

    public Map<String, String> getSpeechParams() {
        return speechParams;
    }

    public String getAuthId() {
        return authId;
    }

    public int getPwdType() {
        return pwdType;
    }

    public int getRgn() {
        return rgn;
    }
}
