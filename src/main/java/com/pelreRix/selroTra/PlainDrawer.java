package com.pelreRix.selroTra;

import com.fenreren.display.drawing.BasicDrawCommands;
import com.fenreren.display.drawing.SoftPrimitiveDrawer;

/**
 * Forwards each call unchanged to the antialiased SoftPrimitiveDrawer routines, such as
 * drawAntiAliasedLine. DrawerFactory picks this class when the antialiasing property is true.
 */
class PlainDrawer implements BasicDrawCommands {

	@Override
	public void drawLine(int x1, int y1, int x2, int y2, int size, int brush,
		boolean currentJ) {
		SoftPrimitiveDrawer.getInstance().drawAntiAliasedLine(x1, y1, x2,
			y2, size, brush, currentJ);
	}

	@Override
	public void drawCircle(int cx, int cy, int radius, int arcAngle, int startAngle,
		boolean currentJ) {
		SoftPrimitiveDrawer.getInstance().drawAntiAliasedCircle(cx, cy, radius, arcAngle,
			startAngle, currentJ);
	}

	@Override
	public void drawEllipse(int boxX, int boxY, int boxW, int boxH, int arcW, int arcH,
		boolean currentJ) {
		SoftPrimitiveDrawer.getInstance().drawAntiAliasedEllipse(boxX, boxY, boxW, boxH, arcW,
			arcH, currentJ);
	}

	@Override
	public void drawArc(int leftX, int topY, int rightX, int leftY, int rightY,
		int leftX2, int rightX2, int rightY2, boolean currentJ) {
		SoftPrimitiveDrawer.getInstance().drawAntiAliasedArc(leftX, topY, rightX, leftY, rightY, leftX2,
			rightX2, rightY2, currentJ);

	}
}
