/*
 * Repeats the four drawing calls of BasicDrawCommands with identical parameters and adds an
 * anti-aliased form of each. It does not extend BasicDrawCommands, so an implementation of one
 * type is not usable as the other.
 */
package com.fenreren.display.drawing;

import core.types.Handle;

public interface DrawCommands extends Handle {
    void drawLine(int viewportID, int x1, int y1, int x2, int y2, int mode, boolean clip);

    void drawCircle(int viewportID, int xCenter, int yCenter, int radius, int mode, boolean clip);

    void drawEllipse(int viewportID, int xCenter, int yCenter, int xRadius, int yRadius, int mode, boolean clip);

    void drawArc(int viewportID, int xCenter, int yCenter, int xRadius, int yRadius, int startAngle, int endAngle, int mode, boolean clip);

    /**
     * Each anti-aliased call takes exactly the same arguments as its plain counterpart above.
     */
    void drawAntiAliasedLine(int viewportID, int x1, int y1, int x2, int y2, int mode, boolean clip);

    void drawAntiAliasedCircle(int viewportID, int xCenter, int yCenter, int radius, int mode, boolean clip);

    void drawAntiAliasedEllipse(int viewportID, int xCenter, int yCenter, int xRadius, int yRadius, int mode, boolean clip);

    void drawAntiAliasedArc(int viewportID, int xCenter, int yCenter, int xRadius, int yRadius, int startAngle, int endAngle, int mode, boolean clip);
}
