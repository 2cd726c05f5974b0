/*
 * Declares line, circle, ellipse and arc drawing on a viewport, each call taking the viewport id
 * first and the mode and clip flag last; DrawCommands repeats these signatures.
 */
package com.fenreren.display.drawing;

import core.types.Handle;

public interface BasicDrawCommands extends Handle {
    void drawLine(int viewportID, int x1, int y1, int x2, int y2, int mode, boolean clip);

    void drawCircle(int viewportID, int xCenter, int yCenter, int radius, int mode, boolean clip);

    void drawEllipse(int viewportID, int xCenter, int yCenter, int xRadius, int yRadius, int mode, boolean clip);

    void drawArc(int viewportID, int xCenter, int yCenter, int xRadius, int yRadius, int startAngle, int endAngle, int mode, boolean clip);
}
