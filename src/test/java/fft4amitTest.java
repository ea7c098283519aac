/*
 * Checks the fft4amit sketch end to end, then its FFTutils and FIRFilter inner classes on their
 * own. The sketch test starts the sketch's PApplet, sets the mouse, lets a few frames run through
 * frames(), and reads width, signal, fft_result and screen pixels. The unit tests build each inner
 * class from a new fft4amit and feed it sine() tones sampled at FS.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import processing.core.PApplet;

public class fft4amitTest
{
	static final float FS = 44100;

	// the sketch through its start, with the mouse set on its PApplet
	@Test
	public void sketchDrawsSignalAndSpectrum() throws Exception
	{
		fft4amit s = new fft4amit();
		PApplet.runSketch(new String[] { "fft4amit" }, s.applet);
		s.applet.mouseX = 500; s.applet.mouseY = 200;
		frames(s);
		assertEquals(1024, s.width);
		// the base tone's bin is the highest below its first partial
		int k = (int)(500 * 10 * 1024 / FS), top = 0;
		for(int i=0;i<k*3/2-8;i++)
			if(s.fft_result[i] > s.fft_result[top]) top = i;
		assertEquals(k, top);
		assertTrue(yellow(s, 2*k));
		assertFalse(yellow(s, 2*k-20));
		float[] sig = s.signal.clone();

		s.applet.mouseY = 100;
		frames(s);
		// Moving mouseY from 200 to 100 must halve every sample of the earlier signal.
		for(int i=0;i<sig.length;i++) assertEquals(sig[i]/2, s.signal[i], 1e-6f);

		s.applet.mouseX = 0; s.applet.mouseY = 0;
		frames(s);
		for(int i=0;i<s.signal.length;i++) assertEquals(0f, s.signal[i], 0f);
		for(int i=0;i<s.fft_result.length;i++) assertEquals(0f, s.fft_result[i], 0f);
		assertFalse(yellow(s, 2*k));
	}

	static void frames(fft4amit s) throws Exception
	{
		s.applet.loop();
		// Waits for three more frames after loop() restarts drawing, then stops drawing so that
		// the pixels stay put while they are read.
		int n = s.applet.frameCount + 3;
		while(s.applet.frameCount < n) Thread.sleep(20);
		s.applet.noLoop();
		Thread.sleep(200);
	}

	// a yellow spectrum line of some height in column x
	static boolean yellow(fft4amit s, int x)
	{
		for(int y=0;y<250;y++)
		{
			int c = s.applet.get(x, y);
			// Unpacks red, green and blue from the packed int; yellow means red and green above
			// 200 and blue below 100.
			if((c>>16&255) > 200 && (c>>8&255) > 200 && (c&255) < 100) return true;
		}
		return false;
	}

	static float[] sine(int n, float a, float hz)
	{
		float[] x = new float[n];
		for(int i=0;i<n;i++) x[i] = a * (float)Math.sin(2*Math.PI*hz/FS*i);
		return x;
	}

	fft4amit.FFTutils fft(int n) { return new fft4amit().new FFTutils(n); }

	@Test
	public void fftFindsSineAndItsAmplitude()
	{
		fft4amit.FFTutils f = fft(64);
		// A tone at 5*FS/64 fits exactly five periods into 64 samples, so all its energy lands in
		// bin 5 with no leakage.
		float[] r = f.computeFFT(sine(64, .7f, 5*FS/64));
		for(int i=0;i<32;i++) assertEquals(i==5 ? .7f : 0f, r[i], 1e-3f);

		f = fft(8);
		// Integer.reverse moves the index bits to the top and >>>29 keeps three of them, so 1
		// (001) maps to 4 (100).
		for(int i=0;i<8;i++) assertEquals(Integer.reverse(i)>>>29, f._bitrevtable[i]);
	}

	@Test
	public void fftEnvelopeAndEqualizer()
	{
		fft4amit.FFTutils f = fft(64);
		float[] x = sine(64, .8f, 9*FS/64);
		f.useEnvelope(true, 1f);
		assertEquals(.4f, f.computeFFT(x)[9], 1e-3f); // Hann: mean 1/2
		f.useEnvelope(true, 2f);
		assertEquals(.3f, f.computeFFT(x)[9], 1e-3f); // Hann squared: mean 3/8

		f.useEnvelope(false, 1f);
		f.useEqualizer(true);
		for(int i=0;i<64;i++) x[i] += .5f;
		float[] r = f.computeFFT(x);
		assertEquals(0f, r[0], 0f);
		assertEquals(.8f * 32 * f._equalize[9], r[9], 1e-3f);
		assertTrue(f._equalize[20] > f._equalize[9]);
	}

	fft4amit.FIRFilter fir(int type, float f1, float f2, float atten, float trband)
	{
		return new fft4amit().new FIRFilter(type, FS, f1, f2, atten, trband);
	}

	// steady amplitude of a unit tone after the filter
	static float gain(fft4amit.FIRFilter f, float hz)
	{
		float[] y = f.apply(sine(2048, 1f, hz));
		float m = 0;
		// Skips the first order samples, before the filter's window is full of input.
		for(int i=f.order;i<y.length;i++) m = Math.max(m, Math.abs(y[i]));
		return m;
	}

	@Test
	public void firPassesAndStopsItsBands()
	{
		fft4amit.FIRFilter f = fir(fft4amit.FIRFilter.LOW_PASS, 0, 18600, 60, 3400);
		assertEquals(48, f.order);
		for(int i=0;i<=48;i++) assertEquals(f.a[48-i], f.a[i], 0f);
		assertEquals(1f, gain(f, 1000), .01f);
		assertEquals(0f, gain(f, 22000), 1e-3f);

		f = fir(fft4amit.FIRFilter.HIGH_PASS, 10000, 0, 60, 3400);
		assertEquals(0f, gain(f, 6000), 1e-3f);
		assertEquals(1f, gain(f, 10500), .01f);

		f = fir(fft4amit.FIRFilter.BAND_PASS, 5000, 10000, 60, 2000);
		float in = gain(f, 7500);
		assertEquals(1f, in, .01f);
		assertTrue(in > 316 * gain(f, 2500) && in > 316 * gain(f, 12500)); // 50 dB
	}

	@Test
	public void kaiserBetaAndBessel()
	{
		float[] att = { 60, 30, 21 };
		// These are the Kaiser beta rules: .1102(A-8.7) above 50 dB, .5842(A-21)^0.4+.07886(A-21)
		// from 21 to 50 dB (here A-21 = 9), and 0 at 21 dB.
		double[] beta = { .1102*(60-8.7), .5842*Math.pow(9, .4) + .07886*9, 0 };
		for(int i=0;i<3;i++) assertEquals(beta[i], fir(fft4amit.FIRFilter.LOW_PASS, 0, 10000, att[i], 3000).kaiserV, 1e-4);
		fft4amit.FIRFilter f = fir(fft4amit.FIRFilter.LOW_PASS, 0, 10000, 60, 3000);
		assertEquals(1f, f.I0(0), 0f);
		// I0 is the zeroth-order modified Bessel function, so I0(0) = 1.
		assertEquals(2.2795853f, f.I0(2), 1e-5f);
	}
}
