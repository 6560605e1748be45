// Stand-in written for this project. It replaces com.facebook.model.GraphUser of the Facebook
// Android SDK 3, which is not served. The real type is a Graph API user; this one is the local
// account answered by Request.newMeRequest (properties "id" and "name").
package com.facebook.model;

/**
 * The signed-in user: its id and name.
 */
public interface GraphUser extends GraphObject {
	String getId();

	String getName();
}
