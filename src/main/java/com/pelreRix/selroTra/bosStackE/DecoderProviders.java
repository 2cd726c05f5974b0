/*
 * Holds shared, lazily created instances of the decoder provider and the text metrics, and decides
 * which image decoder types are enabled.
 */
package com.pelreRix.selroTra.bosStackE;

import com.fenreren.selroTra.metrics.CompositeTextMetrics;
import com.fenreren.selroTra.metrics.DefaultDecoderProvider;
import com.fenreren.selroTra.metrics.TextMetrics;
import com.fenreren.microbsp.microui.Properties;

public class DecoderProviders {
    static DefaultDecoderProvider decoderFactory;
    static TextMetrics decoderSupport;

    /**
     * Types 9 and 100 each read their own boolean property, with true passed as the default
     * argument; every other type is disabled.
     */
    public static boolean isEnabled(int type) {
        switch (type) {
            case 9:
                return Properties.get("com.fenreren.microbsp.microui.image.decoder.bmpm", true);
            case 100:
                return Properties.get("com.fenreren.microbsp.microui.image.decoder.png", true);
            default:
                return false;
        }
    }

    /**
     * The first call creates the instance, and later calls return that same one.
     */
    public static ImageDecoderProvider getDecoderFactory() {
        if (decoderFactory == null) {
            decoderFactory = new DefaultDecoderProvider();
        }

        return decoderFactory;
    }

    public static TextMetrics getDecoderSupport() {
        if (decoderSupport == null) {
            decoderSupport = new CompositeTextMetrics();
        }

        return decoderSupport;
    }
}
