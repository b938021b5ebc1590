package com.telmerix.rtvbroadcaster;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's start in its host: builds the launcher activity, FrontActivity, from the real manifest
 * and resources and prints what the screen shows. Run by the README's start command; the test
 * suite leaves it out.
 */
public class AppStart extends AppTestBase {
	@Test
	public void start() {
		Activity front = Robolectric.buildActivity(FrontActivity.class).setup().get();
		System.out.println("== " + front.getTitle() + " (" + front.getClass().getSimpleName() + ")");
		print(front.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (!view.isShown())
			return;
		if (view instanceof Button)
			System.out.println("[" + ((Button) view).getText() + "]");
		else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
