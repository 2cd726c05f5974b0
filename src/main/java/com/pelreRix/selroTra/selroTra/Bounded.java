package com.pelreRix.selroTra.selroTra;

/**
 * Marks a colour lookup that works within fixed bounds.
 */
public interface Bounded {
}
