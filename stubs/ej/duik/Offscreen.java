package ej.duik;

/**
 * Stand-in for the simulator host's front-panel library: an offscreen of a display, known here
 * only as a type.
 */
public class Offscreen {
}
