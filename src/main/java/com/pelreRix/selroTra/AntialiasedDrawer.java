package com.pelreRix.selroTra;

import com.fenreren.display.drawing.BasicDrawCommands;
import com.fenreren.display.drawing.SoftPrimitiveDrawer;

/**
 * Despite its name, draws without antialiasing: forwards each call unchanged to the plain
 * SoftPrimitiveDrawer routines, such as drawLine and drawCircle. DrawerFactory picks this class
 * when the antialiasing property is false.
 */
class AntialiasedDrawer implements BasicDrawCommands {

	@Override
	public void drawLine(int viewportID, int x1, int y1, int x2, int y2, int mode,
		boolean clip) {
		SoftPrimitiveDrawer.getInstance().drawLine(viewportID, x1, y1, x2, y2, mode,
			clip);
	}

	@Override
	public void drawCircle(int viewportID, int xCenter, int yCenter, int radius, int mode,
		boolean clip) {
		SoftPrimitiveDrawer.getInstance().drawCircle(viewportID, xCenter, yCenter, radius,
			mode, clip);
	}

	@Override
	public void drawEllipse(int viewportID, int xCenter, int yCenter, int xRadius, int yRadius, int mode,
		boolean clip) {
		SoftPrimitiveDrawer.getInstance().drawEllipse(viewportID, xCenter, yCenter, xRadius,
			yRadius, mode, clip);
	}

	@Override
	public void drawArc(int viewportID, int xCenter, int yCenter, int xRadius, int yRadius,
		int startAngle, int endAngle, int mode, boolean clip) {
		SoftPrimitiveDrawer.getInstance().drawArc(viewportID, xCenter, yCenter, xRadius,
			yRadius, startAngle, endAngle, mode, clip);

	}
}
