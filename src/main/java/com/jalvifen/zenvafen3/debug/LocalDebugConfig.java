/*
 * Extends a debug request with local send-tracking state: when recording started, whether it was
 * sent, and the uploaded file id and zip checksum. It inherits DebugConfig's equality, so these
 * extra fields never affect equals or hashCode.
 */
package com.jalvifen.zenvafen3.debug;

public class LocalDebugConfig extends DebugConfig {
	public long recordStartTime;
	public boolean isSent;
	/**
	 * Starts as an empty string rather than null, unlike zipMd5.
	 */
	public String fileId = "";
	public String zipMd5;

	@Override
	public String toString() {
		return "LocalDebugConfig{" +
				"recordStartTime=" + recordStartTime +
				", isSent=" + isSent +
				", fileId='" + fileId + '\'' +
				", zipMd5='" + zipMd5 + '\'' +
				", startSendTime=" + startSendTime +
				", account='" + account + '\'' +
				", debugDuration=" + debugDuration +
				", version='" + version + '\'' +
				", versionCode=" + versionCode +
				'}';
	}

	/**
	 * 记录开始发送的时间
	 */
	public long startSendTime;

	public LocalDebugConfig(){}
	/**
	 * Copies only the four inherited fields, including debugDuration. The tracking fields keep
	 * their defaults: recordStartTime 0, isSent false, fileId "", zipMd5 null and startSendTime 0.
	 */
	public LocalDebugConfig(DebugConfig debugConfig) {
		this.account = debugConfig.account;
		this.version = debugConfig.version;
		this.versionCode = debugConfig.versionCode;
		this.debugDuration = debugConfig.debugDuration;
	}
}
