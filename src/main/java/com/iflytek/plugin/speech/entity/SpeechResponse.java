/*
 * Plain holder with a getter and setter for each of five fields: result, audioPath, event, the
 * isLast flag and volum. Unset strings stay null, the flag false and volum 0.
 */
package com.iflytek.plugin.speech.entity;

public class SpeechResponse {
	private String result;
	private String audioPath;
	private String event;
	private boolean isLast;
	private int volum;

	public int getVolum() {
		return volum;
	}

	public void setVolum(int volum) {
		this.volum = volum;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getAudioPath() {
		return audioPath;
	}

	public void setAudioPath(String audioPath) {
		this.audioPath = audioPath;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public boolean isLast() {
		return isLast;
	}

	public void setLast(boolean isLast) {
		this.isLast = isLast;
	}

}
