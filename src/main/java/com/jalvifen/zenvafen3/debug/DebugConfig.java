/*
 * Describes a debug-logging request for one account and app build. Equality and hashing compare
 * account, version and versionCode only, so two configs that differ only in debugDuration count as
 * the same request.
 */
package com.jalvifen.zenvafen3.debug;

import java.util.Objects;

public class DebugConfig {
	public String account;
	/**
	 * Starts at -1 until a value is assigned; it is left out of equals and hashCode.
	 */
	public long debugDuration = -1;

	public String version;//安装包的版本
	public int versionCode;

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		DebugConfig that = (DebugConfig) o;
		return versionCode == that.versionCode &&
				Objects.equals(account, that.account) &&
				Objects.equals(version, that.version);
	}

	@Override
	public int hashCode() {
		return Objects.hash(account, version, versionCode);
	}

	@Override
	public String toString() {
		return "DebugConfig{" +
				"account='" + account + '\'' +
				", debugDuration=" + debugDuration +
				", version='" + version + '\'' +
				", versionCode=" + versionCode +
				'}';
	}

}
