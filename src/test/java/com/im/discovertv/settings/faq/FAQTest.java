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

import static org.junit.Assert.assertEquals;

/** The FAQ list (job 32). */
@RunWith(RobolectricTestRunner.class)
public class FAQTest extends AppTest {

	@Test
	public void tapOpensTheAnswerAndClosesTheOpenOne() {
		FAQActivity activity = Robolectric.buildActivity(FAQActivity.class).setup().get();
		RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.faq_recyclerview_frame)).getChildAt(0);
		assertEquals(25, list.getAdapter().getItemCount());
		assertEquals(activity.getString(R.string.faq_Q0), question(list, 0).getText().toString());
		assertEquals(View.GONE, answer(list, 0).getVisibility());

		list.getChildAt(0).performClick();
		assertEquals(View.VISIBLE, answer(list, 0).getVisibility());
		assertEquals(activity.getString(R.string.faq_A0), answer(list, 0).getText().toString());
		list.getChildAt(1).performClick();
		assertEquals(View.GONE, answer(list, 0).getVisibility());
		assertEquals(View.VISIBLE, answer(list, 1).getVisibility());
		list.getChildAt(1).performClick();
		assertEquals(View.GONE, answer(list, 1).getVisibility());
	}

	private static TextView question(RecyclerView list, int row) {
		return list.getChildAt(row).findViewById(R.id.faq_question);
	}

	private static TextView answer(RecyclerView list, int row) {
		return list.getChildAt(row).findViewById(R.id.faq_answer);
	}
}
