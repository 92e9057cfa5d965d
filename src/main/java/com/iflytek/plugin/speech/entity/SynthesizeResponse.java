/*
 * Plain holder with a getter and setter for an audio path, an event name, buffer and play
 * percentages with begin and end positions, a completion flag and an info string.
 */
package com.iflytek.plugin.speech.entity;

public class SynthesizeResponse {

	private String audioPath;
	private String event;
	/**
	 * The six progress fields are boxed Integer while their setters take int. A getter therefore
	 * returns null until its setter is called and never null afterward.
	 */
	private Integer bufferPercent;
	private Integer bufferBeginPos;
	private Integer bufferEndPos;
	private Integer playPercent;
	private Integer playBeginPos;
	private Integer playEndPos;
	/**
	 * Defaults to false until setComplete is called.
	 */
	private boolean isComplete;
	private String info;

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

	public Integer getBufferPercent() {
		return bufferPercent;
	}

	public void setBufferPercent(int bufferPercent) {
		this.bufferPercent = bufferPercent;
	}

	public Integer getBufferBeginPos() {
		return bufferBeginPos;
	}

	public void setBufferBeginPos(int bufferBeginPos) {
		this.bufferBeginPos = bufferBeginPos;
	}

	public Integer getBufferEndPos() {
		return bufferEndPos;
	}

	public void setBufferEndPos(int bufferEndPos) {
		this.bufferEndPos = bufferEndPos;
	}

	public Integer getPlayPercent() {
		return playPercent;
	}

	public void setPlayPercent(int playPercent) {
		this.playPercent = playPercent;
	}

	public Integer getPlayBeginPos() {
		return playBeginPos;
	}

	public void setPlayBeginPos(int playBeginPos) {
		this.playBeginPos = playBeginPos;
	}

	public Integer getPlayEndPos() {
		return playEndPos;
	}

	public void setPlayEndPos(int playEndPos) {
		this.playEndPos = playEndPos;
	}

	public boolean isComplete() {
		return isComplete;
	}

	public void setComplete(boolean isComplete) {
		this.isComplete = isComplete;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}
}
