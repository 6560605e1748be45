// The backend's cloud code for the in-process replacement of the Parse server written for this
// project: the cloud functions that the server defines whenever it starts (ParseServer.reset).
package com.parse;

import java.util.Map;

final class CloudCode {

    private CloudCode() {
    }

    /** Defines every cloud function of the backend. */
    static void defineAll() {
        ParseServer.define("Sendnotifications", new ParseCloud.Function() {
            /**
             * One line on the likes and dislikes that the calling user's posts hold, or an empty
             * text when the user has no posts or they hold neither.
             */
            @Override
            public Object call(Map<String, ?> params) {
                ParseUser user = ParseUser.getCurrentUser();
                int likes = 0;
                int dislikes = 0;
                for (ParseServer.Snapshot post : ParseServer.rows("Posts")) {
                    if (user != null && ParseServer.valuesEqual(post.value("author"), user)) {
                        likes += ParseObject.add(post.value("likes"), 0).intValue();
                        dislikes += ParseObject.add(post.value("dislikes"), 0).intValue();
                    }
                }
                if (likes == 0 && dislikes == 0) {
                    return "";
                }
                return "Your posts have " + count(likes, "like") + " and " + count(dislikes, "dislike");
            }
        });
    }

    private static String count(int n, String word) {
        return n + " " + word + (n == 1 ? "" : "s");
    }
}
