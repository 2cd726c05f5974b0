/*
 * Defines the calls every decoder here answers, plus numbered constants that each implementing
 * class inherits. The CompositeTextMetrics support needs a fixed order: isReady first, then
 * accepts, and only after a successful accepts the size, alpha and decode queries. Its PNG group
 * remembers which layout accepted, and its Alt group uses the layout that isReady created. Neither
 * delegate caches anything, so all of this state lives in the resolved support.
 */
package com.fenreren.selroTra.metrics;

import selroTra.selroTra.ByteSource;

/**
 * One image format decoder, the type ImageDecoderRegistry casts each table entry to: isReady,
 * accepts, the size and alpha queries and decode. TextMetricsDelegate (bmpm) forwards them to the
 * Alt group of TextMetrics, FallbackTextMetricsDelegate (png) to its PNG group, with isReady
 * calling initialize. Extending Metrics lets these delegates be returned from createDecoder.
 * FLAG_1 through FLAG_149 each equal the number in their name. They are consecutive values, not
 * bit masks: FLAG_1 | FLAG_2 equals FLAG_3, so OR-ing them cannot encode a set.
 */
public interface TextLayoutFlags extends Metrics {
    /**
     * Every implementer inherits these, so both delegates can use the names without qualifying
     * them.
     */
    int FLAG_1 = 1;
    int FLAG_2 = 2;
    int FLAG_3 = 3;
    int FLAG_4 = 4;
    int FLAG_5 = 5;
    int FLAG_6 = 6;
    int FLAG_7 = 7;
    int FLAG_8 = 8;
    /**
     * Its value matches the type number that the comments give for the bmpm decoder.
     */
    int FLAG_9 = 9;
    int FLAG_10 = 10;
    int FLAG_11 = 11;
    int FLAG_12 = 12;
    int FLAG_13 = 13;
    int FLAG_14 = 14;
    int FLAG_15 = 15;
    int FLAG_16 = 16;
    int FLAG_17 = 17;
    int FLAG_18 = 18;
    int FLAG_19 = 19;
    int FLAG_20 = 20;
    int FLAG_21 = 21;
    int FLAG_22 = 22;
    int FLAG_23 = 23;
    int FLAG_24 = 24;
    int FLAG_25 = 25;
    int FLAG_26 = 26;
    int FLAG_27 = 27;
    int FLAG_28 = 28;
    int FLAG_29 = 29;
    int FLAG_30 = 30;
    int FLAG_31 = 31;
    int FLAG_32 = 32;
    int FLAG_33 = 33;
    int FLAG_34 = 34;
    int FLAG_35 = 35;
    int FLAG_36 = 36;
    int FLAG_37 = 37;
    int FLAG_38 = 38;
    int FLAG_39 = 39;
    int FLAG_40 = 40;
    int FLAG_41 = 41;
    int FLAG_42 = 42;
    int FLAG_43 = 43;
    int FLAG_44 = 44;
    int FLAG_45 = 45;
    int FLAG_46 = 46;
    int FLAG_47 = 47;
    int FLAG_48 = 48;
    int FLAG_49 = 49;
    int FLAG_50 = 50;
    int FLAG_51 = 51;
    int FLAG_52 = 52;
    int FLAG_53 = 53;
    int FLAG_54 = 54;
    int FLAG_55 = 55;
    int FLAG_56 = 56;
    int FLAG_57 = 57;
    int FLAG_58 = 58;
    int FLAG_59 = 59;
    int FLAG_60 = 60;
    int FLAG_61 = 61;
    int FLAG_62 = 62;
    int FLAG_63 = 63;
    int FLAG_64 = 64;
    int FLAG_65 = 65;
    int FLAG_66 = 66;
    int FLAG_67 = 67;
    int FLAG_68 = 68;
    int FLAG_69 = 69;
    int FLAG_70 = 70;
    int FLAG_71 = 71;
    int FLAG_72 = 72;
    int FLAG_73 = 73;
    int FLAG_74 = 74;
    int FLAG_75 = 75;
    int FLAG_76 = 76;
    int FLAG_77 = 77;
    int FLAG_78 = 78;
    int FLAG_79 = 79;
    int FLAG_80 = 80;
    int FLAG_81 = 81;
    int FLAG_82 = 82;
    int FLAG_83 = 83;
    int FLAG_84 = 84;
    int FLAG_85 = 85;
    int FLAG_86 = 86;
    int FLAG_87 = 87;
    int FLAG_88 = 88;
    int FLAG_89 = 89;
    int FLAG_90 = 90;
    int FLAG_91 = 91;
    int FLAG_92 = 92;
    int FLAG_93 = 93;
    int FLAG_94 = 94;
    int FLAG_95 = 95;
    int FLAG_96 = 96;
    int FLAG_97 = 97;
    int FLAG_98 = 98;
    int FLAG_99 = 99;
    /**
     * Likewise matches the type number given for the png decoder.
     */
    int FLAG_100 = 100;
    int FLAG_101 = 101;
    int FLAG_102 = 102;
    int FLAG_103 = 103;
    int FLAG_104 = 104;
    int FLAG_105 = 105;
    int FLAG_106 = 106;
    int FLAG_107 = 107;
    int FLAG_108 = 108;
    int FLAG_109 = 109;
    int FLAG_110 = 110;
    int FLAG_111 = 111;
    int FLAG_112 = 112;
    int FLAG_113 = 113;
    int FLAG_114 = 114;
    int FLAG_115 = 115;
    int FLAG_116 = 116;
    int FLAG_117 = 117;
    int FLAG_118 = 118;
    int FLAG_119 = 119;
    int FLAG_120 = 120;
    int FLAG_121 = 121;
    int FLAG_122 = 122;
    int FLAG_123 = 123;
    int FLAG_124 = 124;
    int FLAG_125 = 125;
    int FLAG_126 = 126;
    int FLAG_127 = 127;
    int FLAG_128 = 128;
    int FLAG_129 = 129;
    int FLAG_130 = 130;
    int FLAG_131 = 131;
    int FLAG_132 = 132;
    int FLAG_133 = 133;
    int FLAG_134 = 134;
    int FLAG_135 = 135;
    int FLAG_136 = 136;
    int FLAG_137 = 137;
    int FLAG_138 = 138;
    int FLAG_139 = 139;
    int FLAG_140 = 140;
    int FLAG_141 = 141;
    int FLAG_142 = 142;
    int FLAG_143 = 143;
    int FLAG_144 = 144;
    int FLAG_145 = 145;
    int FLAG_146 = 146;
    int FLAG_147 = 147;
    int FLAG_148 = 148;
    int FLAG_149 = 149;

    /**
     * On the bmpm delegate, each call builds a new passthrough layout in CompositeTextMetrics. On
     * the png delegate, it replaces the two PNG layouts that later accepts calls try.
     */
    boolean isReady();

    /**
     * The hint is passed through unchanged. With CompositeTextMetrics, a false result leaves the
     * layout that last accepted in effect for the calls below.
     */
    boolean accepts(ByteSource source, int length, int hint);

    /**
     * The png delegate answers from pixelWidth and pixelHeight, and the bmpm delegate from
     * measureWidth and measureHeight of TextMetrics.
     */
    int measureWidth(ByteSource source, int length);

    int measureHeight(ByteSource source, int length);

    boolean hasAlpha(ByteSource source, int length);

    /**
     * If a layout resolves imageLayer through BaseTextRenderer.getViewport, the value must index
     * into the driver's offscreens, or the array access throws.
     */
    int decode(ByteSource source, int length, int imageLayer);
}
