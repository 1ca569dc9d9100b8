package com.google.firebase.iid;

/** Stand-in for Firebase's InstanceIdResult: this app instance's id and push token. */
public class InstanceIdResult {
	private final String id;
	private final String token;

	public InstanceIdResult(String id, String token) {
		this.id = id;
		this.token = token;
	}

	public String getId() {
		return id;
	}

	public String getToken() {
		return token;
	}
}
