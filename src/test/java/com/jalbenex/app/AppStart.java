package com.jalbenex.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.jalbenex.app.start.StartActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (see README): the server replacement and the app from its launcher, run until
 * the first screen after the splash has settled; prints that screen and saves a screenshot.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

	@Test
	public void start() throws Exception {
		launch();
		// First waits for the splash to go, then runFor lets the new screen's start-up work finish
		// before the capture.
		waitUntil(() -> !(top() instanceof StartActivity));
		runFor(3000);
		Activity screen = top();
		View root = screen.getWindow().getDecorView();
		// The decor view is drawn at its laid-out size; NATIVE graphics mode makes the drawing
		// real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Reached screen: " + screen.getClass().getName() + " (action "
				+ screen.getIntent().getAction() + "); screenshot: target/start-screen.png");
	}
}
