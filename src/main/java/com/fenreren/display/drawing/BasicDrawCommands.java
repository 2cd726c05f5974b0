package com.fenreren.display.drawing;

import core.types.Handle;

/**
 * Declares the same four signatures as the start of DrawCommands; the two interfaces are unrelated
 * types.
 */
public interface BasicDrawCommands extends Handle {
    void drawLine(int p0, int p1, int p2, int p3, int p4, int p5, boolean p6);

    void drawCircle(int p0, int p1, int p2, int p3, int p4, boolean p5);

    void drawEllipse(int p0, int p1, int p2, int p3, int p4, int p5, boolean p6);

    void drawArc(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7, boolean p8);
}
