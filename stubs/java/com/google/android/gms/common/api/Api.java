package com.google.android.gms.common.api;

/** Stand-in for Play services' Api token (com.google.android.gms.common.api.Api): names an API a client uses. */
public final class Api {
	private final String name;

	public Api(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
