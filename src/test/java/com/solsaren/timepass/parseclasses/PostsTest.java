/*
 * Checks that Posts counters are sent as increments. Two Posts objects share one objectId, as two
 * devices would, both change the counters and both save. The stored counts must be the sums of
 * both changes.
 */
package com.solsaren.timepass.parseclasses;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.solsaren.timepass.TestData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PostsTest {

	/** J25: counters change by increment, so two devices' changes to one saved post add up. */
	@Test
	public void countersAddUpAcrossDevices() throws Exception {
		TestData.reset();
		Posts mine = TestData.post("p", "Quotes", null);
		Posts other = new Posts(); // the same post as another device holds it
		// The private objectId field is set by reflection, so other points at the saved row
		// without fetching it.
		Field id = ParseObject.class.getDeclaredField("objectId");
		id.setAccessible(true);
		id.set(other, mine.getObjectId());
		for (Posts p : new Posts[] {mine, other}) {
			p.setlike();
			p.setdislike();
			p.set_Report();
			p.set_Share();
		}
		other.decrement_dislike();
		other.decrement_like();
		mine.saveInBackground();
		other.saveInBackground();
		Posts saved = new ParseQuery<Posts>("Posts").find().get(0);
		// mine adds 1 like and 1 dislike; other adds 1 of each and then removes them, so each
		// total is 1. Report and share rise once on each object, giving 2.
		assertEquals(1, saved.getlikes());
		assertEquals(1, saved.getdislikes());
		assertEquals(2, saved.getInt("report"));
		assertEquals(2, saved.getInt("share_count"));
	}
}
