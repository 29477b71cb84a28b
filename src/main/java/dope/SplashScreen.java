/*
 * Shows a splash canvas until a timer switches the display to the next screen. The constructor
 * makes the canvas current, `showNotify` then schedules a one-shot `CountDown`, and that task
 * stops the timer and sets `next` as current. `paint` clears to white and centres a colour or a
 * mono image, chosen by `display.isColor()`.
 */
package dope;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shown at start for SPLASH_PAUSE ms, then hands the display to the next screen. Width and height
 * are captured once, at construction.
 */
class SplashScreen extends Canvas {

	private static final int SPLASH_PAUSE = 2000;
	private Display display;
	private Displayable next;
	private Timer timer = new Timer();
	private int width = getWidth();
	private int height = getHeight();

	public SplashScreen(Display parent, Displayable nextScreen) {
		display = parent;
		next = nextScreen;
		display.setCurrent(this);
	}

	protected void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);
		try {
			g.drawImage(
				display.isColor() ? Image.createImage("/img/splash_c.png")
				: Image.createImage("/img/splash.png"),
				width/2, height/2, Graphics.HCENTER|Graphics.VCENTER
			);
		} catch (Exception e) {
			// Reached when the image resource can't be loaded, so a text title is drawn instead.
			try {
				g.setColor(0x000000);
				g.drawString("Dope Wars", width/2, 25, Graphics.HCENTER|Graphics.BASELINE);
				g.drawString("(c) 2002 Sam Porter", width/2, 38, Graphics.HCENTER|Graphics.BASELINE);
			} catch (Exception e2) {}
		}
	}

	protected void showNotify() {
		// The countdown starts when the canvas is actually shown, not at construction.
		timer.schedule(new CountDown(this), SPLASH_PAUSE);
	}

	private static class CountDown extends TimerTask {
		private final SplashScreen splash;

		private CountDown(SplashScreen splash) {
			this.splash = splash;
		}

		public void run() {
			// Cancelling from inside the task lets this run finish and stops the timer's thread.
			splash.timer.cancel();
			splash.display.setCurrent(splash.next);
		}
	}

}
