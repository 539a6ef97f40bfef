/*
 * Checks the FAQ screen's expanding rows: tapping a row shows its answer, and any other open
 * answer closes, even when that row was scrolled off screen. Each test builds FAQActivity, takes
 * the RecyclerView as the first child of the frame, and reads rows through question and answer.
 * Those helpers index by child (layout) position, not adapter position, so the second test
 * confirms child 0 is adapter row 0 before relying on them.
 */
package com.im.discovertv.settings.faq;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.im.discovertv.AppTest;
import com.im.discovertv.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The FAQ list. */
@RunWith(RobolectricTestRunner.class)
public class FAQTest extends AppTest {

	@Test
	public void tapOpensTheAnswerAndClosesTheOpenOne() {
		FAQActivity activity = Robolectric.buildActivity(FAQActivity.class).setup().get();
		RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.faq_recyclerview_frame)).getChildAt(0);
		assertEquals(25, list.getAdapter().getItemCount());
		assertEquals(activity.getString(R.string.faq_Q0), question(list, 0).getText().toString());
		// Every answer starts hidden (GONE), so the first tap is what reveals it.
		assertEquals(View.GONE, answer(list, 0).getVisibility());

		list.getChildAt(0).performClick();
		assertEquals(View.VISIBLE, answer(list, 0).getVisibility());
		assertEquals(activity.getString(R.string.faq_A0), answer(list, 0).getText().toString());
		// Tapping another row must collapse the open one, so only one answer is ever shown.
		list.getChildAt(1).performClick();
		assertEquals(View.GONE, answer(list, 0).getVisibility());
		assertEquals(View.VISIBLE, answer(list, 1).getVisibility());
		// A second tap on the open row closes it, leaving no answer open.
		list.getChildAt(1).performClick();
		assertEquals(View.GONE, answer(list, 1).getVisibility());
	}

	@Test
	public void aRowSelectedOffScreenIsClosedWhenAnotherIsTapped() {
		FAQActivity activity = Robolectric.buildActivity(FAQActivity.class).setup().get();
		RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.faq_recyclerview_frame)).getChildAt(0);
		list.getChildAt(0).performClick();
		// The height is taken while row 0 is expanded, so scrolling one pixel past it moves row 0
		// fully off screen and child 0 becomes adapter row 1.
		int height = list.getChildAt(0).getHeight();
		list.scrollBy(0, height + 1);
		// Row 1 is selected while row 0 has no bound view, which is the case where closing the old
		// row could be lost.
		list.getChildAt(0).performClick();
		shadowOf(getMainLooper()).idle();
		list.scrollBy(0, -height - 1);
		shadowOf(getMainLooper()).idle();
		// Scrolling back by the same amount must put adapter row 0 at child 0 again, otherwise the
		// child-index helpers below would read the wrong rows.
		assertEquals(0, list.getChildAdapterPosition(list.getChildAt(0)));
		assertEquals(View.GONE, answer(list, 0).getVisibility());
		assertEquals(View.VISIBLE, answer(list, 1).getVisibility());
	}

	/**
	 * The row index is a child index among laid-out rows, so it only matches adapter position when
	 * the list is scrolled to the top.
	 */
	private static TextView question(RecyclerView list, int row) {
		return list.getChildAt(row).findViewById(R.id.faq_question);
	}

	private static TextView answer(RecyclerView list, int row) {
		return list.getChildAt(row).findViewById(R.id.faq_answer);
	}
}
