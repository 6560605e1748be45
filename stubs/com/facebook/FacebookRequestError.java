// Stand-in written for this project. It replaces com.facebook.FacebookRequestError of the
// Facebook Android SDK 3, which is not served. The real class describes an error answered by the
// Graph API; this one describes the errors the local Request stand-in answers (no open session).
package com.facebook;

/**
 * An error carried by a Response: a category, a numeric code and a message.
 */
public class FacebookRequestError {

	/** Only the categories this project uses. */
	public enum Category {
		AUTHENTICATION_RETRY,
		AUTHENTICATION_REOPEN_SESSION
	}

	private final Category category;
	private final int errorCode;
	private final String errorMessage;

	FacebookRequestError(Category category, int errorCode, String errorMessage) {
		this.category = category;
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public Category getCategory() {
		return category;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	@Override
	public String toString() {
		return "FacebookRequestError(category: " + category + ", errorCode: " + errorCode
				+ ", errorMessage: " + errorMessage + ")";
	}
}
