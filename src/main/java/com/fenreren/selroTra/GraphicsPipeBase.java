package com.fenreren.selroTra;

/**
 * Specify a baseline graphics pipe.
 */
public abstract class GraphicsPipeBase implements GraphicsPipe {

    /**
     * The baseline pipe always reports ready; subclasses supply every other operation.
     */
    public boolean prepare() {
        return true;
    }

    public void reset() {
        // nothing to do in baseline pipe;
    }

}
