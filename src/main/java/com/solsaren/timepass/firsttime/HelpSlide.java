/*
 * Walks the user through help pages before the main screen: one centred text page per entry of
 * help_pages, in a ViewPager. A single button either advances one page or, on the last page, opens
 * MainActivity and closes this screen. The button label follows the current page whether the user
 * swipes or taps.
 */
package com.solsaren.timepass.firsttime;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solsaren.timepass.MainActivity;
import com.solsaren.timepass.R;

/**
 * Shown after the first sign-in: one page per entry of help_pages. The button moves to the next
 * page, and on the last page opens MainActivity.
 */
public class HelpSlide extends Activity implements View.OnClickListener {

	ViewPager pager;
	Button next;
	String[] pages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_slide);

		// Both the page count and the last-page test in updateButton and onClick depend on this
		// array.
		pages = getResources().getStringArray(R.array.help_pages);
		pager = (ViewPager) findViewById(R.id.help_pager);
		next = (Button) findViewById(R.id.help_next);

		pager.setAdapter(new HelpAdapter());
		// Swiping also moves the page, so the label is refreshed here as well as after a button
		// tap.
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateButton(position);
			}
		});
		next.setOnClickListener(this);
		// The pager starts on page 0, so the label is set once for it; with a single page it reads
		// "Start" at once.
		updateButton(0);
	}

	private void updateButton(int position) {
		next.setText(position == pages.length - 1 ? "Start" : "Next");
	}

	@Override
	public void onClick(View v) {
		int position = pager.getCurrentItem();
		// Example with three pages: a tap on pages 0 and 1 moves forward, and a tap on page 2
		// leaves.
		if (position < pages.length - 1) {
			pager.setCurrentItem(position + 1);
		} else {
			startActivity(new Intent(this, MainActivity.class));
			// Finishing keeps the back key from returning to the help pages.
			finish();
		}
	}

	private class HelpAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pages.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page view is also the key object returned by instantiateItem.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			TextView page = new TextView(HelpSlide.this);
			page.setText(pages[position]);
			page.setTextSize(20);
			page.setGravity(Gravity.CENTER);
			// 24 dp turned into pixels: at density 2 the padding is 48 px on each side.
			int pad = (int) (24 * getResources().getDisplayMetrics().density);
			page.setPadding(pad, pad, pad, pad);
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view this page added, so the pager keeps only the pages it still needs.
			container.removeView((View) object);
		}
	}
}
