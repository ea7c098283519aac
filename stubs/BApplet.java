// Stand-in for the alpha's BApplet, the base class of a Proce55ing sketch; not the original.
// It hands the window, the mouse, the drawing and the math on to Processing 4's PApplet.

import processing.core.PApplet;
import processing.core.PConstants;

public class BApplet implements PConstants
{
	int width, height, mouseX, mouseY;

	// Processing 4 takes size() only in settings(): run setup() there, then apply its size
	PApplet applet = new PApplet()
	{
		public void settings()
		{
			BApplet.this.setup();
			size(BApplet.this.width, BApplet.this.height);
		}

		public void draw()
		{
			BApplet.this.mouseX = mouseX;
			BApplet.this.mouseY = mouseY;
			BApplet.this.loop();
		}
	};

	void setup() {}
	void loop() {}

	void size(int w, int h) { width = w; height = h; }
	void background(float gray) { applet.background(gray); }
	void stroke(float gray) { applet.stroke(gray); }
	void stroke(float r, float g, float b) { applet.stroke(r, g, b); }
	void stroke(float r, float g, float b, float a) { applet.stroke(r, g, b, a); }
	void line(float x1, float y1, float x2, float y2) { applet.line(x1, y1, x2, y2); }
	void point(float x, float y) { applet.point(x, y); }

	static float sin(float a) { return PApplet.sin(a); }
	static float cos(float a) { return PApplet.cos(a); }
	static float sqrt(float a) { return PApplet.sqrt(a); }
	static float pow(float a, float b) { return PApplet.pow(a, b); }
	static float sq(float a) { return PApplet.sq(a); }
	static float abs(float a) { return PApplet.abs(a); }
	static void println(String s) { PApplet.println(s); }

	// the start: args[0] names the sketch's class, as PApplet.main takes it
	public static void main(String[] args) throws Exception
	{
		BApplet b = (BApplet)Class.forName(args[0]).getDeclaredConstructor().newInstance();
		PApplet.runSketch(args, b.applet);
	}
}
