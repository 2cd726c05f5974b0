package ej.duik;

/**
 * Stand-in for the simulator host's front-panel library: the base of every widget on the panel.
 */
public class VisualObject {
}
