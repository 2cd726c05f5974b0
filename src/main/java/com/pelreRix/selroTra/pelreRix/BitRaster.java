/*
 * Stores a grid of one-bit pixels row by row in 32-bit words, read and written through the
 * inherited buffer, with bit 0 of each word being its most significant bit. allocate or initFrom
 * must run first, since they set height and wordCount, which the accessors use for bounds. getBit,
 * setBit and clearBit map (x, y) to a word and a bit. nextClearBit and nextSetBit scan rightward
 * within one row, skip whole words that are all set or all clear, and return a column.
 */
package com.pelreRix.selroTra.pelreRix;

import selroTra.selroTra.ByteSource;

// Bits are stored most significant first within each 32-bit word.
final public class BitRaster extends LayerBase
{
	/**
	 * Number of usable words in the buffer; getBit, setBit and clearBit ignore word indices at or
	 * beyond it.
	 */
	private int wordCount;
	private char height;
	
	@Override public boolean allocate (int sizex, int sizey)
	{
			
		// one spare word for a partially filled last word
		final int spareWords = 1;
		
		// The shift truncates: a 10 by 10 raster has 100 bits, giving 3 full words, and the spare
		// word makes 4 words or 128 bits.
		final int words = (sizex * sizey) >>> 5;
		
		if (!allocateBuffer (sizex, sizey, words + spareWords))
			return false;
		height = (char) sizey;
		wordCount = words + spareWords;
		
		return true;
	}
	
	public void initFrom (int sizex, int sizey, ByteSource bits, int byteCount)
	{
			
		attach (sizex, sizey, bits);
		height = (char) sizey;
		// byteCount counts bytes, at four per word.
		wordCount = byteCount >> 2;
	}
	
	public int getBit (int x, int y)
	{
			
		final char sizex = rowWidth;
		
		if (x < 0 || y < 0 || x >= sizex || y >= height)
			return 0;
		
		final int bitIndex = y * sizex + x;
		
		final int word = bitIndex >>> 5;
		final int bit = bitIndex & 31;
		
		if (word < 0 || word >= wordCount)
			return 0;
		
		// Word offsets are in bytes. Shifting the wanted bit to the top and then down by 31 yields
		// 0 or 1; for example, bitIndex 37 is word 1, bit 5.
		return (buffer.readInt(buffer.getAddress() + (word << 2)) << bit)
			>>> 31;
	}
	
	public void setBit (int x, int y)
	{
			
		// There is no x or y range check here, so an x past rowWidth lands in the following row;
		// only the word bound limits the write.
		final int bitIndex = y * rowWidth + x;
		
		final int word = bitIndex >>> 5;
		final int bit = bitIndex & 31;
		
		if (word < 0 || word >= wordCount)
			return;
		
		final int wordAddress = buffer.getAddress() + (word << 2);
		// Bit 0 is the top bit, so bit 5 uses the mask 1 << 26, which is 0x04000000.
		buffer.writeInt(wordAddress, buffer.readInt(wordAddress) | (1 << (31 - bit)));
	}
	
	public void clearBit (int x, int y)
	{
			
		final int bitIndex = y * rowWidth + x;
		
		final int word = bitIndex >>> 5;
		final int bit = bitIndex & 31;
		
		if (word < 0 || word >= wordCount)
			return;
		
		final int wordAddress = buffer.getAddress() + (word << 2);
		buffer.writeInt(wordAddress, buffer.readInt(wordAddress) & ~(1 << (31 - bit)));
	}
	
	public int nextClearBit (int x, int y)
	{
			
		final char sizex = rowWidth;
		
		if (y < 0 || y >= height || x < 0 || x >= sizex)
			return x;
		
		final int bitIndex = y * sizex + x;
		
		int word = bitIndex >>> 5;
		int bit = bitIndex & 31;
		final int end = (y + 1) * sizex - 1;
		final int endword = end >>> 5;
		final int endbit = end & 31;
		
		int wordAddress = buffer.getAddress() + (word << 2);
		int currentWord = 0;
		
		if (((currentWord =
			(buffer.readInt(wordAddress) & (0xFFFFFFFF >>> bit))) == (0xFFFFFFFF >>> bit))
				&& word != endword)
		{
			// skip words whose bits are all set
			while (word < endword)
			{
				word++;
				wordAddress += 4;
				if (buffer.readInt(wordAddress) != 0xFFFFFFFF)
					break;
			}
			currentWord = buffer.readInt(wordAddress);
			bit = 0;
		}
		else
			currentWord <<= bit;
		
		// Counts the set bits ahead of the current position; the first zero reached is the clear
		// bit.
		while ((currentWord & 0x80000000) == 0x80000000)
		{
			currentWord <<= 1;
			bit++;
		}
		
		// A position past the row's last bit means no clear bit remained; end % sizex is sizex -
		// 1, so this branch returns rowWidth.
		if (word == endword && bit > endbit)
			return (((word << 5) + endbit) % sizex) + 1;
		else
			return ((word << 5) + bit) % sizex;
	}
	
	public int nextSetBit (int x, int y)
	{
			
		if (y < 0 || y >= height || x < 0 || x >= rowWidth)
			return x + 1;
		
		final int bitIndex = y * rowWidth + x;
		
		int word = bitIndex >>> 5;
		int bit = bitIndex & 31;
		final int end = (y + 1) * rowWidth - 1;
		final int endword = end >>> 5;
		final int endbit = end & 31;
		
		int wordAddress = buffer.getAddress() + (word << 2);
		int currentWord = 0;
		
		if (((currentWord =
			buffer.readInt(wordAddress) & (0xFFFFFFFF >>> bit)) == 0)
				&& word != endword)
		{
			// skip words whose bits are all clear
			while (word < endword)
			{
				word++;
				wordAddress += 4;
				if (buffer.readInt(wordAddress) != 0x00000000)
					break;
			}
			currentWord = buffer.readInt(wordAddress);
			bit = 0;
		}
		else
			currentWord <<= bit;
		
		// An all-zero word has no set bit, and without this test the shift loop below would never
		// end.
		if (currentWord != 0)
		{
			while ((currentWord | 0x7FFFFFFF) == 0x7FFFFFFF)
			{
				currentWord <<= 1;
				bit++;
			}
		}
		
		if (currentWord == 0 || (word == endword && bit > endbit))
			return (((word << 5) + endbit) % rowWidth) + 1;
		else
			return ((word << 5) + bit) % rowWidth;
	}
}
