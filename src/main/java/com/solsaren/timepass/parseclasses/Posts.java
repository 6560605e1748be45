/*
 * Parse subclass for a post. Setters store its author, description, category and image. Counters
 * for reports, shares, likes and dislikes change only through increment, which Parse applies as an
 * atomic change when the object is saved.
 */
package com.solsaren.timepass.parseclasses;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

@ParseClassName("Posts")
public class Posts extends ParseObject {

	public void set_Report() {
		increment("report");
	}
	
	public void set_Share() {
		increment("share_count");
	}

	public void set_author(ParseUser user) {
		put("author", user);
	}

	public void set_description(String desc) {
		put("description", desc);
	}

	public void set_Category(String cate) {
		put("Category", cate);
	}

	public void set_photofile(ParseFile img) {
		// The lowercase key "image" differs from the "Image" key that Images uses.
		put("image", img);
	}

	public ParseFile getphotoFile() {
		return getParseFile("image");
	}

	public String getDescription() {
		return getString("description");
	}

	/**
	 * getInt returns 0 when the field has never been set, so a new post reads as 0 likes.
	 */
	public int getlikes() {
		return getInt("likes");
	}

	public int getdislikes() {
		return getInt("dislikes");
	}

	public void setlike() {
		increment("likes");
	}
	
	public void decrement_like() {
		// Adds -1 to the current likes value; no lower bound is applied here.
		increment("likes",-1);
	}

	public void setdislike() {
		increment("dislikes");
	}
	
	public void decrement_dislike() {
		increment("dislikes",-1);
	}

}
