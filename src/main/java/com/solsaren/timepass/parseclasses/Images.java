/*
 * Parse subclass for the "Images" class, which stores one photo file under the "Image" key through
 * a matching getter and setter.
 */
package com.solsaren.timepass.parseclasses;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;

@ParseClassName("Images")
public class Images extends ParseObject {

	public ParseFile getPhotoFile() {
		return getParseFile("Image");
	}

	public void setPhotoFile(ParseFile file) {
		put("Image", file);
	}

}
