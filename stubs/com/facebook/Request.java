// Stand-in written for this project. It replaces com.facebook.Request of the Facebook Android
// SDK 3, which is not served. The real class sends Graph API calls over the network; this one
// answers in process for the one local account: the "me" request answers the account, a photo
// upload is recorded in a static list (getUploads) and answered with a new id. Without an open
// session both answer an authentication error.
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A "me" request or a photo upload. executeAsync does the work on the calling thread and posts
 * the callback to the main thread.
 */
public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	/** One recorded photo upload: the bitmap, the "message" parameter and the id answered. */
	public static class Upload {
		private final Bitmap bitmap;
		private final String message;
		private final String id;

		Upload(Bitmap bitmap, String message, String id) {
			this.bitmap = bitmap;
			this.message = message;
			this.id = id;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

		public String getMessage() {
			return message;
		}

		public String getId() {
			return id;
		}
	}

	/** Graph API code for a missing or invalid access token. */
	static final int ERROR_CODE_NO_SESSION = 190;

	private static final List<Upload> uploads = Collections.synchronizedList(new ArrayList<Upload>());
	private static long nextPhotoId = 2000001;

	private static final int ME = 0;
	private static final int UPLOAD_PHOTO = 1;

	private final int kind;
	private final Session session;
	private final Bitmap bitmap;
	private final Callback callback;
	private final GraphUserCallback userCallback;
	private Bundle parameters = new Bundle();

	private Request(int kind, Session session, Bitmap bitmap, Callback callback,
			GraphUserCallback userCallback) {
		this.kind = kind;
		this.session = session;
		this.bitmap = bitmap;
		this.callback = callback;
		this.userCallback = userCallback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(ME, session, null, null, callback);
	}

	public static Request newUploadPhotoRequest(Session session, Bitmap image, Callback callback) {
		return new Request(UPLOAD_PHOTO, session, image, callback, null);
	}

	/** The request's parameters; the same Bundle until setParameters replaces it. */
	public Bundle getParameters() {
		return parameters;
	}

	public void setParameters(Bundle parameters) {
		this.parameters = (parameters != null) ? parameters : new Bundle();
	}

	/**
	 * Answers the request now and posts the callback to the main thread.
	 */
	public void executeAsync() {
		final boolean open = session != null && session.isOpened();
		Runnable answer;
		if (kind == ME) {
			final GraphUser user = open ? new LocalUser(Session.accountId(), Session.accountName()) : null;
			final Response response = open ? new Response(user, null) : new Response(null, noSessionError());
			answer = new Runnable() {
				public void run() {
					if (userCallback != null)
						userCallback.onCompleted(user, response);
				}
			};
		} else {
			final Response response;
			if (open) {
				String id = newPhotoId();
				uploads.add(new Upload(bitmap, parameters.getString("message"), id));
				Map<String, Object> properties = new HashMap<String, Object>();
				properties.put("id", id);
				response = new Response(new MapGraphObject(properties), null);
			} else {
				response = new Response(null, noSessionError());
			}
			answer = new Runnable() {
				public void run() {
					if (callback != null)
						callback.onCompleted(response);
				}
			};
		}
		new Handler(Looper.getMainLooper()).post(answer);
	}

	/** Uploads recorded so far, oldest first. The list is live: tests may clear it. */
	public static List<Upload> getUploads() {
		return uploads;
	}

	private static synchronized String newPhotoId() {
		return String.valueOf(nextPhotoId++);
	}

	private static FacebookRequestError noSessionError() {
		return new FacebookRequestError(FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION,
				ERROR_CODE_NO_SESSION, "No open Facebook session");
	}

	private static class MapGraphObject implements GraphObject {
		final Map<String, Object> properties;

		MapGraphObject(Map<String, Object> properties) {
			this.properties = properties;
		}

		public Object getProperty(String propertyName) {
			return properties.get(propertyName);
		}
	}

	private static class LocalUser extends MapGraphObject implements GraphUser {
		LocalUser(String id, String name) {
			super(new HashMap<String, Object>());
			properties.put("id", id);
			properties.put("name", name);
		}

		public String getId() {
			return (String) properties.get("id");
		}

		public String getName() {
			return (String) properties.get("name");
		}
	}
}
