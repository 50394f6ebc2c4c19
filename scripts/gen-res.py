#!/usr/bin/env python3
"""Placeholder resources for every resource name the Java code references.

Reads the resource inventory (res-inventory.py output: layouts.tsv, ids.tsv, strings.tsv,
drawables.tsv, drawable_groups.tsv, other.tsv) and writes, under src/main/res, only the names
that no other (non-generated) resource file defines and that the linked libraries do not
provide (their R.txt files under target/aapt/x/ after `mvn -B -o -q generate-sources`).

Rewritten on every run: values/*_generated.xml. Written only when missing (others may edit
them): layout/, drawable-nodpi/*.png, anim/, animator/, raw/, xml/, assets/AcmeRegular.ttf.

Layouts hold the ids the code looks up, typed as it casts them, styled by the Gen* styles of
values/styles_generated.xml. Beyond the inventory, the Java sources decide some structure:
a view whose getParent() the code casts sits alone in a cell of that type; unnamed children
it reads with getChildAt(n) are added; a view looked up on another looked-up view is nested
in it; numpads (rows of CardView keys) and the 84-cell number grid come from shared parts
(gen_numpad, gen_grid84); the same children in several layouts go to one <merge> part
(gen_part_*, named by content).

Usage: python3 scripts/gen-res.py [--refresh] [INVENTORY_DIR]
  --refresh first removes the generated files nobody has edited (last commit a generator run:
  subject 'gen-res...', 'Placeholder resources...' or 'Regenerate placeholder...'), so that they
  follow renamed classes and the current generator.
  Without INVENTORY_DIR the inventory is made afresh from src/main/java into
  target/res-inventory when res-inventory.py is at hand, else /work/shared/inventory/res is read.
Python 3 standard library only.
"""
import colorsys
import csv
import glob
import hashlib
import math
import os
import re
import shutil
import struct
import subprocess
import sys
import wave
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(ROOT, 'src', 'main', 'res')
ASSETS = os.path.join(ROOT, 'src', 'main', 'assets')
SHARED_INV = '/work/shared/inventory'
PKG = 'net.selvovex.mind.skillz'
GEN_SUFFIX = '_generated.xml'
ANDROID_NS = 'xmlns:android="http://schemas.android.com/apk/res/android"'
APP_NS = 'xmlns:app="http://schemas.android.com/apk/res-auto"'


# ---------------------------------------------------------------- inventory

ARGS = [a for a in sys.argv[1:] if not a.startswith('--')]
REFRESH = '--refresh' in sys.argv[1:]
GEN_SUBJECTS = ('gen-res', 'Placeholder resources', 'Regenerate placeholder')


def refresh_generated():
    """--refresh: remove generated files that nobody has edited since (last commit touching them
    is a generator run, no local change), so this run writes them afresh."""
    removed = 0
    for sub in ('layout', 'drawable-nodpi', 'anim', 'animator', 'raw', 'xml'):
        d = os.path.join(RES, sub)
        if not os.path.isdir(d):
            continue
        for fn in sorted(os.listdir(d)):
            rel = os.path.relpath(os.path.join(d, fn), ROOT)
            subject = subprocess.run(['git', 'log', '-1', '--format=%s', '--', rel], cwd=ROOT,
                                     capture_output=True, text=True).stdout.strip()
            clean = subprocess.run(['git', 'diff', '--quiet', 'HEAD', '--', rel], cwd=ROOT).returncode == 0
            if subject.startswith(GEN_SUBJECTS) and clean:
                os.remove(os.path.join(d, fn))
                removed += 1
    print('gen-res: --refresh removed %d unedited generated files' % removed)


def inventory_dir():
    if ARGS:
        return ARGS[0]
    script = os.path.join(SHARED_INV, 'res-inventory.py')
    if os.path.exists(script):
        out = os.path.join(ROOT, 'target', 'res-inventory')
        os.makedirs(out, exist_ok=True)
        r = subprocess.run([sys.executable, script, os.path.join(ROOT, 'src', 'main', 'java'), out],
                           cwd=ROOT, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
        if r.returncode == 0 and os.path.exists(os.path.join(out, 'layouts.tsv')):
            return out
    return os.path.join(SHARED_INV, 'res')


def read_tsv(inv, name):
    with open(os.path.join(inv, name), newline='') as f:
        return list(csv.DictReader(f, delimiter='\t', quoting=csv.QUOTE_NONE))


# ------------------------------------------------------- what is defined elsewhere

VALUE_TAGS = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'bool': 'bool',
              'integer': 'integer', 'string-array': 'array', 'integer-array': 'array',
              'array': 'array', 'style': 'style', 'drawable': 'drawable', 'plurals': 'plurals',
              'fraction': 'fraction', 'declare-styleable': 'styleable', 'attr': 'attr'}


def defined_elsewhere():
    """(type, name) pairs defined by non-generated files under src/main/res; ids from @+id too."""
    defined = set()
    if not os.path.isdir(RES):
        return defined
    for d in sorted(os.listdir(RES)):
        path = os.path.join(RES, d)
        if not os.path.isdir(path):
            continue
        rtype = d.split('-')[0]
        for fn in sorted(os.listdir(path)):
            fp = os.path.join(path, fn)
            if rtype == 'values':
                if fn.endswith(GEN_SUFFIX) or fn == 'public.xml' or not fn.endswith('.xml'):
                    continue
                text = open(fp, encoding='utf-8').read()
                text = re.sub(r'<!--.*?-->', '', text, flags=re.S)
                for tag, attrs in re.findall(r'<([\w-]+)\b([^>]*)>', text):
                    m = re.search(r'\bname="([^"]+)"', attrs)
                    if not m:
                        continue
                    t = VALUE_TAGS.get(tag)
                    if tag == 'item':
                        mt = re.search(r'\btype="([^"]+)"', attrs)
                        t = mt.group(1) if mt else None
                    if t:
                        defined.add((t, m.group(1).replace('.', '_')))
            else:
                name = fn.split('.')[0]
                defined.add((rtype, name))
                if fn.endswith('.xml'):
                    for i in re.findall(r'@\+id/([\w.]+)', open(fp, encoding='utf-8').read()):
                        defined.add(('id', i))
    return defined


def library_names():
    names = set()
    files = glob.glob(os.path.join(ROOT, 'target', 'aapt', 'x', '*', 'R.txt'))
    if not files:
        print('gen-res: no library R.txt under target/aapt/x (run mvn -B -o -q generate-sources);'
              ' skipping library-style prefixes only', file=sys.stderr)
    for f in files:
        for line in open(f):
            p = line.split()
            if len(p) >= 3:
                names.add((p[1], p[2]))
    return names


LIB_PREFIXES = ('abc_', 'notification_', 'tooltip_', 'mtrl_', 'design_', 'material_', 'cardview_')


# ------------------------------------------------------------------ helpers

def esc(text):
    return text.replace('&', '&amp;').replace('<', '&lt;').replace('>', '&gt;')


def esc_string(text):
    text = esc(text).replace('\\', '\\\\').replace("'", "\\'").replace('"', '\\"')
    if text[:1] in ('@', '?'):
        text = '\\' + text
    return text


def write_if_changed(path, content):
    data = content.encode('utf-8') if isinstance(content, str) else content
    if os.path.exists(path) and open(path, 'rb').read() == data:
        return
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def write_values(fname, body_lines):
    path = os.path.join(RES, 'values', fname)
    if not body_lines:
        if os.path.exists(path):
            os.remove(path)
        return
    write_if_changed(path, '<?xml version="1.0" encoding="utf-8"?>\n<!-- Generated by scripts/gen-res.py:'
                     ' placeholders. To improve one, move it into your own values file. -->\n<resources>\n'
                     + ''.join('    %s\n' % l for l in body_lines) + '</resources>\n')


def stable(name, n):
    return int(hashlib.md5(name.encode()).hexdigest()[:8], 16) % n


# ------------------------------------------------------------------ strings

WORD_FIX = {'dont': "don't", 'didnt': "didn't", 'didn': "didn't", 'wasnt': "wasn't", 'its': "it's",
            'lets': "let's", 'tommorow': 'tomorrow', 'usa': 'USA', 'tv': 'TV', 'ok': 'OK',
            'forma': 'format', 'i': 'I', 'multiplayer': 'multiplayer', 'taped': 'tapped',
            'minim': 'minimum', 'r1': 'round 1', 'r2': 'round 2', 'r3': 'round 3', 'diff': 'different',
            'expr': '', 'str': '', 'skillz': 'Skillz', 'conn': 'connection', 'google': 'Google'}

STRINGS = {
    'yes': 'Yes', 'no': 'No', 'ok': 'OK', 'close': 'Close', 'decline': 'Decline', 'error': 'Error',
    'success_congrats': 'Success! Congratulations!',
    'level33_tap_to_continue': 'Tap to continue',
    'tap_anywhere_to_continue': 'Tap anywhere to continue',
    'you_failed_upper': 'YOU FAILED', 'correct_upper': 'CORRECT', 'wrong_upper_two_exclam': 'WRONG!!',
    'time_is_up': 'Time is up!', 'failed_level_cannot_be_paused': 'You failed: a level cannot be paused.',
    'choose_correct_answer': 'Choose the correct answer',
    'correct_answer_was': 'The correct answer was %d.',
    'correct_answer_your_answer_format': 'The correct answer was %1$d, your answer was %2$d.',
    'bonus_level_ask': 'Play the bonus level for %d brains?',
    'brains_format': '%s brains', 'stars_str_format': '%s stars', 'wins_format': '%s wins',
    'ranking_format': 'Ranking: %s', 'round_of_format': 'Round %1$s of %2$s',
    'version_format': 'Version %s', 'waiting_format': 'Waiting… %s',
    'your_position_format': 'Your position: %s', 'rematch_format': 'Rematch (%s)',
    'you_earned_brains_format': 'You earned %s brains!',
    'level_upper_format': 'LEVEL %s',
    'share_text_format': 'I am playing Mind Skillz: %s',
    'main_share_text_format': 'Train your brain with Mind Skillz: %s',
    'purchase_success_you_bought_format': 'You bought %s.',
    'success_new_level_unlocked_format': 'Level %s is unlocked!',
    'is_challenging_you': '%1$s is challenging you (%2$s).',
    'check_your_internet_conn_error_format': 'Check your internet connection (error %d).',
    'dialog_whats_new_title': "What's new", 'dialog_whats_new_content': 'Bug fixes and new levels.',
    'dialog_confirm_clear_score_data': 'Clear all stars, brains and progress?',
    'skillz_playstore_url': 'https://example.com/mind-skillz',
    'select_language': 'Select language', 'seconds': 'seconds', 'points': 'points',
    'pause_main_menu': 'Main menu', 'one_more_time': 'One more time', 'rematch': 'Rematch',
    'its_a_draw': "It's a draw!", 'no_winner': 'No winner', 'you_won': 'You won!',
}

STRINGS.update({
    'level100_correct_was': 'The correct change was %s.',
    'level100_correct_was_tap_to_continue': 'The correct change was %s. Tap to continue.',
    'level100_rule': 'You buy something for %1$s and pay %2$s. Give back the change.',
    'level107_rule': 'Tap the numbers until the sum reaches %d.',
    'level110_rule_2': 'Tap the numbers from %1$d up to %2$d.',
    'level110_rule_3': 'Tap the numbers from %1$d down to %2$d.',
    'level115_rule': 'Stop the number at %s.',
    'level115_wrong': 'You stopped at %1$s, the target was %2$s.',
    'level119_rule_ascending': 'Start at %1$d and tap the cards in ascending order, step %2$d.',
    'level119_rule_descending': 'Start at %1$d and tap the cards in descending order, step %2$d.',
    'level146_rule_1': 'Find %1$s pairs and %2$s empty cards.',
    'level146_rule_2': 'Find %1$s empty cards, %2$s pairs and %3$s good cards.',
    'level146_rule_3': 'Find %1$s pairs, %2$s empty cards and %3$s good cards.',
    'level146_rule_failed': 'You found %1$s pairs, %2$s empty and %3$s good cards; the targets were %4$s, %5$s and %6$s.',
    'level15_your_accuracy_format': 'Your accuracy: %s',
    'level166_rule_1': 'Tap the numbers smaller than %d.',
    'level166_rule_2': 'Tap the numbers bigger than %d.',
    'level19_if_about_x_days_was_what_will_be_after_format': 'If %1$d days ago it was %2$s, what day will it be in %3$d days?',
    'level19_if_after_will_be_after_what_was_format': 'If in %1$d days it will be %2$s, what day was it %3$d days ago?',
    'level19_if_today_is_what_will_be_after_format': 'If today is %1$s, what day will it be in %2$d days?',
    'level19_if_tommorow_is_what_will_be_after_format': 'If tomorrow is %1$s, what day will it be in %2$d days?',
    'level19_if_yesterday_was_what_will_be_after_format': 'If yesterday was %1$s, what day will it be in %2$d days?',
    'level1_find_and_tap_the_number_format': 'Find and tap the number %s',
    'level1_now_find_and_tap_the_number_format': 'Now find and tap the number %s',
    'level22_rule_1': 'Stop the timer at exactly %s seconds.',
    'level22_rule_2': 'Stop the timer again at %s seconds.',
    'level22_your_accuracy_format_failed_format': 'Your accuracy was %d%%. Try again.',
    'level23_perfect_answer_format': 'Perfect! There were %1$d, you said %2$d.',
    'level25_failed_format': 'There were %1$d, you answered %2$d.',
    'level25_rule_format': 'Count the %1$s balls that go from %2$s to %3$s. Target: %4$d',
    'level26_rule_1': 'Count the %s circles.',
    'level301_rule': 'Tap %s.',
    'level30_target_format': 'Target: %d',
    'level30_you_made_but_the_goal_was_format': 'You made %1$d but the goal was %2$d.',
    'level30_your_goal_is_made': 'Your goal: %d',
    'level31_failed_color_format': 'Wrong: that was the %s line.',
    'level338_rule_locked': 'Tap the locked %s.',
    'level338_rule_unlocked': 'Tap the unlocked %s.',
    'level33_tap_picture_only_forma_str': 'Tap only the %s pictures.',
    'level33_tap_picture_only_format': 'Tap only the picture shown %d times.',
    'level33_your_goal_was_format': 'You tapped %1$d, the goal was %2$d.',
    'level36_failed_different': 'That was a %s balloon.',
    'level36_rule_format': 'Pop only the %s balloons.',
    'level41_rule_2': 'Tap the word %s.',
    'level42_correct_answer': 'The correct answer was %s.',
    'level42_rule_if_about_minutes_clock_was_what_is_now': 'If %2$d minutes ago the clock showed %1$s, what time is it now?',
    'level42_rule_if_click_is_what_was_about': 'If the clock shows %1$s, what time was it %2$d minutes ago?',
    'level42_rule_if_click_is_what_will_be_after': 'If the clock shows %1$s, what time will it be in %2$d minutes?',
    'level44_failed': 'You chose %1$s, it needed %2$d.',
    'level44_time_is_up': 'Time is up! You had %d left.',
    'level46_failed_not_enough': 'Not enough: you reached %1$s of %2$s.',
    'level46_rule_down': 'Stop when the value goes below %s.',
    'level46_rule_down_now': 'Now stop below %s.',
    'level46_you_obtained': 'You obtained %s.',
    'level4_it_is_color_shape': 'Is it a %1$s %2$s?',
    'level4_it_is_color_shape_or_color_shape': 'Is it a %1$s %2$s or a %3$s %4$s?',
    'level4_it_is_not_color_shape': 'Is it not a %1$s %2$s?',
    'level4_it_is_not_color_shape_or_color_shape': 'Is it neither a %1$s %2$s nor a %3$s %4$s?',
    'level59_rule': 'Make %1$d with %2$d numbers.',
    'level5_rule': 'Tap the %1$s button when the %2$s light is on.',
    'level5_rule_negative': 'Do not tap the %1$s button when the %2$s light is on.',
    'level73_rule_correct_was': 'The correct answer was %s.',
    'level74_rule_day_ascending': 'Order the days ascending, starting with %s.',
    'level74_rule_day_descending': 'Order the days descending, starting with %s.',
    'level74_rule_months_ascending': 'Order the months ascending, starting with %s.',
    'level74_rule_months_descending': 'Order the months descending, starting with %s.',
    'level77_failed_plural_first': 'Wrong: there were %d.',
    'level77_failed_plural_plural': 'Wrong: there were %1$d and %2$d.',
    'level77_failed_singular_first': 'Wrong: there was %d.',
    'level7_answer_was_format': 'The answer was %d.',
    'level7_perfect_answer_format': 'Perfect! You wrote %1$d and the answer was %2$d.',
    'level7_you_wrote_but_the_correct_format': 'You wrote %1$d but the correct answer was %2$d.',
    'level82_rule_1': 'Tap the %s.',
    'level82_rule_2': 'Now tap the %s.',
    'level84_scroll': 'Scroll and count: %d',
    'level85_rule': 'Stop the countdown at %d.',
    'level89_failed_not_enough': 'Not enough: %1$s of %2$s.',
    'level8_now_you_have_to_make_at_least_format': 'Now you have to make at least %d points.',
    'level8_score_format': 'Score: %d',
    'level8_target_minim_format': 'Target: at least %d',
    'level8_tries_format': 'Tries left: %d',
    'level8_you_made_but_the_goal_was_format': 'You made %1$d but the goal was %2$d.',
    'level8_your_goal_is_made': 'Your goal: %d',
    'level92_rule_letters': 'Tap the letters in order, starting with %s.',
    'level92_rule_numbers': 'Tap the numbers in order, starting with %s.',
    'level99_rule_1': 'Find %1$s and %2$s.',
    'level99_rule_2': 'Find %1$s, %2$s and %3$s.',
    'level99_rule_3': 'Find %1$s, %2$s and %3$s again.',
    'level99_rule_failed': 'You found %1$s, %2$s and %3$s; you needed %4$s, %5$s and %6$s.',
    'player_info_ranking': 'Ranking: %1$d of %2$d',
    'restore_data_content': 'Restore %1$d stars and %2$d brains from your saved game?',
    'rewarded_too_much_content': 'You have watched enough videos for now. Come back in %d minutes.',
    'tutorial_level_unlocked_new': 'Level %d is unlocked!',
    'level83_if_about_x_days_was_what_will_be_after_format': 'If %1$d days ago it was %2$s, what date will it be in %3$d days?',
    'level83_if_about_x_months_was_what_will_be_after_format': 'If %1$d months ago it was %2$s, what month will it be in %3$d months?',
    'level83_if_after_will_be_after_what_was_format': 'If in %1$d days it will be %2$s, what date was it %3$d days ago?',
    'level83_if_today_is_what_was_days_format': 'If today is %1$s, what date was it %2$d days ago?',
    'level83_if_today_is_what_was_months_format': 'If today is %1$s, what month was it %2$d months ago?',
    'level83_if_today_is_what_will_be_after_days_format': 'If today is %1$s, what date will it be in %2$d days?',
    'level83_if_today_is_what_will_be_after_months_format': 'If today is %1$s, what month will it be in %2$d months?',
})


def humanize(name, users=''):
    base = re.sub(r'_format$', '', name)
    upper = base.endswith('_upper')
    base = re.sub(r'_upper$', '', base)
    m = re.match(r'level(\d+)_(.*)$', base)
    level = None
    if m:
        level, base = m.group(1), m.group(2)
    special = rule_text(level, base, users)
    if special:
        return special.upper() if upper else special
    words = []
    for w in base.split('_'):
        if not w:
            continue
        w2 = WORD_FIX.get(w, w)
        mm = re.match(r'(rule|rules)(\d+)$', w)
        if mm:
            w2 = 'rule %s' % mm.group(2)
        if w2:
            words.append(w2)
    text = ' '.join(words) or name
    if words and words[0] in ('rule', 'rules', 'rule 1', 'rule 2'):
        text = 'Level %s %s: follow the hint and tap the right answer' % (level, text) if level else text
    elif level and len(words) <= 2 and 'failed' not in words:
        text = text
    text = text[0].upper() + text[1:]
    if upper:
        text = text.upper()
    return text

STRINGS.update({
    'accept_invitation': 'Accept the invitation?',
    'all_players_left_room': 'All other players left the room.',
    'all_players_left_room_you_receive_brains': 'All other players left the room. You receive your brains back.',
    'be_faster_for_more_stars': 'Be faster to get more stars!',
    'black_male': 'Black', 'blue_male': 'Blue', 'brown_male': 'Brown', 'green_male': 'Green',
    'orange_male': 'Orange', 'purple_male': 'Purple', 'red_male': 'Red',
    'bonus_level_brain_rule': 'Catch the brains as they fall.',
    'bonus_level_brain_rule_down': 'Hold your finger down to catch the brains.',
    'color_blind_activated': 'Colour-blind mode is on.',
    'color_blind_cannot_start_game': 'This level uses colours: it cannot be played in colour-blind mode.',
    'come_one_you_can_do_it': 'Come on, you can do it!',
    'connection_with_opponent_lost': 'The connection with your opponent was lost.',
    'continue_watching_ads': 'Keep watching videos to earn brains?',
    'dont_give_up': "Don't give up!",
    'dont_have_enough_stars_multiplayer': "You don't have enough stars for multiplayer yet.",
    'expr_you_are_good': 'You are good!', 'expr_you_can_do_it_one_more_time': 'You can do it, one more time!',
    'failed_time_is_up_you_lost': 'Time is up, you lost.', 'failed_try_again': 'You failed. Try again!',
    'failed_try_again_carefully': 'You failed. Try again, carefully!',
    'game_problem': 'Something went wrong with the game.',
    'have_you_fallen_asleep': 'Have you fallen asleep?',
    'higher_version_multiplayer': 'Your opponent has a newer version of the game.',
    'lower_version_multiplayer': 'Your opponent has an older version of the game.',
    'hurry_up_the_time_is_shorter': 'Hurry up, the time is shorter!',
    'invitation_received': 'Invitation received',
    'it_gets_harder_lets_see_win_again': "It gets harder. Let's see you win again!",
    'last_round_to_pass_the_level': 'Last round to pass the level!',
    'level104_wash_machine': 'Washing machine',
    'level10_do_it_again_this_time_diff': 'Do it again, this time the difference is smaller.',
    'level10_find_and_tap_diff_color': 'Find and tap the card with a different colour.',
    'level128_find_and_tap_diff_color': 'Find and tap the card with a different colour.',
    'level10_last_round_hardest': 'Last round, the hardest one!',
    'level10_only_one_card_has_diff': 'Only one card has a different colour.',
    'level10_tap_again_the_different_color': 'Tap the different colour again.',
    'level10_time_is_up_you_didnt_tap_any_color': "Time is up, you didn't tap any colour.",
    'level14_time_is_up_you_didn_tap_any_color': "Time is up, you didn't tap any colour.",
    'level10_you_tapped_wrong_color': 'You tapped the wrong colour.',
    'level14_you_tapped_wrong_color': 'You tapped the wrong colour.',
    'level112_failed_color': 'That was not the colour.', 'level112_memorize_the_colors': 'Memorize the colours.',
    'level112_tap_the_color': 'Tap the colour.', 'level121_wrong': 'Wrong!',
    'level11_is_that_too_fast_for_you': 'Is that too fast for you?',
    'level11_memorize_again_next_pic': 'Memorize the next picture.',
    'level11_memorize_first_pic_tap_screen': 'Memorize the first picture, then tap the screen.',
    'level11_memorize_this_pic': 'Memorize this picture.',
    'level11_press_picture_memorized': 'Tap the picture you memorized.',
    'level11_you_failed_you_did_not_tap': "You failed: you didn't tap.",
    'level11_you_taped_wrong_pic': 'You tapped the wrong picture.',
    'level12_do_it_again_it_gets_faster': 'Do it again, it gets faster!',
    'level12_pay_more_attention_try_again': 'Pay more attention and try again.',
    'level12_you_are_good_this_is_fastest': 'You are good! This is the fastest one.',
    'level12_your_eyes_have_betrayed_you': 'Your eyes have betrayed you!',
    'level13_are_you_afraid_of_light': 'Are you afraid of the light?',
    'level13_one_bulb_can_light_up_more': 'One bulb can light up more than once.',
    'level14_i_was_next': 'I was next!', 'level14_you_tapped_me': 'You tapped me!',
    'level158_r2_1': 'Round 2: first question', 'level158_r2_2': 'Round 2: second question',
    'level158_r2_3': 'Round 2: third question',
    'level41_r2_1': 'Round 2: first word', 'level41_r2_2': 'Round 2: second word',
    'level41_r2_3': 'Round 2: third word',
    'level16_swiped_wrong_way': 'You swiped the wrong way.', 'level18_listen': 'Listen carefully.',
    'level1_time_is_up': 'Time is up!', 'level24_time_is_up': 'Time is up!',
    'level20_tapped_wrong_face': 'You tapped the wrong face.',
    'level257_tap_brightest_color': 'Tap the brightest colour.',
    'level287_tap_brightest_color': 'Tap the brightest colour.',
    'level287_tap_darkest_color': 'Tap the darkest colour.',
    'level27_failed_lift_up_finger': 'You failed: you lifted your finger.',
    'level27_failed_pressed_red': 'You failed: you pressed the red one.',
    'level27_failed_pressed_two_fingers': 'You failed: you pressed with two fingers.',
    'level2_you_tapped_wrong_number': 'You tapped the wrong number.',
    'level33_on_pause_error': 'The level cannot be paused.', 'level6_on_pause_error': 'The level cannot be paused.',
    'on_pause_error_default': 'The level cannot be paused.',
    'level361_tap_different_shape': 'Tap the different shape.', 'level361_tap_unique_shape': 'Tap the unique shape.',
    'level36_failed_no_balloons': 'You popped no balloons.',
    'level37_accelerometer_proximity': 'This level needs the accelerometer and the proximity sensor.',
    'level37_no_accelerometer': 'This device has no accelerometer.',
    'level39_you_tapped_wrong_clock': 'You tapped the wrong clock.',
    'level3_find_all_duplicates': 'Find all the duplicates.',
    'level3_you_are_good_hope_not_luck': 'You are good. Let us hope it was not luck!',
    'level40_count_how_many_times_vibrate': 'Count how many times the phone vibrates.',
    'level40_feel_and_count': 'Feel and count.',
    'level40_for_this_level_you_need_vibrator': 'This level needs a vibrating phone.',
    'level40_prove_me_it_wasnt_luck_one_more_round_to_pass': "Prove it wasn't luck: one more round to pass.",
    'level40_set_the_counts_press_ok': 'Set the counts and press OK.',
    'level40_you_can_do_it_come_on': 'You can do it, come on!',
    'level44_item_1': 'First item', 'level44_item_2': 'Second item', 'level44_item_3': 'Third item',
    'level46_failed_you_popped': 'You failed: you popped it.',
    'level47_memorize_the_order': 'Memorize the order.', 'level47_reproduce_the_order': 'Reproduce the order.',
    'level4_you_love_skillz': 'You love Skillz!',
    'level53_failed_number': 'That number was not shown.', 'level53_failed_word': 'That word was not shown.',
    'level53_memorize_the_numbers': 'Memorize the numbers.', 'level53_memorize_the_words': 'Memorize the words.',
    'level53_tap_the_number': 'Tap the number you saw.', 'level53_tap_the_word': 'Tap the word you saw.',
    'level5_failed_down': 'You failed: wrong button.', 'level5_tap_to_continue': 'Tap to continue',
    'level6_can_you_be_more_careful': 'Can you be more careful?',
    'level6_memorize_again_new_order': 'Memorize the new order.',
    'level6_tap_the_cards_in_order_memorized': 'Tap the cards in the order you memorized.',
    'level6_you_tapped_wrong_card': 'You tapped the wrong card.',
    'level7_failed_difference_cannot_be_bigger_than': 'You failed: the difference was too big.',
    'level7_good_you_passed_round': 'Good, you passed the round!',
    'level8_last_try': 'Last try!', 'level8_tap_the_button_to_make_points': 'Tap the button to make points.',
    'level98_failed_time_is_up': 'You failed: time is up.', 'level98_failed_wrong_color': 'You failed: wrong colour.',
    'level98_memorize_next_color': 'Memorize the next colour.',
    'level98_memorize_this_color': 'Memorize this colour.',
    'level98_press_color_memorized': 'Tap the colour you memorized.',
    'level_locked': 'This level is locked.', 'level_upper_format': 'LEVEL %d',
    'multi_waiting_for_others_to_finish': 'Waiting for the others to finish…',
    'no_players_to_rematch': 'No players left for a rematch.',
    'not_available_on_multiplayer': 'Not available in multiplayer.', 'not_sign_in': 'You are not signed in.',
    'oops_try_again': 'Oops, try again!', 'other_players_refused_rematch': 'The other players refused the rematch.',
    'please_wait_while_ad': 'Please wait while the video loads…', 'please_wait': 'Please wait…',
    'purchase_success': 'Thank you for your purchase!', 'purchase_success_removed_ads': 'Ads are removed. Thank you!',
    'purchase_success_unlock_levels': 'All levels are unlocked. Thank you!',
    'purchase_success_you_bought_format': 'You bought %d brains. Thank you!',
    'reconnect_required_error_content': 'The connection was lost. Please sign in again.',
    'reconnect_required_error_title': 'Connection lost',
    'rematch_format': 'Rematch (%d)', 'restore_data_title': 'Restore saved game',
    'rewarded_too_much_title': 'Enough videos for now', 'round_of_format': 'Round %1$d of %2$d',
    'set_correct_answer': 'Set the correct answer.',
    'show_notification_content': 'Your brain misses training. Come back and play!',
    'show_notification_title': 'Time to train your brain',
    'show_profile_info': 'Show profile', 'sign_in_failed': 'Sign-in failed.',
    'sign_in_google_first': 'Sign in with Google first.', 'signin_other_error': 'Sign-in failed, please try again.',
    'success_new_level_unlocked_format': 'Success! Level %d is unlocked.',
    'success_next_level_locked': 'Success! Collect more stars to unlock the next level.',
    'success_not_enough_stars_to_unlock': 'Success! You do not have enough stars to unlock the next level yet.',
    'there_might_be_problem_internet_connection': 'There might be a problem with your internet connection.',
    'waiting_format': 'Waiting… %d', 'wow_you_are_fast': 'Wow, you are fast!', 'water_drop': 'Water drop',
    'you_brighten_room_we_need_sunglasses': 'You brighten the room, we need sunglasses!',
    'you_earned_brains_format': 'You earned %d brains!',
    'you_have_a_good_logic': 'You have good logic.', 'you_have_a_great_logic': 'You have great logic!',
    'you_have_a_good_memory': 'You have a good memory.', 'you_have_a_great_memory': 'You have a great memory!',
    'you_have_good_eye': 'You have a good eye.', 'you_improved_skills_already': 'You have improved your skills already!',
    'you_need_sign_in_before_playing': 'You need to sign in before playing.',
    'you_tapped_wrong_image': 'You tapped the wrong image.',
    'your_accuracy_is_great': 'Your accuracy is great!', 'your_position_format': 'Your position: %d',
    'your_reflexes_are_awesome': 'Your reflexes are awesome!', 'your_reflexes_are_good': 'Your reflexes are good.',
})


def rule_text(level, base, users=''):
    """Sentences for level rules, questions and failures that the name alone describes."""
    parts = base.split('_')
    where = 'Level %s' % level if level else 'This level'
    m = re.match(r'ask_(\w+?)_(\w+)$', base)
    if m:
        return 'How many %s %s?' % (m.group(1), m.group(2).replace('_', ' '))
    m = re.match(r'count_all_(\w+)$', base)
    if m:
        return 'Count all the %s ones.' % m.group(1).replace('_', ' ')
    m = re.match(r'count_(\w+)$', base)
    if m:
        return 'Count the %s.' % m.group(1).replace('_', ' ')
    if base == 'failed':
        return 'You failed this round.'
    if parts[0] in ('rule', 'rules') or re.match(r'rules?\d+$', parts[0]):
        symbols = level == '76'  # level 76 names the symbol to count: rule_5, rule_b, ...
        rest = [p for p in parts[1:] if not re.match(r'^(r?\d+)$', p) or symbols]
        nums = [] if symbols else re.findall(r'\d+', '_'.join(parts))
        if rest[:1] == ['round']:
            nums = nums[:1]
        rnd = ' (round %s)' % nums[-1] if nums and not rest else ''
        if not rest:
            return '%s%s: %s' % (where, rnd, game_hint(users))
        if len(rest) == 1 and len(rest[0]) == 1:
            return 'Count every \u201c%s\u201d.' % rest[0].upper()
        if all(r in COLOR_WORDS for r in rest):
            return 'Tap the %s ones.' % ', then '.join(rest)
        if rest[0] == 'round' and rest[-1] in ('longest', 'smallest'):
            return 'Round %s: tap the %s word.' % (nums[0] if nums else '1',
                                                   'longest' if rest[-1] == 'longest' else 'shortest')
        if rest in (['ascending'], ['descending']):
            return 'Tap them in %s order.' % rest[0]
        if rest in (['left'], ['right']):
            return 'Swipe %s.' % rest[0]
        if rest == ['down']:
            return 'Release when the rule says so.'
        return '%s: %s.' % (where, ' '.join(WORD_FIX.get(r, r) for r in rest))
    return None


# What a level's game asks, read from the names of the classes that show its rule text.
GAME_HINTS = [
    (r'Christmas|Bonus', 'catch as many as you can before the time runs out.'),
    (r'(Memory|Memorize).*(Sequence|Order)|(Sequence|Order|Reproduce).*Memory|Tone', 'memorize the order, then repeat it.'),
    (r'Direction', 'remember the directions, then repeat them.'),
    (r'Memory|Memorize', 'memorize what you see, then tap the matching ones.'),
    (r'LockKey', 'match each key to its lock.'),
    (r'Match', 'find the matching pairs.'),
    (r'Swipe', 'swipe each card the right way.'),
    (r'Sequence|Order', 'tap them in the right order.'),
    (r'Numpad', 'work it out and enter the answer on the keypad.'),
    (r'Count', 'count carefully and enter the number.'),
    (r'Wheel|Rotating', 'watch them turn, then find the right one.'),
    (r'Accelerometer|Tilt|Balance', 'tilt your phone to keep it balanced.'),
    (r'Sliding|Puzzle', 'slide the pieces into place.'),
    (r'Equation|Math|Arithmetic', 'solve the sum.'),
    (r'Category|Guess', 'pick the right category.'),
    (r'Balloon', 'pop the right balloons.'),
    (r'Flash', 'tap the squares that flash.'),
    (r'Face|Smiley', 'tap the right face.'),
    (r'Timer|CountDown|Countdown', 'stop it at the right moment.'),
    (r'Color', 'tap the right colour.'),
    (r'Dice|Symbol', 'find the matching symbols.'),
    (r'Hand', 'follow the hand and tap the right card.'),
    (r'Tap', 'tap the right ones as fast as you can.'),
]


def game_hint(users):
    names = ' '.join(re.sub(r'Level\w*Fragment\d*', '', u.split('/')[-1].replace('.java', ''))
                     for u in users.split(','))
    for pattern, hint in GAME_HINTS:
        if re.search(pattern, names):
            return hint
    return 'watch carefully, then tap the right answer.'


def placeholder(kind, i, n):
    p = {'d': '%d', 's': '%s', 'f': '%.1f'}[kind]
    return p if n == 1 else p[0] + '%d$' % i + p[1:]


def parse_format_args(cell):
    if not cell.startswith('yes'):
        return []
    m = re.search(r'\[(.*?)\]\s*@', cell)
    inner = m.group(1) if m else ''
    kinds = []
    for tok in re.findall(r'%[dsf]|\?\((?:[^()]|\([^()]*\))*\)|\?', inner):
        kinds.append(tok[1] if tok.startswith('%') else 's')
    mc = re.match(r'yes:\s*(\d+)\s*arg', cell)
    count = int(mc.group(1)) if mc else len(kinds)
    while len(kinds) < count:
        kinds.append('s')
    return kinds[:count]


def string_text(name, kinds, users=''):
    if name in STRINGS:
        text = STRINGS[name]
        found = re.findall(r'%(?:(\d)\$)?[.\d]*([dsf])', text.replace('%%', ''))
        pos = sorted((int(p) if p else i + 1, c) for i, (p, c) in enumerate(found))
        if [c for _, c in pos] == kinds and [p for p, _ in pos] == list(range(1, len(kinds) + 1)):
            return text
    text = humanize(name, users)
    if kinds:
        n = len(kinds)
        text = text + ': ' + ', '.join(placeholder(k, i + 1, n) for i, k in enumerate(kinds))
    elif not text.endswith(('!', '?', '.')) and len(text.split()) > 4:
        text += '.'
    return text


# ------------------------------------------------------------------ colours / dimens / etc.

COLOR_WORDS = {
    'red': (0xE5, 0x39, 0x35), 'blue': (0x1E, 0x88, 0xE5), 'green': (0x43, 0xA0, 0x47),
    'yellow': (0xFD, 0xD8, 0x35), 'orange': (0xFB, 0x8C, 0x00), 'purple': (0x8E, 0x24, 0xAA),
    'pink': (0xEC, 0x40, 0x7A), 'brown': (0x6D, 0x4C, 0x41), 'black': (0x21, 0x21, 0x21),
    'white': (0xFA, 0xFA, 0xFA), 'grey': (0x9E, 0x9E, 0x9E), 'gray': (0x9E, 0x9E, 0x9E),
    'teal': (0x00, 0x89, 0x7B), 'indigo': (0x39, 0x49, 0xAB), 'violet': (0x7E, 0x57, 0xC2),
    'cyan': (0x00, 0xAC, 0xC1), 'gold': (0xFF, 0xC1, 0x07), 'silver': (0xBD, 0xBD, 0xBD),
    'lime': (0xC0, 0xCA, 0x33), 'magenta': (0xD8, 0x1B, 0x60),
}

COLORS = {
    'background_color': '#FAFAFA', 'black': '#000000', 'white': '#FFFFFF', 'transparent': '#00000000',
    'black_transparent': '#99000000', 'blue_bg': '#2196F3', 'bright_shadow': '#FFF59D',
    'brown_bg': '#795548', 'colorAccent': '#FF9800', 'deep_orange_bg': '#FF5722',
    'deep_purple_bg': '#673AB7', 'deep_purple_dark': '#4527A0', 'green_bg': '#4CAF50',
    'grey_bg': '#9E9E9E', 'grey_bg_stars_layout': '#E0E0E0', 'grey_border': '#BDBDBD',
    'grey_dark_bg': '#616161', 'indigo_bg': '#3F51B5', 'level1_card_background': '#FFF8E1',
    'light_accent': '#FFE0B2', 'light_green_bg': '#8BC34A', 'orange_bg': '#FF9800',
    'pink_light_bg': '#F8BBD0', 'purple_bg': '#9C27B0', 'red_bg': '#F44336', 'red_dark': '#B71C1C',
    'teal_bg': '#009688', 'text_color_primary': '#212121', 'yellow_bg': '#FFEB3B',
    'yellow_dark': '#F9A825',
}


def hexrgb(rgb, alpha=None):
    s = '#%02X%02X%02X' % tuple(max(0, min(255, int(round(c)))) for c in rgb)
    return s if alpha is None else '#%02X' % alpha + s[1:]


def color_value(name):
    if name in COLORS:
        return COLORS[name]
    m = re.match(r'level(\d+)_color_([12])_round_(\d+)$', name)
    if m:  # find-the-odd-colour rounds: colour 2 differs from colour 1, less in later rounds
        lvl, which, rnd = int(m.group(1)), int(m.group(2)), int(m.group(3))
        h = ((lvl * 37 + rnd * 71) % 360) / 360.0
        l = 0.5
        if which == 2:
            l += 0.22 - 0.03 * rnd
        return hexrgb([c * 255 for c in colorsys.hls_to_rgb(h, l, 0.7)])
    for w, rgb in COLOR_WORDS.items():
        if w in name.split('_'):
            return hexrgb(rgb)
    h = stable(name, 360) / 360.0
    return hexrgb([c * 255 for c in colorsys.hls_to_rgb(h, 0.5, 0.6)])


def dimen_value(name):
    n = name.lower()
    if 'text_size' in n or n.endswith('_text_size'):
        if 'multiplayer' in n:
            m = re.search(r'_(\d)$', n)
            k = int(m.group(1)) if m else 2
            return '%dsp' % (22 - 2 * k if 'score' in n else 20 - 2 * k)
        return '20sp'
    table = {'elevation': '4dp', 'round_corners': '8dp', 'snow_size': '24dp', 'card_margin': '6dp',
             'buttons_height': '56dp', 'buttons_width': '120dp', 'buttons_margin': '8dp',
             'stroke_width': '6dp', 'card_view_margin': '6dp', 'cards_padding': '8dp',
             'progress_bar_height': '8dp', 'hand_size': '64dp'}
    for k, v in table.items():
        if n.endswith(k):
            return v
    return '16dp'


LANGS = [('English', 'en'), ('Español', 'es'), ('Deutsch', 'de'), ('Français', 'fr'),
         ('Italiano', 'it'), ('Português', 'pt')]

ARRAYS = {
    'level43_names': ['Circle', 'Square', 'Triangle'],
    'level53_list1': ['apple', 'house', 'river', 'chair', 'cloud', 'horse', 'lemon', 'piano',
                      'tiger', 'bread'],
    'level53_list2': ['12', '27', '35', '48', '51', '63', '79', '84', '92', '16'],
}
LEVEL32_WORDS = [
    ['ox', 'cat', 'bird', 'horse', 'rabbit', 'penguin', 'elephant', 'crocodile', 'rhinoceros', 'hippopotamus'],
    ['fig', 'kiwi', 'lemon', 'banana', 'apricot', 'mandarin', 'pineapple', 'watermelon', 'pomegranate',
     'passionfruit'],
    ['Peru', 'Chile', 'Greece', 'Austria', 'Portugal', 'Argentina', 'Madagascar', 'Switzerland', 'Saudi Arabia',
     'Liechtenstein']]
WORDS = ['apple', 'bridge', 'candle', 'dolphin', 'engine', 'forest', 'guitar', 'harbor', 'island',
         'jacket', 'kettle', 'ladder', 'mirror', 'needle', 'orange', 'pencil']


def array_items(name, count):
    if name in ARRAYS:
        items = ARRAYS[name]
    elif name == 'languages_full':
        items = [l for l, _ in LANGS]
    elif name == 'languages_short':
        items = [c for _, c in LANGS]
    elif name.startswith('level32_'):  # word lengths grow with the index: the rules ask longest/shortest
        k = int(name[-1]) if name[-1].isdigit() else 1
        items = LEVEL32_WORDS[(k - 1) % 3]
    else:
        items = [WORDS[(stable(name, 16) + i) % 16].capitalize() for i in range(max(count, 6))]
    while len(items) < count:
        items = items + ['%s %d' % (items[len(items) % len(items)], len(items) + 1)]
    return items


def array_count(cell):
    m = re.search(r'>=\s*(\d+)', cell or '')
    return int(m.group(1)) if m else 0


STYLES = {
    'AboutDialog': ('Theme.AppCompat.Light.Dialog', []),
    'AlertDialogCustom': ('Theme.AppCompat.Light.Dialog.Alert', []),
    'WhiteTextDialog': ('Theme.AppCompat.Dialog.Alert', [('android:textColor', '#FFFFFF')]),
    'TutorialTitleStyle': ('TextAppearance.AppCompat.Title', [('android:textColor', '#FFFFFF')]),
    'TutorialDescriptionStyle': ('TextAppearance.AppCompat.Body1', [('android:textColor', '#FFFFFF'),
                                                                   ('android:textSize', '18sp')]),
    'TutorialOkButton': ('Widget.AppCompat.Button.Colored', []),
}

# styles the generated layouts use (short names keep the layouts small)
LAYOUT_STYLES = [
    ('GenRoot', None, [('android:layout_width', 'match_parent'), ('android:layout_height', 'match_parent'),
                       ('android:orientation', 'vertical'), ('android:background', '#E6EAED'),
                       ('android:padding', '4dp')]),
    ('GenMatch', None, [('android:layout_width', 'match_parent'), ('android:layout_height', 'match_parent')]),
    ('GenPanel', None, [('android:layout_width', 'match_parent'), ('android:layout_height', 'wrap_content'),
                        ('android:orientation', 'horizontal'), ('android:minHeight', '48dp'),
                        ('android:background', '#CFD8DC'), ('android:layout_margin', '2dp')]),
    ('GenCell', None, [('android:layout_width', '72dp'), ('android:layout_height', '72dp'),
                       ('android:layout_margin', '4dp'), ('android:background', '#FFFFFF'),
                       ('cardBackgroundColor', '#FFFFFF'),
                       ('cardElevation', '2dp'), ('android:clickable', 'true')]),
    ('GenCellFill', None, [('android:layout_width', 'match_parent'), ('android:layout_height', 'match_parent'),
                           ('layout_marginPercent', '0%')]),
    ('GenCellText', None, [('android:layout_width', 'match_parent'), ('android:layout_height', 'match_parent'),
                           ('android:gravity', 'center'), ('android:textSize', '18sp'),
                           ('android:textColor', '#212121'), ('layout_marginPercent', '0%')]),
    ('GenKey', None, [('android:layout_width', '72dp'), ('android:layout_height', '52dp'),
                      ('android:layout_margin', '4dp'), ('cardBackgroundColor', '#FFFFFF'),
                      ('cardElevation', '2dp'), ('android:clickable', 'true')]),
    ('GenGrid7', None, [('android:layout_width', 'wrap_content'), ('android:layout_height', 'wrap_content'),
                        ('columnCount', '7')]),
    ('GenGridCell', None, [('android:layout_width', '42dp'), ('android:layout_height', '42dp'),
                           ('android:layout_margin', '1dp'), ('android:background', '#FFFFFF')]),
    ('GenFillCol', 'GenFill', [('android:orientation', 'vertical')]),
    ('GenLayer', None, [('android:layout_width', 'match_parent'), ('android:layout_height', '24dp'),
                        ('android:background', '#64B5F6')]),
    ('GenOver', 'GenMatch', [('android:orientation', 'vertical')]),
    ('GenBackdrop', 'GenMatch', [('android:scaleType', 'centerCrop')]),
    ('GenFill', None, [('android:layout_width', 'match_parent'), ('android:layout_height', '0dp'),
                       ('android:layout_weight', '1')]),
    ('GenCol', None, [('android:layout_width', 'match_parent'), ('android:layout_height', 'wrap_content'),
                      ('android:orientation', 'vertical')]),
    ('GenRow', None, [('android:layout_width', 'wrap_content'), ('android:layout_height', 'wrap_content'),
                      ('android:orientation', 'horizontal')]),
    ('GenGroup', None, [('android:layout_width', 'wrap_content'), ('android:layout_height', 'wrap_content'),
                        ('android:orientation', 'vertical'), ('android:minWidth', '64dp'),
                        ('android:minHeight', '64dp'), ('android:layout_margin', '4dp')]),
    ('GenText', None, [('android:layout_width', 'wrap_content'), ('android:layout_height', 'wrap_content'),
                       ('android:textSize', '18sp'), ('android:textColor', '#212121'),
                       ('android:padding', '4dp')]),
    ('GenButton', 'GenText', [('android:minHeight', '48dp'), ('android:minWidth', '64dp'),
                              ('android:gravity', 'center'), ('android:background', '#FFE082'),
                              ('android:layout_margin', '4dp'), ('android:clickable', 'true')]),
    ('GenEdit', 'GenText', [('android:layout_width', 'match_parent'), ('android:minHeight', '48dp')]),
    ('GenImage', None, [('android:layout_width', '64dp'), ('android:layout_height', '64dp'),
                        ('android:layout_margin', '2dp'), ('android:scaleType', 'fitCenter')]),
    ('GenCard', None, [('android:layout_width', 'wrap_content'), ('android:layout_height', 'wrap_content'),
                       ('android:minWidth', '72dp'), ('android:minHeight', '72dp'),
                       ('android:layout_margin', '4dp'), ('cardBackgroundColor', '#FFFFFF'),
                       ('cardElevation', '2dp'), ('android:clickable', 'true')]),
    ('GenBox', None, [('android:layout_width', '48dp'), ('android:layout_height', '48dp'),
                      ('android:layout_margin', '2dp'), ('android:background', '#B0BEC5')]),
    ('GenWide', None, [('android:layout_width', 'match_parent'), ('android:layout_height', 'wrap_content'),
                       ('android:minHeight', '64dp')]),
    ('GenBar', '@android:style/Widget.ProgressBar.Horizontal',
     [('android:layout_width', 'match_parent'), ('android:layout_height', '8dp'),
      ('android:layout_margin', '4dp')]),
    ('GenVBar', None, [('android:layout_width', '24dp'), ('android:layout_height', '120dp'),
                       ('android:layout_margin', '4dp')]),
]


# ------------------------------------------------------------------ PNG / WAV

def png_bytes(rgb, shape, size=96):
    """Indexed-colour PNG: index 0 transparent, 1 the colour; one solid shape."""
    rows = []
    r2 = (size / 2.0) ** 2
    for y in range(size):
        if shape == 'rect':
            row = b'\x01' * size
        elif shape == 'circle':
            row = bytes(1 if (x + 0.5 - size / 2.0) ** 2 + (y + 0.5 - size / 2.0) ** 2 <= r2 else 0
                        for x in range(size))
        else:  # triangle, apex up
            half = (y + 1) / 2.0
            row = bytes(1 if abs(x + 0.5 - size / 2.0) <= half else 0 for x in range(size))
        rows.append(b'\x00' + row)
    raw = zlib.compress(b''.join(rows), 9)

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes([0, 0, 0]) + bytes(rgb)) + chunk(b'tRNS', b'\x00\xff')
            + chunk(b'IDAT', raw) + chunk(b'IEND', b''))


NOTES = {'do_jos': 261.63, 're': 293.66, 'mi': 329.63, 'fa': 349.23, 'sol': 392.0, 'la': 440.0,
         'si': 493.88, 'do_sus': 523.25}


def write_wav(path, freq):
    rate, dur = 8000, 0.2
    n = int(rate * dur)
    frames = bytes(int(128 + 90 * math.sin(2 * math.pi * freq * i / rate) * min(1, (n - i) / 400.0))
                   for i in range(n))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    w = wave.open(path, 'wb')
    w.setnchannels(1)
    w.setsampwidth(1)
    w.setframerate(rate)
    w.writeframes(frames)
    w.close()


# ------------------------------------------------------------------ drawable colours

def lab(rgb):
    def lin(c):
        c /= 255.0
        return c / 12.92 if c <= 0.04045 else ((c + 0.055) / 1.055) ** 2.4
    r, g, b = (lin(c) for c in rgb)
    x = (0.4124 * r + 0.3576 * g + 0.1805 * b) / 0.95047
    y = 0.2126 * r + 0.7152 * g + 0.0722 * b
    z = (0.0193 * r + 0.1192 * g + 0.9505 * b) / 1.08883

    def f(t):
        return t ** (1 / 3.0) if t > 0.008856 else 7.787 * t + 16 / 116.0
    return (116 * f(y) - 16, 500 * (f(x) - f(y)), 200 * (f(y) - f(z)))


def dist(a, b):
    return math.sqrt(sum((p - q) ** 2 for p, q in zip(a, b)))


def make_palette():
    pal = []
    for l, s in ((0.5, 0.75), (0.35, 0.7), (0.68, 0.8), (0.25, 0.5), (0.8, 0.6)):
        for i in range(24):
            pal.append(tuple(int(c * 255) for c in colorsys.hls_to_rgb(i / 24.0, l, s)))
    pal += [(0x21, 0x21, 0x21), (0x75, 0x75, 0x75), (0xBD, 0xBD, 0xBD)]
    return pal


def shade(rgb, f):
    if f >= 0:
        return tuple(int(c + (255 - c) * f) for c in rgb)
    return tuple(int(c * (1 + f)) for c in rgb)


def color_word(name):
    for w in name.lower().split('_'):
        w = re.sub(r'\d+$', '', w)
        if w in COLOR_WORDS:
            return COLOR_WORDS[w]
    return None


def shape_of(name):
    n = name.lower()
    if 'triangle' in n:
        return 'triangle'
    if 'square' in n or 'rect' in n:
        return 'rect'
    if re.search(r'round|ball|circle|dot|bubble|coin', n):
        return 'circle'
    return 'rect'


def assign_colors(names, groups, backgrounds):
    nbrs = {n: set() for n in names}
    for members in groups:
        ms = [m for m in members if m in nbrs]
        for m in ms:
            nbrs[m].update(x for x in ms if x != m)
    pal = make_palette()
    pal_lab = [lab(c) for c in pal]
    colors = {}
    order = sorted(names, key=lambda n: (-len(nbrs[n]), n))
    for n in order:
        cw = color_word(n)
        if cw is not None:
            cands = [cw] + [shade(cw, f) for f in (-0.3, 0.35, -0.5, 0.6, -0.15, 0.2, -0.4, 0.5, -0.6, 0.7,
                                                   0.1, -0.22, 0.28, -0.08)]
            h, l, sat = colorsys.rgb_to_hls(*[c / 255.0 for c in cw])
            cands += [tuple(int(c * 255) for c in colorsys.hls_to_rgb((h + dh) % 1, l, sat))
                      for dh in (-0.05, 0.05, -0.025, 0.025)]
            cand_lab = [lab(c) for c in cands]
        else:
            cands, cand_lab = pal, pal_lab
        taken = [lab(colors[m]) for m in nbrs[n] if m in colors and shape_of(m) == shape_of(n)]
        if not taken:
            i = 0 if cw is not None else stable(n, len(cands))
        else:
            best, i = -1, 0
            start = stable(n, len(cands))
            for k in range(len(cands)):
                j = (start + k) % len(cands)
                d = min(dist(cand_lab[j], t) for t in taken)
                if d > best + 1e-9:
                    best, i = d, j
        colors[n] = cands[i]
    for n in backgrounds:  # behind dark text: keep it light
        if n in colors and lab(colors[n])[0] < 70:
            colors[n] = shade(colors[n], 0.55)
    return colors


# ------------------------------------------------------------------ layouts

CUSTOM_PREFIX = PKG + '.'
BACKGROUND_IDS = ['background_layout', 'bg_layout', 'fragment_background']
ROOT_IDS = BACKGROUND_IDS + ['relativeLayout']
PINNED_IDS = ['timeProgressBar', 'multiplayer_players_layout', 'fragment_waiting']


def norm_type(jt, known_fqn):
    jt = (jt or '').strip()
    container = '(fragment container)' in jt
    jt = jt.replace('(fragment container)', '').strip()
    m = re.match(r'View \(used as ([^)]*)\)', jt)
    if m:
        jt = m.group(1).split('/')[0]
    if '|' in jt:
        parts = jt.split('|')
        fq = [p for p in parts if '.' in p]
        jt = fq[-1] if fq else parts[0]
    jt = jt.replace('android.support.v7.widget.', 'androidx.appcompat.widget.')
    if jt == 'CardView':
        jt = 'androidx.cardview.widget.CardView'
    if jt and '.' not in jt and jt in known_fqn:
        jt = known_fqn[jt]
    return (jt or 'View'), container


def simple(t):
    return t.rsplit('.', 1)[-1]


GROUP_TYPES = {'LinearLayout', 'RelativeLayout', 'FrameLayout', 'ViewGroup', 'GridLayout', 'ScrollView',
               'HorizontalScrollView', 'CardView', 'DrawerLayout', 'TableLayout', 'TableRow'}
FILL_TYPES = {'RecyclerView', 'RVelocityPager', 'ViewPager', 'SwipeStack', 'DrawerLayout', 'ListView'}


def button_key_word(idname):
    w = button_word(idname, None)
    return w


def button_word(idname, fallback='Tap'):
    n = idname.lower().replace('background', '')
    for key, word in (('restart', 'Restart'), ('main_menu', 'Main menu'), ('ok', 'OK'), ('cancel', 'Cancel'), ('yes', 'Yes'), ('no', 'No'),
                      ('close', 'Close'), ('start', 'Start'), ('continue', 'Continue'),
                      ('retry', 'Retry'), ('play', 'Play'), ('share', 'Share'), ('rate', 'Rate'),
                      ('next', 'Next'), ('back', 'Back'), ('pause', 'Pause'), ('menu', 'Menu'),
                      ('save', 'Save'), ('watch', 'Watch'), ('buy', 'Buy'), ('send', 'Send'),
                      ('skip', 'Skip'), ('check', 'Check'), ('done', 'Done'), ('settings', 'Settings'),
                      ('about', 'About'), ('shop', 'Shop'), ('plus', '+'), ('minus', '-'),
                      ('restore', 'Restore'), ('sign', 'Sign in'), ('invite', 'Invite'),
                      ('chat', 'Chat'), ('exit', 'Exit'), ('pass', 'Pass')):
        if re.search(r'(^|_|[a-z])%s' % key, n) and (key not in ('no', 'ok') or re.search(
                r'(^|_)%s($|_|[A-Z])' % key, idname, re.I)):
            return word
    if fallback is None:
        return None
    words = re.sub(r'(button|btn|_view|text|_)', ' ', re.sub(r'([a-z])([A-Z])', r'\1 \2', idname)).split()
    return ' '.join(words).capitalize() if words else fallback


def view_kind(idname, t, has_children):
    """(element tag, style, attrs) for one view."""
    s = simple(t)
    n = idname.lower()
    extra = ''
    if s in ('View', 'ViewGroup'):
        if has_children == 'row':
            return 'LinearLayout', 'GenRow', ''
        if has_children:
            return 'LinearLayout', 'GenGroup' if 'card' in n else 'GenCol', ''
        if s == 'ViewGroup':
            return 'LinearLayout', 'GenPanel', ''
        if re.search(r'button|btn|^show_|_info$|^account$', n):
            return 'TextView', 'GenButton', ' android:text="%s"' % esc(button_word(idname))
        if 'arrow' in n:
            return 'TextView', 'GenButton', ' android:text="%s"' % ('&lt;' if 'left' in n else '&gt;')
        if re.search(r'text|label|title', n):
            return 'TextView', 'GenText', ''
        if re.search(r'image|img|icon|thumb|pic', n):
            return 'ImageView', 'GenImage', ''
        if re.search(r'card', n):
            return 'androidx.cardview.widget.CardView', 'GenCard', ''
        if re.search(r'layout|container|frame|background|row|numpad', n):
            return 'LinearLayout', 'GenPanel', ''
        if re.search(r'progress', n):
            return 'ProgressBar', 'GenBar', ''
        return 'View', 'GenBox', ''
    tag = t
    if s in ('TextView', 'AppCompatTextView', 'Button', 'AppCompatButton') or (
            'TextView' in s and t.startswith(PKG)):
        if s in ('TextView', 'AppCompatTextView') and re.search(r'button|btn|^ok|_ok$|continue', n):
            return tag, 'GenButton', ' android:text="%s"' % esc(button_word(idname))
        return tag, 'GenButton' if 'Button' in s else 'GenText', extra
    if s in ('EditText', 'AppCompatEditText'):
        return tag, 'GenEdit', ' android:inputType="number"' if re.search(r'num|count|answer', n) else ''
    if s in ('CheckBox', 'AppCompatCheckBox', 'RadioButton', 'Switch'):
        return tag, 'GenText', ' android:text="%s"' % esc(button_word(idname))
    if s in ('ProgressBar',):
        return tag, 'GenBar', ''
    if s == 'VerticalProgressBar':
        return tag, 'GenVBar', ''
    if s == 'Spinner' or s == 'AdView':
        return tag, 'GenWide', ''
    if s in FILL_TYPES or (s in ('ScrollView', 'HorizontalScrollView') and has_children):
        return tag, 'GenFill', ''
    if s in ('ScrollView', 'HorizontalScrollView'):
        return tag, 'GenWide', ''
    if s in ('CardView', 'SquareCardView', 'RCardView') or s.endswith('CardView'):
        return tag, 'GenCard', ''
    if s in GROUP_TYPES or s.endswith('Layout'):
        if s in ('LinearLayout', 'RelativeLayout', 'FrameLayout', 'GridLayout') and not has_children:
            return tag, 'GenPanel', ''
        return tag, 'GenGroup' if has_children else 'GenWide', ''
    if s in ('ImageView', 'AppCompatImageView', 'ImageSwitcher', 'ImageButton') or re.search(
            r'Image|Ball|Bulb|Coin|Item|CountDown|Countdown|View$', s):
        if has_children:
            return tag, 'GenGroup', ''
        return tag, 'GenImage', ''
    return tag, 'GenGroup' if has_children else 'GenBox', ''


def is_group_tag(tag, style):
    return style in ('GenCol', 'GenGroup', 'GenRow', 'GenRoot') or simple(tag) in GROUP_TYPES


IND = '  '
SHARE = {'mode': 'count', 'count': {}, 'first': {}, 'names': {}}


class Node:
    def __init__(self, idname, jt, container=False):
        self.id, self.jt, self.container = idname, jt, container
        self.children = []
        self.cell = None      # the parent type the code casts getParent() to
        self.include = None   # a template part that fills this view
        self.kids = None      # types of unnamed children the code reads with getChildAt()


def series_key(idname):
    m = re.match(r'^(.*?)(\d+)$', idname)
    if not m:
        return None
    return m.group(1), int(m.group(2))


def child_flag(node):
    if node.children and len(node.children) <= 4 and all(
            not c.children and view_kind(c.id, c.jt, False)[1] == 'GenText' for c in node.children):
        return 'row'
    return bool(node.children)


def render(node, depth, out, hoisted):
    tag, style, extra = view_kind(node.id, node.jt, child_flag(node))
    if node.container:
        tag, style, extra = 'FrameLayout', 'GenFill', ''
    ind = IND * depth
    if node.include:
        if style not in ('GenCol', 'GenGroup', 'GenRow', 'GenPanel'):
            style = 'GenCol'
        out.append('%s<%s android:id="@+id/%s" style="@style/%s">' % (ind, tag, node.id, node.include[1]))
        out.append('%s<include layout="@layout/%s"/>' % (ind + IND, node.include[0]))
        out.append('%s</%s>' % (ind, tag))
        return
    if node.kids and not node.children and not node.cell and (
            simple(node.jt) in ('View', 'ViewGroup', 'CardView', 'FrameLayout', 'LinearLayout', 'RelativeLayout')
            or node.jt.startswith(PKG) and re.search(r'Layout|CardView', node.jt)):
        if not is_group_tag(tag, style) and not tag.startswith(PKG):
            tag, extra = ('androidx.cardview.widget.CardView' if style == 'GenCard' else 'FrameLayout'), ''
            style = 'GenCard' if style == 'GenCard' else 'GenGroup'
        out.append('%s<%s android:id="@+id/%s" style="@style/%s"%s>' % (ind, tag, node.id, style, extra))
        for t in node.kids:
            inner = 'GenCellText' if 'Text' in simple(t) else 'GenLayer' if t == 'View' else 'GenCellFill'
            out.append('%s<%s style="@style/%s"/>' % (ind + IND, t, inner))
        out.append('%s</%s>' % (ind, tag))
        return
    if node.cell and not node.children:
        # the code reads this view's parent as node.cell: one cell per view, the view filling it
        inner = 'GenCellText' if style in ('GenText', 'GenButton') else 'GenCellFill'
        out.append('%s<%s style="@style/GenCell">' % (ind, node.cell))
        out.append('%s<%s android:id="@+id/%s" style="@style/%s"%s/>' % (ind + IND, tag, node.id, inner, extra))
        out.append('%s</%s>' % (ind, node.cell))
        return
    if node.children and not is_group_tag(tag, style) and not tag.startswith(PKG) and \
            simple(tag) not in ('ScrollView', 'HorizontalScrollView'):
        # a plain view cannot hold children: put them beside it
        hoisted.append((node.id, tag))
        out.append('%s<%s android:id="@+id/%s" style="@style/%s"%s/>' % (ind, tag, node.id, style, extra))
        for c in node.children:
            render(c, depth, out, hoisted)
        return
    if not node.children:
        word = button_key_word(node.id) if style == 'GenCard' else None
        if word:  # a card used as a button gets a word
            out.append('%s<%s android:id="@+id/%s" style="@style/%s"%s>' % (ind, tag, node.id, style, extra))
            out.append('%s<TextView style="@style/GenText" android:layout_gravity="center" android:text="%s"/>'
                       % (ind + IND, esc(word)))
            out.append('%s</%s>' % (ind, tag))
            return
        out.append('%s<%s android:id="@+id/%s" style="@style/%s"%s/>' % (ind, tag, node.id, style, extra))
        return
    out.append('%s<%s android:id="@+id/%s" style="@style/%s"%s>' % (ind, tag, node.id, style, extra))
    single_child_holder = simple(tag) in ('ScrollView', 'HorizontalScrollView', 'CardView') or \
        (tag.startswith(PKG) and style in ('GenCard', 'GenGroup', 'GenImage'))
    body = []
    if single_child_holder and len(node.children) > 1:
        body.append('<LinearLayout style="@style/GenCol">')
        render_children(node.children, 1, body, hoisted)
        body.append('</LinearLayout>')
    else:
        render_children(node.children, 0, body, hoisted)
    if simple(tag) in ('RelativeLayout', 'PercentRelativeLayout'):
        body = stack_below(body)
    # the same children in many places (player rows, custom views' parts): one shared <merge> layout
    key = '\n'.join(body)
    if SHARE['mode'] == 'count':
        SHARE['count'][key] = SHARE['count'].get(key, 0) + 1
        SHARE['first'].setdefault(key, node.id)
    if key in SHARE['names']:
        body = ['<include layout="@layout/%s"/>' % SHARE['names'][key]]
    out.extend(IND * (depth + 1) + l for l in body)
    out.append('%s</%s>' % (ind, tag))


def stack_below(lines):
    """Children of a RelativeLayout one under another: each names the one before it."""
    out, prev = [], None
    for l in lines:
        if l.startswith('<') and not l.startswith('</'):
            m = re.search(r'android:id="@\+id/(\w+)"', l.split('>')[0])
            if prev:
                l = re.sub(r'^(<[\w.]+)', r'\1 android:layout_below="@id/%s"' % prev, l)
            prev = m.group(1) if m else prev
        out.append(l)
    return out


def shared_parts():
    names = {}
    for key, n in sorted(SHARE['count'].items(), key=lambda kv: SHARE['first'][kv[0]]):
        if n >= 3 and len(key) > 150:  # named by content: a changed part gets a new file
            names[key] = 'gen_part_%s_%s' % (SHARE['first'][key].lower(),
                                             hashlib.md5(key.encode()).hexdigest()[:4])
    return names


def render_children(children, depth, out, hoisted):
    """Children in order; a numbered series of leaves (card1..card16) goes in rows of 4."""
    series = {}
    for c in children:
        k = series_key(c.id)
        if k and not c.children and c.cell != 'LinearLayout':
            series.setdefault((k[0], view_kind(c.id, c.jt, False)[1]), []).append(c)
    big = {key for key, v in series.items() if len(v) >= 4 and key[1] not in WIDE_STYLES}
    done = set()
    tiles = []
    for c in children:
        k = series_key(c.id)
        key = (k[0], view_kind(c.id, c.jt, False)[1]) if k and not c.children and c.cell != 'LinearLayout' else None
        if key in big:
            if key in done:
                continue
            done.add(key)
            flush_tiles(tiles, depth, out, hoisted)
            members = sorted(series[key], key=lambda x: series_key(x.id)[1])
            per = 4 if view_kind(members[0].id, members[0].jt, False)[1] != 'GenText' else 3
            block = []
            for i in range(0, len(members), per):
                block.append('<LinearLayout style="@style/GenRow">')
                for m in members[i:i + per]:
                    render(m, 1, block, hoisted)
                block.append('</LinearLayout>')
            bkey = '\n'.join(block)
            if SHARE['mode'] == 'count':
                SHARE['count'][bkey] = SHARE['count'].get(bkey, 0) + 1
                SHARE['first'].setdefault(bkey, '%s_%d' % (members[0].id, len(members)))
            if bkey in SHARE['names']:
                block = ['<include layout="@layout/%s"/>' % SHARE['names'][bkey]]
            out.extend(IND * depth + l for l in block)
            continue
        if is_tile(c):
            tiles.append(c)
            continue
        flush_tiles(tiles, depth, out, hoisted)
        render(c, depth, out, hoisted)
    flush_tiles(tiles, depth, out, hoisted)


def is_tile(node):
    """A card, image or box that can sit in a row with others."""
    if node.children or node.include or node.container or node.cell == 'LinearLayout':
        return False
    return node.cell is not None or view_kind(node.id, node.jt, False)[1] in ('GenCard', 'GenImage', 'GenBox')


def flush_tiles(tiles, depth, out, hoisted):
    for i in range(0, len(tiles), 4):
        if len(tiles) > 1:
            out.append('%s<LinearLayout style="@style/GenRow">' % (IND * depth))
        for t in tiles[i:i + 4]:
            render(t, depth + (len(tiles) > 1), out, hoisted)
        if len(tiles) > 1:
            out.append('%s</LinearLayout>' % (IND * depth))
    del tiles[:]


# Parts the code walks with getChildAt(): a numpad of rows of CardView keys (first child the
# label; the fourth row is Del, 0, OK), and a 12 x 7 grid of cells each holding a TextView.
def numpad_part():
    rows = [['1', '2', '3'], ['4', '5', '6'], ['7', '8', '9'], ['Del', '0', 'OK']]
    out = []
    for row in rows:
        out.append('<LinearLayout style="@style/GenRow">')
        for k in row:
            kid = ' android:id="@+id/card%s"' % k if k in ('Del', 'OK') else ''
            out.append('%s<androidx.cardview.widget.CardView%s style="@style/GenKey">' % (IND, kid))
            out.append('%s<TextView style="@style/GenCellText" android:text="%s"/>' % (IND * 2, k))
            out.append('%s</androidx.cardview.widget.CardView>' % IND)
        out.append('</LinearLayout>')
    return out


def grid_part(n=84):
    return ['<FrameLayout style="@style/GenGridCell"><TextView style="@style/GenCellText"/></FrameLayout>'] * n


TEMPLATES = {'gen_numpad': numpad_part, 'gen_grid84': grid_part}


def template_for(layout, node_id, jt, ids_in_layout):
    """(part layout, style) for a view the code fills by walking its children, else None."""
    if node_id == 'numpad' and {'cardDel', 'cardOK'} <= ids_in_layout:
        return ('gen_numpad', 'GenCol')
    if node_id == 'linearLayout1' and simple(jt) == 'GridLayout':
        return ('gen_grid84', 'GenGrid7')
    return None


SELF_KIDS = {}  # view class -> type of the first child it reads
ROOT_CASTS = {}  # java file -> container type it casts its inflated root to
WIDE_STYLES = ('GenWide', 'GenPanel', 'GenBar', 'GenEdit', 'GenFill', 'GenCol', 'GenGroup', 'GenVBar')


PARENT_CAST = re.compile(r'\(\s*(PercentRelativeLayout|CardView|LinearLayout|RelativeLayout|FrameLayout)\s*\)'
                         r'\s*\(?\s*((?:this\.)?\w+(?:\.get\([^()]*\))?)\s*\)?\s*\.getParent\(\)')
CELL_TAGS = {'PercentRelativeLayout': 'androidx.percentlayout.widget.PercentRelativeLayout',
             'CardView': 'androidx.cardview.widget.CardView', 'LinearLayout': 'LinearLayout',
             'RelativeLayout': 'RelativeLayout', 'FrameLayout': 'FrameLayout'}


CHILD_CAST = re.compile(r'\(\s*([\w.]+)\s*\)\s*\(?\s*(?:\(\s*(\w+)\s*\)\s*)?'
                        r'((?:this\.)?\w+(?:\.get\([^()]*\))?)\s*\)?\s*\.getChildAt\(\s*(\d)\s*\)')


def java_structure(java_root):
    """What the code expects around and inside looked-up views, keyed by (file, id):
    cells: the type it casts getParent() to; kids: {index: type} it casts getChildAt(index) to."""
    cells, kids, nest = {}, {}, {}
    pkg_dir = os.path.join(java_root, *PKG.split('.'))
    for path in sorted(glob.glob(os.path.join(pkg_dir, '**', '*.java'), recursive=True)):
        src = open(path, encoding='utf-8', errors='replace').read()
        # the inflated root cast to a container type: ((RelativeLayout) rootView).addView(...)
        m = re.search(r'\(\s*(RelativeLayout|FrameLayout)\s*\)\s*rootView\s*\)\s*\.addView', src)
        if m:
            ROOT_CASTS[os.path.relpath(path, pkg_dir).replace(os.sep, '/')] = m.group(1)
        # a view class that reads its own first child: every element of it needs one
        m = re.search(r'(?:\((\w+)\)\s*)?(?<![\w.])getChildAt\(\s*0\s*\)', src)
        if m and re.search(r'\bclass\s+\w+\s+extends\s+\w*(Layout|View)\b', src):
            SELF_KIDS[os.path.basename(path)[:-5]] = m.group(1) or 'View'
        pcasts = PARENT_CAST.findall(src)
        ccasts = [c for c in CHILD_CAST.findall(src)
                  if simple(c[0]) not in ('View', 'ViewGroup', 'LinearLayout', 'FrameLayout', 'RelativeLayout')]
        lookups = re.findall(r'(\w+)\s*\.\s*findViewById\(\s*R\.id\.(\w+)\s*\)', src)
        rel = os.path.relpath(path, pkg_dir).replace(os.sep, '/')
        adds, assigned = {}, {}
        for m in re.finditer(r'\b(\w+)\s*=\s*(?:\([\w.]+\)\s*)?[\w.]*findViewById\(R\.id\.(\w+)\)', src):
            assigned.setdefault(m.group(1), []).append(m.group(2))
        # a view looked up on another looked-up view lies inside it
        for recv, child in lookups:
            ps = set(assigned.get(recv, []))
            if len(ps) == 1 and child not in ps:
                nest.setdefault((rel, child), ps.pop())
        if not pcasts and not ccasts:
            continue
        adds = {}
        for m in re.finditer(r'(\w+)\.add\(([^;]*?)R\.id\.(\w+)', src):
            adds.setdefault(m.group(1), []).append(m.group(3))
        for m in re.finditer(r'(\w+)\.add\(\s*(\w+)\s*\)', src):  # list.add(field) of a looked-up view
            adds.setdefault(m.group(1), []).extend(assigned.get(m.group(2), []))

        def resolve(expr):
            expr = expr.replace('this.', '')
            m = re.match(r'(\w+)\.get\(', expr)
            if m:
                return adds.get(m.group(1), [])
            if re.search(r'\b%s\s*=\s*\(\s*\w+\s*\)\s*\w+\s*;' % expr, src):
                ids = []  # a cast of a listener's view: the view itself is not known by id
            else:
                ids = list(assigned.get(expr, []))
            for lm in re.finditer(r'for\s*\(\s*(?:final\s+)?[\w.<>]+\s+%s\s*:\s*(\w+)\s*\)' % expr, src):
                ids += adds.get(lm.group(1), [])
            for lm in re.finditer(r'\b%s\s*=\s*(?:\([\w.]+\)\s*)?(\w+)\.get\(' % expr, src):
                ids += adds.get(lm.group(1), [])
            if not ids:  # a listener's parameter: any view the code keeps in a list
                ids = [i for v in adds.values() for i in v]
            return ids
        for cast, expr in pcasts:
            for i in resolve(expr):
                cells.setdefault((rel, i), CELL_TAGS[cast])
        for child, holder, expr, index in ccasts:
            for i in resolve(expr):
                kids.setdefault((rel, i), {}).setdefault(int(index), child)
    return cells, kids, nest


def place_key(idname):
    """Sorts left/top before center/middle before right/bottom."""
    k = idname.lower()
    for w, r in (('left', '0'), ('top', '0'), ('center', '1'), ('middle', '1'), ('right', '2'), ('bottom', '2')):
        k = k.replace(w, r)
    return k


def kind_rank(node):
    if node.include:
        return 4
    tag, style, _ = view_kind(node.id, node.jt, bool(node.children))
    if node.container or style == 'GenFill':
        return 5
    return {'GenBar': 0, 'GenVBar': 0, 'GenText': 1, 'GenButton': 4, 'GenEdit': 3}.get(style, 2)


# Views a missing superclass looks up: BaseLevelActivity (activity_level) sits on
# AbstractLevelActivity, which finds the background image and the banner.
EXTRA_ROWS = {'activity_level': [('background_image_view', 'ImageView'),
                                 ('adView', 'com.google.android.gms.ads.AdView')]}


def build_layout(name, rows, root_type, known_fqn, cells=None):
    have_ids = {r['id'] for r in rows}
    rows = rows + [{'id': i, 'java_type': t, 'parent_id': '', 'used_by_files': ''}
                   for i, t in EXTRA_ROWS.get(name, []) if i not in have_ids]
    nodes, parents = {}, {}
    ids_in_layout = {r['id'] for r in rows}
    cell_of, include_of, kids_of = {}, {}, {}
    jcells, jkids, jnest = cells or ({}, {}, {})
    nest_of = {}
    for r in rows:
        for f in (r.get('used_by_files') or '').split(','):
            if (f, r['id']) in jnest and jnest[(f, r['id'])] in ids_in_layout:
                nest_of.setdefault(r['id'], jnest[(f, r['id'])])
            if (f, r['id']) in jcells:
                cell_of.setdefault(r['id'], jcells[(f, r['id'])])
            if (f, r['id']) in jkids:
                kids_of.setdefault(r['id'], {}).update(jkids[(f, r['id'])])
        t = template_for(name, r['id'], norm_type(r['java_type'], known_fqn)[0], ids_in_layout)
        if t:
            include_of[r['id']] = t
    holder = next((r for r in rows if r['id'] == 'linearLayout1' and not r.get('parent_id')), None)
    if holder and cell_of and all(t == 'LinearLayout' for t in cell_of.values()):
        # balls in LinearLayout cells: the code walks linearLayout1's children for them
        rows = [dict(r, parent_id='linearLayout1') if r['id'] in cell_of and not r.get('parent_id') else r
                for r in rows]
    if nest_of:
        def depth_ok(i, p):  # no cycles
            seen = {i}
            while p:
                if p in seen:
                    return False
                seen.add(p)
                p = nest_of.get(p)
            return True
        rows = [dict(r, parent_id=nest_of[r['id']]) if r['id'] in nest_of
                and r.get('parent_id') in (None, '', '(root)') and depth_ok(r['id'], nest_of[r['id']]) else r
                for r in rows]
    if {'multiplayer_players_layout', 'players_layout'} <= ids_in_layout:
        rows = [dict(r, parent_id='multiplayer_players_layout') if r['id'] == 'players_layout'
                and not r.get('parent_id') else r for r in rows]
    if 'numpad' in include_of:  # its keys live in the numpad part
        rows = [r for r in rows if r['id'] not in ('cardDel', 'cardOK')]
    for r in rows:
        jt, container = norm_type(r['java_type'], known_fqn)
        nodes[r['id']] = (jt, container)
        parents[r['id']] = [p for p in (r.get('parent_id') or '').split() if p]
    for i, ps in list(parents.items()):
        for p in ps:
            if p != '(root)' and p not in nodes:
                nodes[p] = ('View', False)
                parents[p] = []
    # parent -> child ids (a child listed under several parents is repeated in each)
    kids = {}
    for i, ps in parents.items():
        for p in ps:
            kids.setdefault(p, []).append(i)

    def make(i, seen):
        jt, container = nodes[i]
        n = Node(i, jt, container)
        n.cell, n.include = cell_of.get(i), include_of.get(i)
        if not kids.get(i) and simple(jt) in SELF_KIDS:
            n.kids = [SELF_KIDS[simple(jt)]]
        if i in kids_of:
            n.kids = [known_fqn.get(simple(t), t) if '.' not in t else t for _, t in sorted(kids_of[i].items())]
        for k in sorted(kids.get(i, [])):
            if k not in seen:
                n.children.append(make(k, seen | {k}))
        return n
    top = sorted([i for i in nodes if not parents[i] or parents[i] == ['(root)']])
    top_nodes = [make(i, {i}) for i in top]
    hoisted = []
    out = []
    if root_type in ('RelativeLayout', 'FrameLayout'):
        # the code adds its own views to the root (below the time bar): content in one column
        bar = next((n for n in top_nodes if n.id == 'timeProgressBar'), None)
        out.append('<%s %s style="@style/GenRoot">' % (root_type, ANDROID_NS))
        if bar:
            top_nodes.remove(bar)
            render(bar, 1, out, hoisted)
        below = ' android:layout_below="@id/timeProgressBar"' if bar and root_type == 'RelativeLayout' else ''
        if top_nodes:
            out.append('%s<LinearLayout%s style="@style/GenCol">' % (IND, below))
            top_nodes.sort(key=lambda n: (kind_rank(n), place_key(n.id)))
            render_children(top_nodes, 2, out, hoisted)
            out.append('%s</LinearLayout>' % IND)
        out.append('</%s>' % root_type)
        return '\n'.join(out) + '\n', hoisted
    if root_type:
        rt, _ = norm_type(root_type, known_fqn)
        tag, style, extra = view_kind('root', rt, bool(top_nodes))
        if not top_nodes:
            out.append('<%s %s style="@style/%s"%s/>' % (tag, ANDROID_NS, style, extra))
            return '\n'.join(out) + '\n', hoisted
        out.append('<%s %s style="@style/%s"%s>' % (tag, ANDROID_NS, style, extra))
        if re.search(r'CardView$', simple(rt)) or re.match(r'Level\d+TextView$', simple(rt)):
            # a card's own layers (image and selection overlay, or its text) fill it
            for n in top_nodes:
                t, st, ex = view_kind(n.id, n.jt, False)
                out.append('%s<%s android:id="@+id/%s" style="@style/%s"%s/>' % (
                    IND, t, n.id, 'GenCellText' if st in ('GenText', 'GenButton') else 'GenCellFill', ex))
            out.append('</%s>' % tag)
            return '\n'.join(out) + '\n', hoisted
        if len(top_nodes) > 1 and simple(tag) not in ('RelativeLayout', 'PercentRelativeLayout'):
            out.append(IND + '<LinearLayout style="@style/GenCol">')
            render_children(top_nodes, 2, out, hoisted)
            out.append(IND + '</LinearLayout>')
        else:
            render_children(top_nodes, 1, out, hoisted)
        out.append('</%s>' % tag)
        return '\n'.join(out) + '\n', hoisted
    # a drawer, a plain background container the code paints, or the tap-anywhere container,
    # holds the whole screen
    wrappers = []
    for n in list(top_nodes):
        s = simple(n.jt)
        if n.children:
            continue
        if s == 'DrawerLayout' or (n.id in ROOT_IDS and s in ('View', 'ViewGroup', 'LinearLayout', 'RelativeLayout',
                                                                'FrameLayout', 'CardView')):
            top_nodes.remove(n)
            wrappers.append(n)
    wrappers.sort(key=lambda n: 0 if simple(n.jt) == 'DrawerLayout' else ROOT_IDS.index(n.id) + 1)
    top_nodes.sort(key=lambda n: (kind_rank(n), place_key(n.id)))
    # kept out of the scrolling part: the multiplayer code hides every other child of the
    # background layout, and the time bar stays in sight
    pinned = [n for n in top_nodes if n.id in PINNED_IDS]
    pinned.sort(key=lambda n: PINNED_IDS.index(n.id))
    fill = [n for n in top_nodes if kind_rank(n) == 5 and n not in pinned]
    rest = [n for n in top_nodes if kind_rank(n) != 5 and n not in pinned]
    leaves = sum(1 + len(n.children) for n in rest)
    levels = []  # (tag, id, style)
    for w in wrappers:
        tag = w.jt if simple(w.jt) not in ('View', 'ViewGroup') else 'LinearLayout'
        levels.append([tag, w.id, None])
    if not levels or levels[-1][0] != 'LinearLayout':
        levels.append(['LinearLayout', None, None])
    # an activity's background image lies behind everything else
    backdrop = next((n for n in rest if n.id == 'background_image_view' and simple(n.jt) == 'ImageView'), None)
    if backdrop:
        rest.remove(backdrop)
        levels.insert(1 if simple(levels[0][0]) == 'DrawerLayout' else 0, ['FrameLayout', None, None])
    for i, lv in enumerate(levels):
        linear = lv[0] == 'LinearLayout'
        if i > 0 and backdrop and levels[i - 1][0] == 'FrameLayout' and levels[i - 1][1] is None:
            lv[2] = 'GenOver' if linear else 'GenMatch'
        elif i == 0 or levels[i - 1][0] != 'LinearLayout':
            lv[2] = 'GenRoot' if linear else 'GenMatch'
        else:
            lv[2] = 'GenFillCol' if linear else 'GenFill'
    host = next((i for i, lv in enumerate(levels) if lv[0] == 'LinearLayout' and lv[1] in BACKGROUND_IDS),
                len(levels) - 1)
    for i, lv in enumerate(levels):
        out.append('%s<%s%s%s style="@style/%s">' % (IND * i, lv[0], ' ' + ANDROID_NS if i == 0 else '',
                                                     ' android:id="@+id/%s"' % lv[1] if lv[1] else '', lv[2]))
        if backdrop and lv[0] == 'FrameLayout' and lv[1] is None:
            out.append('%s<ImageView android:id="@+id/%s" style="@style/GenBackdrop"/>' % (IND * (i + 1), backdrop.id))
        if i == host:
            for n in pinned:
                if n.id != 'fragment_waiting':
                    render(n, i + 1, out, hoisted)
    d = len(levels)
    if leaves > 10:
        out.append('%s<ScrollView style="@style/GenFill">' % (IND * d))
        out.append('%s<LinearLayout style="@style/GenCol">' % (IND * (d + 1)))
        render_children(rest, d + 2, out, hoisted)
        out.append('%s</LinearLayout>' % (IND * (d + 1)))
        out.append('%s</ScrollView>' % (IND * d))
    else:
        render_children(rest, d, out, hoisted)
    for n in fill:
        render(n, d, out, hoisted)
    for i in range(len(levels) - 1, -1, -1):
        if i == host:
            for n in pinned:
                if n.id == 'fragment_waiting':
                    render(n, i + 1, out, hoisted)
        out.append('%s</%s>' % (IND * i, levels[i][0]))
    return '\n'.join(out) + '\n', hoisted


# ------------------------------------------------------------------ anim / animator / xml

ANIMS = {
    'slide_in_left': '<set xmlns:android="http://schemas.android.com/apk/res/android" android:duration="300">\n'
                     '    <translate android:fromXDelta="-100%p" android:toXDelta="0"/>\n</set>\n',
    'slide_out_right': '<set xmlns:android="http://schemas.android.com/apk/res/android" android:duration="300">\n'
                       '    <translate android:fromXDelta="0" android:toXDelta="100%p"/>\n</set>\n',
    'zoom_out': '<set xmlns:android="http://schemas.android.com/apk/res/android" android:duration="300">\n'
                '    <scale android:fromXScale="1" android:toXScale="0" android:fromYScale="1" android:toYScale="0"'
                ' android:pivotX="50%" android:pivotY="50%"/>\n    <alpha android:fromAlpha="1" android:toAlpha="0"/>\n'
                '</set>\n',
    'rotate_in_level_2': '<set xmlns:android="http://schemas.android.com/apk/res/android" android:duration="400">\n'
                         '    <rotate android:fromDegrees="-90" android:toDegrees="0" android:pivotX="50%"'
                         ' android:pivotY="50%"/>\n    <alpha android:fromAlpha="0" android:toAlpha="1"/>\n</set>\n',
}


def anim_xml(name):
    if name in ANIMS:
        return ANIMS[name]
    frm, to = ('0', '1') if re.search(r'in|enter|come|show', name) else ('1', '0')
    return ('<alpha xmlns:android="http://schemas.android.com/apk/res/android" android:duration="300"'
            ' android:fromAlpha="%s" android:toAlpha="%s"/>\n' % (frm, to))


def animator_xml(name):
    n = name.lower()
    if 'left' in n or 'right' in n:
        frm = '-1000' if 'left' in n else '1000'
        return ('<objectAnimator xmlns:android="http://schemas.android.com/apk/res/android"'
                ' android:propertyName="translationX" android:valueType="floatType"'
                ' android:valueFrom="%s" android:valueTo="0" android:duration="300"/>\n' % frm)
    frm, to = ('0', '1') if re.search(r'come|enter|in$|show', n) else ('1', '0')
    return ('<objectAnimator xmlns:android="http://schemas.android.com/apk/res/android"'
            ' android:propertyName="alpha" android:valueType="floatType"'
            ' android:valueFrom="%s" android:valueTo="%s" android:duration="300"/>\n' % (frm, to))


XMLS = {
    'file_paths': '<paths>\n    <cache-path name="shared" path="."/>\n</paths>\n',
    # Analytics tracker configuration (the analytics stand-in sends nothing)
    'app_tracker': '<resources>\n    <bool name="ga_autoActivityTracking">false</bool>\n</resources>\n',
}


# ------------------------------------------------------------------ main

def main():
    if REFRESH:
        refresh_generated()
    inv = inventory_dir()
    layouts = read_tsv(inv, 'layouts.tsv')
    ids = read_tsv(inv, 'ids.tsv')
    strings = read_tsv(inv, 'strings.tsv')
    drawables = read_tsv(inv, 'drawables.tsv')
    groups = read_tsv(inv, 'drawable_groups.tsv')
    other = read_tsv(inv, 'other.tsv')

    lib = library_names()
    have = defined_elsewhere()

    def wanted(rtype, name):
        if (rtype, name) in have or (rtype, name) in lib:
            return False
        if not lib and name.startswith(LIB_PREFIXES):
            return False
        return True

    counts = {}

    # strings
    lines = []
    for r in strings:
        n = r['string']
        if n == 'app_name' or not wanted('string', n):
            continue
        kinds = parse_format_args(r.get('format_args', ''))
        text = string_text(n, kinds, r.get('users', ''))
        attr = ' formatted="false"' if not kinds and '%' in text else ''
        lines.append('<string name="%s"%s>%s</string>' % (n, attr, esc_string(text)))
    write_values('strings' + GEN_SUFFIX, lines)
    counts['string'] = len(lines)

    # other value types
    by_type = {}
    for r in other:
        by_type.setdefault(r['type'], []).append(r)
    lines = ['<color name="%s">%s</color>' % (r['name'], color_value(r['name']))
             for r in by_type.get('color', []) if wanted('color', r['name'])]
    write_values('colors' + GEN_SUFFIX, lines)
    counts['color'] = len(lines)
    lines = ['<dimen name="%s">%s</dimen>' % (r['name'], dimen_value(r['name']))
             for r in by_type.get('dimen', []) if wanted('dimen', r['name'])]
    write_values('dimens' + GEN_SUFFIX, lines)
    counts['dimen'] = len(lines)
    lines = ['<bool name="%s">%s</bool>' % (r['name'], 'true' if r['name'] in ('sw_default', 'mdpi') else 'false')
             for r in by_type.get('bool', []) if wanted('bool', r['name'])]
    write_values('bools' + GEN_SUFFIX, lines)
    counts['bool'] = len(lines)
    lines = []
    for r in by_type.get('integer', []):
        if wanted('integer', r['name']):
            lines.append('<integer name="%s">1</integer>' % r['name'])
    write_values('integers' + GEN_SUFFIX, lines)
    lines = []
    for r in by_type.get('array', []):
        n = r['name']
        if not wanted('array', n):
            continue
        items = array_items(n, array_count(r.get('array_count_expected', '')))
        lines.append('<string-array name="%s">' % n)
        lines += ['    <item>%s</item>' % esc_string(i) for i in items]
        lines.append('</string-array>')
    write_values('arrays' + GEN_SUFFIX, lines)
    counts['array'] = sum(1 for l in lines if l.startswith('<string-array'))
    lines = []
    style_names = [r['name'] for r in by_type.get('style', []) if not r['name'].startswith('android.')]
    for n in style_names:
        if n == 'AppTheme' or not wanted('style', n):
            continue
        parent, items = STYLES.get(n, ('Theme.AppCompat.Light.Dialog' if 'Dialog' in n
                                       else 'TextAppearance.AppCompat.Medium', []))
        lines.append('<style name="%s" parent="%s">' % (n, parent))
        lines += ['    <item name="%s">%s</item>' % kv for kv in items]
        lines.append('</style>')
    counts['style'] = len(style_names)
    for n, parent, items in LAYOUT_STYLES:
        if not wanted('style', n):
            continue
        lines.append('<style name="%s"%s>' % (n, ' parent="%s"' % parent if parent else ''))
        lines += ['    <item name="%s">%s</item>' % kv for kv in items]
        lines.append('</style>')
    write_values('styles' + GEN_SUFFIX, lines)

    # files: anim, animator, raw, xml
    for rtype, maker in (('anim', anim_xml), ('animator', animator_xml)):
        for r in by_type.get(rtype, []):
            if wanted(rtype, r['name']):
                write_if_changed(os.path.join(RES, rtype, r['name'] + '.xml'),
                                 '<?xml version="1.0" encoding="utf-8"?>\n' + maker(r['name']))
                counts[rtype] = counts.get(rtype, 0) + 1
    for r in by_type.get('raw', []):
        if wanted('raw', r['name']):
            write_wav(os.path.join(RES, 'raw', r['name'] + '.wav'),
                      NOTES.get(r['name'], 300 + stable(r['name'], 400)))
            counts['raw'] = counts.get('raw', 0) + 1
    xml_names = {r['name'] for r in by_type.get('xml', [])} | {'file_paths'}
    for n in sorted(xml_names):
        if wanted('xml', n):
            write_if_changed(os.path.join(RES, 'xml', n + '.xml'), '<?xml version="1.0" encoding="utf-8"?>\n'
                             + XMLS.get(n, '<resources/>\n'))
            counts['xml'] = counts.get('xml', 0) + 1

    # drawables
    names = [r['drawable'] for r in drawables if r['drawable']]
    backgrounds = {r['drawable'] for r in drawables if 'background' in r.get('use', '')
                   and 'image' not in r.get('use', '')}
    todo = [n for n in names if wanted('drawable', n) and ('mipmap', n) not in have]
    colors = assign_colors(names, [g['members'].split() for g in groups], backgrounds)
    for n in todo:
        write_if_changed(os.path.join(RES, 'drawable-nodpi', n + '.png'), png_bytes(colors[n], shape_of(n)))
    counts['drawable'] = len(todo)

    # layouts
    known_fqn = {}
    for r in layouts:
        for t in re.split(r'[|/ ()]', r['java_type']):
            if '.' in t:
                known_fqn.setdefault(simple(t), t.replace('android.support.v7.widget.',
                                                          'androidx.appcompat.widget.'))
    cells = java_structure(os.path.join(ROOT, 'src', 'main', 'java'))
    by_layout, root_types = {}, {}
    for r in layouts:
        if r['layout'].startswith('?'):
            continue
        if r['id'] == '(root)':
            by_layout.setdefault(r['layout'], [])
            if r['java_type']:
                root_types[r['layout']] = r['java_type']
            for f in (r.get('used_by_files') or '').split(','):
                if f in ROOT_CASTS and not r['java_type']:
                    root_types[r['layout']] = ROOT_CASTS[f]
        else:
            by_layout.setdefault(r['layout'], []).append(r)
    hoisted_all = []
    made = 0
    todo = [n for n in sorted(by_layout) if wanted('layout', n)]
    for part, maker in TEMPLATES.items():
        if wanted('layout', part):
            write_if_changed(os.path.join(RES, 'layout', part + '.xml'),
                             '<?xml version="1.0" encoding="utf-8"?>\n<merge %s>\n%s\n</merge>\n'
                             % (ANDROID_NS, '\n'.join(IND + l for l in maker())))
    for _ in range(4):  # shared parts inside shared parts: count again until stable
        SHARE['count'], SHARE['first'] = {}, {}
        for name in todo:
            build_layout(name, by_layout[name], root_types.get(name), known_fqn, cells)
        names = shared_parts()
        if names == SHARE['names']:
            break
        SHARE['names'] = names
    SHARE['mode'] = 'emit'
    for key, part in SHARE['names'].items():
        if wanted('layout', part):
            write_if_changed(os.path.join(RES, 'layout', part + '.xml'),
                             '<?xml version="1.0" encoding="utf-8"?>\n<merge %s>\n%s\n</merge>\n'
                             % (ANDROID_NS, '\n'.join(IND + l for l in key.split('\n'))))
    for name in todo:
        text, hoisted = build_layout(name, by_layout[name], root_types.get(name), known_fqn, cells)
        if 'cardBackgroundColor' in text:
            pass
        write_if_changed(os.path.join(RES, 'layout', name + '.xml'),
                         '<?xml version="1.0" encoding="utf-8"?>\n' + text)
        hoisted_all += [(name,) + h for h in hoisted]
        made += 1
    counts['layout'] = made

    # ids not given by any layout
    have = defined_elsewhere()
    lines = ['<item type="id" name="%s"/>' % r['id'] for r in ids if wanted('id', r['id'])]
    write_values('ids' + GEN_SUFFIX, lines)
    counts['id (values)'] = len(lines)

    # font asset
    font = os.path.join(ASSETS, 'AcmeRegular.ttf')
    if not os.path.exists(font):
        for cand in ('/usr/share/fonts/truetype/dejavu/DejaVuSansMono-Bold.ttf',
                     '/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf'):
            if os.path.exists(cand):
                os.makedirs(ASSETS, exist_ok=True)
                shutil.copyfile(cand, font)
                break

    unplaced = [r for r in layouts if r['layout'].startswith('?')]
    print('gen-res: inventory %s' % inv)
    print('gen-res: written ' + ', '.join('%s %d' % kv for kv in sorted(counts.items())))
    if unplaced:
        print('gen-res: rows with no layout (ids only): ' + ', '.join(
            '%s/%s' % (r['layout'], r['id']) for r in unplaced))
    for h in hoisted_all:
        print('gen-res: %s: children of %s (%s) put beside it' % h)


if __name__ == '__main__':
    main()
