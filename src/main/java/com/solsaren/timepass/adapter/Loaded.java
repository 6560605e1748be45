/*
 * Holds one post object id for PostsAdapter's list of already-animated posts.
 */
package com.solsaren.timepass.adapter;

public class Loaded 
{
	String Object_Id;
	Loaded(String id)
	{
		this.Object_Id = id;
	}
	String get_Object_Id()
	{
		return(Object_Id);
	}
	
}
