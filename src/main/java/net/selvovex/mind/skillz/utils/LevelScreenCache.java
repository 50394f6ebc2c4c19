/*
 * Builds, once per loaded class, two lookup tables from small int keys to boxed int values read
 * from R.drawable, and hands the same two instances to every caller. The first call to either
 * public getter runs the loader under a private lock. The loader fills the plain table with keys 1
 * to 390, then the second table with keys 1 to 391, and only then sets the volatile flag. Later
 * calls find the flag set and return the stored tables without locking. Several keys in the first
 * table reuse another key's boxed value, and the second table carries each reuse one key higher.
 */
package net.selvovex.mind.skillz.utils;

import android.util.SparseArray;

import net.selvovex.mind.skillz.R;

/**
 * Every member is static, so all use goes through the two getters, and any instance of this class
 * would hold no state of its own.
 */
public class LevelScreenCache {

    /**
     * Keys 1 to 390, each present exactly once. The field is null until the first getter call.
     * After loading, this same object is returned to every caller, so a caller's put or remove
     * changes what all later callers get.
     */
    private static SparseArray<Integer> levelScreens;
    /**
     * Plays the same role as levelScreens but runs one key further, 1 to 391. For k from 2 to 391
     * it holds the value levelScreens holds at k minus 1; for example, key 41 here and
     * levelScreens key 40 return the very same boxed Integer.
     */
    private static SparseArray<Integer> randomLevelScreens;
    /**
     * Private and final, so no code outside this class can synchronize on it and the reference
     * cannot change between the two getters. Both getters take this one monitor, so at most one
     * thread runs loadLevelScreens at a time, even when the two getters race.
     */
    private static final Object lock = new Object();
    /**
     * Set only after both maps are fully filled, so a thread that reads it as true also sees
     * complete maps.
     */
    private static volatile boolean loaded;

    // Fills both maps at once; randomLevelScreens is shifted by one, with slot 1 holding the random level screen.
    private static void loadLevelScreens() {
        // A fresh array is assigned to the field before it is filled. No getter returns the field
        // until loaded reads true, and loaded is written last, so no getter hands out this
        // half-filled array. If the loader throws partway, loaded stays false and the next getter
        // call starts over with new arrays instead of reusing the partial ones.
        levelScreens = new SparseArray<>();

        // Keys go in ascending order from 1, so each put lands after the largest key already
        // stored. SparseArray keeps its keys sorted and finds them by binary search, so get(int)
        // on any of the 390 keys needs no linear scan. A key outside 1 to 390, such as 0 or 391,
        // gives null from get.
        levelScreens.put(1, R.drawable.level1_screen);
        levelScreens.put(2, R.drawable.level2_screen);
        levelScreens.put(3, R.drawable.level3_screen);
        levelScreens.put(4, R.drawable.level4_screen);
        levelScreens.put(5, R.drawable.level5_screen);
        levelScreens.put(6, R.drawable.level6_screen);
        levelScreens.put(7, R.drawable.level7_screen);
        levelScreens.put(8, R.drawable.level8_screen);
        levelScreens.put(9, R.drawable.level9_screen);
        levelScreens.put(10, R.drawable.level10_screen);
        levelScreens.put(11, R.drawable.level11_screen);
        levelScreens.put(12, R.drawable.level12_screen);
        levelScreens.put(13, R.drawable.level13_screen);
        levelScreens.put(14, R.drawable.level14_screen);
        levelScreens.put(15, R.drawable.level15_screen);
        levelScreens.put(16, R.drawable.level16_screen);
        levelScreens.put(17, R.drawable.level17_screen);
        levelScreens.put(18, R.drawable.level18_screen);
        levelScreens.put(19, R.drawable.level19_screen);
        levelScreens.put(20, R.drawable.level20_screen);
        levelScreens.put(21, R.drawable.level21_screen);
        levelScreens.put(22, R.drawable.level22_screen);
        levelScreens.put(23, R.drawable.level23_screen);
        levelScreens.put(24, R.drawable.level24_screen);
        levelScreens.put(25, R.drawable.level25_screen);
        levelScreens.put(26, R.drawable.level26_screen);
        levelScreens.put(27, R.drawable.level27_screen);
        levelScreens.put(28, R.drawable.level28_screen);
        levelScreens.put(29, R.drawable.level29_screen);
        levelScreens.put(30, R.drawable.level30_screen);
        levelScreens.put(31, R.drawable.level31_screen);
        levelScreens.put(32, R.drawable.level32_screen);
        levelScreens.put(33, R.drawable.level33_screen);
        levelScreens.put(34, R.drawable.level34_screen);
        levelScreens.put(35, R.drawable.level35_screen);
        levelScreens.put(36, R.drawable.level36_screen);
        levelScreens.put(37, R.drawable.level37_screen);
        levelScreens.put(38, R.drawable.level38_screen);
        levelScreens.put(39, R.drawable.level39_screen);
        // The value is boxed once into this local so that the same Integer object can be put under
        // key 40 here and under key 156 below, and under keys 41 and 157 of randomLevelScreens.
        // Changing this one R.drawable reference changes all four lookups together.
        Integer level40Screen = R.drawable.level40_screen;
        // Passing the local rather than the R.drawable field keeps key 40's stored object
        // identical to the one later stored at key 156, so the two compare equal even by
        // reference.
        levelScreens.put(40, level40Screen);
        levelScreens.put(41, R.drawable.level41_screen);
        // Boxed once and reused at keys 42, 243 and 312 of this map and at keys 43, 244 and 313 of
        // randomLevelScreens, six slots in all. A new value for key 42 therefore lands on all five
        // other slots as well.
        Integer level42Screen = R.drawable.level42_screen;
        levelScreens.put(42, level42Screen);
        levelScreens.put(43, R.drawable.level43_screen);
        levelScreens.put(44, R.drawable.level44_screen);
        levelScreens.put(45, R.drawable.level45_screen);
        levelScreens.put(46, R.drawable.level46_screen);
        levelScreens.put(47, R.drawable.level47_screen);
        levelScreens.put(48, R.drawable.level48_screen);
        levelScreens.put(49, R.drawable.level49_screen);
        levelScreens.put(50, R.drawable.level50_screen);
        levelScreens.put(51, R.drawable.level51_screen);
        levelScreens.put(52, R.drawable.level52_screen);
        levelScreens.put(53, R.drawable.level53_screen);
        levelScreens.put(54, R.drawable.level54_screen);
        levelScreens.put(55, R.drawable.level55_screen);
        levelScreens.put(56, R.drawable.level56_screen);
        levelScreens.put(57, R.drawable.level57_screen);
        levelScreens.put(58, R.drawable.level58_screen);
        levelScreens.put(59, R.drawable.level59_screen);
        levelScreens.put(60, R.drawable.level60_screen);
        levelScreens.put(61, R.drawable.level61_screen);
        levelScreens.put(62, R.drawable.level62_screen);
        levelScreens.put(63, R.drawable.level63_screen);
        levelScreens.put(64, R.drawable.level64_screen);
        levelScreens.put(65, R.drawable.level65_screen);
        levelScreens.put(66, R.drawable.level66_screen);
        levelScreens.put(67, R.drawable.level67_screen);
        levelScreens.put(68, R.drawable.level68_screen);
        levelScreens.put(69, R.drawable.level69_screen);
        levelScreens.put(70, R.drawable.level70_screen);
        levelScreens.put(71, R.drawable.level71_screen);
        levelScreens.put(72, R.drawable.level72_screen);
        levelScreens.put(73, R.drawable.level73_screen);
        levelScreens.put(74, R.drawable.level74_screen);
        levelScreens.put(75, R.drawable.level75_screen);
        levelScreens.put(76, R.drawable.level76_screen);
        levelScreens.put(77, R.drawable.level77_screen);
        levelScreens.put(78, R.drawable.level78_screen);
        levelScreens.put(79, R.drawable.level79_screen);
        levelScreens.put(80, R.drawable.level80_screen);
        levelScreens.put(81, R.drawable.level81_screen);
        levelScreens.put(82, R.drawable.level82_screen);
        levelScreens.put(83, R.drawable.level83_screen);
        levelScreens.put(84, R.drawable.level84_screen);
        levelScreens.put(85, R.drawable.level85_screen);
        levelScreens.put(86, R.drawable.level86_screen);
        levelScreens.put(87, R.drawable.level87_screen);
        levelScreens.put(88, R.drawable.level88_screen);
        levelScreens.put(89, R.drawable.level89_screen);
        levelScreens.put(90, R.drawable.level90_screen);
        levelScreens.put(91, R.drawable.level91_screen);
        levelScreens.put(92, R.drawable.level92_screen);
        levelScreens.put(93, R.drawable.level93_screen);
        levelScreens.put(94, R.drawable.level94_screen);
        levelScreens.put(95, R.drawable.level95_screen);
        levelScreens.put(96, R.drawable.level96_screen);
        levelScreens.put(97, R.drawable.level97_screen);
        levelScreens.put(98, R.drawable.level98_screen);
        levelScreens.put(99, R.drawable.level99_screen);
        levelScreens.put(100, R.drawable.level100_screen);
        levelScreens.put(101, R.drawable.level101_screen);
        levelScreens.put(102, R.drawable.level102_screen);
        levelScreens.put(103, R.drawable.level103_screen);
        levelScreens.put(104, R.drawable.level104_screen);
        levelScreens.put(105, R.drawable.level105_screen);
        levelScreens.put(106, R.drawable.level106_screen);
        levelScreens.put(107, R.drawable.level107_screen);
        levelScreens.put(108, R.drawable.level108_screen);
        levelScreens.put(109, R.drawable.level109_screen);
        levelScreens.put(110, R.drawable.level110_screen);
        levelScreens.put(111, R.drawable.level111_screen);
        levelScreens.put(112, R.drawable.level112_screen);
        levelScreens.put(113, R.drawable.level113_screen);
        levelScreens.put(114, R.drawable.level114_screen);
        levelScreens.put(115, R.drawable.level115_screen);
        levelScreens.put(116, R.drawable.level116_screen);
        levelScreens.put(117, R.drawable.level117_screen);
        levelScreens.put(118, R.drawable.level118_screen);
        levelScreens.put(119, R.drawable.level119_screen);
        levelScreens.put(120, R.drawable.level120_screen);
        levelScreens.put(121, R.drawable.level121_screen);
        levelScreens.put(122, R.drawable.level122_screen);
        levelScreens.put(123, R.drawable.level123_screen);
        levelScreens.put(124, R.drawable.level124_screen);
        levelScreens.put(125, R.drawable.level125_screen);
        levelScreens.put(126, R.drawable.level126_screen);
        levelScreens.put(127, R.drawable.level127_screen);
        levelScreens.put(128, R.drawable.level128_screen);
        levelScreens.put(129, R.drawable.level129_screen);
        levelScreens.put(130, R.drawable.level130_screen);
        levelScreens.put(131, R.drawable.level131_screen);
        // Shared by keys 132 and 242 here and by keys 133 and 243 of randomLevelScreens.
        Integer level132Screen = R.drawable.level132_screen;
        levelScreens.put(132, level132Screen);
        levelScreens.put(133, R.drawable.level133_screen);
        levelScreens.put(134, R.drawable.level134_screen);
        // Shared by keys 135 and 237 here and by keys 136 and 238 of randomLevelScreens.
        Integer level135Screen = R.drawable.level135_screen;
        levelScreens.put(135, level135Screen);
        levelScreens.put(136, R.drawable.level136_screen);
        levelScreens.put(137, R.drawable.level137_screen);
        levelScreens.put(138, R.drawable.level138_screen);
        levelScreens.put(139, R.drawable.level139_screen);
        levelScreens.put(140, R.drawable.level140_screen);
        levelScreens.put(141, R.drawable.level141_screen);
        levelScreens.put(142, R.drawable.level142_screen);
        levelScreens.put(143, R.drawable.level143_screen);
        // Reused at key 234 below and at keys 145 and 235 of randomLevelScreens.
        Integer level144Screen = R.drawable.level144_screen;
        levelScreens.put(144, level144Screen);
        levelScreens.put(145, R.drawable.level145_screen);
        levelScreens.put(146, R.drawable.level146_screen);
        levelScreens.put(147, R.drawable.level147_screen);
        levelScreens.put(148, R.drawable.level148_screen);
        levelScreens.put(149, R.drawable.level149_screen);
        levelScreens.put(150, R.drawable.level150_screen);
        levelScreens.put(151, R.drawable.level151_screen);
        levelScreens.put(152, R.drawable.level152_screen);
        levelScreens.put(153, R.drawable.level153_screen);
        levelScreens.put(154, R.drawable.level154_screen);
        levelScreens.put(155, R.drawable.level155_screen);
        // Key 156 gets no value of its own; it stores the object already stored at key 40, so
        // get(156) and get(40) return the same Integer. No level156 field of R.drawable is
        // referenced anywhere in the loader, and randomLevelScreens mirrors this borrow at key
        // 157.
        levelScreens.put(156, level40Screen);
        levelScreens.put(157, R.drawable.level157_screen);
        levelScreens.put(158, R.drawable.level158_screen);
        levelScreens.put(159, R.drawable.level159_screen);
        levelScreens.put(160, R.drawable.level160_screen);
        levelScreens.put(161, R.drawable.level161_screen);
        levelScreens.put(162, R.drawable.level162_screen);
        levelScreens.put(163, R.drawable.level163_screen);
        levelScreens.put(164, R.drawable.level164_screen);
        levelScreens.put(165, R.drawable.level165_screen);
        levelScreens.put(166, R.drawable.level166_screen);
        levelScreens.put(167, R.drawable.level167_screen);
        levelScreens.put(168, R.drawable.level168_screen);
        levelScreens.put(169, R.drawable.level169_screen);
        levelScreens.put(170, R.drawable.level170_screen);
        levelScreens.put(171, R.drawable.level171_screen);
        levelScreens.put(172, R.drawable.level172_screen);
        levelScreens.put(173, R.drawable.level173_screen);
        levelScreens.put(174, R.drawable.level174_screen);
        levelScreens.put(175, R.drawable.level175_screen);
        levelScreens.put(176, R.drawable.level176_screen);
        levelScreens.put(177, R.drawable.level177_screen);
        levelScreens.put(178, R.drawable.level178_screen);
        // Reused at key 249 here and at keys 180 and 250 of randomLevelScreens.
        Integer level179Screen = R.drawable.level179_screen;
        levelScreens.put(179, level179Screen);
        levelScreens.put(180, R.drawable.level180_screen);
        levelScreens.put(181, R.drawable.level181_screen);
        levelScreens.put(182, R.drawable.level182_screen);
        levelScreens.put(183, R.drawable.level183_screen);
        levelScreens.put(184, R.drawable.level184_screen);
        levelScreens.put(185, R.drawable.level185_screen);
        levelScreens.put(186, R.drawable.level186_screen);
        levelScreens.put(187, R.drawable.level187_screen);
        levelScreens.put(188, R.drawable.level188_screen);
        levelScreens.put(189, R.drawable.level189_screen);
        levelScreens.put(190, R.drawable.level190_screen);
        levelScreens.put(191, R.drawable.level191_screen);
        levelScreens.put(192, R.drawable.level192_screen);
        levelScreens.put(193, R.drawable.level193_screen);
        levelScreens.put(194, R.drawable.level194_screen);
        levelScreens.put(195, R.drawable.level195_screen);
        levelScreens.put(196, R.drawable.level196_screen);
        levelScreens.put(197, R.drawable.level197_screen);
        levelScreens.put(198, R.drawable.level198_screen);
        levelScreens.put(199, R.drawable.level199_screen);
        levelScreens.put(200, R.drawable.level200_screen);
        levelScreens.put(201, R.drawable.level201_screen);
        // Reused at keys 244 and 344. Three keys here (202, 244, 344) and three in
        // randomLevelScreens (203, 245, 345) share this one object.
        Integer level202Screen = R.drawable.level202_screen;
        levelScreens.put(202, level202Screen);
        levelScreens.put(203, R.drawable.level203_screen);
        levelScreens.put(204, R.drawable.level204_screen);
        levelScreens.put(205, R.drawable.level205_screen);
        levelScreens.put(206, R.drawable.level206_screen);
        levelScreens.put(207, R.drawable.level207_screen);
        levelScreens.put(208, R.drawable.level208_screen);
        levelScreens.put(209, R.drawable.level209_screen);
        levelScreens.put(210, R.drawable.level210_screen);
        levelScreens.put(211, R.drawable.level211_screen);
        levelScreens.put(212, R.drawable.level212_screen);
        levelScreens.put(213, R.drawable.level213_screen);
        levelScreens.put(214, R.drawable.level214_screen);
        levelScreens.put(215, R.drawable.level215_screen);
        levelScreens.put(216, R.drawable.level216_screen);
        levelScreens.put(217, R.drawable.level217_screen);
        levelScreens.put(218, R.drawable.level218_screen);
        levelScreens.put(219, R.drawable.level219_screen);
        levelScreens.put(220, R.drawable.level220_screen);
        levelScreens.put(221, R.drawable.level221_screen);
        levelScreens.put(222, R.drawable.level222_screen);
        levelScreens.put(223, R.drawable.level223_screen);
        // Reused at key 348 here and at keys 225 and 349 of randomLevelScreens.
        Integer level224Screen = R.drawable.level224_screen;
        levelScreens.put(224, level224Screen);
        levelScreens.put(225, R.drawable.level225_screen);
        levelScreens.put(226, R.drawable.level226_screen);
        levelScreens.put(227, R.drawable.level227_screen);
        levelScreens.put(228, R.drawable.level228_screen);
        levelScreens.put(229, R.drawable.level229_screen);
        levelScreens.put(230, R.drawable.level230_screen);
        levelScreens.put(231, R.drawable.level231_screen);
        levelScreens.put(232, R.drawable.level232_screen);
        // Reused at key 345 here and at keys 234 and 346 of randomLevelScreens.
        Integer level233Screen = R.drawable.level233_screen;
        levelScreens.put(233, level233Screen);
        // From here up to key 249, several keys borrow earlier locals: 234 takes 144's object, 237
        // takes 135's, 242 takes 132's, 243 takes 42's, 244 takes 202's and 249 takes 179's. Only
        // keys whose put names a local share a value; every other key in this range reads its own
        // R.drawable field.
        levelScreens.put(234, level144Screen);
        levelScreens.put(235, R.drawable.level235_screen);
        levelScreens.put(236, R.drawable.level236_screen);
        // get(237) returns the same boxed value as get(135); the local declared at key 135 is what
        // ties the two keys together.
        levelScreens.put(237, level135Screen);
        levelScreens.put(238, R.drawable.level238_screen);
        levelScreens.put(239, R.drawable.level239_screen);
        levelScreens.put(240, R.drawable.level240_screen);
        levelScreens.put(241, R.drawable.level241_screen);
        // Keys 242, 243 and 244 are a run of three borrowed values in a row, taken from keys 132,
        // 42 and 202. Renumbering a key in this stretch means shifting the matching run in
        // randomLevelScreens, which sits one key higher at 243 to 245.
        levelScreens.put(242, level132Screen);
        levelScreens.put(243, level42Screen);
        levelScreens.put(244, level202Screen);
        levelScreens.put(245, R.drawable.level245_screen);
        levelScreens.put(246, R.drawable.level246_screen);
        levelScreens.put(247, R.drawable.level247_screen);
        levelScreens.put(248, R.drawable.level248_screen);
        // Key 249 reuses key 179's object. In randomLevelScreens the pair becomes keys 180 and
        // 250, so the gap of 70 between them is kept.
        levelScreens.put(249, level179Screen);
        levelScreens.put(250, R.drawable.level250_screen);
        levelScreens.put(251, R.drawable.level251_screen);
        levelScreens.put(252, R.drawable.level252_screen);
        levelScreens.put(253, R.drawable.level253_screen);
        // Keys 254 and 255 each get a local because both are reused later, at keys 337 and 327
        // respectively.
        Integer level254Screen = R.drawable.level254_screen;
        levelScreens.put(254, level254Screen);
        // Reused at key 327, which comes before the reuse of key 254 at 337; randomLevelScreens
        // places these two borrows at 328 and 338.
        Integer level255Screen = R.drawable.level255_screen;
        levelScreens.put(255, level255Screen);
        levelScreens.put(256, R.drawable.level256_screen);
        levelScreens.put(257, R.drawable.level257_screen);
        levelScreens.put(258, R.drawable.level258_screen);
        levelScreens.put(259, R.drawable.level259_screen);
        levelScreens.put(260, R.drawable.level260_screen);
        levelScreens.put(261, R.drawable.level261_screen);
        levelScreens.put(262, R.drawable.level262_screen);
        levelScreens.put(263, R.drawable.level263_screen);
        levelScreens.put(264, R.drawable.level264_screen);
        levelScreens.put(265, R.drawable.level265_screen);
        levelScreens.put(266, R.drawable.level266_screen);
        levelScreens.put(267, R.drawable.level267_screen);
        levelScreens.put(268, R.drawable.level268_screen);
        levelScreens.put(269, R.drawable.level269_screen);
        // Reused at key 336. That key sits next to key 337, which reuses 254, so 336 and 337
        // return the objects of 270 and 254 in that order.
        Integer level270Screen = R.drawable.level270_screen;
        levelScreens.put(270, level270Screen);
        levelScreens.put(271, R.drawable.level271_screen);
        levelScreens.put(272, R.drawable.level272_screen);
        levelScreens.put(273, R.drawable.level273_screen);
        levelScreens.put(274, R.drawable.level274_screen);
        levelScreens.put(275, R.drawable.level275_screen);
        levelScreens.put(276, R.drawable.level276_screen);
        // Reused at key 323 here and at keys 278 and 324 of randomLevelScreens.
        Integer level277Screen = R.drawable.level277_screen;
        levelScreens.put(277, level277Screen);
        levelScreens.put(278, R.drawable.level278_screen);
        // Reused at key 352. Key 351 just before it reuses 283, so the pair 351, 352 maps to 283,
        // 279, the reverse of the order in which these locals are declared.
        Integer level279Screen = R.drawable.level279_screen;
        levelScreens.put(279, level279Screen);
        levelScreens.put(280, R.drawable.level280_screen);
        levelScreens.put(281, R.drawable.level281_screen);
        levelScreens.put(282, R.drawable.level282_screen);
        // Reused at key 351 here and at keys 284 and 352 of randomLevelScreens.
        Integer level283Screen = R.drawable.level283_screen;
        levelScreens.put(283, level283Screen);
        levelScreens.put(284, R.drawable.level284_screen);
        levelScreens.put(285, R.drawable.level285_screen);
        levelScreens.put(286, R.drawable.level286_screen);
        levelScreens.put(287, R.drawable.level287_screen);
        levelScreens.put(288, R.drawable.level288_screen);
        levelScreens.put(289, R.drawable.level289_screen);
        levelScreens.put(290, R.drawable.level290_screen);
        levelScreens.put(291, R.drawable.level291_screen);
        levelScreens.put(292, R.drawable.level292_screen);
        levelScreens.put(293, R.drawable.level293_screen);
        levelScreens.put(294, R.drawable.level294_screen);
        levelScreens.put(295, R.drawable.level295_screen);
        levelScreens.put(296, R.drawable.level296_screen);
        levelScreens.put(297, R.drawable.level297_screen);
        levelScreens.put(298, R.drawable.level298_screen);
        levelScreens.put(299, R.drawable.level299_screen);
        levelScreens.put(300, R.drawable.level300_screen);
        levelScreens.put(301, R.drawable.level301_screen);
        levelScreens.put(302, R.drawable.level302_screen);
        levelScreens.put(303, R.drawable.level303_screen);
        levelScreens.put(304, R.drawable.level304_screen);
        levelScreens.put(305, R.drawable.level305_screen);
        levelScreens.put(306, R.drawable.level306_screen);
        levelScreens.put(307, R.drawable.level307_screen);
        levelScreens.put(308, R.drawable.level308_screen);
        levelScreens.put(309, R.drawable.level309_screen);
        levelScreens.put(310, R.drawable.level310_screen);
        levelScreens.put(311, R.drawable.level311_screen);
        // This is the second reuse of key 42's object, after key 243. get(312), get(243) and
        // get(42) are the identical object, because all three puts pass the same local.
        levelScreens.put(312, level42Screen);
        levelScreens.put(313, R.drawable.level313_screen);
        levelScreens.put(314, R.drawable.level314_screen);
        levelScreens.put(315, R.drawable.level315_screen);
        levelScreens.put(316, R.drawable.level316_screen);
        levelScreens.put(317, R.drawable.level317_screen);
        levelScreens.put(318, R.drawable.level318_screen);
        levelScreens.put(319, R.drawable.level319_screen);
        levelScreens.put(320, R.drawable.level320_screen);
        levelScreens.put(321, R.drawable.level321_screen);
        levelScreens.put(322, R.drawable.level322_screen);
        // get(323) returns the same object as get(277), through the local declared at key 277.
        levelScreens.put(323, level277Screen);
        levelScreens.put(324, R.drawable.level324_screen);
        levelScreens.put(325, R.drawable.level325_screen);
        levelScreens.put(326, R.drawable.level326_screen);
        // get(327) returns key 255's object, boxed once in the local declared at key 255.
        levelScreens.put(327, level255Screen);
        levelScreens.put(328, R.drawable.level328_screen);
        levelScreens.put(329, R.drawable.level329_screen);
        levelScreens.put(330, R.drawable.level330_screen);
        levelScreens.put(331, R.drawable.level331_screen);
        levelScreens.put(332, R.drawable.level332_screen);
        levelScreens.put(333, R.drawable.level333_screen);
        levelScreens.put(334, R.drawable.level334_screen);
        levelScreens.put(335, R.drawable.level335_screen);
        // Keys 336 and 337 both borrow, 336 from key 270 and 337 from key 254; in
        // randomLevelScreens they appear as 337 and 338.
        levelScreens.put(336, level270Screen);
        levelScreens.put(337, level254Screen);
        levelScreens.put(338, R.drawable.level338_screen);
        levelScreens.put(339, R.drawable.level339_screen);
        levelScreens.put(340, R.drawable.level340_screen);
        levelScreens.put(341, R.drawable.level341_screen);
        levelScreens.put(342, R.drawable.level342_screen);
        levelScreens.put(343, R.drawable.level343_screen);
        // Keys 344 and 345 borrow from keys 202 and 233. Key 202's object thus appears here for
        // the third time, after key 244.
        levelScreens.put(344, level202Screen);
        levelScreens.put(345, level233Screen);
        levelScreens.put(346, R.drawable.level346_screen);
        levelScreens.put(347, R.drawable.level347_screen);
        // get(348) returns the same object as get(224).
        levelScreens.put(348, level224Screen);
        levelScreens.put(349, R.drawable.level349_screen);
        levelScreens.put(350, R.drawable.level350_screen);
        // Keys 351 and 352 borrow from keys 283 and 279. They are the last two keys in this map
        // whose put passes a local variable.
        levelScreens.put(351, level283Screen);
        levelScreens.put(352, level279Screen);
        levelScreens.put(353, R.drawable.level353_screen);
        levelScreens.put(354, R.drawable.level354_screen);
        levelScreens.put(355, R.drawable.level355_screen);
        levelScreens.put(356, R.drawable.level356_screen);
        levelScreens.put(357, R.drawable.level357_screen);
        levelScreens.put(358, R.drawable.level358_screen);
        // This shared key names the level334 field of R.drawable directly instead of a local, so
        // get(359) equals get(334) by value. The two may be separate Integer objects, so compare
        // them with equals or after unboxing, not with ==.
        levelScreens.put(359, R.drawable.level334_screen);
        levelScreens.put(360, R.drawable.level360_screen);
        levelScreens.put(361, R.drawable.level361_screen);
        levelScreens.put(362, R.drawable.level362_screen);
        levelScreens.put(363, R.drawable.level363_screen);
        levelScreens.put(364, R.drawable.level364_screen);
        levelScreens.put(365, R.drawable.level365_screen);
        levelScreens.put(366, R.drawable.level366_screen);
        levelScreens.put(367, R.drawable.level367_screen);
        levelScreens.put(368, R.drawable.level368_screen);
        levelScreens.put(369, R.drawable.level369_screen);
        levelScreens.put(370, R.drawable.level370_screen);
        levelScreens.put(371, R.drawable.level371_screen);
        levelScreens.put(372, R.drawable.level372_screen);
        levelScreens.put(373, R.drawable.level373_screen);
        levelScreens.put(374, R.drawable.level374_screen);
        levelScreens.put(375, R.drawable.level375_screen);
        levelScreens.put(376, R.drawable.level376_screen);
        levelScreens.put(377, R.drawable.level377_screen);
        levelScreens.put(378, R.drawable.level378_screen);
        levelScreens.put(379, R.drawable.level379_screen);
        levelScreens.put(380, R.drawable.level380_screen);
        levelScreens.put(381, R.drawable.level381_screen);
        levelScreens.put(382, R.drawable.level382_screen);
        levelScreens.put(383, R.drawable.level383_screen);
        levelScreens.put(384, R.drawable.level384_screen);
        levelScreens.put(385, R.drawable.level385_screen);
        levelScreens.put(386, R.drawable.level386_screen);
        levelScreens.put(387, R.drawable.level387_screen);
        levelScreens.put(388, R.drawable.level388_screen);
        levelScreens.put(389, R.drawable.level389_screen);
        // Key 390 is the highest key in levelScreens. A caller asking this map for 391 gets null,
        // while randomLevelScreens does hold a key 391.
        levelScreens.put(390, R.drawable.level390_screen);

        // Built only after every levelScreens put has completed. If anything above throws, this
        // field keeps its previous value (null before the first load) and loaded stays false.
        randomLevelScreens = new SparseArray<>();

        // Key 1 is the only entry whose value is never stored in levelScreens; the
        // level_random_screen field is read nowhere else in the loader. From key 2 on, each value
        // is borrowed from the plain table, one key lower.
        randomLevelScreens.put(1, R.drawable.level_random_screen);
        // A caller holding a levelScreens key n must ask this map for n + 1 to get the same value;
        // n = 1 becomes key 2, which reads the level1 field. Key 0 returns null from both maps.
        randomLevelScreens.put(2, R.drawable.level1_screen);
        randomLevelScreens.put(3, R.drawable.level2_screen);
        randomLevelScreens.put(4, R.drawable.level3_screen);
        randomLevelScreens.put(5, R.drawable.level4_screen);
        randomLevelScreens.put(6, R.drawable.level5_screen);
        randomLevelScreens.put(7, R.drawable.level6_screen);
        randomLevelScreens.put(8, R.drawable.level7_screen);
        randomLevelScreens.put(9, R.drawable.level8_screen);
        randomLevelScreens.put(10, R.drawable.level9_screen);
        randomLevelScreens.put(11, R.drawable.level10_screen);
        randomLevelScreens.put(12, R.drawable.level11_screen);
        randomLevelScreens.put(13, R.drawable.level12_screen);
        randomLevelScreens.put(14, R.drawable.level13_screen);
        randomLevelScreens.put(15, R.drawable.level14_screen);
        randomLevelScreens.put(16, R.drawable.level15_screen);
        randomLevelScreens.put(17, R.drawable.level16_screen);
        randomLevelScreens.put(18, R.drawable.level17_screen);
        randomLevelScreens.put(19, R.drawable.level18_screen);
        randomLevelScreens.put(20, R.drawable.level19_screen);
        randomLevelScreens.put(21, R.drawable.level20_screen);
        randomLevelScreens.put(22, R.drawable.level21_screen);
        randomLevelScreens.put(23, R.drawable.level22_screen);
        randomLevelScreens.put(24, R.drawable.level23_screen);
        randomLevelScreens.put(25, R.drawable.level24_screen);
        randomLevelScreens.put(26, R.drawable.level25_screen);
        randomLevelScreens.put(27, R.drawable.level26_screen);
        randomLevelScreens.put(28, R.drawable.level27_screen);
        randomLevelScreens.put(29, R.drawable.level28_screen);
        randomLevelScreens.put(30, R.drawable.level29_screen);
        randomLevelScreens.put(31, R.drawable.level30_screen);
        randomLevelScreens.put(32, R.drawable.level31_screen);
        randomLevelScreens.put(33, R.drawable.level32_screen);
        randomLevelScreens.put(34, R.drawable.level33_screen);
        randomLevelScreens.put(35, R.drawable.level34_screen);
        randomLevelScreens.put(36, R.drawable.level35_screen);
        randomLevelScreens.put(37, R.drawable.level36_screen);
        randomLevelScreens.put(38, R.drawable.level37_screen);
        randomLevelScreens.put(39, R.drawable.level38_screen);
        randomLevelScreens.put(40, R.drawable.level39_screen);
        // Uses the local from levelScreens key 40, so get(41) here is the identical object to
        // getLevelScreens().get(40), and to get(157) in this map.
        randomLevelScreens.put(41, level40Screen);
        randomLevelScreens.put(42, R.drawable.level41_screen);
        // The identical object stored at levelScreens keys 42, 243 and 312, and at keys 244 and
        // 313 of this map.
        randomLevelScreens.put(43, level42Screen);
        randomLevelScreens.put(44, R.drawable.level43_screen);
        randomLevelScreens.put(45, R.drawable.level44_screen);
        randomLevelScreens.put(46, R.drawable.level45_screen);
        randomLevelScreens.put(47, R.drawable.level46_screen);
        randomLevelScreens.put(48, R.drawable.level47_screen);
        randomLevelScreens.put(49, R.drawable.level48_screen);
        randomLevelScreens.put(50, R.drawable.level49_screen);
        randomLevelScreens.put(51, R.drawable.level50_screen);
        randomLevelScreens.put(52, R.drawable.level51_screen);
        randomLevelScreens.put(53, R.drawable.level52_screen);
        randomLevelScreens.put(54, R.drawable.level53_screen);
        randomLevelScreens.put(55, R.drawable.level54_screen);
        randomLevelScreens.put(56, R.drawable.level55_screen);
        randomLevelScreens.put(57, R.drawable.level56_screen);
        randomLevelScreens.put(58, R.drawable.level57_screen);
        randomLevelScreens.put(59, R.drawable.level58_screen);
        randomLevelScreens.put(60, R.drawable.level59_screen);
        randomLevelScreens.put(61, R.drawable.level60_screen);
        randomLevelScreens.put(62, R.drawable.level61_screen);
        randomLevelScreens.put(63, R.drawable.level62_screen);
        randomLevelScreens.put(64, R.drawable.level63_screen);
        randomLevelScreens.put(65, R.drawable.level64_screen);
        randomLevelScreens.put(66, R.drawable.level65_screen);
        randomLevelScreens.put(67, R.drawable.level66_screen);
        randomLevelScreens.put(68, R.drawable.level67_screen);
        randomLevelScreens.put(69, R.drawable.level68_screen);
        randomLevelScreens.put(70, R.drawable.level69_screen);
        randomLevelScreens.put(71, R.drawable.level70_screen);
        randomLevelScreens.put(72, R.drawable.level71_screen);
        randomLevelScreens.put(73, R.drawable.level72_screen);
        randomLevelScreens.put(74, R.drawable.level73_screen);
        randomLevelScreens.put(75, R.drawable.level74_screen);
        randomLevelScreens.put(76, R.drawable.level75_screen);
        randomLevelScreens.put(77, R.drawable.level76_screen);
        randomLevelScreens.put(78, R.drawable.level77_screen);
        randomLevelScreens.put(79, R.drawable.level78_screen);
        randomLevelScreens.put(80, R.drawable.level79_screen);
        randomLevelScreens.put(81, R.drawable.level80_screen);
        randomLevelScreens.put(82, R.drawable.level81_screen);
        randomLevelScreens.put(83, R.drawable.level82_screen);
        randomLevelScreens.put(84, R.drawable.level83_screen);
        randomLevelScreens.put(85, R.drawable.level84_screen);
        randomLevelScreens.put(86, R.drawable.level85_screen);
        randomLevelScreens.put(87, R.drawable.level86_screen);
        randomLevelScreens.put(88, R.drawable.level87_screen);
        randomLevelScreens.put(89, R.drawable.level88_screen);
        randomLevelScreens.put(90, R.drawable.level89_screen);
        randomLevelScreens.put(91, R.drawable.level90_screen);
        randomLevelScreens.put(92, R.drawable.level91_screen);
        randomLevelScreens.put(93, R.drawable.level92_screen);
        randomLevelScreens.put(94, R.drawable.level93_screen);
        randomLevelScreens.put(95, R.drawable.level94_screen);
        randomLevelScreens.put(96, R.drawable.level95_screen);
        randomLevelScreens.put(97, R.drawable.level96_screen);
        randomLevelScreens.put(98, R.drawable.level97_screen);
        randomLevelScreens.put(99, R.drawable.level98_screen);
        randomLevelScreens.put(100, R.drawable.level99_screen);
        randomLevelScreens.put(101, R.drawable.level100_screen);
        randomLevelScreens.put(102, R.drawable.level101_screen);
        randomLevelScreens.put(103, R.drawable.level102_screen);
        randomLevelScreens.put(104, R.drawable.level103_screen);
        randomLevelScreens.put(105, R.drawable.level104_screen);
        randomLevelScreens.put(106, R.drawable.level105_screen);
        randomLevelScreens.put(107, R.drawable.level106_screen);
        randomLevelScreens.put(108, R.drawable.level107_screen);
        randomLevelScreens.put(109, R.drawable.level108_screen);
        randomLevelScreens.put(110, R.drawable.level109_screen);
        randomLevelScreens.put(111, R.drawable.level110_screen);
        randomLevelScreens.put(112, R.drawable.level111_screen);
        randomLevelScreens.put(113, R.drawable.level112_screen);
        randomLevelScreens.put(114, R.drawable.level113_screen);
        randomLevelScreens.put(115, R.drawable.level114_screen);
        randomLevelScreens.put(116, R.drawable.level115_screen);
        randomLevelScreens.put(117, R.drawable.level116_screen);
        randomLevelScreens.put(118, R.drawable.level117_screen);
        randomLevelScreens.put(119, R.drawable.level118_screen);
        randomLevelScreens.put(120, R.drawable.level119_screen);
        randomLevelScreens.put(121, R.drawable.level120_screen);
        randomLevelScreens.put(122, R.drawable.level121_screen);
        randomLevelScreens.put(123, R.drawable.level122_screen);
        randomLevelScreens.put(124, R.drawable.level123_screen);
        randomLevelScreens.put(125, R.drawable.level124_screen);
        randomLevelScreens.put(126, R.drawable.level125_screen);
        randomLevelScreens.put(127, R.drawable.level126_screen);
        randomLevelScreens.put(128, R.drawable.level127_screen);
        randomLevelScreens.put(129, R.drawable.level128_screen);
        randomLevelScreens.put(130, R.drawable.level129_screen);
        randomLevelScreens.put(131, R.drawable.level130_screen);
        randomLevelScreens.put(132, R.drawable.level131_screen);
        // The same object as levelScreens key 132; key 243 below stores it again.
        randomLevelScreens.put(133, level132Screen);
        randomLevelScreens.put(134, R.drawable.level133_screen);
        randomLevelScreens.put(135, R.drawable.level134_screen);
        // The same object as levelScreens key 135, and as key 238 below.
        randomLevelScreens.put(136, level135Screen);
        randomLevelScreens.put(137, R.drawable.level136_screen);
        randomLevelScreens.put(138, R.drawable.level137_screen);
        randomLevelScreens.put(139, R.drawable.level138_screen);
        randomLevelScreens.put(140, R.drawable.level139_screen);
        randomLevelScreens.put(141, R.drawable.level140_screen);
        randomLevelScreens.put(142, R.drawable.level141_screen);
        randomLevelScreens.put(143, R.drawable.level142_screen);
        randomLevelScreens.put(144, R.drawable.level143_screen);
        // The same object as levelScreens key 144; it is stored again at key 235 of this map.
        randomLevelScreens.put(145, level144Screen);
        randomLevelScreens.put(146, R.drawable.level145_screen);
        randomLevelScreens.put(147, R.drawable.level146_screen);
        randomLevelScreens.put(148, R.drawable.level147_screen);
        randomLevelScreens.put(149, R.drawable.level148_screen);
        randomLevelScreens.put(150, R.drawable.level149_screen);
        randomLevelScreens.put(151, R.drawable.level150_screen);
        randomLevelScreens.put(152, R.drawable.level151_screen);
        randomLevelScreens.put(153, R.drawable.level152_screen);
        randomLevelScreens.put(154, R.drawable.level153_screen);
        randomLevelScreens.put(155, R.drawable.level154_screen);
        randomLevelScreens.put(156, R.drawable.level155_screen);
        // Key 157 has no value of its own here; it repeats key 41's object, mirroring how
        // levelScreens key 156 borrows key 40.
        randomLevelScreens.put(157, level40Screen);
        randomLevelScreens.put(158, R.drawable.level157_screen);
        randomLevelScreens.put(159, R.drawable.level158_screen);
        randomLevelScreens.put(160, R.drawable.level159_screen);
        randomLevelScreens.put(161, R.drawable.level160_screen);
        randomLevelScreens.put(162, R.drawable.level161_screen);
        randomLevelScreens.put(163, R.drawable.level162_screen);
        randomLevelScreens.put(164, R.drawable.level163_screen);
        randomLevelScreens.put(165, R.drawable.level164_screen);
        randomLevelScreens.put(166, R.drawable.level165_screen);
        randomLevelScreens.put(167, R.drawable.level166_screen);
        randomLevelScreens.put(168, R.drawable.level167_screen);
        randomLevelScreens.put(169, R.drawable.level168_screen);
        randomLevelScreens.put(170, R.drawable.level169_screen);
        randomLevelScreens.put(171, R.drawable.level170_screen);
        randomLevelScreens.put(172, R.drawable.level171_screen);
        randomLevelScreens.put(173, R.drawable.level172_screen);
        randomLevelScreens.put(174, R.drawable.level173_screen);
        randomLevelScreens.put(175, R.drawable.level174_screen);
        randomLevelScreens.put(176, R.drawable.level175_screen);
        randomLevelScreens.put(177, R.drawable.level176_screen);
        randomLevelScreens.put(178, R.drawable.level177_screen);
        randomLevelScreens.put(179, R.drawable.level178_screen);
        // Matches levelScreens key 179 one key higher; the same object is stored again at key 250.
        randomLevelScreens.put(180, level179Screen);
        randomLevelScreens.put(181, R.drawable.level180_screen);
        randomLevelScreens.put(182, R.drawable.level181_screen);
        randomLevelScreens.put(183, R.drawable.level182_screen);
        randomLevelScreens.put(184, R.drawable.level183_screen);
        randomLevelScreens.put(185, R.drawable.level184_screen);
        randomLevelScreens.put(186, R.drawable.level185_screen);
        randomLevelScreens.put(187, R.drawable.level186_screen);
        randomLevelScreens.put(188, R.drawable.level187_screen);
        randomLevelScreens.put(189, R.drawable.level188_screen);
        randomLevelScreens.put(190, R.drawable.level189_screen);
        randomLevelScreens.put(191, R.drawable.level190_screen);
        randomLevelScreens.put(192, R.drawable.level191_screen);
        randomLevelScreens.put(193, R.drawable.level192_screen);
        randomLevelScreens.put(194, R.drawable.level193_screen);
        randomLevelScreens.put(195, R.drawable.level194_screen);
        randomLevelScreens.put(196, R.drawable.level195_screen);
        randomLevelScreens.put(197, R.drawable.level196_screen);
        randomLevelScreens.put(198, R.drawable.level197_screen);
        randomLevelScreens.put(199, R.drawable.level198_screen);
        randomLevelScreens.put(200, R.drawable.level199_screen);
        randomLevelScreens.put(201, R.drawable.level200_screen);
        randomLevelScreens.put(202, R.drawable.level201_screen);
        // Matches levelScreens key 202 one key higher; this object appears again at keys 245 and
        // 345.
        randomLevelScreens.put(203, level202Screen);
        randomLevelScreens.put(204, R.drawable.level203_screen);
        randomLevelScreens.put(205, R.drawable.level204_screen);
        randomLevelScreens.put(206, R.drawable.level205_screen);
        randomLevelScreens.put(207, R.drawable.level206_screen);
        randomLevelScreens.put(208, R.drawable.level207_screen);
        randomLevelScreens.put(209, R.drawable.level208_screen);
        randomLevelScreens.put(210, R.drawable.level209_screen);
        randomLevelScreens.put(211, R.drawable.level210_screen);
        randomLevelScreens.put(212, R.drawable.level211_screen);
        randomLevelScreens.put(213, R.drawable.level212_screen);
        randomLevelScreens.put(214, R.drawable.level213_screen);
        randomLevelScreens.put(215, R.drawable.level214_screen);
        randomLevelScreens.put(216, R.drawable.level215_screen);
        randomLevelScreens.put(217, R.drawable.level216_screen);
        randomLevelScreens.put(218, R.drawable.level217_screen);
        randomLevelScreens.put(219, R.drawable.level218_screen);
        randomLevelScreens.put(220, R.drawable.level219_screen);
        randomLevelScreens.put(221, R.drawable.level220_screen);
        randomLevelScreens.put(222, R.drawable.level221_screen);
        randomLevelScreens.put(223, R.drawable.level222_screen);
        randomLevelScreens.put(224, R.drawable.level223_screen);
        // Mirrors levelScreens key 224, and shares its object with key 349 below.
        randomLevelScreens.put(225, level224Screen);
        randomLevelScreens.put(226, R.drawable.level225_screen);
        randomLevelScreens.put(227, R.drawable.level226_screen);
        randomLevelScreens.put(228, R.drawable.level227_screen);
        randomLevelScreens.put(229, R.drawable.level228_screen);
        randomLevelScreens.put(230, R.drawable.level229_screen);
        randomLevelScreens.put(231, R.drawable.level230_screen);
        randomLevelScreens.put(232, R.drawable.level231_screen);
        randomLevelScreens.put(233, R.drawable.level232_screen);
        // Keys 234 and 235 are adjacent here but take locals declared far apart, for keys 233 and
        // 144. They mirror levelScreens keys 233 and 234.
        randomLevelScreens.put(234, level233Screen);
        randomLevelScreens.put(235, level144Screen);
        randomLevelScreens.put(236, R.drawable.level235_screen);
        randomLevelScreens.put(237, R.drawable.level236_screen);
        // Mirrors levelScreens key 237, which borrows key 135's object.
        randomLevelScreens.put(238, level135Screen);
        randomLevelScreens.put(239, R.drawable.level238_screen);
        randomLevelScreens.put(240, R.drawable.level239_screen);
        randomLevelScreens.put(241, R.drawable.level240_screen);
        randomLevelScreens.put(242, R.drawable.level241_screen);
        // A run of three borrowed objects, keys 243 to 245, matching levelScreens 242 to 244 one
        // key lower. A change to one run has to be repeated in the other, or the one-key offset
        // between the maps no longer holds.
        randomLevelScreens.put(243, level132Screen);
        randomLevelScreens.put(244, level42Screen);
        randomLevelScreens.put(245, level202Screen);
        randomLevelScreens.put(246, R.drawable.level245_screen);
        randomLevelScreens.put(247, R.drawable.level246_screen);
        randomLevelScreens.put(248, R.drawable.level247_screen);
        randomLevelScreens.put(249, R.drawable.level248_screen);
        // Mirrors levelScreens key 249, the second use of key 179's object.
        randomLevelScreens.put(250, level179Screen);
        randomLevelScreens.put(251, R.drawable.level250_screen);
        randomLevelScreens.put(252, R.drawable.level251_screen);
        randomLevelScreens.put(253, R.drawable.level252_screen);
        randomLevelScreens.put(254, R.drawable.level253_screen);
        // Keys 255 and 256 here hold the objects that levelScreens keeps at keys 254 and 255.
        randomLevelScreens.put(255, level254Screen);
        randomLevelScreens.put(256, level255Screen);
        randomLevelScreens.put(257, R.drawable.level256_screen);
        randomLevelScreens.put(258, R.drawable.level257_screen);
        randomLevelScreens.put(259, R.drawable.level258_screen);
        randomLevelScreens.put(260, R.drawable.level259_screen);
        randomLevelScreens.put(261, R.drawable.level260_screen);
        randomLevelScreens.put(262, R.drawable.level261_screen);
        randomLevelScreens.put(263, R.drawable.level262_screen);
        randomLevelScreens.put(264, R.drawable.level263_screen);
        randomLevelScreens.put(265, R.drawable.level264_screen);
        randomLevelScreens.put(266, R.drawable.level265_screen);
        randomLevelScreens.put(267, R.drawable.level266_screen);
        randomLevelScreens.put(268, R.drawable.level267_screen);
        randomLevelScreens.put(269, R.drawable.level268_screen);
        randomLevelScreens.put(270, R.drawable.level269_screen);
        // Matches levelScreens key 270 one key higher; the same object is stored again at key 337.
        randomLevelScreens.put(271, level270Screen);
        randomLevelScreens.put(272, R.drawable.level271_screen);
        randomLevelScreens.put(273, R.drawable.level272_screen);
        randomLevelScreens.put(274, R.drawable.level273_screen);
        randomLevelScreens.put(275, R.drawable.level274_screen);
        randomLevelScreens.put(276, R.drawable.level275_screen);
        randomLevelScreens.put(277, R.drawable.level276_screen);
        // Keys 278, 280 and 284 carry the locals declared for levelScreens keys 277, 279 and 283.
        // Those objects return at keys 324, 353 and 352 respectively.
        randomLevelScreens.put(278, level277Screen);
        randomLevelScreens.put(279, R.drawable.level278_screen);
        randomLevelScreens.put(280, level279Screen);
        randomLevelScreens.put(281, R.drawable.level280_screen);
        randomLevelScreens.put(282, R.drawable.level281_screen);
        randomLevelScreens.put(283, R.drawable.level282_screen);
        randomLevelScreens.put(284, level283Screen);
        randomLevelScreens.put(285, R.drawable.level284_screen);
        randomLevelScreens.put(286, R.drawable.level285_screen);
        randomLevelScreens.put(287, R.drawable.level286_screen);
        randomLevelScreens.put(288, R.drawable.level287_screen);
        randomLevelScreens.put(289, R.drawable.level288_screen);
        randomLevelScreens.put(290, R.drawable.level289_screen);
        randomLevelScreens.put(291, R.drawable.level290_screen);
        randomLevelScreens.put(292, R.drawable.level291_screen);
        randomLevelScreens.put(293, R.drawable.level292_screen);
        randomLevelScreens.put(294, R.drawable.level293_screen);
        randomLevelScreens.put(295, R.drawable.level294_screen);
        randomLevelScreens.put(296, R.drawable.level295_screen);
        randomLevelScreens.put(297, R.drawable.level296_screen);
        randomLevelScreens.put(298, R.drawable.level297_screen);
        randomLevelScreens.put(299, R.drawable.level298_screen);
        randomLevelScreens.put(300, R.drawable.level299_screen);
        randomLevelScreens.put(301, R.drawable.level300_screen);
        randomLevelScreens.put(302, R.drawable.level301_screen);
        randomLevelScreens.put(303, R.drawable.level302_screen);
        randomLevelScreens.put(304, R.drawable.level303_screen);
        randomLevelScreens.put(305, R.drawable.level304_screen);
        randomLevelScreens.put(306, R.drawable.level305_screen);
        randomLevelScreens.put(307, R.drawable.level306_screen);
        randomLevelScreens.put(308, R.drawable.level307_screen);
        randomLevelScreens.put(309, R.drawable.level308_screen);
        randomLevelScreens.put(310, R.drawable.level309_screen);
        randomLevelScreens.put(311, R.drawable.level310_screen);
        randomLevelScreens.put(312, R.drawable.level311_screen);
        // The third slot in this map holding key 42's object, after keys 43 and 244.
        randomLevelScreens.put(313, level42Screen);
        randomLevelScreens.put(314, R.drawable.level313_screen);
        randomLevelScreens.put(315, R.drawable.level314_screen);
        randomLevelScreens.put(316, R.drawable.level315_screen);
        randomLevelScreens.put(317, R.drawable.level316_screen);
        randomLevelScreens.put(318, R.drawable.level317_screen);
        randomLevelScreens.put(319, R.drawable.level318_screen);
        randomLevelScreens.put(320, R.drawable.level319_screen);
        randomLevelScreens.put(321, R.drawable.level320_screen);
        randomLevelScreens.put(322, R.drawable.level321_screen);
        randomLevelScreens.put(323, R.drawable.level322_screen);
        // Mirrors levelScreens key 323, which borrows key 277's object.
        randomLevelScreens.put(324, level277Screen);
        randomLevelScreens.put(325, R.drawable.level324_screen);
        randomLevelScreens.put(326, R.drawable.level325_screen);
        randomLevelScreens.put(327, R.drawable.level326_screen);
        // Mirrors levelScreens key 327, which borrows key 255's object.
        randomLevelScreens.put(328, level255Screen);
        randomLevelScreens.put(329, R.drawable.level328_screen);
        randomLevelScreens.put(330, R.drawable.level329_screen);
        randomLevelScreens.put(331, R.drawable.level330_screen);
        randomLevelScreens.put(332, R.drawable.level331_screen);
        randomLevelScreens.put(333, R.drawable.level332_screen);
        randomLevelScreens.put(334, R.drawable.level333_screen);
        randomLevelScreens.put(335, R.drawable.level334_screen);
        randomLevelScreens.put(336, R.drawable.level335_screen);
        // Keys 337 and 338 mirror levelScreens keys 336 and 337, taking the 270 and 254 objects in
        // that order.
        randomLevelScreens.put(337, level270Screen);
        randomLevelScreens.put(338, level254Screen);
        randomLevelScreens.put(339, R.drawable.level338_screen);
        randomLevelScreens.put(340, R.drawable.level339_screen);
        randomLevelScreens.put(341, R.drawable.level340_screen);
        randomLevelScreens.put(342, R.drawable.level341_screen);
        randomLevelScreens.put(343, R.drawable.level342_screen);
        randomLevelScreens.put(344, R.drawable.level343_screen);
        // Keys 345 and 346 mirror levelScreens keys 344 and 345, holding the 202 and 233 objects.
        randomLevelScreens.put(345, level202Screen);
        randomLevelScreens.put(346, level233Screen);
        randomLevelScreens.put(347, R.drawable.level346_screen);
        randomLevelScreens.put(348, R.drawable.level347_screen);
        // Mirrors levelScreens key 348, holding the 224 object.
        randomLevelScreens.put(349, level224Screen);
        randomLevelScreens.put(350, R.drawable.level349_screen);
        randomLevelScreens.put(351, R.drawable.level350_screen);
        // Keys 352 and 353 mirror levelScreens keys 351 and 352, holding the 283 and 279 objects
        // in that order.
        randomLevelScreens.put(352, level283Screen);
        randomLevelScreens.put(353, level279Screen);
        randomLevelScreens.put(354, R.drawable.level353_screen);
        randomLevelScreens.put(355, R.drawable.level354_screen);
        randomLevelScreens.put(356, R.drawable.level355_screen);
        randomLevelScreens.put(357, R.drawable.level356_screen);
        randomLevelScreens.put(358, R.drawable.level357_screen);
        randomLevelScreens.put(359, R.drawable.level358_screen);
        // Names the level334 field of R.drawable directly, as levelScreens key 359 does. So
        // get(360) and get(335) here give equal values, and both equal getLevelScreens().get(334).
        randomLevelScreens.put(360, R.drawable.level334_screen);
        randomLevelScreens.put(361, R.drawable.level360_screen);
        randomLevelScreens.put(362, R.drawable.level361_screen);
        randomLevelScreens.put(363, R.drawable.level362_screen);
        randomLevelScreens.put(364, R.drawable.level363_screen);
        randomLevelScreens.put(365, R.drawable.level364_screen);
        randomLevelScreens.put(366, R.drawable.level365_screen);
        randomLevelScreens.put(367, R.drawable.level366_screen);
        randomLevelScreens.put(368, R.drawable.level367_screen);
        randomLevelScreens.put(369, R.drawable.level368_screen);
        randomLevelScreens.put(370, R.drawable.level369_screen);
        randomLevelScreens.put(371, R.drawable.level370_screen);
        randomLevelScreens.put(372, R.drawable.level371_screen);
        randomLevelScreens.put(373, R.drawable.level372_screen);
        randomLevelScreens.put(374, R.drawable.level373_screen);
        randomLevelScreens.put(375, R.drawable.level374_screen);
        randomLevelScreens.put(376, R.drawable.level375_screen);
        randomLevelScreens.put(377, R.drawable.level376_screen);
        randomLevelScreens.put(378, R.drawable.level377_screen);
        randomLevelScreens.put(379, R.drawable.level378_screen);
        randomLevelScreens.put(380, R.drawable.level379_screen);
        randomLevelScreens.put(381, R.drawable.level380_screen);
        randomLevelScreens.put(382, R.drawable.level381_screen);
        randomLevelScreens.put(383, R.drawable.level382_screen);
        randomLevelScreens.put(384, R.drawable.level383_screen);
        randomLevelScreens.put(385, R.drawable.level384_screen);
        randomLevelScreens.put(386, R.drawable.level385_screen);
        randomLevelScreens.put(387, R.drawable.level386_screen);
        randomLevelScreens.put(388, R.drawable.level387_screen);
        randomLevelScreens.put(389, R.drawable.level388_screen);
        randomLevelScreens.put(390, R.drawable.level389_screen);
        // The highest key in this map, 391, which is levelScreens key 390 plus one.
        randomLevelScreens.put(391, R.drawable.level390_screen);
        // Moving this assignment above any put would let a getter skip the lock and return a table
        // that is still being filled. Moving it above the creation of randomLevelScreens would let
        // getRandomLevelScreens return null.
        loaded = true;
    }


    /**
     * Returns the shared levelScreens instance itself, so a caller that mutates it changes the
     * table for every other caller, and SparseArray does no locking of its own for such writes.
     * Values come back boxed: assigning get(n) to an int for a missing n, such as 0 or 391, throws
     * NullPointerException on unboxing.
     */
    public static SparseArray<Integer> getLevelScreens() {
        // The unlocked check skips the lock once both maps are fully built. The second check inside
        // the lock stops a thread that was waiting on the lock from loading again after another
        // thread has finished.
        if (!loaded) {
            // Only threads that saw loaded as false reach this point, and they queue on the one
            // monitor. The first to get it builds the tables; once that succeeds, the rest find
            // loaded true on the inner check.
            synchronized(lock) {
                if (!loaded) {
                    // Fills both maps, not only the one this getter returns, so calling this
                    // getter first also prepares getRandomLevelScreens.
                    loadLevelScreens();
                }
            }
        }
        // This plain field is read after a volatile read of loaded returned true, either above or
        // inside the lock, so it sees the filled array rather than null. If loadLevelScreens
        // threw, the exception leaves the method before reaching this return.
        return levelScreens;
    }


    /**
     * Returns the shared randomLevelScreens instance, with keys 1 to 391. To get the value that
     * getLevelScreens gives for key n, ask this map for n + 1; key 1 gives the one entry with no
     * counterpart in levelScreens.
     */
    public static SparseArray<Integer> getRandomLevelScreens() {
        // loaded is set only after both maps are fully filled. A call after getLevelScreens
        // therefore finds it true and does not reload.
        if (!loaded) {
            // Takes the same lock as getLevelScreens, so a thread here and a thread there cannot
            // both run the loader. If the first one succeeds, whichever enters second finds loaded
            // true and skips loading.
            synchronized(lock) {
                if (!loaded) {
                    // Builds levelScreens as well, even though only randomLevelScreens is
                    // returned, because the one flag covers both maps.
                    loadLevelScreens();
                }
            }
        }
        // Visibility follows the same rule as the return in getLevelScreens: the filled array is
        // seen because loaded read true first. Callers that mutate it affect every later caller.
        return randomLevelScreens;
    }

}
