/*
 * Rasterises lines, circles, ellipses and arcs in software, each in a plain and an anti-aliased
 * form, into a viewport of a DisplayDriver. Every draw method looks up the viewport by id in
 * display.offscreens and takes its offscreenId and current color. Plain shapes go out pixel by
 * pixel through drawPixel. Anti-aliased shapes first call AlphaBlend.initBlender, then go through
 * plotPixel, which weights each pixel by its distance from the ideal curve. The display field must
 * be set before any draw call. Bit 0x2 of mode turns on a dash where a 0–3 counter draws two steps
 * and skips two.
 */
package com.fenreren.display.drawing;

import com.pelreRix.selroTra.DisplayDriver;
import com.pelreRix.selroTra.Viewport;
import com.pelreRix.selroTra.pelreRix.AlphaBlend;

public class SoftPrimitiveDrawer implements DrawCommands {

	/**
	 * Set on the first getInstance call and then returned to every later caller, so all callers
	 * share this one object and its display field.
	 */
	private static SoftPrimitiveDrawer instance = null;
	
	public byte dashPattern = 0;
	
	public static SoftPrimitiveDrawer getInstance() {
		if(instance == null) {
			instance = new SoftPrimitiveDrawer();
		}
		return instance;
	}
	
	/**
	 * The driver that draws: each DisplayDriver sets itself here before it hands a shape on.
	 */
	public DisplayDriver display;

	/**
	 * Every draw method and plotPixel read the driver through this protected method, so a subclass
	 * can override it to supply a driver other than the public field.
	 */
	protected DisplayDriver getDisplay() {
		return display;
	}
	
	/**
	 * Draws an aliased line with integer error stepping along the major axis, one pixel per major
	 * step, in the viewport's current colour. Purely horizontal or vertical segments are handed
	 * back to the driver whole.
	 */
	@Override
	public void drawLine(int viewportID, int x1, int y1, int x2, int y2, int mode, boolean clip) {
        DisplayDriver display = getDisplay();

        // Horizontal special case
        if (y1 == y2) {
            // This test runs before the vertical one, so a single point (x1 == x2 and y1 == y2)
            // also lands here. mode and clip are passed through, so any dashing of these segments
            // is the driver's own.
            display.drawHorizontalLine(viewportID, x1, x2, y2, mode, clip, true);
            return;
        }

        // Vertical special case
        if (x1 == x2) {
            display.drawVerticalLine(viewportID, x1, y1, y2, mode, clip, true);
            return;
        }

        // Destination viewport
        Viewport viewport = display.offscreens[viewportID];

        // The method takes no colour argument; every pixel uses whatever colour the viewport holds
        // at call time.
        int baseaddr = viewport.offscreenId;
        int color = viewport.color;

        // Early opt-out if the clipping region is either fully above or below the line segment
        if (!display.isRowRangeVisible(viewport, Math.min(y1, y2), Math.max(y1, y2))) {
            return;
        }

        // Use dash feature if bit 0x2 of mode is set
        int dashBit = 0;
        boolean useDash = (mode & 2) == 2;
        
        int dx = x2 - x1;
        int dy = y2 - y1;
        // Both equal cases have already returned, so dx and dy are non-zero here and ux and uy are
        // always ±1 in the true direction of travel.
        int ux = dx > 0 ? 1 : -1;
        int uy = dy > 0 ? 1 : -1;
        dx = dx < 0 ? -dx : dx;
        dy = dy < 0 ? -dy : dy;

        // Plot initial pixel
        display.drawPixel(viewport, baseaddr, x1, y1, color, clip);

        int x = x1;
        int y = y1;

        // dx > dy steps x once per pixel. A tie (a 45° line) takes the else branch, where every
        // step moves both x and y.
        if (dx > dy) {
            // Starting the error at half of dx rounds to the nearest row. For (0,0) to (4,1):
            // error is 2, then 3 at x = 1, then reaches 4 at x = 2, so y becomes 1 there, giving
            // (0,0), (1,0), (2,1), (3,1), (4,1).
            int error = dx >> 1;
            for (int i = 1; i <= dx; i++) {
                x += ux;
                error += dy;
                if (error >= dx) {
                    error -= dx;
                    y += uy;
                }

                if (useDash) {
                    // The counter is advanced before the test, and (3 >>> dashBit) & 1 is 1 only
                    // for 1 and 0. After the always-drawn start pixel, steps 1 and 4 are drawn and
                    // steps 2 and 3 are skipped, and the pattern then repeats.
                    dashBit = (dashBit + 1) % 4;
                    if (((3 >>> dashBit) & 0x01) == 0) {
                        continue;
                    }
                }

                display.drawPixel(viewport, baseaddr, x, y, color, clip);
            }
        } else {
            // Mirror of the branch above with the roles of x and y swapped, so a steep line gets
            // one pixel per row.
            int error = dy >> 1;
            for (int j = 1; j <= dy; j++) {
                y += uy;
                error += dx;
                if (error >= dy) {
                    error -= dy;
                    x += ux;
                }
                
                if (useDash) {
                    dashBit = (dashBit + 1) % 4;
                    if (((3 >>> dashBit) & 0x01) == 0) {
                        continue;
                    }
                }

                display.drawPixel(viewport, baseaddr, x, y, color, clip);
            }
        }
    }
	
	/**
	 * Draws an aliased circle with the integer midpoint method. It walks one octant from (0,
	 * radius) and mirrors each point into the other seven.
	 */
	@Override
	public void drawCircle(int viewportID, int xCenter, int yCenter, int radius, int mode, boolean clip) {
		DisplayDriver display = getDisplay();

        // Destination viewport
        Viewport viewport = display.offscreens[viewportID];

        int baseaddr = viewport.offscreenId;
        int color = viewport.color;

        // Early opt-out if the clipping region is either fully above or below the circle
        if (!display.isRowRangeVisible(viewport, yCenter - 2 * radius, yCenter + 2 * radius)) {
            return;
        }

        // The walk begins at the pixel straight below the centre in screen rows and moves x
        // outward while y shrinks, until x catches y at the diagonal.
        int x = 0;
        int y = radius;
        // d is the midpoint decision value scaled by 4, since 5 - 4r is 4·(1.25 - r), so it stays
        // an integer. For r = 3, d starts at -7 and (0,3) and (1,3) are drawn. Then d = 5 > 0, so
        // y drops with d = 5 - 16 = -11, and x = 2 gives d = 9. The loop stops at x = y = 2.
        int d = 5 - 4 * radius;
        
        int dashBit = 0;
        boolean useDash = (mode & 2) == 2;

        while (x < y) {
        	// Here the dash test comes before the increment, so the first two octant steps are
        	// drawn and the next two skipped. Each step that is skipped drops all eight mirrored
        	// pixels together.
        	if (!useDash || ((3 >>> dashBit) & 0x01) == 0x01) {
        		display.drawPixel(viewport, baseaddr, x + xCenter, y + yCenter, color, clip);
                display.drawPixel(viewport, baseaddr, y + xCenter, x + yCenter, color, clip);
                display.drawPixel(viewport, baseaddr, -x + xCenter, y + yCenter, color, clip);
                display.drawPixel(viewport, baseaddr, -y + xCenter, x + yCenter, color, clip);
                display.drawPixel(viewport, baseaddr, x + xCenter, -y + yCenter, color, clip);
                display.drawPixel(viewport, baseaddr, y + xCenter, -x + yCenter, color, clip);
                display.drawPixel(viewport, baseaddr, -x + xCenter, -y + yCenter, color, clip);
                display.drawPixel(viewport, baseaddr, -y + xCenter, -x + yCenter, color, clip);
        	}

        	if (useDash) {
                dashBit = (dashBit + 1) % 4;
            }
        	
            // When d is positive the midpoint lies outside the circle, so y moves one row in and d
            // is reduced by 8·y, computed with the new y.
            if (d > 0) {
                y--;
                d = d - 8 * y;
            }

            x++;
            // The x step always happens and adds the scaled increment for the new x. This keeps d
            // at four times the midpoint test value.
            d = d + 8 * x + 4;
        }

        // Closes the gap at the diagonal that the loop stops short of. For radius 0 the loop never
        // runs and this block plots the centre four times.
        if (!useDash || ((3 >>> dashBit) & 0x01) == 0x01) {
        	display.drawPixel(viewport, baseaddr, xCenter + x, yCenter + y, color, clip);
            display.drawPixel(viewport, baseaddr, xCenter - x, yCenter + y, color, clip);
            display.drawPixel(viewport, baseaddr, xCenter + x, yCenter - y, color, clip);
            display.drawPixel(viewport, baseaddr, xCenter - x, yCenter - y, color, clip);
        }
	}
	
	/**
	 * Draws an aliased ellipse inside the bounding box of its two radii. The walk starts at the
	 * left and right edges on the centre row and steps both ends inward while the row pair moves
	 * outward, until left passes right.
	 */
	@Override
	public void drawEllipse(int viewportID, int xCenter, int yCenter, int xRadius, int yRadius, int mode, boolean clip) {
        DisplayDriver display = getDisplay();

        // Destination viewport
        Viewport viewport = display.offscreens[viewportID];

        int baseaddr = viewport.offscreenId;
        int color = viewport.color;

        // These hold the box corners only briefly. After normalisation, left and right become the
        // moving columns and top and bottom the moving rows.
        int left = xCenter - xRadius;
        int top = yCenter - yRadius;
        int right = xCenter + xRadius;
        int bottom = yCenter + yRadius;
        
        int dashBit = 0;
        boolean useDash = (mode & 2) == 2;

        // a and b are the full width and height. b is twice yRadius and so always even, which
        // makes b1 zero and starts bottom on the same row as top.
        int a = Math.abs(right - left);
        int b = Math.abs(bottom - top);
        int b1 = b & 1;
        // All error terms are int products of squared diameters. The radii must stay small enough
        // that values such as 4·(a−1)·b² fit in 32 bits.
        int dx = (1 - a) * b * b << 2;
        int dy = (b1 + 1) * a * a << 2;
        int err = dx + dy + b1 * a * a;
        int da, db;

        // A negative xRadius makes left the larger value, so the ends are swapped to put left at
        // the smaller column. top > bottom comes from a negative yRadius in the same way.
        if (left > right) {
            left = right;
            right += a;
        }

        if (top > bottom) {
            top = bottom;
        }

        // (b + 1) / 2 equals |yRadius|, so top lands on the centre row. From here top walks down
        // the screen and bottom walks up, the reverse of what their names suggest.
        top += (b + 1) / 2;
        bottom = top - b1;
        // da and db are the fixed amounts by which the y and x error increments grow after each
        // step in their direction.
        da = 8 * a * a;
        db = 8 * b * b;

        // A do-while, so at least one set of four mirrored pixels is drawn even when both radii
        // are 0.
        do {
            if (!useDash || ((3 >>> dashBit) & 0x01) == 0x01) {
            	display.drawPixel(viewport, baseaddr, right, top, color, clip);
                display.drawPixel(viewport, baseaddr, left, top, color, clip);
                display.drawPixel(viewport, baseaddr, left, bottom, color, clip);
                display.drawPixel(viewport, baseaddr, right, bottom, color, clip);
            }
            
            if (useDash) {
                dashBit = (dashBit + 1) % 4;
            }

            // Both tests read e2, the error before either step. The second also checks the error
            // after a y step, so one pass can move in both directions.
            int e2 = 2 * err;
            if (e2 <= dy) {
                top++;
                bottom--;
                // The assignment runs right to left: dy grows by da first, then err takes the new
                // dy.
                err += dy += da;
            }

            if ((e2 >= dx) || (2 * err > dy)) {
                left++;
                right--;
                err += dx += db;
            }
        } while (left <= right);
    }

	/**
	 * Draws the part of an aliased ellipse between two angles in degrees. It uses the same
	 * row-and-column walk as drawEllipse and decides for each of the four mirrored pixels whether
	 * it falls inside the arc.
	 */
	@Override
	public void drawArc(int viewportID, int xCenter, int yCenter, int xRadius, int yRadius, int startAngle, int endAngle, int mode, boolean clip) {
        DisplayDriver display = getDisplay();

        // Destination viewport
        Viewport viewport = display.offscreens[viewportID];

        int baseaddr = viewport.offscreenId;
        int color = viewport.color;

        // Angles are turned into ray end points on the ellipse. cos and sin are scaled by their
        // radii and truncated toward zero to int offsets from the centre.
        double startRadians = startAngle * Math.PI / 180.0;
        double endRadians = endAngle * Math.PI / 180.0;

        int startX = (int) (Math.cos(startRadians) * xRadius);
        int endX = (int) (Math.cos(endRadians) * xRadius);

        // The sine is negated, so angles between 0 and 180 give negative offsets, which are rows
        // above the centre on screen.
        int startY = (int) (-Math.sin(startRadians) * yRadius);
        int endY = (int) (-Math.sin(endRadians) * yRadius);

        int left = xCenter - xRadius;
        int top = yCenter - yRadius;
        int right = xCenter + xRadius;
        int bottom = yCenter + yRadius;
        
        int dashBit = 0;
        boolean useDash = (mode & 2) == 2;

        int a = Math.abs(right - left);
        int b = Math.abs(bottom - top);
        int b1 = b & 1;
        int dx = (1 - a) * b * b << 2;
        int dy = (b1 + 1) * a * a << 2;
        int err = dx + dy + b1 * a * a;
        int da, db;

        if (left > right) {
            left = right;
            right += a;
        }

        if (top > bottom) {
            top = bottom;
        }

        top += (b + 1) / 2;
        bottom = top - b1;
        da = 8 * a * a;
        db = 8 * b * b;
        
        // Determine case
        boolean reversed = startAngle - endAngle < 0;

        // Quadrant names follow the loop rows, not the screen. startY and endY carry the sine
        // negated, so a positive value lies below yCenter. The "top" row walks downward from the
        // centre, so "top" regions hold pixels at or below yCenter.
        boolean crossTopRight = (startX > 0 && startY > 0) || (endX > 0 && endY > 0);
        // A full-quadrant flag is used only when neither ray ends in that quadrant. The quadrant
        // is then drawn whole or not at all, based on the angle thresholds alone.
        boolean fullTopRight = endAngle <= 315 && startAngle <= endAngle;
        // An offset of 0 counts as no quadrant. At 0° startY is 0, so the start ray lies in none
        // of the four and every startIn flag is false.
        boolean startInTopRight = startY > 0 && startX > 0;
        boolean endInTopRight = endY > 0 && endX > 0;
        // True when exactly one of the two rays ends in this quadrant. This feeds the parity test
        // that picks between the inside and outside of the pair of bounds.
        boolean oneTopRight = startInTopRight ^ endInTopRight;

        boolean crossTopLeft = (startX < 0 && startY > 0) || (endX < 0 && endY > 0);
        boolean fullTopLeft = (endAngle < 225 && startAngle <= endAngle) || (startAngle > 225 && (endAngle < 225 || endAngle >= startAngle));
        boolean startInTopLeft = startY > 0 && -startX > 0;
        boolean endInTopLeft = endY > 0 && -endX > 0;
        boolean oneTopLeft = startInTopLeft ^ endInTopLeft;

        // The bottom quadrants hold negative y offsets, so the tests below negate both sides of
        // each comparison. This keeps the same orientation as in the top quadrants.
        boolean crossBottomRight = (startX > 0 && startY < 0) || (endX > 0 && endY < 0);
        boolean fullBottomRight = (startAngle >= 45 && (endAngle >= startAngle || endAngle <= 45))
                || startAngle == endAngle && startAngle == 0;
        boolean startInBottomRight = -startY > 0 && startX > 0;
        boolean endInBottomRight = -endY > 0 && endX > 0;
        boolean oneBottomRight = startInBottomRight ^ endInBottomRight;

        boolean crossBottomLeft = (startX < 0 && startY < 0) || (endX < 0 && endY < 0);
        boolean fullBottomLeft = (endAngle < 135 && startAngle <= endAngle) || (startAngle > 135 && (endAngle < 135 || endAngle >= startAngle));
        boolean startInBottomLeft = -startY > 0 && -startX > 0;
        boolean endInBottomLeft = -endY > 0 && -endX > 0;
        boolean oneBottomLeft = startInBottomLeft ^ endInBottomLeft;

        // Each pass covers one step of the walk. The four region blocks decide independently which
        // of the four mirrored pixels belong to the arc.
        do {
            if (! useDash || ((3 >>> dashBit) & 0x01) == 0x01) {
            	// Paint top right region
                if (crossTopRight) {
                    // The startInTopRight test short-circuits, so the division by startY only runs
                    // when startY is positive and never divides by zero. The right side is the x
                    // offset of the start ray at this row, truncated toward zero by integer division.
                    boolean r1 = startInTopRight && right - xCenter <= (top - yCenter) * startX / startY;
                    boolean r2 = endInTopRight && right - xCenter >= (top - yCenter) * endX / endY;
                    // Java gives != and == equal precedence and groups left to right, so this
                    // reads (r1 != r2) == (reversed || oneTopRight). When the right side is true,
                    // the pixel is drawn if exactly one bound test passes. When it is false, the
                    // pixel is drawn if both pass or neither does.
                    if (r1 != r2 == (reversed || oneTopRight)) {
                        display.drawPixel(viewport, baseaddr, right, top, color, clip);
                    }
                } else if (fullTopRight) {
                    display.drawPixel(viewport, baseaddr, right, top, color, clip);
                }

                // Paint top left region
                if (crossTopLeft) {
                    // In this quadrant left − xCenter is negative and the divided ray offset is
                    // too. The division by startY runs only when startY > 0, through
                    // short-circuiting.
                    boolean r1 = startInTopLeft && left - xCenter <= (top - yCenter) * startX / startY;
                    boolean r2 = endInTopLeft && left - xCenter >= (top - yCenter) * endX / endY;
                    if (r1 != r2 == (reversed || oneTopLeft)) {
                    	display.drawPixel(viewport, baseaddr, left, top, color, clip);
                    }
                } else if (fullTopLeft) {
                	display.drawPixel(viewport, baseaddr, left, top, color, clip);
                }

                // Paint bottom left region
                if (crossBottomLeft) {
                    // startInBottomLeft requires startY < 0, so the division never sees zero.
                    // Negating both offsets turns the comparison into one between positive
                    // distances.
                    boolean r1 = startInBottomLeft && -(left - xCenter) <= -(bottom - yCenter) * startX / startY;
                    boolean r2 = endInBottomLeft && -(left - xCenter) >= -(bottom - yCenter) * endX / endY;
                    if (r1 != r2 == (reversed || oneBottomLeft)) {
                    	display.drawPixel(viewport, baseaddr, left, bottom, color, clip);
                    }
                } else if (fullBottomLeft) {
                    display.drawPixel(viewport, baseaddr, left, bottom, color, clip);
                }

                // Paint bottom right region
                if (crossBottomRight) {
                    boolean r1 = startInBottomRight && -(right - xCenter) <= -(bottom - yCenter) * startX / startY;
                    boolean r2 = endInBottomRight && -(right - xCenter) >= -(bottom - yCenter) * endX / endY;
                    if (r1 != r2 == (reversed || oneBottomRight)) {
                    	display.drawPixel(viewport, baseaddr, right, bottom, color, clip);
                    }
                } else if (fullBottomRight) {
                    display.drawPixel(viewport, baseaddr, right, bottom, color, clip);
                }
            }
            
            // The counter advances once per walk step. A skipped step drops all four regions
            // together, matching the dash in drawEllipse.
            if (useDash) {
                dashBit = (dashBit + 1) % 4;
            }

            // Stepping identical to drawEllipse. top moves down from the centre, bottom moves up,
            // and left and right close in until they cross.
            int e2 = 2 * err;
            if (e2 <= dy) {
                top++;
                bottom--;
                err += dy += da;
            }

            if ((e2 >= dx) || (2 * err > dy)) {
                left++;
                right--;
                err += dx += db;
            }
        } while (left <= right);
	}
	
	/** {@inheritDoc} */
	@Override
	public void drawAntiAliasedLine(int viewportID, int x1, int y1, int x2, int y2, int mode, boolean clip) {
        // Draws an anti-aliased line. The error is kept in fixed point, scaled so the integer
        // error gives a pixel's distance from the true line. Each step plots the main pixel and,
        // when close enough, the neighbour across the line.
        DisplayDriver display = getDisplay();

        // Horizontal special case
        if (y1 == y2) {
            // These shortcuts bypass blending entirely, so horizontal and vertical segments come
            // out aliased.
            display.drawHorizontalLine(viewportID, x1, x2, y2, mode, clip, true);
            return;
        }

        // Vertical special case
        if (x1 == x2) {
            display.drawVerticalLine(viewportID, x1, y1, y2, mode, clip, true);
            return;
        }

        // Destination viewport
        Viewport viewport = display.offscreens[viewportID];

        int baseaddr = viewport.offscreenId;

        // Early opt-out if the clipping region is either fully above or below the line segment
        if (!display.isRowRangeVisible(viewport, Math.min(y1, y2), Math.max(y1, y2))) {
            return;
        }

        // Must run before the first plotPixel call, since plotPixel blends through AlphaBlend for
        // this viewport.
        AlphaBlend.initBlender(viewport);

        // Use dash feature if bit 0x2 of mode is set
        int dashBit = 0;
        boolean useDash = (mode & 2) == 2;
        
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);

        int sx = x1 < x2 ? 1 : -1;
        int sy = y1 < y2 ? 1 : -1;

        // The squares are computed in int and only widened to long afterwards. With both equal
        // cases gone, err is at least 2, so the zero guard never fires here.
        long err = dx * dx + dy * dy;
        // Scale the steps to a fixed-point length of about 2^24
        long scalingFactor = (long) (err == 0L ? 1.0 : 1.6777087E07 / Math.sqrt(err));

        // Compound assignment narrows the long product back to int. After scaling, sqrt(dx² + dy²)
        // is about 2^24, so the >> 16 shifts below map one pixel of distance to roughly 256
        // levels.
        dx *= scalingFactor;
        dy *= scalingFactor;

        err = dx - dy;
        long e2;
        int x0;
        int distance;

        // Only the two endpoint checks leave this loop, so the endpoint pixel is plotted before
        // the loop breaks.
        while (true) {
        	boolean plotdot = true;
        	
        	// The counter advances before the test, so the first pixel uses dashBit 1 and is
        	// drawn, the next two are skipped, and so on. Unlike drawLine, the start pixel can be
        	// dropped by later cycles only, not the first.
        	if (useDash) {
                dashBit = (dashBit + 1) % 4;

                plotdot = ((3 >>> dashBit) & 0x01) == 0x01;
            }
        	
            // Plot main pixel
        	if (plotdot) {
        		// err − dx + dy is the scaled signed distance of the current pixel from the line.
        		// Its magnitude shifted right by 16 is the distance plotPixel subtracts from 255.
        		distance = Math.abs((int) (err - dx + dy >> 16));
                plotPixel(viewport, baseaddr, x1, y1, distance, clip);
        	}

            // Both steps are decided on the error and x before this iteration
            e2 = err;
            x0 = x1;

            // This is an x step. Its neighbour lies one row toward the end point and is plotted
            // only when (e2 + dy) >> 16 would stay below 255.
            if (2 * e2 >= -dx) {
                if (x1 == x2) {
                    break;
                }
                
                if (plotdot && e2 + dy < 0xFF0000L) {
                	plotPixel(viewport, baseaddr, x1, y1 + sy, (int) (e2 + dy) >> 16, clip);
                }

                err -= dy;
                x1 += sx;
            }

            // This is a y step. The neighbour uses x0, the column before any x step in this pass,
            // so it sits beside the pixel just drawn.
            if (2 * e2 <= dy) {
                if (y1 == y2) {
                    break;
                }
                
                if (plotdot && dx - e2 < 0xFF0000L) {
                	plotPixel(viewport, baseaddr, x0 + sx, y1, (int) (dx - e2) >> 16, clip);
                }

                err += dx;
                y1 += sy;
            }
        }
    }
	
	/** {@inheritDoc} */
	@Override
	public void drawAntiAliasedCircle(int viewportID, int xCenter, int yCenter, int radius, int mode, boolean clip) {
		// Draws an anti-aliased circle. It walks one quadrant from (−radius, 0) toward x = 0 and
		// mirrors each pixel into the other three by swapping and negating the offsets. Intensity
		// comes from the error term divided by the ring width.
		DisplayDriver display = getDisplay();

        // Destination viewport
        Viewport viewport = display.offscreens[viewportID];

        int baseaddr = viewport.offscreenId;

        AlphaBlend.initBlender(viewport);

        // Use dash feature if bit 0x2 of mode is set
        int dashBit = 0;
        boolean useDash = (mode & 2) == 2;
        
        // x is the negative horizontal offset and y the vertical one. The loop moves x toward 0
        // and y outward.
        int x = -radius;
        int y = 0;
        int err = 2 - 2 * radius;
        // Antialiasing intensity scale and denominator
        int maxIntensity = 255;
        // twiceR is 2·radius − 1. It is odd and therefore never zero, so every division below is
        // defined.
        int twiceR = 1 - err;
        
        boolean plotdot;
        
        // A do-while, so at least one set of four pixels is plotted. The loop ends once x reaches
        // 0.
        do {
        	plotdot = true;
        	
        	if (useDash) {
                dashBit = (dashBit + 1) % 4;

                plotdot = (3 >>> dashBit & 0x01) == 0x01;
            }
        	
            // distTot is the error at the pixel itself. For radius 2 the second pass has x = −2, y
            // = 1, err = 1, giving distTot = 1 and distance 255·1/3 = 85, a mostly opaque pixel.
            int distTot = err - 2 * (x + y) - 2;
            int distance = maxIntensity * Math.abs(distTot) / twiceR;

            if (plotdot) {
                // The four calls place (x, y) in each quadrant by rotating it 90° at a time around
                // the centre.
                plotPixel(viewport, baseaddr, xCenter - x, yCenter + y, distance, clip);
                plotPixel(viewport, baseaddr, xCenter - y, yCenter - x, distance, clip);
                plotPixel(viewport, baseaddr, xCenter + x, yCenter - y, distance, clip);
                plotPixel(viewport, baseaddr, xCenter + y, yCenter + x, distance, clip);
            }

            // The y step is decided on the error and x before the x step
            int prevErr = err;
            int prevX = x;

            // An x step is due. Before taking it, the pixel one row further out is plotted with
            // that row's distance, and only if the distance is at most 255.
            if (err + y > 0) {
                // Uses the error and x from before the step. In the radius 2 trace the first pass
                // skips this branch because err + y is −2.
                distance = maxIntensity * (err - 2 * x - 1) / twiceR;
                if (distance <= 0xFF && plotdot) {
                    plotPixel(viewport, baseaddr, xCenter - x, yCenter + y + 1, distance, clip);
                    plotPixel(viewport, baseaddr, xCenter - y - 1, yCenter - x, distance, clip);
                    plotPixel(viewport, baseaddr, xCenter + x, yCenter - y - 1, distance, clip);
                    plotPixel(viewport, baseaddr, xCenter + y + 1, yCenter + x, distance, clip);
                }
                // One x move to outside
                err += ++x * 2 + 1;
            }

            // Decided from prevErr and prevX, so an x step taken just above in this pass does not
            // change whether y steps. In the radius 2 trace the first pass has distance 255·5/3 =
            // 425, so its neighbour is skipped.
            if (prevErr + prevX <= 0) {
                distance = maxIntensity * (2 * y + 3 - prevErr) / twiceR;
                if (distance <= 0xFF && plotdot) {
                    plotPixel(viewport, baseaddr, xCenter - prevX - 1, yCenter + y, distance, clip);
                    plotPixel(viewport, baseaddr, xCenter - y, yCenter - prevX - 1, distance, clip);
                    plotPixel(viewport, baseaddr, xCenter + prevX + 1, yCenter - y, distance, clip);
                    plotPixel(viewport, baseaddr, xCenter + y, yCenter + prevX + 1, distance, clip);
                }
                // One y step to outside
                err += ++y * 2 + 1;
            }
        } while (x < 0);
	}
	
	/** {@inheritDoc} */
	@Override
	public void drawAntiAliasedEllipse(int viewportID, int xCenter, int yCenter, int xRadius, int yRadius, int mode, boolean clip) {
		// Draws an anti-aliased ellipse. It uses the same edge-inward, centre-outward walk as
		// drawEllipse, but with float error and a scale factor that turns the error into a 0–255
		// distance. Each step plots four mirrored pixels and, when close enough, their neighbours.
		DisplayDriver display = getDisplay();

        // Destination viewport
        Viewport viewport = display.offscreens[viewportID];

        int baseaddr = viewport.offscreenId;

        AlphaBlend.initBlender(viewport);

        // Use dash feature if bit 0x2 of mode is set
        int dashBit = 0;
        boolean useDash = (mode & 2) == 2;

        // Bounding box of the ellipse
        int left = xCenter - xRadius;
        int top = yCenter - yRadius;
        int right = xCenter + xRadius;
        int bottom = yCenter + yRadius;
        // Diameters
        int xl = Math.abs(right - left);
        int yl = Math.abs(bottom - top);
        // yl is twice |yRadius| and so even, which makes b1 zero here.
        int b1 = yl & 1;
        // Unlike drawEllipse, the x increment starts positive and is subtracted, hence the − dx1
        // in err.
        int dx1 = (xl - 1) * yl * yl << 2;
        int dy1 = (b1 + 1) * xl * xl << 2;
        float scaley = 0;
        // Error increment
        float err = b1 * xl * xl - dx1 + dy1;

        // A zero radius gives a straight segment between the box corners, drawn with
        // drawAntiAliasedLine and the same mode and clip. The returned call does its own dashing.
        if (xl == 0 || yl == 0) {
            // Degenerate ellipse
            drawAntiAliasedLine(viewportID, left, top, right, bottom, mode, clip);
            return;
        }

        if (left > right) {
            left = right;
            right += xl;
        }

        if (top > bottom) {
            top = bottom;
        }

        // y1 starts on the centre row and moves down the screen; y2 starts on the same row and
        // moves up.
        int y1 = top + (yl + 1) / 2;
        int y2 = y1 - b1;

        int da = 8 * xl * xl;
        int db = 8 * yl * yl;
        
        boolean stepx;
        boolean plotdot;
        float distance;
        float neighbourDistance;
        float ring;
        float xy;
        
        // There is no loop condition. The only exit is the return once left and right have met on
        // an x step.
        while (true) {
        	plotdot = true;
            
        	if (useDash) {
                dashBit = (dashBit + 1) % 4;

                plotdot = (3 >>> dashBit & 0x01) == 0x01;
            }
        	
        	if (plotdot) {
            	ring = Math.min(dx1, dy1);
                xy = Math.max(dx1, dy1);
                // Near the centre row of a wide ellipse the general scale is replaced by 1020 /
                // da. Otherwise scaley is 255 over a blend of the larger and smaller increments,
                // so the error maps into the 0–255 range.
                if (y1 == y2 + 1 && err > dy1 && da > db) {
                    scaley = 1020.0F / da;
                } else {
                    scaley = 255.0F / (xy + 2.0F * xy * ring * ring / (4.0F * xy * xy + ring * ring));
                }
                // Final distance from the curve
                distance = scaley * Math.abs((int) (err + dx1 - dy1));
                plotPixel(viewport, baseaddr, left, y1, (int) distance, clip);
                plotPixel(viewport, baseaddr, left, y2, (int) distance, clip);
                plotPixel(viewport, baseaddr, right, y1, (int) distance, clip);
                plotPixel(viewport, baseaddr, right, y2, (int) distance, clip);
            }
            // Move horizontally to outside
            stepx = 2.0F * err + dy1 >= 0.0F;
            if (stepx) {
                // Checked before any step so the walk stops once the two columns meet. This also
                // means the neighbours of that final pixel are not plotted.
                if (left >= right) {
                    return;
                }
                if (plotdot) {
                	// On an x step the extra pixels sit one row further out from the centre row
                	// (y1 + 1 and y2 − 1). They are plotted only when their distance is below 255.
                	neighbourDistance = scaley * (err + dx1);
                    if (neighbourDistance < 255.0F) {
                        plotPixel(viewport, baseaddr, left, y1 + 1, (int) neighbourDistance, clip);
                        plotPixel(viewport, baseaddr, left, y2 - 1, (int) neighbourDistance, clip);
                        plotPixel(viewport, baseaddr, right, y1 + 1, (int) neighbourDistance, clip);
                        plotPixel(viewport, baseaddr, right, y2 - 1, (int) neighbourDistance, clip);
                    }
                }
            }
            // Move vertically to outside
            if (2.0F * err <= dx1) {
            	if (plotdot) {
            		neighbourDistance = scaley * (dy1 - err);
                    if (neighbourDistance < 255.0F) {
                        plotPixel(viewport, baseaddr, left + 1, y1, (int) neighbourDistance, clip);
                        plotPixel(viewport, baseaddr, left + 1, y2, (int) neighbourDistance, clip);
                        plotPixel(viewport, baseaddr, right - 1, y1, (int) neighbourDistance, clip);
                        plotPixel(viewport, baseaddr, right - 1, y2, (int) neighbourDistance, clip);
                    }
            	}
                // On a y step the extra pixels above sat one column inward. The row pair then
                // moves one row further from the centre.
                ++y1;
                --y2;
                // dy1 grows by da first and err then takes the new dy1; in the line below, dx1
                // shrinks by db before err subtracts it.
                err += dy1 += da;
            }
            if (stepx) {
                ++left;
                --right;
                err -= dx1 -= db;
            }
        }
	}
	
	/** {@inheritDoc} */
    @Override
	public void drawAntiAliasedArc(int viewportID, int xCenter, int yCenter, int xRadius, int yRadius, int startAngle, int endAngle, int mode, boolean clip) {
    	// Draws an anti-aliased arc between two angles in degrees. It combines the walk of
    	// drawAntiAliasedEllipse with the per-quadrant ray tests of drawArc, and applies the
    	// result to both main and neighbour pixels.
    	DisplayDriver display = getDisplay();

        // Destination viewport
        Viewport viewport = display.offscreens[viewportID];

        int baseaddr = viewport.offscreenId;

        // Ray end points are found as in drawArc. cos and sin are scaled by the radii and
        // truncated, with the sine negated so positive offsets lie below the centre.
        double radianStartAngle = startAngle * Math.PI / 180.0;
        double radianEndAngle = endAngle * Math.PI / 180.0;

        int startX = (int) (Math.cos(radianStartAngle) * xRadius);
        int endX = (int) (Math.cos(radianEndAngle) * xRadius);

        int startY = (int) (-Math.sin(radianStartAngle) * yRadius);
        int endY = (int) (-Math.sin(radianEndAngle) * yRadius);
       
        AlphaBlend.initBlender(viewport);

        // Use dash feature if bit 0x2 of mode is set
        int dashBit = 0;
        boolean useDash = (mode & 2) == 2;
        
        // Bounding box of the ellipse
        int left = xCenter - xRadius;
        int top = yCenter - yRadius;
        int right = xCenter + xRadius;
        int bottom = yCenter + yRadius;
        // Diameters
        int xl = Math.abs(right - left);
        int yl = Math.abs(bottom - top);
        int b1 = yl & 1;
        int dx1 = (xl - 1) * yl * yl << 2;
        int dy1 = (b1 + 1) * xl * xl << 2;
        float scaley = 0;
        // Error increment
        float err = b1 * xl * xl - dx1 + dy1;

        // The degenerate case draws the whole segment through drawAntiAliasedLine. startAngle and
        // endAngle play no part in it.
        if (xl == 0 || yl == 0) {
            // Degenerate ellipse
            drawAntiAliasedLine(viewportID, left, top, right, bottom, mode, clip);
            return;
        }

        if (left > right) {
            left = right;
            right += xl;
        }

        if (top > bottom) {
            top = bottom;
        }

        int y1 = top + (yl + 1) / 2;
        int y2 = y1 - b1;

        int da = 8 * xl * xl;
        int db = 8 * yl * yl;
        
        // Determine case
        boolean reversed = startAngle - endAngle < 0;

        // Same quadrant classification as drawArc, where "top" means the rows at or below yCenter
        // walked by y1.
        boolean crossTopRight = (startX > 0 && startY > 0) || (endX > 0 && endY > 0);
        boolean fullTopRight = endAngle <= 315 && startAngle <= endAngle;
        boolean startInTopRight = startY > 0 && startX > 0;
        boolean endInTopRight = endY > 0 && endX > 0;
        boolean oneTopRight = startInTopRight ^ endInTopRight;

        boolean crossTopLeft = (startX < 0 && startY > 0) || (endX < 0 && endY > 0);
        boolean fullTopLeft = (endAngle < 225 && startAngle <= endAngle) || (startAngle > 225 && (endAngle < 225 || endAngle >= startAngle));
        boolean startInTopLeft = startY > 0 && -startX > 0;
        boolean endInTopLeft = endY > 0 && -endX > 0;
        boolean oneTopLeft = startInTopLeft ^ endInTopLeft;

        boolean crossBottomRight = (startX > 0 && startY < 0) || (endX > 0 && endY < 0);
        boolean fullBottomRight = (startAngle >= 45 && (endAngle >= startAngle || endAngle <= 45))
                || startAngle == endAngle && startAngle == 0;
        boolean startInBottomRight = -startY > 0 && startX > 0;
        boolean endInBottomRight = -endY > 0 && endX > 0;
        boolean oneBottomRight = startInBottomRight ^ endInBottomRight;

        boolean crossBottomLeft = (startX < 0 && startY < 0) || (endX < 0 && endY < 0);
        boolean fullBottomLeft = (endAngle < 135 && startAngle <= endAngle) || (startAngle > 135 && (endAngle < 135 || endAngle >= startAngle));
        boolean startInBottomLeft = -startY > 0 && -startX > 0;
        boolean endInBottomLeft = -endY > 0 && -endX > 0;
        boolean oneBottomLeft = startInBottomLeft ^ endInBottomLeft;
        
        boolean stepx;
        boolean plotdot;
        float distance;
        float neighbourDistance;
        float ring;
        float xy;
        
        while (true) {
        	plotdot = true;

        	if (useDash) {
                dashBit = (dashBit + 1) % 4;

                plotdot = (3 >>> dashBit & 0x01) == 0x01;
            }

        	// Reset on every pass and set only when plotdot holds. A dashed-out step therefore
        	// leaves all four false, and its neighbour pixels are skipped too.
        	boolean plotTopRight = false;
            boolean plotTopLeft = false;
            boolean plotBottomLeft = false;
            boolean plotBottomRight = false;
        	
        	if (plotdot) {
        		ring = Math.min(dx1, dy1);
                xy = Math.max(dx1, dy1);
                if (y1 == y2 + 1 && err > dy1 && da > db) {
                    scaley = 1020.0F / da;
                } else {
                    scaley = 255.0F / (xy + 2.0F * xy * ring * ring / (4.0F * xy * xy + ring * ring));
                }
                // Final distance from the curve
                distance = scaley * Math.abs((int) (err + dx1 - dy1));
                
                // Paint top right region
                if (crossTopRight) {
                    // As in drawArc, the quadrant flag short-circuits before the division by startY.
                    // The ray offset is taken at row y1, the row that moves downward.
                    boolean r1 = startInTopRight && right - xCenter <= (y1 - yCenter) * startX / startY;
                    boolean r2 = endInTopRight && right - xCenter >= (y1 - yCenter) * endX / endY;
                    if (r1 != r2 == (reversed || oneTopRight)) {
                        plotTopRight = true;
                    }
                } else if (fullTopRight) {
                    plotTopRight = true;
                }

                // Paint top left region
                if (crossTopLeft) {
                    boolean r1 = startInTopLeft && left - xCenter <= (y1 - yCenter) * startX / startY;
                    boolean r2 = endInTopLeft && left - xCenter >= (y1 - yCenter) * endX / endY;
                    if (r1 != r2 == (reversed || oneTopLeft)) {
                        plotTopLeft = true;
                    }
                } else if (fullTopLeft) {
                    plotTopLeft = true;
                }

                // Paint bottom left region
                if (crossBottomLeft) {
                    // The bottom regions test row y2, which walks upward from the centre.
                    // startInBottomLeft requires startY < 0, so the division is never by zero.
                    boolean r1 = startInBottomLeft && -(left - xCenter) <= -(y2 - yCenter) * startX / startY;
                    boolean r2 = endInBottomLeft && -(left - xCenter) >= -(y2 - yCenter) * endX / endY;
                    if (r1 != r2 == (reversed || oneBottomLeft)) {
                        plotBottomLeft = true;
                    }
                } else if (fullBottomLeft) {
                	plotBottomLeft = true;
                }

                // Paint bottom right region
                if (crossBottomRight) {
                    boolean r1 = startInBottomRight && -(right - xCenter) <= -(y2 - yCenter) * startX / startY;
                    boolean r2 = endInBottomRight && -(right - xCenter) >= -(y2 - yCenter) * endX / endY;
                    if (r1 != r2 == (reversed || oneBottomRight)) {
                        plotBottomRight = true;
                    }
                } else if (fullBottomRight) {
                    plotBottomRight = true;
                }
                
                // The main pixels share one distance. Only the quadrants whose flag passed the ray
                // tests are painted.
                if (plotTopLeft) {
                	plotPixel(viewport, baseaddr, left, y1, (int) distance, clip);
                }
                if (plotBottomLeft) {
                	plotPixel(viewport, baseaddr, left, y2, (int) distance, clip);
                }
                if (plotTopRight) {
                	plotPixel(viewport, baseaddr, right, y1, (int) distance, clip);
                }
                if (plotBottomRight) {
                	plotPixel(viewport, baseaddr, right, y2, (int) distance, clip);
                }
            }
            // Move horizontally to outside
            stepx = 2.0F * err + dy1 >= 0.0F;
            // stepx was computed from err before either update, exactly as in
            // drawAntiAliasedEllipse, and ends the walk once the columns meet.
            if (stepx) {
                if (left >= right) {
                    return;
                }
                if (plotdot) {
	                neighbourDistance = scaley * (err + dx1);
	                if (neighbourDistance < 255.0F) {
	                    // A neighbour is painted only if its quadrant's main pixel was, so the
	                    // soft edge never spills past the arc's end rays.
	                    if (plotTopLeft) {
	                        plotPixel(viewport, baseaddr, left, y1 + 1, (int) neighbourDistance, clip);
	                    }
	                    if (plotBottomLeft) {
	                        plotPixel(viewport, baseaddr, left, y2 - 1, (int) neighbourDistance, clip);
	                    }
	                    if (plotTopRight) {
	                        plotPixel(viewport, baseaddr, right, y1 + 1, (int) neighbourDistance, clip);
	                    }
	                    if (plotBottomRight) {
	                        plotPixel(viewport, baseaddr, right, y2 - 1, (int) neighbourDistance, clip);
	                    }
	                }
                }
            }
            // Move vertically to outside
            if (2.0F * err <= dx1) {
                if (plotdot) {
	            	neighbourDistance = scaley * (dy1 - err);
	                if (neighbourDistance < 255.0F) {
	                    if (plotTopLeft) {
	                        plotPixel(viewport, baseaddr, left + 1, y1, (int) neighbourDistance, clip);
	                    }
	                    if (plotBottomLeft) {
	                        plotPixel(viewport, baseaddr, left + 1, y2, (int) neighbourDistance, clip);
	                    }
	                    if (plotTopRight) {
	                        plotPixel(viewport, baseaddr, right - 1, y1, (int) neighbourDistance, clip);
	                    }
	                    if (plotBottomRight) {
	                        plotPixel(viewport, baseaddr, right - 1, y2, (int) neighbourDistance, clip);
	                    }
	                }
            	}
                // y1 moves down and y2 up, and the error terms advance exactly as in
                // drawAntiAliasedEllipse.
                ++y1;
                --y2;
                err += dy1 += da;
            }
            if (stepx) {
                ++left;
                --right;
                err -= dx1 -= db;
            }
        }
    }
	
	/**
	 * Writes one anti-aliased pixel. It clips against the viewport's clip rectangle, bounds
	 * included, only when clip is true, then turns distance into a blend weight.
	 */
	private void plotPixel(Viewport viewport, int baseaddr, int x, int y, int distance, boolean clip) {
		DisplayDriver display = getDisplay();

        // Only clip against the viewport when requested
        if (!clip || (x >= viewport.clipLeft && y >= viewport.clipTop && x <= viewport.clipRight && y <= viewport.clipBottom)) {
        	// distance is measured from the ideal curve, so 0 gives a blend of 255 and larger
        	// distances give smaller blends.
        	int blend = 255 - distance;
        	// The position and weight go to AlphaBlend.blendedColor, which relies on the state set
        	// by the earlier initBlender call.
        	int color = AlphaBlend.blendedColor(display, viewport, x, y, blend);
            // Writes through drawPixelNative rather than drawPixel, so the clip test above is the
            // only bounds check this path makes.
            display.drawPixelNative(viewport, baseaddr, x, y, color);
        }
	}
}
