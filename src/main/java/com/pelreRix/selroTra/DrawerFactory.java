/*
 * Builds one shared BasicDrawCommands on first use, chosen by the antialiasing property (default
 * false). Later property changes leave the cached instance as it is.
 */
package com.pelreRix.selroTra;

import com.fenreren.display.drawing.BasicDrawCommands;
import com.fenreren.microbsp.microui.Properties;

public class DrawerFactory {
	private static BasicDrawCommands instance;
	public static BasicDrawCommands getInstance() {
		if (instance == null) {
			if (Properties.get("com.fenreren.microbsp.microui.drawer.antialiasing", false)) {
				instance = new PlainDrawer();
			} else {
				instance = new AntialiasedDrawer();
			}
		}
		return instance;
	}
}
