/**
 * Builds a test waveform from the mouse position, low-pass filters it with a Kaiser-windowed FIR
 * filter, and plots the raw signal, the filtered signal and the filtered signal's magnitude
 * spectrum. setup creates one FFTutils sized to the window width and one FIRFilter. Each loop call
 * regenerates the signal, passes it through filter.apply, then passes the result to
 * fft.computeFFT. The FFT object keeps its tables, work buffer and result array between calls.
 * loop also reads _fftBuffer, _envelope and _equalize directly for overlays, and draws the last
 * two only when their flags are set.
 */
public class fft4amit extends BApplet
{
	FFTutils fft; FIRFilter filter;
	float[] signal, filtered, fft_result;
	
	/**
	 * Radix-2 FFT of real input. The window size should be a power of two, since the butterflies
	 * cover 2^BIT_LEN points.
	 */
	class FFTutils
	{
		int WINDOW_SIZE, WS2, BIT_LEN;
		int[] _bitrevtable;
		float _normF;
		float[] _equalize, _envelope, _fft_result;
		float[][] _fftBuffer;

		/**
		 * Entry k holds cos and sin of PI/2^k, one twiddle step per butterfly stage.
		 */
		float[] _cosLUT, _sinLUT, _FIRCoeffs;
		boolean	_isEqualized, _hasEnvelope;

		void initFFTtables()
		{
			_cosLUT = new float [BIT_LEN];
			_sinLUT = new float [BIT_LEN];
			
			// Holds complex values as [re, im] pairs and is overwritten by every computeFFT call.
			_fftBuffer = new float[WINDOW_SIZE][2];
			_fft_result = new float[WS2];

			float angle = PI;

			/* Cosine and sine of PI, PI/2, PI/4, ... */	
			for( int i = 0; i < BIT_LEN; i++ )
			{ 
			  _cosLUT[i] = cos( angle );
			  _sinLUT[i] = sin( angle );

			  angle *= .5f;
			}
			
			_bitrevtable = new int[WINDOW_SIZE];
			
			for(int i=0;i<WINDOW_SIZE;i++)
			  _bitrevtable[i] = i;
			
			// Counts j in bit-reversed binary: the while loop clears set high bits as a carry
			// moving downward, then adds the next bit. For N=8 this swaps 1↔4 and 3↔6. Swapping
			// only when j>i keeps each pair from being swapped back.
			for(int i=0,j=0;i<WINDOW_SIZE;i++)
			{
			    if(j > i)
			    {
			      int t = _bitrevtable[i];
			      _bitrevtable[i] = _bitrevtable[j];
			      _bitrevtable[j] = t;
			    }
			    
			    int k = WS2;
			    while((k>=1)&&(j>=k))
			    {
			      j -= k;
			      k >>= 1;
			    }
			    j += k;
			}
		}  
		
		///////////////     Equalization    //////////////////////////////////////////////////////////

		void useEqualizer(boolean bEnabled)
		{
		  _isEqualized = bEnabled;

		  if(bEnabled)
		  {
		    float curve=-.02f, stpSize = 1.f/WS2;
			
			_equalize = new float[WS2];

		    // The weight rises from 0 at bin 0 toward the top bin. For WS2=512 the last weight is
		    // -0.02*ln(1/512) ≈ 0.125.
		    for(int i=0;i<WS2;i++)
		      _equalize[i] = curve * (float)Math.log((double)(WS2-i)*stpSize);
		  }
		}

		///////////////     Envelopes    ////////////////////////////////////////////////////////////

		void useEnvelope(boolean bEnabled, float SineExp)
		{
		  _hasEnvelope= bEnabled;
		  
		  if(bEnabled)
		  {
		  	_envelope = new float[WINDOW_SIZE];

			float stpSize = (1.f/WINDOW_SIZE)*TWO_PI;

			// An exponent of 1 gives a Hann window, 0.5-0.5*cos(2πi/N), which is 0 at i=0 and 1 at
			// i=N/2. Other exponents raise that curve to a power.
			if(SineExp == 1.f)
			{
				for(int i=0;i<WINDOW_SIZE;i++)
			   	 _envelope[i] = .5f+.5f*sin(stpSize*i-HALF_PI);
			}
			else
			{
				for(int i=0;i<WINDOW_SIZE;i++)
			   	 _envelope[i] =pow(.5f+.5f*sin(stpSize*i-HALF_PI),SineExp);
			}
		  }
		}

		/////////////// FFT  ////////////////////////////////////////////////////////////////////////

		float[] computeFFT(float[] samples)
		{		
		  int i,j=0, i1, i2, j1;
		  
		  if(_hasEnvelope) // do while glueing up the data to the FFT buffer !
		  {
		    for(i=0;i<WINDOW_SIZE;i++)
		    {
		      // The envelope is indexed by the source position j, so the window follows the
		      // original sample order even though the buffer is filled in bit-reversed order.
		      j = _bitrevtable[i];
		      if(j<WINDOW_SIZE) _fftBuffer[i][0] = samples[j]*_envelope[j] ;
		      else _fftBuffer[i][0] = 0f;
		      _fftBuffer[i][1] = 0f;
		    }
		  }
		  else
		    for(i=0;i<WINDOW_SIZE;i++)
		    {
		      j = _bitrevtable[i];
		      if(j<WINDOW_SIZE) _fftBuffer[i][0] = samples[j];
		      else _fftBuffer[i][0] = 0f;
		      _fftBuffer[i][1] = 0f;
		    }
		  
		  /* FFT in-place calculation */
		  int le2 = 1;
		  // Stage L combines blocks of size le into blocks of size le2=2^L. After BIT_LEN stages
		  // the whole window has been transformed.
		  for( int L = 1; L <= BIT_LEN; L++ ) 
		  {
		    le2 <<= 1;

		    int le = le2 / 2;

		    float ur = 1, ui = 0;
		    float sr = _cosLUT[L-1];
		    float si = _sinLUT[L-1];

		    for( i2=1; i2 <= le; i2++) 
		    {	
		      // i1 is 1-based. Each pass pairs element j1 with element j1+le in every block of
		      // size le2.
		      for( i1=i2; i1 <= WINDOW_SIZE; i1 += le2 )
		      {
		        i = i1-1 + le;
		        j1 = i1-1;
		        float tr = _fftBuffer[i][0] * ur - ui * _fftBuffer[i][1];
		        float ti = _fftBuffer[i][1] * ur + ui * _fftBuffer[i][0];
		        _fftBuffer[i][0] = _fftBuffer[j1][0] - tr;
		        _fftBuffer[i][1] = _fftBuffer[j1][1] - ti; 
		        _fftBuffer[j1][0] += tr;
		        _fftBuffer[j1][1] += ti;
		      }
		      float	wr = ur;
		      // Advances the twiddle by multiplying it as a complex number by (sr, si).
		      ur = wr*sr - si*ui;
		      ui = si*wr + ui*sr;
		    }  
		  }
		  //--------------------------FFT magnitude output conversions-------------------------

		  if( _isEqualized )
		  {
		    // When equalized, the per-bin curve replaces the 2/N normalization.
		    for( i=0; i < WS2; i++ )
		      _fft_result[i] = _equalize[i] * sqrt(_fftBuffer[i][0]*_fftBuffer[i][0] + _fftBuffer[i][1]*_fftBuffer[i][1]);
		  }
		  else
		  {
		    for( i=0; i < WS2; i++ )
		      _fft_result[i] = _normF * sqrt(_fftBuffer[i][0]*_fftBuffer[i][0] + _fftBuffer[i][1]*_fftBuffer[i][1]);
		  }

		  // The same array is returned on every call, so the caller's values change on the next
		  // computeFFT call.
		  return(_fft_result);
		}
		
		public FFTutils(int bandcount)
		{
		  WS2 = WINDOW_SIZE = bandcount;
		  
		  WS2 >>= 1;

		  /* bit_len = number of bits needed to store N */
		  BIT_LEN = (int)(Math.log(WINDOW_SIZE) / 0.6931472f + .5);
		  _normF = 2.0f / WINDOW_SIZE;

		  _hasEnvelope = _isEqualized = false;
		  
		  initFFTtables();
		}
	}

	//------------------------------    FIR FILTER CLASS         ----------------------

	class FIRFilter 
	{
	  static final int LOW_PASS = 1, HIGH_PASS = 2, BAND_PASS = 3;
	  float a[], x[], kaiserV, f1, f2, fN, atten, trband;
	  int order, filterType, freqPoints;
	
	  // Modified Bessel function of the first kind, order zero (series expansion)
	  float I0(float arg) 
	  {
	    // Sums ((arg/2)^k / k!)^2 until a term drops to 1e-6 or below.
	    float DELTA = 1.0e-6f, fact = 1.f;
	    float half = .5f * arg;
	    float halfPow = half;
	    float term = halfPow * halfPow;
	    float SUM = 1.f + term;
	    
	    for(int i=2;term>DELTA;i++)
	    {
	      halfPow *= half;
	      fact *= i;
	      term = sq(halfPow/fact);
	      SUM += term;
	    }
	    
	    return SUM;
	  }
	

	  int computeOrder() 
	  {
	    // Uses the Kaiser order estimate. With atten=60, trband=3400 and fN=22050: 52.05/2.214 ≈
	    // 23.5, +1 truncates to 24, so the order is 48. Since atten≥50, kaiserV=0.1102*51.3≈5.65.
	    order = 2 * (int)((atten - 7.95f) / (14.36f * trband / fN) + 1);
	  
	    if (atten >= 50.0f) kaiserV = 0.1102f * (atten - 8.7f);
	    else if (atten > 21.0f) kaiserV = 0.5842f * (float)Math.exp(0.4f * (float)Math.log(atten - 21)) + 0.07886f * (atten - 21);
	      
	    if (atten <= 21.0f) kaiserV = 0.0f;
	    println("filter oder: " + order);
	    return order;
	  }
	

	  void initialize() 
	  {
	    computeOrder();
	    float Ibeta = 1 / I0(kaiserV), arg;
	  
	    int halfFiltOrder = order / 2;
	    float[] w = new float[halfFiltOrder + 1];

	    // compute Kaiser window.
	    for (int k = 1; k <= halfFiltOrder; k++) 
	    {
	      arg = sqrt(1 - sq((float)k / halfFiltOrder));
	      w[k] = Ibeta * I0(kaiserV * arg);
	    }
	  
	    float wc1 = 0.0f, wc2 = 0.0f, g = 1.0f;
	    switch (filterType) 
	    {
	      case LOW_PASS:
	        wc1 = 0.0f;
	        // The cutoff sits at the middle of the transition band. For f2=18600 this gives
	        // π*20300/22050 ≈ 2.89 rad.
	        wc2 = PI * (f2+.5f*trband) / fN;
	        break;
	      case HIGH_PASS:
	        wc1 = PI;
	        wc2 = PI * (1 - (f1 - 0.5f*trband) / fN);
	        break;
	      case BAND_PASS:
	        // wc1 is the band centre and wc2 the half-width; the sin*cos product shifts the
	        // low-pass to the band, and g=2 keeps its passband gain at one.
	        wc1 = HALF_PI * (f1 + f2) / fN;
	        wc2 = HALF_PI * (f2 - f1 + trband) / fN;
	        g = 2.0f;
	        break;
	    };
	  
	    a = new float[order+1];
	    a[0] = g*wc2/PI;
	  
	    for (int i = 1; i <= halfFiltOrder; i++) 
	      a[i] = g * sin(i*wc2) * cos(i*wc1) * w[i] / (i*PI);
	  
	    // The one-sided taps 1..half are copied to half+1..order before the next loop overwrites
	    // the left side.
	    for (int i = halfFiltOrder+1; i <= order; i++)
	      a[i] = a[i-halfFiltOrder];
	  
	    // Mirrors the right side into the left, so a[half±m] equals the one-sided tap m. This
	    // gives symmetric, linear-phase coefficients centred on a[half].
	    for (int i = 0; i <= halfFiltOrder-1; i++)
	      a[i] = a[order-i];
	  
	    a[halfFiltOrder] = g*wc2/PI;
	  }
	  
	  float[] apply(float[] x) 
	  {
	  	float[] y = new float[x.length];

	    // A fresh zeroed delay line is made on each call, so every block starts with no history
	    // from the previous block.
	    this.x = new float[order+1];
	    int ord = order+1;
	    
	    for (int i=0; i<x.length; i++) 
	    {            
	      this.x[0]=x[i];
	  
	      float o = 0.0f;
	      for (int j=0;j<ord;j++) 
	      {
	        o += a[j]*this.x[j];
	      }
	  
	      // Shift elements up (move to the right)
	      for (int j=ord-1;j>0;j--) 
	      {
	        // Shifting after the sum makes this.x[j] hold the input sample from j steps back when
	        // the next output is computed.
	        this.x[j] = this.x[j-1];
	      }
	  
	      y[i]=o;
	    }
	    
	  
	    return y;
	  }

	  public FIRFilter(int filtType, float fs, float f1, float f2, float atten, float trband)
	  {
	    filterType = filtType;
	    fN = fs * .5f;
	    this.f1 = f1;
	    this.f2 = f2;
	    this.atten = atten;
	    this.trband = trband; // transition band
	
	    initialize();
	  }	
	}

	void setup()
	{
		size(1024,256);

		////////////////////////     FFT CONFIGURATION (optional)     ////////////////////////////
		
		fft = new FFTutils( width );
		
		fft.useEqualizer( true );
		fft.useEnvelope( true, 1.f );
	    
	    // This gives order 48 and 49 taps, with the cutoff near 20.3 kHz for a 44.1 kHz rate.
	    filter = new FIRFilter(FIRFilter.LOW_PASS, 44100, 0, 18600, 60, 3400);
		
		signal = new float[ width ];
	}
	
	void loop()
	{
		background(50);

		// Add mouse wiggling to the signal waveform
		for(int i=0;i<fft.WINDOW_SIZE;i++)
		{
			// The fundamental is mouseX*10 Hz at an assumed 44100 Hz sample rate. The partials sit
			// at 1.5, 2 and π times that frequency.
			float relPos = TWO_PI*mouseX*10f/44100.0f*i;

			signal[i] = mouseY/256f*( .5f*sin(relPos)
									+(-.25f*sin((relPos)*1.5f))
	                                 +(.12f*sin((relPos)*2f))
	                                 +(-.1825f*sin((relPos)*PI)));
		}

		// Display the Signal (as red lines)
		for(int i=0;i<signal.length;i++)
		{
			stroke(128f+128f*abs(signal[i]),0,0);
			line(i,128f,i,128f+signal[i]*128f);
		}
		
		filtered = filter.apply( signal );
		
		stroke(255,200,0,140);
		
		for(int i=0;i<filtered.length;i++)
		{
			line(i,128f,i,128f+filtered[i]*128f);
		}
		
		fft_result = fft.computeFFT( filtered );
		
		// Display the Fourier spectrum retrieved from the Signal (as yellow lines)

		for(int i=0;i<fft.WS2;i++)
		{
			stroke(255,255,0);
			// Bin i is drawn at x=2i, so 512 bins span the 1024-pixel width. At 44100/1024 ≈ 43 Hz
			// per bin, mouseX=100 (1000 Hz) peaks near bin 23.
			line(i*2,255,i*2,255-fft_result[i]*256f);
			// Overlay the fft Result with the fftbuffer result (as green lines)
			stroke(0,255,0);
			// This overlay plots the raw real part of each bin, with no magnitude or scaling
			// applied.
			line(i*2,255,i*2,255-fft._fftBuffer[i][0]);
			
			if(fft._hasEnvelope)
			{
			  stroke(255);
			  // Samples every other envelope point so the full window fits across the WS2 plotted
			  // columns.
			  point(i*2,255-fft._envelope[i*2]*255);
			}
			
			if(fft._isEqualized)
			{
			  stroke(0,255,255);
			  point(i*2,255-fft._equalize[i]*255);
			}
		}		
	}
}
