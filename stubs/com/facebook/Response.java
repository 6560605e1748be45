// Stand-in written for this project. It replaces com.facebook.Response of the Facebook Android
// SDK 3, which is not served. The real class holds a Graph API answer; this one holds what the
// local Request stand-in answers: a graph object, or an error.
package com.facebook;

import com.facebook.model.GraphObject;

/**
 * The answer to a Request: either a graph object or an error (the other one is null).
 */
public class Response {

	private final GraphObject graphObject;
	private final FacebookRequestError error;

	Response(GraphObject graphObject, FacebookRequestError error) {
		this.graphObject = graphObject;
		this.error = error;
	}

	public FacebookRequestError getError() {
		return error;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}
}
