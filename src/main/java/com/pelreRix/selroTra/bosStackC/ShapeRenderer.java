package com.pelreRix.selroTra.bosStackC;

import common.core.Refs;
import selroTra.selroTra.selroTra.ByteAccess;

import com.pelreRix.selroTra.BitUtil;
import com.pelreRix.selroTra.DisplayDriver;
import com.pelreRix.selroTra.Viewport;
import com.pelreRix.selroTra.pelreRix.AlphaBlend;
import com.pelreRix.selroTra.bosStackD.ImageDecoder;

public class ShapeRenderer {
   
    private PenState penState;

    private final DisplayDriver display;
    
    public ShapeRenderer(DisplayDriver display) {
        this.display = display;
        // Eighteen bytes are needed because the cached brush char is stored at offset 16, where it
        // occupies bytes 16 and 17.
        penState = new PenState(ByteAccess.wrap(new byte[PenState.SIZE_LARGE]).getAddress());
        // Reset the cached brush char so that the first loadBrush decodes the brush
        penState.set(PenState.OFFSET_BRUSH_CHAR, (char)0);
    }
    
    protected DisplayDriver getDisplay() {
        return display;
    }
    
    public final void drawPoint(int layerID, int x, int y, boolean clip) {
        PenState bitmap = loadBrush(getDisplay().offscreens[layerID]);
        if (Refs.differs(bitmap, null)) {
            plotPoint(bitmap, layerID, x, y);
        }
    }
    
    public final void drawLine(int layerID, int x1, int y1, int x2, int y2, int mode, boolean clip) {
        PenState bitmap = loadBrush(getDisplay().offscreens[layerID]);
        if (Refs.same(bitmap,null)) return;
        // The line is now defined between (x1,y1) and (x2,y2)
        // If the line is horizontal or vertical
        char halfWidth = (char)(bitmap.getChar(PenState.OFFSET_WIDTH) >> 1);
        char halfHeight = (char)(bitmap.getChar(PenState.OFFSET_HEIGHT) >> 1);
        if ((y1==y2) || (x1==x2)) {
            if (y1==y2) {
                drawHorizontalSpan(bitmap, layerID, x1, x2, y2, mode);
            }
            else {
                drawVerticalSpan(bitmap, layerID, x1, y1, y2, mode);
            }
        }
        // If the line is obliquus
        else {
            // We implement here the mid-point line rasterization algorithm
            // Bit 1 of mode selects a dashed stroke
            boolean stipple = (mode & 2) == 2;
            int count = 0;
            int index = 0;
            // This is the number of pixels in each dash segment. It is derived from the pen size
            // in getStippleLength.
            int stippleLength = getStippleLength(bitmap);
            int dx = x2-x1;
            int dy = y2-y1;
            int incx = (dx>0) ? 1 : -1;
            int incy = (dy>0) ? 1 : -1;
            if (dx<0) dx = -dx;
            if (dy<0) dy = -dy;
            
            // The start pixel is plotted unconditionally. The stipple counter only governs the
            // pixels stepped to afterwards.
            plotPixel(bitmap, layerID, x1, y1, halfWidth, halfHeight);
            int x = x1;
            int y = y1;
            if (dx>dy) {
                // Starting the error at half the major delta rounds the minor axis to the nearest
                // row. For example, with dx=4 and dy=1, e goes 2, 3, then 4>=4, so y steps at the
                // second pixel, the midpoint.
                int e = dx>>1;
                for (int i=1;i<=dx;i++) {
                    x +=incx;
                    e+=dy;
                    if (e>=dx) {
                        e-=dx;
                        y+=incy;
                    }
                    if (stipple) {
                        // count counts pixels inside the current segment. Every stippleLength
                        // pixels, index moves to the next of four segments and wraps from 3 to 0.
                        // The expression 3>>>index&1 is 1 only for index 0 and 1.
                        count = (count+1)%stippleLength;
                        if (count==0) {
                            index = (index+1)&3;
                        }
                        // Dash pattern: two segments drawn, two skipped
                        if ((3 >>> index & 1)==0) continue;
                    }
                    plotPixel(bitmap, layerID, x, y, halfWidth, halfHeight);
                }
            }
            else {
                int e = dy>>1;
                // The same stepping with the roles swapped: y advances every pixel, and x advances
                // when the error reaches dy.
                for (int i=1;i<=dy;i++) {
                    y+=incy;
                    e+=dx;
                    if (e>=dy) {
                        e-=dy;
                        x+=incx;
                    }
                    if (stipple) {
                        count = (count+1)%stippleLength;
                        if (count==0) {
                            index = (index+1)&3;
                        }
                        if ((3 >>> index & 1)==0) continue;
                    }
                    plotPixel(bitmap, layerID, x, y, halfWidth, halfHeight);
                }
            }
        }
    }
    
    public final void drawHorizontalLine(int layerID, int x1, int x2, int y, int mode, boolean clip) {
        PenState bitmap = loadBrush(getDisplay().offscreens[layerID]);
        if (Refs.differs(bitmap, null)) {
            drawHorizontalSpan(bitmap, layerID, x1, x2, y, mode);
        }
    }
    
    private final void drawHorizontalSpan(PenState bitmap, int layerID, int x1, int x2, int y, int mode) {
        // The pen's width and height, read at offsets 4 and 6, are halved so that plotPixel can
        // centre the pen on each point. A width of 5 gives 2, so filling starts at x-2.
        char halfWidth = (char)(bitmap.getChar(PenState.OFFSET_WIDTH) >> 1);
        char halfHeight = (char)(bitmap.getChar(PenState.OFFSET_HEIGHT) >> 1);
        // Endpoints are ordered so the loop always walks upward. Both ends are inclusive: x1 equal
        // to x2 plots one pixel.
        if (x1>x2) {
            int temp = x2;
            x2=x1;
            x1=temp;
        }
        // Bit 1 of mode selects a dashed stroke; the dash length comes from the pen size
        if ((mode & 2) == 2) {
            int index = 0;
            int count = 0;
            int stippleLength = getStippleLength(bitmap);
            while (x1<=x2) {
                // Each pixel is tested before the counter advances, so the first stippleLength
                // pixels belong to segment 0 and are drawn.
                if ((3 >>> index & 1)==1) {
                    plotPixel(bitmap, layerID, x1, y, halfWidth, halfHeight);
                }
                count = (count+1)%stippleLength;
                if (count==0) {
                    index = (index+1)&3;
                }
                x1++;
            }
        }
        else {
            while (x1<=x2) {
                plotPixel(bitmap, layerID, x1, y, halfWidth, halfHeight);
                x1++;
            }
        }
    }
    
    public final void drawVerticalLine(int layerID, int x, int y1, int y2, int mode, boolean clip) {
        PenState bitmap = loadBrush(getDisplay().offscreens[layerID]);
        if (Refs.differs(bitmap, null)) {
            drawVerticalSpan(bitmap, layerID, x, y1, y2, mode);
        }
    }
    
    private final void drawVerticalSpan(PenState bitmap, int layerID, int x, int y1, int y2, int mode) {
        char halfWidth = (char)(bitmap.getChar(PenState.OFFSET_WIDTH) >> 1);
        char halfHeight = (char)(bitmap.getChar(PenState.OFFSET_HEIGHT) >> 1);
        if (y1>y2) {
            int temp = y2;
            y2=y1;
            y1=temp;
        }
        // Bit 1 of mode selects a dashed stroke; the dash length comes from the pen size
        if ((mode & 2) == 2) {
            int index = 0;
            int count = 0;
            int stippleLength = getStippleLength(bitmap);
            // Same dash scheme as the horizontal span, applied down the column.
            while (y1<=y2) {
                if ((3 >>> index & 1)==1) {
                    plotPixel(bitmap, layerID, x, y1, halfWidth, halfHeight);
                }
                count = (count+1)%stippleLength;
                if (count==0) {
                    index = (index+1)%4;
                }
                y1++;
            }
        }
        else {
            while (y1<=y2) {
                plotPixel(bitmap, layerID, x, y1, halfWidth, halfHeight);
                y1++;
            }
        }
    }
    
    public final void drawRectangle(int layerID, int x, int y, int width, int height, int mode, boolean clip) {
        PenState bitmap = loadBrush(getDisplay().offscreens[layerID]);
        if (Refs.same(bitmap,null)) return;
        // Edges are inclusive, so the outline spans width+1 columns and height+1 rows. Each corner
        // pixel is plotted by two spans.
        int x2 = x+width;
        int y2 = y+height;
        drawHorizontalSpan(bitmap, layerID, x, x2, y, mode);
        drawVerticalSpan(bitmap, layerID, x2, y, y2, mode);
        drawVerticalSpan(bitmap, layerID, x, y, y2, mode);
        drawHorizontalSpan(bitmap, layerID, x, x2, y2, mode);
    }
    
    public final void drawRoundRect(int layerID, int left, int top, int width, int height, int arcwidth, int archeight, int mode, boolean clip) {
        
        PenState bitmap = loadBrush(getDisplay().offscreens[layerID]);
        if (Refs.same( bitmap, null))  return;
        // Corner radii are half the arc size, clamped to half the box. An arcwidth larger than the
        // width cannot make the corners overlap.
        int rx = (BitUtil.min((arcwidth>>1),(width>>1)));
        int ry = (BitUtil.min((archeight>>1),(height>>1)));
        // Radii of 0 or 1 give no visible rounding, so a square-cornered outline is drawn instead.
        if ((rx<=1) || (ry<=1)) {
            drawRectangle(layerID, left, top, width, height, mode, clip);
            return;
        }
        int leftp   = left;
        // This is the left edge of the right-hand corner box. For left=0, width=20 and rx=4 it is
        // 12, which puts the right arc centre at 16.
        int rightp  = left+width-(rx<<1);
        int topp    = top;
        int bottomp = top+height-(ry<<1);
        drawArc(layerID, leftp+rx, topp+ry, rx, ry, 180, 90, mode, clip);
        drawArc(layerID, rightp+rx, topp+ry, rx, ry, 90, 0, mode, clip);
        drawArc(layerID, leftp+rx, bottomp+ry, rx, ry, 270, 180, mode, clip);
        drawArc(layerID, rightp+rx, bottomp+ry, rx, ry, 0, 270, mode, clip);
        // Straight edges stop one pixel short of each arc end, so arc end pixels are not plotted
        // twice. In the example above, the top edge runs from 5 to 15.
        drawHorizontalSpan(bitmap, layerID, left+rx+1, left+width-rx-1, top, mode);
        drawHorizontalSpan(bitmap, layerID, left+rx+1, left+width-rx-1, top+height, mode);
        drawVerticalSpan(bitmap, layerID, left, top+ry+1, top+height-ry-1, mode);
        drawVerticalSpan(bitmap, layerID, left+width, top+ry+1, top+height-ry-1, mode);
    }
    
    public final void drawCircle(int layerID, int xc, int yc, int radius, int mode, boolean clip) {
        DisplayDriver disp = getDisplay();
        Viewport offscreen = disp.offscreens[layerID];
        PenState bitmap = loadBrush(offscreen);
        if (Refs.same(bitmap,null)) return;
        
        char halfWidth = (char)(bitmap.getChar(PenState.OFFSET_WIDTH) >> 1);
        char halfHeight = (char)(bitmap.getChar(PenState.OFFSET_HEIGHT) >> 1);
        // Nothing to draw when the rows around the circle are not visible
        if (!disp.isRowRangeVisible(offscreen, yc-(radius<<1), yc+(radius<<1))) return;
        // The midpoint circle decision variable is kept at four times its usual scale, which keeps
        // every update an integer: 5-4r instead of 5/4-r.
        int x   = 0;
        int y   = radius;
        int d   = 5-(radius<<2);
        
        boolean stipple = (mode & 2) == 2;
        int index = 0;
        int count = 0;
        int stippleLength = getStippleLength(bitmap);
        // Only one octant is stepped, with x running from 0 up to y. The other seven octants come
        // from swapping and negating the offsets.
        while (x<y) {
            // All eight mirrored pixels share one stipple state, so dashes appear symmetrically in
            // every octant.
            if ((!stipple) || ((3 >>> index & 1)==1)) {
                plotPixel(bitmap,layerID,x+xc,y+yc, halfWidth, halfHeight);
                plotPixel(bitmap,layerID,y+xc,x+yc, halfWidth, halfHeight);
                plotPixel(bitmap,layerID,-x+xc,y+yc, halfWidth, halfHeight);
                plotPixel(bitmap,layerID,-y+xc,x+yc, halfWidth, halfHeight);
                plotPixel(bitmap,layerID,x+xc,-y+yc, halfWidth, halfHeight);
                plotPixel(bitmap,layerID,y+xc,-x+yc, halfWidth, halfHeight);
                plotPixel(bitmap,layerID,-x+xc,-y+yc, halfWidth, halfHeight);
                plotPixel(bitmap,layerID,-y+xc,-x+yc, halfWidth, halfHeight);
            }
            if (stipple) {
                count = (count+1)%stippleLength;
                if (count==0) {
                    index = (index+1)%4;
                }
            }
            if (d>0) {
                d-=y<<3;
                y--;
            }
            x++;
            d+=(x<<3)+4;
        }
        // These are the points where x has reached y, near the 45 degree diagonals. The loop exits
        // before plotting them.
        if ((!stipple) || ((3 >>> index & 1)==1)) {
            plotPixel(bitmap,layerID,xc+x,yc+y, halfWidth, halfHeight);
            plotPixel(bitmap,layerID,xc-x,yc+y, halfWidth, halfHeight);
            plotPixel(bitmap,layerID,xc+x,yc-y, halfWidth, halfHeight);
            plotPixel(bitmap,layerID,xc-x,yc-y, halfWidth, halfHeight);
        }
    }
    
    public final void drawEllipse(int layerID,int xc, int yc, int xR, int yR, int mode, boolean clip) {
        PenState bitmap = loadBrush(getDisplay().offscreens[layerID]);
        if (Refs.same(bitmap,null)) return;
        
        char halfWidth = (char)(bitmap.getChar(PenState.OFFSET_WIDTH) >> 1);
        char halfHeight = (char)(bitmap.getChar(PenState.OFFSET_HEIGHT) >> 1);
        // Turn centre and radii into the bounding box (xc,yc)-(xR,yR)
        xc-=xR;
        yc-=yR;
        // The centre and radii become the box corners. For a centre at 10 with radius 3, the box
        // runs from 7 to 13.
        xR=xc+2*xR;
        yR=yc+2*yR;
        boolean stipple = (mode & 2) == 2;
        int index = 0;
        int count = 0;
        int stippleLength = getStippleLength(bitmap);
        
        int a        = Math.abs(xR - xc),
        b        = Math.abs(yR - yc),
        bParity  = b & 1,           /* values of diameter */
        dx       = 4 * (1 - a) * b * b,
        dy       = 4 * (bParity + 1) * a * a,  /* error increment */
        err      = dx + dy + bParity * a * a,  /* error of 1.step */
        e2;                                    /* error value e_xy */
        
        if (xc > xR) { xc = xR; xR += a; } /* if called with swapped points */
        if (yc > yR) yc = yR;              /* ...exchange them */
        yc += (b + 1) / 2;               /* starting pixel */
        yR= yc - bParity;               /* start inside ellipse */
        // From here on, a and bParity hold the per-step error increments, not the values computed
        // above.
        a = 8 * a * a; bParity = 8 * b * b;
        
        // The four mirrored points move inward column by column. The loop ends once the left and
        // right columns cross.
        do {
            if ((!stipple) || ((3 >>> index & 1)==1)) {
                plotPixel(bitmap,layerID,xR,yc, halfWidth, halfHeight);
                plotPixel(bitmap,layerID,xc,yc, halfWidth, halfHeight);
                plotPixel(bitmap,layerID,xc, yR, halfWidth, halfHeight);
                plotPixel(bitmap,layerID,xR, yR, halfWidth, halfHeight);
            }
            if (stipple) {
                count = (count+1)%stippleLength;
                if (count==0) {
                    index = (index+1)%4;
                }
            }
            e2 = 2 * err;
            if (e2 <= dy) {
                yc++;
                yR--;
                err += dy += a;
            }   /* y step */
            if (                        /* x step */
                    (e2 >= dx) || (2 * err > dy)) { xc++; xR--; err += dx += bParity; }
            
        } while (xc <= xR);
    }
    
    public final void drawArc(int layerID, int xc, int yc, int xR, int yR, int startAngle, int endAngle, int mode, boolean clip) {
        PenState bitmap = loadBrush(getDisplay().offscreens[layerID]);
        if (Refs.same(bitmap,null)) return;
        
        char halfWidth = (char)(bitmap.getChar(PenState.OFFSET_WIDTH) >> 1);
        char halfHeight = (char)(bitmap.getChar(PenState.OFFSET_HEIGHT) >> 1);
        // Points of the ellipse at the two given angles, relative to the centre
        double startRadians = (startAngle*Math.PI)/180;
        double endRadians = (endAngle*Math.PI)/180;
        // The casts truncate toward zero, so end points are rounded toward the centre.
        int startX = (int)(Math.cos(startRadians)*xR);
        int endX = (int)(Math.cos(endRadians)*xR);
        // The sine is negated because screen y grows downward, so a positive angle points above
        // the centre.
        int startY = (int)(-Math.sin(startRadians)*yR);
        int endY = (int)(-Math.sin(endRadians)*yR);
        // Bounding box of the full ellipse
        int left = xc-xR;
        int top = yc-yR;
        int right = xc+xR;
        int bottom = yc+yR;
        
        boolean stipple = (mode & 2) == 2;
        int index = 0;
        int count = 0;
        int stippleLength = getStippleLength(bitmap);
        
        int a        = Math.abs(right - left),
        b        = Math.abs(bottom - top),
        bParity  = b & 1,           /* values of diameter */
        dx       = 4 * (1 - a) * b * b,
        dy       = 4 * (bParity + 1) * a * a,  /* error increment */
        err      = dx + dy + bParity * a * a,  /* error of 1.step */
        e2;                                    /* error value e_xy */
        
        if (left > right) { left = right; right += a; } /* if called with swapped points */
        if (top > bottom) top = bottom;                 /* ...exchange them */
        int upper = top + (b + 1) / 2;   /* starting pixel */
        int lower = upper - bParity;     /* start inside ellipse */
        a = 8 * a * a; bParity = 8 * b * b;
        
        // This is true when the end angle is greater than the start angle. It flips which side of
        // the end point rays counts as inside.
        boolean reversed = startAngle-endAngle<0;
        // Per quadrant: whether an end point lies in it, which end points do,
        // and whether the whole quadrant is drawn otherwise
        boolean q1Crossed = startX>0 && startY>0 || endX>0 && endY>0;
        boolean q1Inside = endAngle <= 315 && startAngle <= endAngle;
        boolean q1Start = startY>0 && startX>0;
        boolean q1End = endY>0 && endX>0;
        boolean q2Crossed = startX<0 && startY>0 || endX<0 && endY>0;
        boolean q2Inside = endAngle < 225 && startAngle <= endAngle || startAngle > 225 && (endAngle < 225 || endAngle >= startAngle);
        boolean q2Start = startY>0 && -startX>0;
        boolean q2End = endY>0 && -endX>0;
        boolean q4Crossed = startX>0 && startY<0 || endX>0 && endY<0;
        boolean q4Inside = startAngle >= 45 && (endAngle >= startAngle || endAngle <= 45) || startAngle == endAngle && startAngle == 0;
        boolean q4Start = -startY>0 && startX>0;
        boolean q4End = -endY>0 && endX>0;
        boolean q3Crossed = startX<0 && startY<0 || endX<0 && endY<0;
        boolean q3Inside = endAngle < 135 && startAngle <= endAngle || startAngle > 135 && (endAngle < 135 || endAngle >= startAngle);
        boolean q3Start = -startY>0 && -startX>0;
        boolean q3End = -endY>0 && -endX>0;
        // Same stepping as drawEllipse, but each mirrored pixel is kept only if it lies within the
        // requested angle range.
        do {
            if((!stipple) || ((3 >>> index & 1)==1)) {
                if (q1Crossed) {
                    // The pixel is compared against the slope of each end point ray, using integer
                    // division. The division by startY or endY runs only when q1Start or q1End
                    // holds, and those require a positive y. The short-circuit && therefore
                    // prevents division by zero.
                    if (((q1Start && right-xc <= (upper-yc)*startX/startY) != (q1End && right-xc >= (upper-yc)*endX/endY)) == (reversed || (q1Start ^ q1End)))
                        plotPixel(bitmap,layerID,right,upper, halfWidth, halfHeight);
                }
                else if (q1Inside)
                    plotPixel(bitmap,layerID,right,upper, halfWidth, halfHeight);
                
                // In this and the following quadrants, the sign tests on x and y select which
                // mirrored pixel the end point test applies to.
                if (q2Crossed) {
                    if (((q2Start && left-xc <= (upper-yc)*startX/startY) != (q2End && left-xc >= (upper-yc)*endX/endY)) == (reversed || (q2Start ^ q2End)))
                        plotPixel(bitmap,layerID,left,upper, halfWidth, halfHeight);
                }
                else if (q2Inside) {
                    plotPixel(bitmap,layerID,left,upper, halfWidth, halfHeight);
                }
                
                if (q3Crossed) {
                    if (((q3Start && -(left-xc) <= -(lower-yc)*startX/startY) != (q3End && -(left-xc) >= -(lower-yc)*endX/endY)) == (reversed || (q3Start ^ q3End)))
                        plotPixel(bitmap,layerID,left,lower, halfWidth, halfHeight);
                }
                else if (q3Inside) {
                    plotPixel(bitmap,layerID,left,lower, halfWidth, halfHeight);
                }
                
                if (q4Crossed) {
                    if (((q4Start && -(right-xc) <= -(lower-yc)*startX/startY) != (q4End && -(right-xc) >= -(lower-yc)*endX/endY)) == (reversed || (q4Start ^ q4End)))
                        plotPixel(bitmap,layerID,right,lower, halfWidth, halfHeight);
                }
                else if (q4Inside)
                    plotPixel(bitmap,layerID,right,lower, halfWidth, halfHeight);
            }
            if (stipple) {
                count = (count+1)%stippleLength;
                if (count==0) {
                    index = (index+1)%4;
                }
            }
            e2 = 2 * err;
            if (e2 <= dy) {
                upper++;
                lower--;
                err += dy += a;
            }   /* y step */
            if (                        /* x step */
                    (e2 >= dx) || (2 * err > dy)) { left++; right--; err += dx += bParity; }
            
        } while (left <= right);
    }
    
    /**
     * The dash segment length: half the sum of the pen's width and height, and at least 1.
     */
    private int getStippleLength(PenState bitmap) {
        return Math.max(2, bitmap.getChar(PenState.OFFSET_WIDTH) + bitmap.getChar(PenState.OFFSET_HEIGHT)) / 2;
    }
    
    //********** IMAGE PROCESSING UTILITY METHODS  *****
    private PenState loadBrush(Viewport offscreen) {
        
        // One PenState is shared by every call. Each successful call returns the same instance.
        PenState bitmap = this.penState;
        
        int brushFont = offscreen.brushFont;
        
        char brushChar = offscreen.brushChar;
        // The brush is decoded again only when the layer's brush font or brush char differs from
        // the cached pair (font handle and brush char).
        if ( bitmap.getInt(PenState.OFFSET_FONT_HANDLE) != brushFont || bitmap.getChar(PenState.OFFSET_BRUSH_CHAR) != brushChar  ) {
            if (!ImageDecoder.getInstance().prepareGlyphPen(bitmap, this.getDisplay(), brushFont, brushChar)) {
                // A failed decode leaves the cached brush char unchanged. Every public draw method
                // then plots nothing.
                return null;
            }
            
            // update the cache data
            bitmap.set(PenState.OFFSET_BRUSH_CHAR,brushChar);
        }
        // This runs on every successful call, whether or not the cache was hit.
        AlphaBlend.initBlender(offscreen);
        return bitmap;
    }
    
    private void plotPoint(PenState bitmap, int layer, int x, int y) {
        plotPixel(bitmap, layer, x, y, bitmap.getChar(PenState.OFFSET_WIDTH) >> 1, bitmap.getChar(PenState.OFFSET_HEIGHT) >> 1);
    }
    
    /**
     * The pen's top-left corner is placed half a pen to the left of and above (x,y), so the
     * footprint is centred on the point.
     */
    private void plotPixel(PenState bitmap, int layerID, int x, int y, int halfWidth, int halfHeight) {
        ImageDecoder.getInstance().drawGlyphPen(bitmap, this.getDisplay(), layerID, x-halfWidth, y-halfHeight);
    }
}
