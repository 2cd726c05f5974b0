package com.pelreRix.selroTra.selroTra;

public class ColorUtils implements ColorLookup
{
	
	/**
	 * A single shared instance, created on first request.
	 */
	public	static	ColorUtils	getInstance() {

		if (instance == null)
			instance = new ColorUtils();
		
		return instance;
	}
	
	// Get color component values from int color value.
	static public int alphaOf (int color)
	{
			
		return (color & ALPHA_MASK) >>> ALPHA_SHIFT;
	}
	
	static public int redOf (int color)
	{
			
		return (color & RED_MASK) >>> RED_SHIFT;
	}
	
	static public int greenOf (int color)
	{
			
		return (color & GREEN_MASK) >>> GREEN_SHIFT;
	}
	
	static public int blueOf (int color)
	{
			
		return (color & BLUE_MASK) >>> BLUE_SHIFT;
	}
	
	// Create a color with zero alpha from RGB components.
	static public int argb (int r, int g, int b)
	{
			
		return ((r << RED_SHIFT) & RED_MASK)
			| ((g << GREEN_SHIFT) & GREEN_MASK)
			| ((b << BLUE_SHIFT) & BLUE_MASK);
	}
	
	// Create a color from alpha and RGB components.
	static public int argbAll (int a, int r, int g, int b)
	{
			
		return ((a << ALPHA_SHIFT) & ALPHA_MASK)
			| ((r << RED_SHIFT) & RED_MASK)
			| ((g << GREEN_SHIFT) & GREEN_MASK)
			| ((b << BLUE_SHIFT) & BLUE_MASK);
	}
	
	// Interpolate between colors.
	static public int lerp (int c1, int c2, int a)
	{
			
		// RGB components of the two input colors.
		int r1, g1, b1;
		int r2, g2, b2;
		r1 = redOf (c1);
		g1 = greenOf (c1);
		b1 = blueOf (c1);
		r2 = redOf (c2);
		g2 = greenOf (c2);
		b2 = blueOf (c2);
		
		return argb
			(lerpChannel (r1, r2, a)
			, lerpChannel (g1, g2, a)
			, lerpChannel (b1, b2, a)
			);
	}
	
	static private int lerpChannel (int v1, int v2, int a)
	{
			
		// Integer division truncates toward zero: from 0 to 255 at a = 128 gives 128, and from 200
		// to 100 gives 150.
		return v1 + (((v2 - v1) * a) / LEVEL_MAX);
	}
	
	// Blend one color over the other using the specified alpha (0-255).
	// Uses Porter-Duff over operator.
	static public int blend (int under, int over, int alpha)
	{
			
		// Alpha value of over.
		final int alphaOver = (((over & ALPHA_MASK) >>> ALPHA_SHIFT)
			* alpha) / LEVEL_MAX;
		// Keep under if over is completely invisible.
		if (alphaOver == 0)
			return under;
		// Alpha value of under.
		final int alphaUnder = (under & ALPHA_MASK) >>> ALPHA_SHIFT;
		
		// Product of both alphas.
		final int alphaProduct = (alphaOver * alphaUnder) / LEVEL_MAX;
		
		// Total alpha of the output.
		final int outAlpha = alphaOver + alphaUnder - alphaProduct;
		
		// Calculate output color components.
		// alphaProduct never exceeds alphaUnder, so outAlpha is at least alphaOver, which is above
		// zero here; the divide in blendChannel cannot be by zero.
		final int r = blendChannel
			(over, under, alphaOver, alphaUnder, alphaProduct, outAlpha, RED_SHIFT);
		final int g = blendChannel
			(over, under, alphaOver, alphaUnder, alphaProduct, outAlpha, GREEN_SHIFT);
		final int b = blendChannel (over, under, alphaOver, alphaUnder, alphaProduct, outAlpha,
			BLUE_SHIFT);
		
		return argbAll (outAlpha, r, g, b);
	}
	
	static private int blendChannel (int over, int under, int alphaOver,
		int alphaUnder, int alphaProduct, int alphaOfResult, int shift)
	{
			
		final int overChannel = (over >> shift) & LOW_BYTE_MASK;
		final int underChannel = (under >> shift) & LOW_BYTE_MASK;
		
		// Over's channel is weighted by its alpha, under's by its alpha times one minus over's
		// alpha, and the sum is divided by the output alpha.
		return (overChannel * alphaOver + underChannel * alphaUnder - underChannel * alphaProduct) / alphaOfResult;
	}
	
	public void init (boolean useLookup, int under, int over)
	{
			
		// Precompute evenly spaced blend levels from under to over.
		if (useLookup)
		{
			levels = new int [LEVEL_COUNT];
			
			// Same as blend at level 0, since zero alpha returns under unchanged.
			levels[0] = under;
			int i = 0;
			
			while (++i < LEVEL_COUNT)
			{
				// Levels are i * 255 / 7: 0, 36, 72, 109, 145, 182, 218, 255.
				final int level = (i * LEVEL_MAX)/(LEVEL_COUNT - 1);
				levels[i] = blend (under, over, level);
			}
		}
	}
	
	public int lookup (boolean useLookup, int under, int over, int alpha)
	{
			
		// With useLookup, init must have run with useLookup first, otherwise levels is null.
		if (!useLookup)
			return blend (under, over, alpha);
		
		// The top three alpha bits select the level.
		return levels[(alpha & LOW_BYTE_MASK) >>> 5];
	}
	
	// Masks and shifts.
	static private final int LOW_BYTE_MASK = 255;
	static private final int ALPHA_SHIFT = 24;
	static private final int RED_SHIFT = 16;
	static private final int GREEN_SHIFT = 8;
	static private final int BLUE_SHIFT = 0;
	static private final int ALPHA_MASK = 0xFF000000;
	static private final int RED_MASK = 0x00FF0000;
	static private final int GREEN_MASK = 0x0000FF00;
	static private final int BLUE_MASK = 0x000000FF;
	
	// Full-scale component and alpha value.
	static private final int LEVEL_MAX = 255;
	
	private static ColorUtils instance;

	// Blend levels filled by init().
	private int levels[];
	
}
