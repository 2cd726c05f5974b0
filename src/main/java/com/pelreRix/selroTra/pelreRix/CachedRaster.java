package com.pelreRix.selroTra.pelreRix;

abstract public class CachedRaster extends FlaggedFrame
{
	// per-pixel alpha or mask data, made by newCache
	public LayerBase cache;
	
	@Override public void release ()
	{
			
		super.release ();
		// A cache left from an earlier setup is released before being dropped.
		if (cache != null)
		{
			cache.release ();
			cache = null;
		}
	}
		
	@Override public void onAttach ()
	{
		super.onAttach ();
	}
	
	@Override protected boolean setOffscreenRectangle
		(int id, int width, int height, boolean withAlpha)
	{
			
		if (!super.setOffscreenRectangle (id, width, height, withAlpha))
			return false;
		// Without alpha no cache is built, and the rectangle alone decides success.
		if (!withAlpha)
			return true;
			
		createCache ();
		return cache.allocate (width, height);
	}
	
	protected void createCache ()
	{
			
		cache = newCache ();
	}
	abstract protected LayerBase newCache ();
}
