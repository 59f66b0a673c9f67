/*
 * Runs the app under Robolectric from the launcher activity to the main screen and dumps that
 * screen. The main looper is advanced so the splash's posted start can fire, the intent it sent
 * opens MainActivity, and the resulting window is walked for texts and then drawn to a PNG; each
 * step needs the one before it.
 */
package com.renrabex.diabete;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrabex.diabete.act.SplashScreenActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): Robolectric plays the host. It starts the launcher activity, lets
 * the splash delay pass, follows it into the main screen, prints the texts on the screen and
 * writes a picture of the window to target/main-screen.png. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Null if the splash started nothing during the five seconds idled above.
		Intent next = shadowOf(splash).getNextStartedActivity();
		// visible() attaches the window so the decor view gets a nonzero size; createBitmap below
		// rejects a zero width or height.
		Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
		// Runs tasks posted while the activity started, so the texts and layout are settled before
		// they are read.
		shadowOf(Looper.getMainLooper()).idle();
		View window = main.getWindow().getDecorView();
		System.out.println("== " + main.getClass().getSimpleName() + " (" + main.getTitle() + ")");
		printTexts(window);
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== picture: target/main-screen.png");
	}

	private static void printTexts(View view)
	{
		// A hidden or gone view ends the walk for its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
