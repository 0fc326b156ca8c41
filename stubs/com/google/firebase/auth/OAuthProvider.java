package com.google.firebase.auth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Authentication's OAuthProvider: the provider that a sign-in flow goes to,
 * with the parameters and scopes of its screen.
 */
public class OAuthProvider {
	final String providerId;
	final Map<String, String> parameters;
	final List<String> scopes;

	private OAuthProvider(String providerId, Map<String, String> parameters, List<String> scopes) {
		this.providerId = providerId;
		this.parameters = parameters;
		this.scopes = scopes;
	}

	public static Builder newBuilder(String providerId) {
		return new Builder(providerId);
	}

	public static class Builder {
		private final String providerId;
		private final Map<String, String> parameters = new HashMap<String, String>();
		private List<String> scopes = new ArrayList<String>();

		private Builder(String providerId) {
			this.providerId = providerId;
		}

		public Builder addCustomParameter(String name, String value) {
			parameters.put(name, value);
			return this;
		}

		public Builder setScopes(List<String> scopes) {
			this.scopes = scopes;
			return this;
		}

		public OAuthProvider build() {
			return new OAuthProvider(providerId, parameters, scopes);
		}
	}
}
