/*
 * Holds a fixed table of int values for other code to read by name: 376 scalar fields ranging from
 * 0 to 0x4A (74), and 71 int arrays whose elements all fall in either the 0x0101xxxx or the
 * 0x7F02xxxx range. Nothing here computes or changes a value; the class only publishes them. The
 * scalars are compile-time constants, so their values are copied into the code that reads them.
 * The arrays are built once when the class is initialized and then shared by every reader. Each
 * array lists its values in strictly ascending order, with any 0x0101 values ahead of the 0x7F02
 * ones.
 */
package app.ui.res;

/**
 * Declared abstract and given only static members, so it cannot be instantiated directly; code
 * reads its fields through the class name.
 */
public abstract class ResourceIds {

    /**
     * Every scalar here is a static final int set from a literal, which makes it a compile-time
     * constant. javac copies the value, here 0xA (10), into each class that reads it, so a changed
     * value reaches a caller only when that caller is recompiled. Reading one of these scalars
     * also does not trigger initialization of this class.
     */
    public static final int ID_1 = 0xA;

    /**
     * Values are not unique across names: ID_2 is 0x1, and so are ID_19 and ID_25. An equality
     * test against these constants cannot tell such names apart.
     */
    public static final int ID_2 = 0x1;

    public static final int ID_3 = 0xB;

    public static final int ID_4 = 0x6;

    public static final int ID_5 = 0x3;

    public static final int ID_6 = 0x7;

    /**
     * ID_7 at 0x15 (21) opens a series that rises through later declarations, with ID_15 at 0x16,
     * ID_24 at 0x17 and ID_31 at 0x18, up to ID_376 at 0x4A.
     */
    public static final int ID_7 = 0x15;

    /**
     * ID_8 has the same value as ID_3, 0xB (11). Both can serve as switch case labels, but not in
     * the same switch, because duplicate case labels are a compile error.
     */
    public static final int ID_8 = 0xB;

    public static final int ID_9 = 0x3;

    /**
     * ID_10 is 0x0, the lowest value in the table; zero recurs in ID_16, ID_35 and ID_43, among
     * others.
     */
    public static final int ID_10 = 0x0;

    public static final int ID_11 = 0xC;

    public static final int ID_12 = 0x7;

    public static final int ID_13 = 0x4;

    public static final int ID_14 = 0x8;

    public static final int ID_15 = 0x16;

    public static final int ID_16 = 0x0;

    public static final int ID_17 = 0xC;

    public static final int ID_18 = 0x4;

    public static final int ID_19 = 0x1;

    public static final int ID_20 = 0xD;

    public static final int ID_21 = 0xB;

    public static final int ID_22 = 0x5;

    public static final int ID_23 = 0x9;

    public static final int ID_24 = 0x17;

    public static final int ID_25 = 0x1;

    public static final int ID_26 = 0xD;

    public static final int ID_27 = 0x5;

    public static final int ID_28 = 0xE;

    public static final int ID_29 = 0xC;

    public static final int ID_30 = 0x6;

    public static final int ID_31 = 0x18;

    public static final int ID_32 = 0x2;

    public static final int ID_33 = 0xE;

    public static final int ID_34 = 0x6;

    public static final int ID_35 = 0x0;

    public static final int ID_36 = 0xF;

    public static final int ID_37 = 0x7;

    public static final int ID_38 = 0x19;

    public static final int ID_39 = 0xF;

    public static final int ID_40 = 0x7;

    public static final int ID_41 = 0x1;

    public static final int ID_42 = 0x10;

    public static final int ID_43 = 0x0;

    public static final int ID_44 = 0x8;

    public static final int ID_45 = 0x2;

    public static final int ID_46 = 0x1A;

    public static final int ID_47 = 0x10;

    public static final int ID_48 = 0x8;

    public static final int ID_49 = 0x2;

    public static final int ID_50 = 0x11;

    public static final int ID_51 = 0x1;

    public static final int ID_52 = 0x9;

    public static final int ID_53 = 0x3;

    public static final int ID_54 = 0x1B;

    public static final int ID_55 = 0x11;

    public static final int ID_56 = 0x9;

    public static final int ID_57 = 0x3;

    public static final int ID_58 = 0x12;

    public static final int ID_59 = 0x2;

    public static final int ID_60 = 0xA;

    public static final int ID_61 = 0x4;

    public static final int ID_62 = 0x1C;

    public static final int ID_63 = 0x12;

    public static final int ID_64 = 0xA;

    public static final int ID_65 = 0x4;

    public static final int ID_66 = 0x13;

    public static final int ID_67 = 0x3;

    public static final int ID_68 = 0xB;

    public static final int ID_69 = 0x5;

    public static final int ID_70 = 0x1D;

    public static final int ID_71 = 0x13;

    public static final int ID_72 = 0xB;

    public static final int ID_73 = 0x5;

    public static final int ID_74 = 0x15;

    public static final int ID_75 = 0x4;

    public static final int ID_76 = 0x6;

    public static final int ID_77 = 0x1E;

    public static final int ID_78 = 0x14;

    public static final int ID_79 = 0xC;

    public static final int ID_80 = 0x6;

    public static final int ID_81 = 0x16;

    public static final int ID_82 = 0x6;

    public static final int ID_83 = 0x0;

    public static final int ID_84 = 0x1F;

    public static final int ID_85 = 0x15;

    public static final int ID_86 = 0xD;

    public static final int ID_87 = 0x7;

    public static final int ID_88 = 0x17;

    public static final int ID_89 = 0x7;

    public static final int ID_90 = 0x1;

    public static final int ID_91 = 0x20;

    public static final int ID_92 = 0x16;

    public static final int ID_93 = 0xE;

    public static final int ID_94 = 0x8;

    public static final int ID_95 = 0x8;

    public static final int ID_96 = 0x2;

    public static final int ID_97 = 0x21;

    public static final int ID_98 = 0x17;

    public static final int ID_99 = 0xF;

    public static final int ID_100 = 0x9;

    public static final int ID_101 = 0x0;

    public static final int ID_102 = 0x9;

    public static final int ID_103 = 0x3;

    public static final int ID_104 = 0x0;

    public static final int ID_105 = 0x22;

    public static final int ID_106 = 0x18;

    public static final int ID_107 = 0x10;

    public static final int ID_108 = 0xA;

    public static final int ID_109 = 0x1;

    public static final int ID_110 = 0xA;

    public static final int ID_111 = 0x4;

    public static final int ID_112 = 0x1;

    public static final int ID_113 = 0x23;

    public static final int ID_114 = 0x19;

    public static final int ID_115 = 0x11;

    public static final int ID_116 = 0xB;

    public static final int ID_117 = 0x2;

    public static final int ID_118 = 0x5;

    public static final int ID_119 = 0x2;

    public static final int ID_120 = 0x24;

    public static final int ID_121 = 0x1A;

    public static final int ID_122 = 0x12;

    public static final int ID_123 = 0xC;

    public static final int ID_124 = 0x3;

    public static final int ID_125 = 0x6;

    public static final int ID_126 = 0x3;

    public static final int ID_127 = 0x25;

    public static final int ID_128 = 0x1B;

    public static final int ID_129 = 0x13;

    public static final int ID_130 = 0xF;

    public static final int ID_131 = 0x4;

    public static final int ID_132 = 0x0;

    public static final int ID_133 = 0x7;

    public static final int ID_134 = 0x4;

    public static final int ID_135 = 0x26;

    public static final int ID_136 = 0x14;

    public static final int ID_137 = 0x10;

    public static final int ID_138 = 0x5;

    public static final int ID_139 = 0x1;

    public static final int ID_140 = 0x8;

    public static final int ID_141 = 0x5;

    public static final int ID_142 = 0x27;

    public static final int ID_143 = 0x15;

    public static final int ID_144 = 0x2;

    public static final int ID_145 = 0x9;

    public static final int ID_146 = 0x6;

    public static final int ID_147 = 0x28;

    public static final int ID_148 = 0x16;

    public static final int ID_149 = 0x0;

    public static final int ID_150 = 0x0;

    public static final int ID_151 = 0x3;

    public static final int ID_152 = 0xA;

    public static final int ID_153 = 0x7;

    public static final int ID_154 = 0x29;

    public static final int ID_155 = 0x0;

    public static final int ID_156 = 0x17;

    public static final int ID_157 = 0x2;

    public static final int ID_158 = 0xB;

    public static final int ID_159 = 0x8;

    public static final int ID_160 = 0x2A;

    public static final int ID_161 = 0x2;

    public static final int ID_162 = 0x18;

    public static final int ID_163 = 0x4;

    public static final int ID_164 = 0x0;

    public static final int ID_165 = 0xC;

    public static final int ID_166 = 0x9;

    public static final int ID_167 = 0x2B;

    public static final int ID_168 = 0x19;

    public static final int ID_169 = 0x7;

    public static final int ID_170 = 0x1;

    public static final int ID_171 = 0xD;

    public static final int ID_172 = 0x2C;

    public static final int ID_173 = 0x0;

    public static final int ID_174 = 0x1A;

    public static final int ID_175 = 0x0;

    public static final int ID_176 = 0xE;

    public static final int ID_177 = 0x0;

    public static final int ID_178 = 0x2D;

    public static final int ID_179 = 0x1;

    public static final int ID_180 = 0x1B;

    public static final int ID_181 = 0x1;

    public static final int ID_182 = 0x1;

    public static final int ID_183 = 0x0;

    public static final int ID_184 = 0xF;

    public static final int ID_185 = 0x2E;

    public static final int ID_186 = 0x2;

    public static final int ID_187 = 0x1C;

    public static final int ID_188 = 0x2;

    public static final int ID_189 = 0x2;

    public static final int ID_190 = 0x1;

    public static final int ID_191 = 0x10;

    public static final int ID_192 = 0x2F;

    public static final int ID_193 = 0x0;

    public static final int ID_194 = 0x3;

    public static final int ID_195 = 0x1D;

    public static final int ID_196 = 0x3;

    public static final int ID_197 = 0x11;

    public static final int ID_198 = 0x30;

    public static final int ID_199 = 0x1;

    public static final int ID_200 = 0x4;

    public static final int ID_201 = 0x1E;

    public static final int ID_202 = 0x4;

    public static final int ID_203 = 0x0;

    public static final int ID_204 = 0x12;

    public static final int ID_205 = 0x31;

    public static final int ID_206 = 0x2;

    public static final int ID_207 = 0x5;

    public static final int ID_208 = 0x1F;

    public static final int ID_209 = 0x5;

    public static final int ID_210 = 0x1;

    public static final int ID_211 = 0x13;

    public static final int ID_212 = 0x0;

    public static final int ID_213 = 0x32;

    public static final int ID_214 = 0x3;

    public static final int ID_215 = 0x6;

    public static final int ID_216 = 0x20;

    public static final int ID_217 = 0x7;

    public static final int ID_218 = 0x14;

    public static final int ID_219 = 0x33;

    public static final int ID_220 = 0x4;

    public static final int ID_221 = 0x7;

    public static final int ID_222 = 0x21;

    public static final int ID_223 = 0x8;

    public static final int ID_224 = 0x15;

    public static final int ID_225 = 0x0;

    public static final int ID_226 = 0x34;

    public static final int ID_227 = 0x5;

    public static final int ID_228 = 0x8;

    public static final int ID_229 = 0x22;

    public static final int ID_230 = 0x9;

    public static final int ID_231 = 0x0;

    public static final int ID_232 = 0x16;

    public static final int ID_233 = 0x1;

    public static final int ID_234 = 0x35;

    public static final int ID_235 = 0x6;

    public static final int ID_236 = 0x9;

    public static final int ID_237 = 0x23;

    public static final int ID_238 = 0x0;

    public static final int ID_239 = 0xA;

    public static final int ID_240 = 0x1;

    public static final int ID_241 = 0x17;

    public static final int ID_242 = 0x2;

    public static final int ID_243 = 0x36;

    public static final int ID_244 = 0x7;

    public static final int ID_245 = 0xA;

    public static final int ID_246 = 0x24;

    public static final int ID_247 = 0x1;

    public static final int ID_248 = 0x2;

    public static final int ID_249 = 0x3;

    public static final int ID_250 = 0x37;

    public static final int ID_251 = 0x8;

    public static final int ID_252 = 0xB;

    public static final int ID_253 = 0x25;

    public static final int ID_254 = 0x2;

    public static final int ID_255 = 0x0;

    public static final int ID_256 = 0x3;

    public static final int ID_257 = 0x4;

    public static final int ID_258 = 0x38;

    public static final int ID_259 = 0xC;

    public static final int ID_260 = 0x27;

    public static final int ID_261 = 0x3;

    public static final int ID_262 = 0x1;

    public static final int ID_263 = 0x4;

    public static final int ID_264 = 0x5;

    public static final int ID_265 = 0x39;

    public static final int ID_266 = 0xD;

    public static final int ID_267 = 0x28;

    public static final int ID_268 = 0x4;

    public static final int ID_269 = 0x2;

    public static final int ID_270 = 0x0;

    public static final int ID_271 = 0x6;

    public static final int ID_272 = 0x3A;

    public static final int ID_273 = 0x0;

    public static final int ID_274 = 0xE;

    public static final int ID_275 = 0x29;

    public static final int ID_276 = 0x5;

    public static final int ID_277 = 0x3;

    public static final int ID_278 = 0x0;

    public static final int ID_279 = 0x7;

    public static final int ID_280 = 0x3B;

    public static final int ID_281 = 0x1;

    public static final int ID_282 = 0xF;

    public static final int ID_283 = 0x6;

    public static final int ID_284 = 0x4;

    public static final int ID_285 = 0x1;

    public static final int ID_286 = 0x8;

    public static final int ID_287 = 0x3C;

    public static final int ID_288 = 0x2;

    public static final int ID_289 = 0x10;

    public static final int ID_290 = 0x5;

    public static final int ID_291 = 0x2;

    public static final int ID_292 = 0x9;

    public static final int ID_293 = 0x3D;

    public static final int ID_294 = 0x11;

    public static final int ID_295 = 0x0;

    public static final int ID_296 = 0x6;

    public static final int ID_297 = 0x0;

    public static final int ID_298 = 0xA;

    public static final int ID_299 = 0x3E;

    public static final int ID_300 = 0x0;

    public static final int ID_301 = 0x12;

    public static final int ID_302 = 0x0;

    public static final int ID_303 = 0x1;

    public static final int ID_304 = 0x7;

    public static final int ID_305 = 0xB;

    public static final int ID_306 = 0x41;

    public static final int ID_307 = 0x1;

    public static final int ID_308 = 0x13;

    public static final int ID_309 = 0x1;

    public static final int ID_310 = 0x2;

    public static final int ID_311 = 0x8;

    public static final int ID_312 = 0x0;

    public static final int ID_313 = 0xC;

    public static final int ID_314 = 0x42;

    public static final int ID_315 = 0x2;

    public static final int ID_316 = 0x14;

    public static final int ID_317 = 0x3;

    public static final int ID_318 = 0x9;

    public static final int ID_319 = 0x1;

    public static final int ID_320 = 0xD;

    public static final int ID_321 = 0x43;

    public static final int ID_322 = 0x3;

    public static final int ID_323 = 0x15;

    public static final int ID_324 = 0x0;

    public static final int ID_325 = 0x4;

    public static final int ID_326 = 0x2;

    public static final int ID_327 = 0x0;

    public static final int ID_328 = 0xE;

    public static final int ID_329 = 0x44;

    public static final int ID_330 = 0x4;

    public static final int ID_331 = 0x16;

    public static final int ID_332 = 0x1;

    public static final int ID_333 = 0x5;

    public static final int ID_334 = 0x0;

    public static final int ID_335 = 0x3;

    public static final int ID_336 = 0x1;

    public static final int ID_337 = 0xF;

    public static final int ID_338 = 0x45;

    public static final int ID_339 = 0x5;

    public static final int ID_340 = 0x18;

    public static final int ID_341 = 0x2;

    public static final int ID_342 = 0x6;

    public static final int ID_343 = 0x1;

    public static final int ID_344 = 0x4;

    public static final int ID_345 = 0x2;

    public static final int ID_346 = 0x10;

    public static final int ID_347 = 0x46;

    public static final int ID_348 = 0x6;

    public static final int ID_349 = 0x7;

    public static final int ID_350 = 0x2;

    public static final int ID_351 = 0x3;

    public static final int ID_352 = 0x11;

    public static final int ID_353 = 0x47;

    public static final int ID_354 = 0x7;

    public static final int ID_355 = 0x0;

    public static final int ID_356 = 0x8;

    public static final int ID_357 = 0x3;

    public static final int ID_358 = 0x0;

    public static final int ID_359 = 0x4;

    public static final int ID_360 = 0x12;

    public static final int ID_361 = 0x48;

    public static final int ID_362 = 0x8;

    public static final int ID_363 = 0x9;

    public static final int ID_364 = 0x4;

    public static final int ID_365 = 0x1;

    public static final int ID_366 = 0x5;

    public static final int ID_367 = 0x13;

    public static final int ID_368 = 0x49;

    public static final int ID_369 = 0x9;

    public static final int ID_370 = 0x0;

    public static final int ID_371 = 0xA;

    public static final int ID_372 = 0x5;

    public static final int ID_373 = 0x2;

    public static final int ID_374 = 0x6;

    public static final int ID_375 = 0x14;

    /**
     * ID_376 is 0x4A, 74 in decimal, the largest scalar value; no scalar in this class is negative
     * or larger than it.
     */
    public static final int ID_376 = 0x4A;

    /**
     * Unlike the scalars, each array field is created by the class's static initializer when the
     * class is first initialized, and every reader then shares that one instance. final fixes only
     * the reference, so an element written through any reference is seen by all readers. IDS_1
     * holds 9 values at indices 0 to 8: three from the 0x0101 range first, then six from 0x7F02.
     */
    public static final int[] IDS_1 = new int[] {
            0x10100D4,
            0x101048F,
            0x1010540,
            0x7F020236,
            0x7F020253,
            0x7F02037F,
            0x7F020380,
            0x7F020381,
            0x7F0204F5
    };

    /**
     * Four values, all in the 0x7F02 range; index 3 holds 0x7F0204F2, the largest, as the
     * ascending order requires.
     */
    public static final int[] IDS_2 = new int[] {
            0x7F0204EC,
            0x7F0204ED,
            0x7F0204F1,
            0x7F0204F2
    };

    /**
     * Three consecutive values, 0x7F02037B to 0x7F02037D, so the valid indices are 0 to 2; reading
     * index 3 throws ArrayIndexOutOfBoundsException.
     */
    public static final int[] IDS_3 = new int[] {
            0x7F02037B,
            0x7F02037C,
            0x7F02037D
    };

    /**
     * 28 values, all from the 0x7F02 range. The run 0x7F020053 to 0x7F020064 lacks only
     * 0x7F020059. Each element's index equals the number of smaller values before it, so adding a
     * value shifts every later index by one.
     */
    public static final int[] IDS_4 = new int[] {
            0x7F02003C,
            0x7F020048,
            0x7F020053,
            0x7F020054,
            0x7F020055,
            0x7F020056,
            0x7F020057,
            0x7F020058,
            0x7F02005A,
            0x7F02005B,
            0x7F02005C,
            0x7F02005D,
            0x7F02005E,
            0x7F02005F,
            0x7F020060,
            0x7F020061,
            0x7F020062,
            0x7F020063,
            0x7F020064,
            0x7F0202E0,
            0x7F0202E1,
            0x7F020333,
            0x7F0203DB,
            0x7F0203DF,
            0x7F020431,
            0x7F020433,
            0x7F0205F7,
            0x7F0205F8
    };

    /**
     * 16 values. Only the first, 0x1010139, is from the 0x0101 range, so each 0x7F02 value sits
     * one index above its rank among the 0x7F02 entries.
     */
    public static final int[] IDS_5 = new int[] {
            0x1010139,
            0x7F0202D1,
            0x7F0202F8,
            0x7F0202FB,
            0x7F020300,
            0x7F0203E9,
            0x7F0204BD,
            0x7F0204BF,
            0x7F0205C1,
            0x7F0205C4,
            0x7F0205D5,
            0x7F020601,
            0x7F020607,
            0x7F020609,
            0x7F02060A,
            0x7F02060B
    };

    /**
     * 17 values, all 0x7F02. It contains 0x7F020051, a value shared by many arrays below, here at
     * index 1 behind 0x7F020028.
     */
    public static final int[] IDS_6 = new int[] {
            0x7F020028,
            0x7F020051,
            0x7F020236,
            0x7F020275,
            0x7F020276,
            0x7F020277,
            0x7F020278,
            0x7F020279,
            0x7F02027A,
            0x7F02027B,
            0x7F0202D5,
            0x7F0203E5,
            0x7F02042A,
            0x7F02043F,
            0x7F020441,
            0x7F020442,
            0x7F02047D
    };

    /**
     * Five values ending with 0x7F0204A5 and 0x7F0204B0. That pair forms all of IDS_41 and also
     * ends IDS_32, IDS_60 and IDS_63.
     */
    public static final int[] IDS_7 = new int[] {
            0x1010140,
            0x7F0201AD,
            0x7F02030E,
            0x7F0204A5,
            0x7F0204B0
    };

    /**
     * 25 values. The three 0x0101 entries come first, which puts 0x7F020051 at index 3. All three
     * values of IDS_17 also appear here.
     */
    public static final int[] IDS_8 = new int[] {
            0x101011F,
            0x1010120,
            0x1010440,
            0x7F020051,
            0x7F02006B,
            0x7F02006C,
            0x7F02006D,
            0x7F02006E,
            0x7F02006F,
            0x7F020070,
            0x7F020072,
            0x7F020073,
            0x7F020074,
            0x7F020075,
            0x7F0202BA,
            0x7F02039D,
            0x7F02039E,
            0x7F02039F,
            0x7F02043F,
            0x7F020441,
            0x7F020442,
            0x7F020446,
            0x7F0204A5,
            0x7F0204B0,
            0x7F0204BC
    };

    /**
     * Eleven contiguous values, 0x7F0200AA through 0x7F0200B4, so index i holds 0x7F0200AA + i;
     * for example, index 10 gives 0x7F0200AA + 0xA = 0x7F0200B4.
     */
    public static final int[] IDS_9 = new int[] {
            0x7F0200AA,
            0x7F0200AB,
            0x7F0200AC,
            0x7F0200AD,
            0x7F0200AE,
            0x7F0200AF,
            0x7F0200B0,
            0x7F0200B1,
            0x7F0200B2,
            0x7F0200B3,
            0x7F0200B4
    };

    /**
     * 42 values at indices 0 to 41. Seven from 0x0101 precede 35 from 0x7F02, so the first 0x7F02
     * entry, 0x7F0200BE, is at index 7.
     */
    public static final int[] IDS_10 = new int[] {
            0x1010034,
            0x1010095,
            0x1010098,
            0x10100AB,
            0x101011F,
            0x101014F,
            0x10101E5,
            0x7F0200BE,
            0x7F0200BF,
            0x7F0200C3,
            0x7F0200C4,
            0x7F0200C7,
            0x7F0200C8,
            0x7F0200C9,
            0x7F0200CB,
            0x7F0200CC,
            0x7F0200CD,
            0x7F0200CE,
            0x7F0200CF,
            0x7F0200D0,
            0x7F0200D1,
            0x7F0200D6,
            0x7F0200D7,
            0x7F0200D8,
            0x7F0200DA,
            0x7F0200E9,
            0x7F0200EA,
            0x7F0200EB,
            0x7F0200EC,
            0x7F0200ED,
            0x7F0200EE,
            0x7F0200EF,
            0x7F020247,
            0x7F0202D2,
            0x7F0202E4,
            0x7F0202E9,
            0x7F020480,
            0x7F0204A5,
            0x7F0204B0,
            0x7F0204C2,
            0x7F02056F,
            0x7F02057F
    };

    /**
     * Seven values. Its first, 0x7F0200BD, is below every 0x7F02 value in IDS_10, while 0x7F02049E
     * and 0x7F0204CF also appear in IDS_33.
     */
    public static final int[] IDS_11 = new int[] {
            0x7F0200BD,
            0x7F0200D2,
            0x7F0200D3,
            0x7F0200D4,
            0x7F02049E,
            0x7F0204CE,
            0x7F0204CF
    };

    /**
     * Five values spanning 0x7F0202F7 to 0x7F0202FF; 0x7F0202FF is also the last element of
     * IDS_27.
     */
    public static final int[] IDS_12 = new int[] {
            0x7F0202F7,
            0x7F0202FA,
            0x7F0202FC,
            0x7F0202FE,
            0x7F0202FF
    };

    /**
     * Two values, so only indices 0 and 1 are valid. The values between them are held elsewhere:
     * 0x7F0200E6 in IDS_14 and 0x7F0200E7 in IDS_46.
     */
    public static final int[] IDS_13 = new int[] {
            0x7F0200E5,
            0x7F0200E8
    };

    /**
     * Three values; the middle one, 0x7F0203BF, is the sole element of IDS_52.
     */
    public static final int[] IDS_14 = new int[] {
            0x7F0200E6,
            0x7F0203BF,
            0x7F02049F
    };

    /**
     * 33 values, all 0x7F02, including a contiguous run of eleven from 0x7F02025E through
     * 0x7F020268 and a run of six from 0x7F0200F5 to 0x7F0200FA.
     */
    public static final int[] IDS_15 = new int[] {
            0x7F0200F5,
            0x7F0200F6,
            0x7F0200F7,
            0x7F0200F8,
            0x7F0200F9,
            0x7F0200FA,
            0x7F0201D6,
            0x7F02025E,
            0x7F02025F,
            0x7F020260,
            0x7F020261,
            0x7F020262,
            0x7F020263,
            0x7F020264,
            0x7F020265,
            0x7F020266,
            0x7F020267,
            0x7F020268,
            0x7F020274,
            0x7F0202B5,
            0x7F0203DE,
            0x7F020488,
            0x7F02048A,
            0x7F0204F6,
            0x7F020501,
            0x7F020503,
            0x7F0205A3,
            0x7F0205A5,
            0x7F0205A6,
            0x7F0205AD,
            0x7F0205AE,
            0x7F0205B1,
            0x7F0205B4
    };

    /**
     * Two adjacent values, so index 1 holds the index 0 value plus one: 0x7F02033D + 1 =
     * 0x7F02033E.
     */
    public static final int[] IDS_16 = new int[] {
            0x7F02033D,
            0x7F02033E
    };

    /**
     * Three values, with 0x7F020051 at index 0. IDS_25 and IDS_50 contain the other two but not
     * 0x7F020051.
     */
    public static final int[] IDS_17 = new int[] {
            0x7F020051,
            0x7F02043F,
            0x7F020446
    };

    /**
     * Seven values. 0x7F020236 at index 1 recurs across arrays, including IDS_1, IDS_6 and IDS_20.
     */
    public static final int[] IDS_18 = new int[] {
            0x7F0200F4,
            0x7F020236,
            0x7F02026A,
            0x7F02026B,
            0x7F0202D2,
            0x7F0204C2,
            0x7F0204C6
    };

    /**
     * Two adjacent values; the one at index 0, 0x7F020069, is the single element of IDS_21.
     */
    public static final int[] IDS_19 = new int[] {
            0x7F020069,
            0x7F02006A
    };

    /**
     * 17 values. Only 0x101000E comes from the 0x0101 range, and 0x7F0205F3 ends the array.
     */
    public static final int[] IDS_20 = new int[] {
            0x101000E,
            0x7F020051,
            0x7F020052,
            0x7F02007C,
            0x7F020236,
            0x7F020247,
            0x7F02027C,
            0x7F02027D,
            0x7F0202D2,
            0x7F0202E2,
            0x7F0203DD,
            0x7F020465,
            0x7F020480,
            0x7F0204A5,
            0x7F0204B0,
            0x7F0204C2,
            0x7F0205F3
    };

    /**
     * A one-element array: its length is 1, so only index 0 is valid, and it holds 0x7F020069.
     */
    public static final int[] IDS_21 = new int[] {
            0x7F020069
    };

    /**
     * Five values. The last four, 0x7F02039B and 0x7F02039D to 0x7F02039F, are also the first four
     * entries of IDS_25.
     */
    public static final int[] IDS_22 = new int[] {
            0x7F020051,
            0x7F02039B,
            0x7F02039D,
            0x7F02039E,
            0x7F02039F
    };

    /**
     * Two values far apart, 0x7F0202DD at index 0 and 0x7F020384 at index 1, placed in that order
     * by value alone.
     */
    public static final int[] IDS_23 = new int[] {
            0x7F0202DD,
            0x7F020384
    };

    /**
     * Three values; two from 0x0101 precede 0x7F0202B7. Both ranges are positive ints and
     * 0x01010000 is below 0x7F020000, so a plain numeric sort always puts the 0x0101 values first.
     */
    public static final int[] IDS_24 = new int[] {
            0x1010109,
            0x1010200,
            0x7F0202B7
    };

    /**
     * Nine values, all 0x7F02. The run 0x7F02043F, 0x7F020441, 0x7F020442 also appears in IDS_6
     * and IDS_8.
     */
    public static final int[] IDS_25 = new int[] {
            0x7F02039B,
            0x7F02039D,
            0x7F02039E,
            0x7F02039F,
            0x7F02043F,
            0x7F020441,
            0x7F020442,
            0x7F020444,
            0x7F020446
    };

    /**
     * Five values; the last, 0x7F0205D4, also ends IDS_61.
     */
    public static final int[] IDS_26 = new int[] {
            0x7F0202F6,
            0x7F0202FD,
            0x7F0205D1,
            0x7F0205D3,
            0x7F0205D4
    };

    /**
     * Five values; 0x7F0202FB is shared with IDS_5, and 0x7F0202FF with IDS_12.
     */
    public static final int[] IDS_27 = new int[] {
            0x7F0201B5,
            0x7F0201B6,
            0x7F0201C5,
            0x7F0202FB,
            0x7F0202FF
    };

    /**
     * Five values: the contiguous run 0x7F02004A to 0x7F02004D, then 0x7F020051 at index 4.
     */
    public static final int[] IDS_28 = new int[] {
            0x7F02004A,
            0x7F02004B,
            0x7F02004C,
            0x7F02004D,
            0x7F020051
    };

    /**
     * Six contiguous values, so index i holds 0x7F0203A0 + i; for example, index 5 holds
     * 0x7F0203A5.
     */
    public static final int[] IDS_29 = new int[] {
            0x7F0203A0,
            0x7F0203A1,
            0x7F0203A2,
            0x7F0203A3,
            0x7F0203A4,
            0x7F0203A5
    };

    /**
     * Seven values; 0x1010220 and 0x101048C come first, and 0x1010220 recurs in IDS_57.
     */
    public static final int[] IDS_30 = new int[] {
            0x1010220,
            0x101048C,
            0x7F02022E,
            0x7F0204C9,
            0x7F0204CA,
            0x7F0204CB,
            0x7F0204CC
    };

    /**
     * 24 values. Seven 0x0101 entries, including the run 0x10101B7 to 0x10101BA that also opens
     * IDS_35, put 0x7F020051 at index 7.
     */
    public static final int[] IDS_31 = new int[] {
            0x10100D4,
            0x1010106,
            0x10101B7,
            0x10101B8,
            0x10101B9,
            0x10101BA,
            0x10101E5,
            0x7F020051,
            0x7F020052,
            0x7F0201E0,
            0x7F020236,
            0x7F0202E3,
            0x7F0202E5,
            0x7F0202E7,
            0x7F0202E8,
            0x7F0202EA,
            0x7F0202EB,
            0x7F02043B,
            0x7F020480,
            0x7F0204A5,
            0x7F0204B0,
            0x7F0204F8,
            0x7F0204F9,
            0x7F0205B3
    };

    /**
     * Six values; IDS_33 starts with the same two, 0x101000E and 0x1010113, and also holds this
     * array's 0x7F020302, 0x7F0204A5 and 0x7F0204B0.
     */
    public static final int[] IDS_32 = new int[] {
            0x101000E,
            0x1010113,
            0x7F02009D,
            0x7F020302,
            0x7F0204A5,
            0x7F0204B0
    };

    /**
     * Eight values. Compared with IDS_32, it lacks 0x7F02009D and adds 0x7F0200BC, 0x7F02049E and
     * 0x7F0204CF.
     */
    public static final int[] IDS_33 = new int[] {
            0x101000E,
            0x1010113,
            0x7F0200BC,
            0x7F020302,
            0x7F02049E,
            0x7F0204A5,
            0x7F0204B0,
            0x7F0204CF
    };

    /**
     * Eleven values. The only 0x0101 entry, 0x101020D, is at index 0, and the array ends with the
     * run 0x7F020617 to 0x7F020619.
     */
    public static final int[] IDS_34 = new int[] {
            0x101020D,
            0x7F020051,
            0x7F0201FC,
            0x7F0201FD,
            0x7F0201FE,
            0x7F0201FF,
            0x7F020430,
            0x7F020470,
            0x7F020617,
            0x7F020618,
            0x7F020619
    };

    /**
     * Ten values, four from 0x0101 and then six from 0x7F02; the last, 0x7F020327, also appears in
     * IDS_49 and IDS_51.
     */
    public static final int[] IDS_35 = new int[] {
            0x10101B7,
            0x10101B8,
            0x10101B9,
            0x10101BA,
            0x7F02030B,
            0x7F020319,
            0x7F02031A,
            0x7F020321,
            0x7F020322,
            0x7F020327
    };

    /**
     * 13 values; 0x7F0204F8 and 0x7F0204F9 near its end also sit side by side in IDS_31, IDS_56
     * and IDS_59.
     */
    public static final int[] IDS_36 = new int[] {
            0x10101E5,
            0x7F0200A5,
            0x7F0200BE,
            0x7F0200C0,
            0x7F0200C1,
            0x7F0200C2,
            0x7F0200C3,
            0x7F020480,
            0x7F0204A5,
            0x7F0204B0,
            0x7F0204EE,
            0x7F0204F8,
            0x7F0204F9
    };

    /**
     * Eleven values; both elements of IDS_40 and the sole element of IDS_65 occur here.
     */
    public static final int[] IDS_37 = new int[] {
            0x1010107,
            0x7F020095,
            0x7F020097,
            0x7F020099,
            0x7F02009A,
            0x7F0200A0,
            0x7F0200B5,
            0x7F0200C5,
            0x7F020248,
            0x7F02024F,
            0x7F0205F5
    };

    /**
     * Two values that differ by one: 0x7F0204EF + 1 = 0x7F0204F0.
     */
    public static final int[] IDS_38 = new int[] {
            0x7F0204EF,
            0x7F0204F0
    };

    /**
     * Five values; 0x7F02020F and 0x7F020210 also appear side by side in IDS_51.
     */
    public static final int[] IDS_39 = new int[] {
            0x7F02020D,
            0x7F02020F,
            0x7F020210,
            0x7F020213,
            0x7F020335
    };

    /**
     * Two values; 0x7F0205F5 at index 1 is also the single element of IDS_65.
     */
    public static final int[] IDS_40 = new int[] {
            0x7F0200A0,
            0x7F0205F5
    };

    /**
     * Two values, 0x7F0204A5 and 0x7F0204B0, a pair that recurs together in many arrays here, such
     * as IDS_7, IDS_10 and IDS_69.
     */
    public static final int[] IDS_41 = new int[] {
            0x7F0204A5,
            0x7F0204B0
    };

    /**
     * Two values; 0x7F0201FB is one below the run starting at 0x7F0201FC that IDS_34 holds.
     */
    public static final int[] IDS_42 = new int[] {
            0x7F0201FB,
            0x7F0204F7
    };

    /**
     * Seven values in two runs: 0x7F02058A to 0x7F02058D, and 0x7F0205C6 to 0x7F0205C8.
     */
    public static final int[] IDS_43 = new int[] {
            0x7F02058A,
            0x7F02058B,
            0x7F02058C,
            0x7F02058D,
            0x7F0205C6,
            0x7F0205C7,
            0x7F0205C8
    };

    /**
     * Five values; three come from 0x0101, so 0x7F0202B3 sits at index 3.
     */
    public static final int[] IDS_44 = new int[] {
            0x10104B6,
            0x1010570,
            0x101057F,
            0x7F0202B3,
            0x7F020383
    };

    /**
     * Three values; 0x101057F and 0x7F020383 are shared with IDS_44, but 0x1010034 is not.
     */
    public static final int[] IDS_45 = new int[] {
            0x1010034,
            0x101057F,
            0x7F020383
    };

    /**
     * Three values; 0x7F020051 is at index 0 because no smaller value is present.
     */
    public static final int[] IDS_46 = new int[] {
            0x7F020051,
            0x7F0200E7,
            0x7F02032A
    };

    /**
     * Five values; 0x7F02042A also appears in IDS_6 and IDS_56.
     */
    public static final int[] IDS_47 = new int[] {
            0x7F020398,
            0x7F02039A,
            0x7F02042A,
            0x7F020502,
            0x7F0205A4
    };

    /**
     * Twelve values, three from 0x0101 and then nine from 0x7F02. It ends with 0x7F0204A5 but does
     * not hold 0x7F0204B0, which accompanies it in many other arrays.
     */
    public static final int[] IDS_48 = new int[] {
            0x1010155,
            0x1010159,
            0x10101A5,
            0x7F020254,
            0x7F020255,
            0x7F020256,
            0x7F020257,
            0x7F020258,
            0x7F02025B,
            0x7F020269,
            0x7F02039C,
            0x7F0204A5
    };

    /**
     * 24 values, all 0x7F02. Most fall between 0x7F020309 and 0x7F020332, and the array ends with
     * 0x7F0203E2 and 0x7F0203E4.
     */
    public static final int[] IDS_49 = new int[] {
            0x7F020026,
            0x7F020051,
            0x7F020236,
            0x7F0202DE,
            0x7F0202DF,
            0x7F0202E6,
            0x7F020309,
            0x7F02030A,
            0x7F02030C,
            0x7F02030F,
            0x7F020311,
            0x7F020312,
            0x7F020316,
            0x7F020317,
            0x7F020318,
            0x7F020324,
            0x7F020325,
            0x7F020326,
            0x7F020327,
            0x7F02032E,
            0x7F02032F,
            0x7F020332,
            0x7F0203E2,
            0x7F0203E4
    };

    /**
     * 18 values; 0x7F020253 at index 2 is shared with IDS_1, and 0x7F0204FF comes last.
     */
    public static final int[] IDS_50 = new int[] {
            0x7F0200F3,
            0x7F0201CE,
            0x7F020253,
            0x7F02025A,
            0x7F02025C,
            0x7F02025D,
            0x7F0202CA,
            0x7F0202CB,
            0x7F020314,
            0x7F020320,
            0x7F0203E6,
            0x7F02043F,
            0x7F020444,
            0x7F020446,
            0x7F02048B,
            0x7F0204A5,
            0x7F0204B0,
            0x7F0204FF
    };

    /**
     * 38 values at indices 0 to 37; the run 0x7F020318 to 0x7F02031F alone fills eight consecutive
     * entries.
     */
    public static final int[] IDS_51 = new int[] {
            0x10100B3,
            0x10100D4,
            0x10100DD,
            0x101011F,
            0x7F02007F,
            0x7F02020F,
            0x7F020210,
            0x7F02022C,
            0x7F020236,
            0x7F020244,
            0x7F0202CA,
            0x7F02030A,
            0x7F02030D,
            0x7F020310,
            0x7F020311,
            0x7F020312,
            0x7F020313,
            0x7F020318,
            0x7F020319,
            0x7F02031A,
            0x7F02031B,
            0x7F02031C,
            0x7F02031D,
            0x7F02031E,
            0x7F02031F,
            0x7F020323,
            0x7F020325,
            0x7F020327,
            0x7F020328,
            0x7F0203E4,
            0x7F0204A5,
            0x7F0204B0,
            0x7F0204E9,
            0x7F0204FB,
            0x7F0204FC,
            0x7F0204FD,
            0x7F0204FE,
            0x7F0205BC
    };

    /**
     * Single element 0x7F0203BF, which is also the middle element of IDS_14.
     */
    public static final int[] IDS_52 = new int[] {
            0x7F0203BF
    };

    /**
     * Two values; 0x7F0205F6 lies between 0x7F0205F5 in IDS_40 and 0x7F0205F7 in IDS_4.
     */
    public static final int[] IDS_53 = new int[] {
            0x7F0203EA,
            0x7F0205F6
    };

    /**
     * Single element 0x7F020303, one above the 0x7F020302 that IDS_32 and IDS_33 share.
     */
    public static final int[] IDS_54 = new int[] {
            0x7F020303
    };

    /**
     * Single element 0x7F020071; IDS_8 holds 0x7F020070 and 0x7F020072 but not this value.
     */
    public static final int[] IDS_55 = new int[] {
            0x7F020071
    };

    /**
     * 17 values, four from 0x0101; 0x7F02037F and 0x7F020380 also appear together in IDS_1.
     */
    public static final int[] IDS_56 = new int[] {
            0x1010034,
            0x101011F,
            0x101014F,
            0x1010150,
            0x7F020051,
            0x7F020201,
            0x7F020203,
            0x7F020236,
            0x7F0202B6,
            0x7F0202D3,
            0x7F02037F,
            0x7F020380,
            0x7F02042A,
            0x7F0204F8,
            0x7F0204F9,
            0x7F02056B,
            0x7F0205A2
    };

    /**
     * 29 values at indices 0 to 28. Seven 0x0101 entries put 0x7F020032 at index 7, and 0x7F0205FF
     * closes the array.
     */
    public static final int[] IDS_57 = new int[] {
            0x1010034,
            0x10100DA,
            0x101011F,
            0x101014F,
            0x1010150,
            0x1010220,
            0x1010264,
            0x7F020032,
            0x7F020033,
            0x7F02003F,
            0x7F020046,
            0x7F020051,
            0x7F0200E9,
            0x7F0201AC,
            0x7F020202,
            0x7F0202BB,
            0x7F0202CA,
            0x7F0202D3,
            0x7F0202EC,
            0x7F020336,
            0x7F02046B,
            0x7F02046C,
            0x7F02048C,
            0x7F02048D,
            0x7F02048E,
            0x7F020500,
            0x7F02050A,
            0x7F0205F4,
            0x7F0205FF
    };

    /**
     * Ten values from 0x7F0201DB to 0x7F0201E5, with only 0x7F0201E0 absent from that span; that
     * value appears in IDS_31 instead.
     */
    public static final int[] IDS_58 = new int[] {
            0x7F0201DB,
            0x7F0201DC,
            0x7F0201DD,
            0x7F0201DE,
            0x7F0201DF,
            0x7F0201E1,
            0x7F0201E2,
            0x7F0201E3,
            0x7F0201E4,
            0x7F0201E5
    };

    /**
     * Eleven values: the seven-value run 0x7F0201CF to 0x7F0201D5, then 0x7F0204A5, 0x7F0204B0,
     * 0x7F0204F8 and 0x7F0204F9.
     */
    public static final int[] IDS_59 = new int[] {
            0x7F0201CF,
            0x7F0201D0,
            0x7F0201D1,
            0x7F0201D2,
            0x7F0201D3,
            0x7F0201D4,
            0x7F0201D5,
            0x7F0204A5,
            0x7F0204B0,
            0x7F0204F8,
            0x7F0204F9
    };

    /**
     * Eight values whose first five, 0x101011F through 0x7F02006B, match the first five of IDS_8
     * index for index.
     */
    public static final int[] IDS_60 = new int[] {
            0x101011F,
            0x1010120,
            0x1010440,
            0x7F020051,
            0x7F02006B,
            0x7F0201DA,
            0x7F0204A5,
            0x7F0204B0
    };

    /**
     * 41 values at indices 0 to 40; six 0x0101 entries come first, so 0x7F0200B6 is at index 6.
     */
    public static final int[] IDS_61 = new int[] {
            0x101000E,
            0x1010024,
            0x10100C4,
            0x1010146,
            0x10102DE,
            0x10102DF,
            0x7F0200B6,
            0x7F0202C8,
            0x7F0202C9,
            0x7F02032D,
            0x7F020330,
            0x7F0203EB,
            0x7F020587,
            0x7F020588,
            0x7F020589,
            0x7F02058E,
            0x7F02058F,
            0x7F020590,
            0x7F020594,
            0x7F020595,
            0x7F020596,
            0x7F020597,
            0x7F020598,
            0x7F02059C,
            0x7F02059D,
            0x7F02059E,
            0x7F02059F,
            0x7F0205C1,
            0x7F0205C2,
            0x7F0205C3,
            0x7F0205C5,
            0x7F0205C9,
            0x7F0205CA,
            0x7F0205CB,
            0x7F0205CC,
            0x7F0205CD,
            0x7F0205CE,
            0x7F0205CF,
            0x7F0205D0,
            0x7F0205D2,
            0x7F0205D4
    };

    /**
     * Three consecutive values, 0x7F0204D2 to 0x7F0204D4, so index i holds 0x7F0204D2 + i.
     */
    public static final int[] IDS_62 = new int[] {
            0x7F0204D2,
            0x7F0204D3,
            0x7F0204D4
    };

    /**
     * Ten values. 0x101011F is the only entry from 0x0101, and 0x7F020051 and 0x7F020052 sit at
     * indices 4 and 5.
     */
    public static final int[] IDS_63 = new int[] {
            0x101011F,
            0x7F020024,
            0x7F020035,
            0x7F02004E,
            0x7F020051,
            0x7F020052,
            0x7F020236,
            0x7F0203D9,
            0x7F0204A5,
            0x7F0204B0
    };

    /**
     * Single element 0x7F02060C, above every value in IDS_5, whose largest is 0x7F02060B.
     */
    public static final int[] IDS_64 = new int[] {
            0x7F02060C
    };

    /**
     * Single element 0x7F0205F5, the same value that IDS_37 and IDS_40 hold.
     */
    public static final int[] IDS_65 = new int[] {
            0x7F0205F5
    };

    /**
     * Three values, all from the 0x0101 range; it is the only array here with no 0x7F02 entry.
     */
    public static final int[] IDS_66 = new int[] {
            0x1010002,
            0x10100F2,
            0x101014F
    };

    /**
     * 27 values from 0x7F02050F to 0x7F02052B. That span covers 0x52B - 0x50F + 1 = 29 numbers,
     * and only 0x7F020525 and 0x7F020528 are absent.
     */
    public static final int[] IDS_67 = new int[] {
            0x7F02050F,
            0x7F020510,
            0x7F020511,
            0x7F020512,
            0x7F020513,
            0x7F020514,
            0x7F020515,
            0x7F020516,
            0x7F020517,
            0x7F020518,
            0x7F020519,
            0x7F02051A,
            0x7F02051B,
            0x7F02051C,
            0x7F02051D,
            0x7F02051E,
            0x7F02051F,
            0x7F020520,
            0x7F020521,
            0x7F020522,
            0x7F020523,
            0x7F020524,
            0x7F020526,
            0x7F020527,
            0x7F020529,
            0x7F02052A,
            0x7F02052B
    };

    /**
     * Single element 0x7F020574, a value that occurs in no other array here.
     */
    public static final int[] IDS_68 = new int[] {
            0x7F020574
    };

    /**
     * 75 values at indices 0 to 74, the longest array in the class. Seven 0x0101 entries come
     * first, then 68 from 0x7F02, starting at 0x7F020084.
     */
    public static final int[] IDS_69 = new int[] {
            0x101000E,
            0x101009A,
            0x101011F,
            0x101013F,
            0x1010150,
            0x1010157,
            0x101015A,
            0x7F020084,
            0x7F020085,
            0x7F020086,
            0x7F020087,
            0x7F020088,
            0x7F020089,
            0x7F02008A,
            0x7F02008B,
            0x7F02008C,
            0x7F02008D,
            0x7F02008E,
            0x7F0201E6,
            0x7F0201E7,
            0x7F0201E8,
            0x7F0201E9,
            0x7F0201EA,
            0x7F0201EB,
            0x7F0201EE,
            0x7F0201EF,
            0x7F02023C,
            0x7F02023D,
            0x7F02023E,
            0x7F02023F,
            0x7F020240,
            0x7F020241,
            0x7F020242,
            0x7F020243,
            0x7F020249,
            0x7F02024A,
            0x7F02024B,
            0x7F02024C,
            0x7F02024D,
            0x7F02024E,
            0x7F020250,
            0x7F020251,
            0x7F020259,
            0x7F0202CD,
            0x7F0202CE,
            0x7F0202CF,
            0x7F0202D0,
            0x7F0202D6,
            0x7F0202D7,
            0x7F0202D8,
            0x7F0202D9,
            0x7F0202DA,
            0x7F02044A,
            0x7F02044B,
            0x7F02044C,
            0x7F02044D,
            0x7F02044E,
            0x7F020457,
            0x7F020458,
            0x7F020459,
            0x7F020461,
            0x7F020462,
            0x7F020463,
            0x7F0204A5,
            0x7F0204B0,
            0x7F0204E2,
            0x7F0204E3,
            0x7F0204E4,
            0x7F0204E5,
            0x7F0204E6,
            0x7F0204E7,
            0x7F0204E8,
            0x7F020507,
            0x7F020508,
            0x7F020509
    };

    /**
     * Three values. 0x1010034 at index 0 is also the first element of IDS_10, IDS_45, IDS_56,
     * IDS_57 and IDS_71.
     */
    public static final int[] IDS_70 = new int[] {
            0x1010034,
            0x7F020245,
            0x7F020246
    };

    /**
     * Nine values: seven from 0x0101, then 0x7F020051 and 0x7F0204C1 at indices 7 and 8.
     */
    public static final int[] IDS_71 = new int[] {
            0x1010034,
            0x1010098,
            0x10100D5,
            0x10100F6,
            0x101013F,
            0x1010140,
            0x101014F,
            0x7F020051,
            0x7F0204C1
    };
}
