package com.pelreRix.selroTra;

import com.fenreren.display.drawing.BasicDrawCommands;
import com.fenreren.display.drawing.SoftPrimitiveDrawer;

/**
 * Despite its name, draws antialiased: forwards each call unchanged to the antialiased
 * SoftPrimitiveDrawer routines, such as drawAntiAliasedLine. DrawerFactory picks this class when
 * the antialiasing property is true.
 */
class PlainDrawer implements BasicDrawCommands {

	@Override
	public void drawLine(int viewportID, int x1, int y1, int x2, int y2, int mode,
		boolean clip) {
		SoftPrimitiveDrawer.getInstance().drawAntiAliasedLine(viewportID, x1, y1,
			x2, y2, mode, clip);
	}

	@Override
	public void drawCircle(int viewportID, int xCenter, int yCenter, int radius, int mode,
		boolean clip) {
		SoftPrimitiveDrawer.getInstance().drawAntiAliasedCircle(viewportID, xCenter, yCenter, radius,
			mode, clip);
	}

	@Override
	public void drawEllipse(int viewportID, int xCenter, int yCenter, int xRadius, int yRadius, int mode,
		boolean clip) {
		SoftPrimitiveDrawer.getInstance().drawAntiAliasedEllipse(viewportID, xCenter, yCenter, xRadius, yRadius,
			mode, clip);
	}

	@Override
	public void drawArc(int viewportID, int xCenter, int yCenter, int xRadius, int yRadius,
		int startAngle, int endAngle, int mode, boolean clip) {
		SoftPrimitiveDrawer.getInstance().drawAntiAliasedArc(viewportID, xCenter, yCenter, xRadius, yRadius, startAngle,
			endAngle, mode, clip);

	}
}
