// Stand-in written for this project. It replaces com.facebook.model.GraphObject of the Facebook
// Android SDK 3, which is not served. The real type wraps a Graph API JSON object; this one is a
// read-only set of named properties answered by the local Request stand-in.
package com.facebook.model;

/**
 * Named properties of an object answered by a Request.
 */
public interface GraphObject {
	/** The property's value, or null when the object has no such property. */
	Object getProperty(String propertyName);
}
