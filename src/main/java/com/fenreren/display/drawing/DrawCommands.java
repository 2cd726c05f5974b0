package com.fenreren.display.drawing;

import core.types.Handle;

/**
 * Every operation takes a run of int arguments followed by one boolean; BasicDrawCommands repeats
 * the first four signatures without extending this type.
 */
public interface DrawCommands extends Handle {
    void drawLine(int p0, int p1, int p2, int p3, int p4, int p5, boolean p6);

    void drawCircle(int p0, int p1, int p2, int p3, int p4, boolean p5);

    void drawEllipse(int p0, int p1, int p2, int p3, int p4, int p5, boolean p6);

    void drawArc(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7, boolean p8);

    void drawAntiAliasedLine(int p0, int p1, int p2, int p3, int p4, int p5, boolean p6);

    void drawAntiAliasedCircle(int p0, int p1, int p2, int p3, int p4, boolean p5);

    void drawAntiAliasedEllipse(int p0, int p1, int p2, int p3, int p4, int p5, boolean p6);

    void drawAntiAliasedArc(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7, boolean p8);
}
