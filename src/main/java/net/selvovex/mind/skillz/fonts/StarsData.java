/*
 * Keeps star counts for 390 levels in static state and decides which levels are unlocked from a
 * fixed table of star thresholds. It saves the counts as one comma-separated string in
 * AppPreferences under the key "stars". initThresholds must run first: it builds the threshold
 * table, allocates the level map and loads the saved string through loadStars and parseStars.
 * Before that both maps are null, so the methods that read or write them cannot do their work.
 * Changes come in through parseStars or updateLevelStars, and both call recalculateTotal to
 * refresh the cached total and saveStars to write the string back. getCurrentLevel and
 * getAvailableLevels compare the cached total with the thresholds to find the current level and
 * the next levels to open.
 */
package net.selvovex.mind.skillz.fonts;

import android.util.SparseArray;

import java.util.ArrayList;

import net.selvovex.mind.skillz.utils.Logger;

/**
 * All state is static, so every caller shares one set of counts, and no method synchronizes access
 * to it.
 */
public class StarsData {

    /**
     * Cached sum read by isUnlocked and getCurrentLevel. Only recalculateTotal builds it from
     * levelStars; parseStars and resetStars just zero it. It goes stale if levelStars changes
     * without a following recalculateTotal.
     */
    private static int totalStars;
    /**
     * Best star count per level, keyed from 1. Loading a toCsv string fills keys 1 to 390, and a
     * longer string fills more. Values are boxed, so get on a missing key returns null.
     */
    private static SparseArray<Integer> levelStars;
    /**
     * Total stars needed before a level opens, keyed 1 to 390. The table rises without ever
     * falling, from 0 at levels 1 to 3 up to 1470 at level 390.
     */
    private static SparseArray<Integer> starThresholds;
    /**
     * Set true only when initThresholds gets past loadStars without throwing; no method in this
     * class reads it.
     */
    public static boolean initialized;

    /**
     * Builds the thresholds, allocates levelStars and loads saved counts, in that order.
     * parseStars needs levelStars to exist, and recalculateTotal inside it calls isUnlocked, which
     * needs the thresholds. Calling this again rebuilds both maps and reloads from preferences.
     * Any Throwable that escapes these steps is logged and swallowed, and initialized is left as
     * it was.
     */
    public static void initThresholds() {
        try {
            starThresholds = new SparseArray<>();
            starThresholds.put(1, 0);
            starThresholds.put(2, 0);
            starThresholds.put(3, 0);
            starThresholds.put(4, 1);
            starThresholds.put(5, 2);
            starThresholds.put(6, 7);
            starThresholds.put(7, 9);
            starThresholds.put(8, 12);
            starThresholds.put(9, 17);
            starThresholds.put(10, 20);
            starThresholds.put(11, 24);
            starThresholds.put(12, 28);
            starThresholds.put(13, 32);
            starThresholds.put(14, 36);
            starThresholds.put(15, 40);
            starThresholds.put(16, 43);
            starThresholds.put(17, 47);
            starThresholds.put(18, 50);
            starThresholds.put(19, 53);
            starThresholds.put(20, 57);
            starThresholds.put(21, 60);
            starThresholds.put(22, 64);
            starThresholds.put(23, 68);
            starThresholds.put(24, 72);
            starThresholds.put(25, 77);
            starThresholds.put(26, 82);
            starThresholds.put(27, 88);
            starThresholds.put(28, 93);
            starThresholds.put(29, 99);
            starThresholds.put(30, 104);
            starThresholds.put(31, 110);
            starThresholds.put(32, 116);
            starThresholds.put(33, 124);
            starThresholds.put(34, 130);
            starThresholds.put(35, 138);
            starThresholds.put(36, 144);
            starThresholds.put(37, 150);
            starThresholds.put(38, 155);
            starThresholds.put(39, 160);
            starThresholds.put(40, 167);
            starThresholds.put(41, 171);
            starThresholds.put(42, 175);
            starThresholds.put(43, 180);
            starThresholds.put(44, 185);
            starThresholds.put(45, 188);
            starThresholds.put(46, 192);
            starThresholds.put(47, 194);
            starThresholds.put(48, 200);
            starThresholds.put(49, 203);
            starThresholds.put(50, 207);
            starThresholds.put(51, 212);
            starThresholds.put(52, 215);
            starThresholds.put(53, 219);
            starThresholds.put(54, 225);
            starThresholds.put(55, 228);
            starThresholds.put(56, 233);
            starThresholds.put(57, 238);
            starThresholds.put(58, 242);
            starThresholds.put(59, 245);
            starThresholds.put(60, 250);
            starThresholds.put(61, 253);
            starThresholds.put(62, 257);
            starThresholds.put(63, 262);
            starThresholds.put(64, 266);
            starThresholds.put(65, 270);
            starThresholds.put(66, 273);
            starThresholds.put(67, 277);
            starThresholds.put(68, 280);
            starThresholds.put(69, 285);
            starThresholds.put(70, 290);
            starThresholds.put(71, 297);
            starThresholds.put(72, 304);
            starThresholds.put(73, 310);
            starThresholds.put(74, 315);
            starThresholds.put(75, 320);
            starThresholds.put(76, 325);
            starThresholds.put(77, 329);
            starThresholds.put(78, 333);
            starThresholds.put(79, 340);
            starThresholds.put(80, 346);
            starThresholds.put(81, 350);
            starThresholds.put(82, 353);
            starThresholds.put(83, 359);
            starThresholds.put(84, 365);
            starThresholds.put(85, 370);
            starThresholds.put(86, 373);
            starThresholds.put(87, 377);
            starThresholds.put(88, 381);
            starThresholds.put(89, 385);
            starThresholds.put(90, 390);
            starThresholds.put(91, 394);
            starThresholds.put(92, 397);
            starThresholds.put(93, 400);
            starThresholds.put(94, 405);
            starThresholds.put(95, 410);
            starThresholds.put(96, 412);
            starThresholds.put(97, 415);
            starThresholds.put(98, 419);
            starThresholds.put(99, 422);
            starThresholds.put(100, 427);
            starThresholds.put(101, 430);
            starThresholds.put(102, 434);
            starThresholds.put(103, 440);
            starThresholds.put(104, 445);
            starThresholds.put(105, 450);
            starThresholds.put(106, 453);
            starThresholds.put(107, 456);
            starThresholds.put(108, 460);
            starThresholds.put(109, 465);
            starThresholds.put(110, 470);
            starThresholds.put(111, 473);
            starThresholds.put(112, 479);
            starThresholds.put(113, 482);
            starThresholds.put(114, 486);
            starThresholds.put(115, 490);
            starThresholds.put(116, 493);
            starThresholds.put(117, 497);
            starThresholds.put(118, 500);
            starThresholds.put(119, 504);
            starThresholds.put(120, 510);
            starThresholds.put(121, 513);
            starThresholds.put(122, 516);
            starThresholds.put(123, 519);
            starThresholds.put(124, 524);
            starThresholds.put(125, 528);
            starThresholds.put(126, 532);
            starThresholds.put(127, 536);
            starThresholds.put(128, 540);
            starThresholds.put(129, 545);
            starThresholds.put(130, 550);
            starThresholds.put(131, 554);
            starThresholds.put(132, 560);
            starThresholds.put(133, 563);
            starThresholds.put(134, 566);
            starThresholds.put(135, 570);
            starThresholds.put(136, 576);
            starThresholds.put(137, 580);
            starThresholds.put(138, 583);
            starThresholds.put(139, 587);
            starThresholds.put(140, 590);
            starThresholds.put(141, 594);
            starThresholds.put(142, 597);
            starThresholds.put(143, 600);
            starThresholds.put(144, 605);
            starThresholds.put(145, 610);
            starThresholds.put(146, 612);
            starThresholds.put(147, 615);
            starThresholds.put(148, 619);
            starThresholds.put(149, 622);
            starThresholds.put(150, 625);
            starThresholds.put(151, 630);
            starThresholds.put(152, 633);
            starThresholds.put(153, 635);
            starThresholds.put(154, 640);
            starThresholds.put(155, 643);
            starThresholds.put(156, 647);
            starThresholds.put(157, 650);
            starThresholds.put(158, 653);
            starThresholds.put(159, 655);
            starThresholds.put(160, 660);
            starThresholds.put(161, 662);
            starThresholds.put(162, 665);
            starThresholds.put(163, 668);
            starThresholds.put(164, 670);
            starThresholds.put(165, 673);
            starThresholds.put(166, 678);
            starThresholds.put(167, 681);
            starThresholds.put(168, 685);
            starThresholds.put(169, 690);
            starThresholds.put(170, 692);
            starThresholds.put(171, 695);
            starThresholds.put(172, 698);
            starThresholds.put(173, 700);
            starThresholds.put(174, 705);
            starThresholds.put(175, 713);
            starThresholds.put(176, 716);
            starThresholds.put(177, 720);
            starThresholds.put(178, 723);
            starThresholds.put(179, 729);
            starThresholds.put(180, 735);
            starThresholds.put(181, 737);
            starThresholds.put(182, 739);
            starThresholds.put(183, 741);
            starThresholds.put(184, 745);
            starThresholds.put(185, 748);
            starThresholds.put(186, 750);
            starThresholds.put(187, 753);
            starThresholds.put(188, 757);
            starThresholds.put(189, 760);
            starThresholds.put(190, 763);
            starThresholds.put(191, 766);
            starThresholds.put(192, 770);
            starThresholds.put(193, 773);
            starThresholds.put(194, 776);
            starThresholds.put(195, 780);
            starThresholds.put(196, 784);
            starThresholds.put(197, 788);
            starThresholds.put(198, 790);
            starThresholds.put(199, 793);
            starThresholds.put(200, 796);
            starThresholds.put(201, 800);
            starThresholds.put(202, 803);
            starThresholds.put(203, 806);
            starThresholds.put(204, 810);
            starThresholds.put(205, 815);
            starThresholds.put(206, 818);
            starThresholds.put(207, 820);
            starThresholds.put(208, 825);
            starThresholds.put(209, 828);
            starThresholds.put(210, 830);
            starThresholds.put(211, 833);
            starThresholds.put(212, 836);
            starThresholds.put(213, 840);
            starThresholds.put(214, 842);
            starThresholds.put(215, 845);
            starThresholds.put(216, 850);
            starThresholds.put(217, 853);
            starThresholds.put(218, 856);
            starThresholds.put(219, 860);
            starThresholds.put(220, 864);
            starThresholds.put(221, 868);
            starThresholds.put(222, 870);
            starThresholds.put(223, 873);
            starThresholds.put(224, 876);
            starThresholds.put(225, 880);
            starThresholds.put(226, 885);
            starThresholds.put(227, 888);
            starThresholds.put(228, 890);
            starThresholds.put(229, 895);
            starThresholds.put(230, 900);
            starThresholds.put(231, 903);
            starThresholds.put(232, 906);
            starThresholds.put(233, 910);
            starThresholds.put(234, 913);
            starThresholds.put(235, 915);
            starThresholds.put(236, 918);
            starThresholds.put(237, 922);
            starThresholds.put(238, 925);
            starThresholds.put(239, 930);
            starThresholds.put(240, 933);
            starThresholds.put(241, 936);
            starThresholds.put(242, 940);
            starThresholds.put(243, 945);
            starThresholds.put(244, 948);
            starThresholds.put(245, 950);
            starThresholds.put(246, 953);
            starThresholds.put(247, 955);
            starThresholds.put(248, 958);
            starThresholds.put(249, 962);
            starThresholds.put(250, 966);
            starThresholds.put(251, 970);
            starThresholds.put(252, 975);
            starThresholds.put(253, 980);
            starThresholds.put(254, 982);
            starThresholds.put(255, 986);
            starThresholds.put(256, 990);
            starThresholds.put(257, 995);
            starThresholds.put(258, 998);
            starThresholds.put(259, 1000);
            starThresholds.put(260, 1003);
            starThresholds.put(261, 1006);
            starThresholds.put(262, 1009);
            starThresholds.put(263, 1012);
            starThresholds.put(264, 1015);
            starThresholds.put(265, 1020);
            starThresholds.put(266, 1022);
            starThresholds.put(267, 1025);
            starThresholds.put(268, 1030);
            starThresholds.put(269, 1033);
            starThresholds.put(270, 1036);
            starThresholds.put(271, 1040);
            starThresholds.put(272, 1042);
            starThresholds.put(273, 1046);
            starThresholds.put(274, 1050);
            starThresholds.put(275, 1054);
            starThresholds.put(276, 1058);
            starThresholds.put(277, 1061);
            starThresholds.put(278, 1065);
            starThresholds.put(279, 1069);
            starThresholds.put(280, 1072);
            starThresholds.put(281, 1075);
            starThresholds.put(282, 1079);
            starThresholds.put(283, 1082);
            starThresholds.put(284, 1086);
            starThresholds.put(285, 1090);
            starThresholds.put(286, 1093);
            starThresholds.put(287, 1096);
            starThresholds.put(288, 1100);
            starThresholds.put(289, 1103);
            starThresholds.put(290, 1106);
            starThresholds.put(291, 1109);
            starThresholds.put(292, 1112);
            starThresholds.put(293, 1115);
            starThresholds.put(294, 1118);
            starThresholds.put(295, 1120);
            starThresholds.put(296, 1125);
            starThresholds.put(297, 1130);
            starThresholds.put(298, 1133);
            starThresholds.put(299, 1136);
            starThresholds.put(300, 1140);
            starThresholds.put(301, 1146);
            starThresholds.put(302, 1151);
            starThresholds.put(303, 1155);
            starThresholds.put(304, 1160);
            starThresholds.put(305, 1165);
            starThresholds.put(306, 1167);
            starThresholds.put(307, 1170);
            starThresholds.put(308, 1175);
            starThresholds.put(309, 1178);
            starThresholds.put(310, 1180);
            starThresholds.put(311, 1184);
            starThresholds.put(312, 1188);
            starThresholds.put(313, 1190);
            starThresholds.put(314, 1193);
            starThresholds.put(315, 1196);
            starThresholds.put(316, 1200);
            starThresholds.put(317, 1205);
            starThresholds.put(318, 1208);
            starThresholds.put(319, 1210);
            starThresholds.put(320, 1214);
            starThresholds.put(321, 1218);
            starThresholds.put(322, 1222);
            starThresholds.put(323, 1225);
            starThresholds.put(324, 1228);
            starThresholds.put(325, 1230);
            starThresholds.put(326, 1235);
            starThresholds.put(327, 1239);
            starThresholds.put(328, 1242);
            starThresholds.put(329, 1246);
            starThresholds.put(330, 1250);
            starThresholds.put(331, 1253);
            starThresholds.put(332, 1256);
            starThresholds.put(333, 1260);
            starThresholds.put(334, 1265);
            starThresholds.put(335, 1268);
            starThresholds.put(336, 1273);
            starThresholds.put(337, 1277);
            starThresholds.put(338, 1280);
            starThresholds.put(339, 1285);
            starThresholds.put(340, 1288);
            starThresholds.put(341, 1293);
            starThresholds.put(342, 1296);
            starThresholds.put(343, 1300);
            starThresholds.put(344, 1304);
            starThresholds.put(345, 1308);
            starThresholds.put(346, 1311);
            starThresholds.put(347, 1314);
            starThresholds.put(348, 1318);
            starThresholds.put(349, 1320);
            starThresholds.put(350, 1325);
            starThresholds.put(351, 1328);
            starThresholds.put(352, 1331);
            starThresholds.put(353, 1335);
            starThresholds.put(354, 1338);
            starThresholds.put(355, 1341);
            starThresholds.put(356, 1345);
            starThresholds.put(357, 1350);
            starThresholds.put(358, 1353);
            starThresholds.put(359, 1358);
            starThresholds.put(360, 1365);
            starThresholds.put(361, 1370);
            starThresholds.put(362, 1373);
            starThresholds.put(363, 1376);
            starThresholds.put(364, 1380);
            starThresholds.put(365, 1383);
            starThresholds.put(366, 1387);
            starThresholds.put(367, 1390);
            starThresholds.put(368, 1395);
            starThresholds.put(369, 1400);
            starThresholds.put(370, 1402);
            starThresholds.put(371, 1405);
            starThresholds.put(372, 1408);
            starThresholds.put(373, 1411);
            starThresholds.put(374, 1415);
            starThresholds.put(375, 1418);
            starThresholds.put(376, 1422);
            starThresholds.put(377, 1427);
            starThresholds.put(378, 1430);
            starThresholds.put(379, 1433);
            starThresholds.put(380, 1436);
            starThresholds.put(381, 1440);
            starThresholds.put(382, 1443);
            starThresholds.put(383, 1445);
            starThresholds.put(384, 1450);
            starThresholds.put(385, 1453);
            starThresholds.put(386, 1457);
            starThresholds.put(387, 1460);
            starThresholds.put(388, 1463);
            starThresholds.put(389, 1467);
            starThresholds.put(390, 1470);

            // The argument is only a capacity hint: the map starts empty, and parseStars or
            // resetStars fills it.
            levelStars = new SparseArray<>(390);
            loadStars();
            initialized = true;
        } catch (Throwable t) {
            Logger.logException(t, "init in StarsData");
        }
    }

    /**
     * Membership test against a fixed list of level numbers, written as one chain of comparisons.
     * The list is not in sorted order, so read the whole expression before adding or removing a
     * level. Its only caller here is recalculateTotal.
     */
    public static boolean isBonusLevel(int i) {
        return i == 4 || i == 5 || i == 10 || i == 14 || i == 15 || i == 31 || i == 34 || i == 36 ||
                i == 16 || i == 26 || i == 25
                || i == 52 || i == 56 || i == 63 || i == 65 || i == 68 || i == 72 || i == 77
                || i == 79 || i == 84 || i == 93 || i == 94 || i == 98 || i == 99 || i == 114
                || i == 112 || i == 120 || i == 122 || i == 128 || i == 132 || i == 136 || i == 143
                || i == 146 || i == 162 || i == 171 || i == 173
                || i == 257
                || i == 283 || i == 305;
    }

    /**
     * A level opens when BillingManager unlocks all levels or when its threshold is at most the
     * cached total. Keys outside 1 to 390 default to threshold 0, so they always count as
     * unlocked. Example: with 20 stars, level 10 (needs 20) is open and level 11 (needs 24) is
     * not.
     */
    public static boolean isUnlocked(int level) {
        return BillingManager.unlockAllLevels || starThresholds.get(level, 0) <= totalStars;
    }

    /**
     * The stored Integer is unboxed, so level must already have an entry; for a missing key get
     * returns null and unboxing throws.
     */
    public static int getLevelStars(int level) {
        return levelStars.get(level);
    }

    /**
     * Replaces the in-memory counts from a comma-separated string, then recalculates the total,
     * writes the string back in toCsv form and logs the map. A null input zeroes all 390 levels
     * through resetStars instead. Entries go to levels in order, the first to level 1. The map is
     * not cleared first, so keys the string does not reach keep their old values.
     */
    public static void parseStars(String faceBookStars) {
        try {
            if (faceBookStars == null) {
                resetStars();
            } else {
                totalStars = 0;
                // String.split drops trailing empty strings, so the trailing comma from toCsv adds
                // no entry and 390 saved values give exactly 390 pieces. A shorter string is
                // padded with one "0," per missing entry. For example, "3,2," splits into 2 pieces
                // and gets 388 zeros appended, so level 1 has three stars, level 2 has two and the
                // rest have zero.
                String[] facebookStarStrings = faceBookStars.split(",");
                if (facebookStarStrings.length < 390) {
                    int remaining = 390 - facebookStarStrings.length;
                    for (int i = 0; i < remaining; i++) {
                        faceBookStars = faceBookStars + "0,";
                    }
                }
                // Splits the padded string again. A string that already had 390 or more entries is
                // used as it is, and entries past 390 go into keys above 390.
                String[] starsStrings = faceBookStars.split(",");
                for (int i = 0; i < starsStrings.length; i++) {
                    try {
                        // A non-numeric entry, such as an empty field between two commas or the
                        // text null, throws NumberFormatException. That level is logged and stored
                        // as 0, so one bad entry does not stop the rest.
                        levelStars.put(i + 1, Integer.parseInt(starsStrings[i]));
                    } catch (Throwable t) {
                        Logger.logException(t, "StarsData: ");
                        levelStars.put(i + 1, 0);
                    }
                }
            }
            // Runs on both branches. After the null branch it recounts the zeros, and saveStars
            // writes the same all-zero string a second time.
            recalculateTotal();
            // Writes back through toCsv, so padding and zeroed bad entries become the saved form,
            // and only the first 390 levels are kept in it.
            saveStars();
            Logger.logTrace("starsLoaded: " + levelStars);

        } catch (Throwable t) {
            // Failures outside the per-entry parse, such as levelStars still being null before
            // initThresholds, are logged here, and the state may then be only partly updated.
            Logger.logException(t, "loadStars in StarsData");
        }
    }

    /**
     * If AppPreferences.getString yields null, parseStars resets every level to zero.
     */
    public static void loadStars() {
        parseStars(AppPreferences.getString("stars"));
    }

    /**
     * Sums stars level by level from 1 upward and counts a level only if isUnlocked passes for it.
     * totalStars starts at 0 and grows inside the loop, so that check compares each threshold with
     * the running sum of the levels counted before it, not with the final total. Example: levels 1
     * to 3 at 0 stars and level 4 at 3 stars give a running sum of 0 when level 4 is checked.
     * Level 4 needs 1, so it is skipped and the total stays 0. With unlockAllLevels every level
     * counts.
     */
    public static void recalculateTotal() {
        totalStars = 0;
        boolean color = AppPreferences.isColorBlind();
        // Index i is read as key i+1, so this loop assumes keys run without gaps from 1; a gap
        // would make get return null, which fails when unboxed.
        for (int i = 0; i < levelStars.size(); i++) {
            if (isUnlocked(i + 1)) {
                // in color-blind mode these levels always count as 5 stars
                if (color && isBonusLevel(i + 1))
                    totalStars += 5;
                else
                    totalStars += levelStars.get(i + 1);
            }
        }
    }

    /**
     * Writes 0 into keys 1 to 390 and saves. Any keys above 390 loaded earlier stay in the map and
     * are still counted by the next recalculateTotal.
     */
    public static void resetStars() {
        Logger.logTrace("resetStars");
        for (int i = 0; i < 390; i++) {
            levelStars.put(i + 1, 0);
        }
        totalStars = 0;
        saveStars();
    }

    /**
     * Persists all 390 levels as one string; every change path calls it, so the preference follows
     * memory.
     */
    public static void saveStars() {
        AppPreferences.saveString("stars", toCsv());
    }

    /**
     * Keeps only the best result: a new count is stored, recounted and saved only when it beats
     * the stored one. Example: with 2 stored, a new 3 is stored; a new 2 or 1 changes nothing and
     * skips the write. The level must already have an entry, because the comparison unboxes the
     * stored value.
     */
    public static void updateLevelStars(int level, int stars) {
        if (levelStars.get(level) < stars) {
            levelStars.put(level, stars);
            recalculateTotal();
            saveStars();
        }
    }


    /**
     * Emits exactly 390 values, levels 1 to 390, each followed by a comma, so the string ends in a
     * comma that split later ignores. A level with no entry is appended as the text null, which
     * parseStars turns back into 0.
     */
    private static String toCsv() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 390; i++) {
            sb.append(levelStars.get(i + 1));
            sb.append(",");
        }
        return sb.toString();
    }


    /**
     * Unboxes the stored value, so level must be 1 to 390; unlike isUnlocked, there is no default
     * for other keys.
     */
    public static int getThreshold(int level) {
        return starThresholds.get(level);
    }

    /**
     * Returns the value cached by the last recalculateTotal or reset without recounting.
     */
    public static int getTotalStars() {
        return totalStars;
    }

    /**
     * Finds which of the next one or two levels after the current one would open if numNewLevels
     * were added to the star total. The result holds zero, one or two level numbers in ascending
     * order, and the second is considered only when the first qualifies. Example: with 20 stars
     * the current level is 10, so first is 11, which needs 24. numNewLevels of 4 gives 24, so 11
     * is added, while 12 needs 28 and is left out.
     */
    public static ArrayList<Integer> getAvailableLevels(int numNewLevels) {
        ArrayList<Integer> availableLevels = new ArrayList<>(2);
        int currentLevel = getCurrentLevel();
        int first = 0;
        // A current level below 3 comes from having no stars or from the unlockAllLevels scan
        // ending there, and the search then starts at level 4, the first with a nonzero threshold.
        // At 390 there is no next level, so the list comes back empty.
        if (currentLevel < 3) {
            first = 3 + 1;
        } else if (currentLevel < 390) {
            first = currentLevel + 1;
        } else {
            return availableLevels; //return empty
        }

        int totalStarsTemp = totalStars + numNewLevels;
        if (starThresholds.get(first, 0) <= totalStarsTemp) {
            availableLevels.add(first);
            int secondLevel = first + 1;
            if (starThresholds.get(secondLevel, 0) <= totalStarsTemp) {
                availableLevels.add(secondLevel);
            }
        }
        return availableLevels;
    }

    /**
     * With no stars at all the result is 1. With unlockAllLevels it is the highest level, searched
     * down from 390, that holds any stars; if none does, the threshold scan below decides.
     */
    public static int getCurrentLevel() {
        if (getTotalStars() < 1) return 1;
        if (BillingManager.unlockAllLevels) {
            // The search starts at 390, so stars stored under keys above 390 are never considered,
            // and the default 0 covers levels with no entry.
            for (int i = 390; i >= 0; i--) {
                if (levelStars.get(i, 0) > 0) {
                    return i;
                }
            }
        }
        // This scan relies on thresholds never decreasing. It returns the level just below the
        // first threshold the total has not reached. Example: with 20 stars, level 10 needs 20 and
        // level 11 needs 24, so the result is 10. Levels 1 to 3 need nothing and level 4 needs 1,
        // so any total of 1 or more gives at least 4. The loop also checks key 390, so 390 can
        // only come from the final return.
        for (int i = 4; i <= starThresholds.size(); i++) {
            if (getTotalStars() < starThresholds.get(i)) {
                return i - 1;
            }
        }

        // Reached only when the total is at least the last threshold, 1470, and it gives 390
        // because the table has keys 1 to 390.
        return starThresholds.size();
    }

    /**
     * Stores the string as given, without parsing or padding. levelStars and totalStars keep their
     * old values until loadStars or parseStars reads it back.
     */
    public static void setSavedStars(String starsString) {
        Logger.logTrace("settingStars: " + starsString);
        AppPreferences.saveString("stars", starsString);
    }

    /**
     * Returns the stored string itself, which is in toCsv form after any saveStars but may differ
     * from memory after setSavedStars.
     */
    public static String getSavedStars() {
        return AppPreferences.getString("stars");
    }
}
