/*
 * Holds int identifiers for string resources as public static final fields with no methods. Each
 * value joins the upper 16 bits 0x7f10 with a lower 16-bit index that follows the alphabetical
 * order of the names. Values given inline are compile-time constants inlined into callers, and the
 * rest are assigned once in the static initializer.
 */
package app.resources;

public final class StringIds {
	public static final int abc_action_bar_home_description = 0x7f100000;
	/**
	 * Blank final, set to 0x7f100001 in the static block, between abc_action_bar_home_description
	 * at index 0 and abc_action_menu_overflow_description at index 2.
	 */
	public static final int abc_action_bar_up_description;
	public static final int abc_action_menu_overflow_description = 0x7f100002;
	public static final int abc_action_mode_done = 0x7f100003;
	public static final int abc_activity_chooser_view_see_all;
	public static final int abc_activitychooserview_choose_application;
	public static final int abc_capital_off;
	public static final int abc_capital_on;
	public static final int abc_menu_alt_shortcut_label;
	public static final int abc_menu_ctrl_shortcut_label;
	public static final int abc_menu_delete_shortcut_label;
	public static final int abc_menu_enter_shortcut_label;
	public static final int abc_menu_function_shortcut_label;
	public static final int abc_menu_meta_shortcut_label;
	public static final int abc_menu_shift_shortcut_label;
	public static final int abc_menu_space_shortcut_label;
	public static final int abc_menu_sym_shortcut_label;
	public static final int abc_prepend_shortcut_label;
	public static final int abc_search_hint = 0x7f100012;
	public static final int abc_searchview_description_clear = 0x7f100013;
	public static final int abc_searchview_description_query = 0x7f100014;
	public static final int abc_searchview_description_search;
	public static final int abc_searchview_description_submit = 0x7f100016;
	public static final int abc_searchview_description_voice = 0x7f100017;
	public static final int abc_shareactionprovider_share_with;
	public static final int abc_shareactionprovider_share_with_application;
	/**
	 * Closes the contiguous run 0x00 to 0x1a, 27 fields; the two fields after it jump to 0x36c and
	 * 0x386.
	 */
	public static final int abc_toolbar_collapse_description = 0x7f10001a;
	public static final int search_menu_title = 0x7f10036c;
	public static final int status_bar_notification_info_overflow = 0x7f100386;

	static {
		abc_action_bar_up_description = 0x7f100001;
		abc_activity_chooser_view_see_all = 0x7f100004;
		abc_activitychooserview_choose_application = 0x7f100005;
		abc_capital_off = 0x7f100006;
		abc_capital_on = 0x7f100007;
		abc_menu_alt_shortcut_label = 0x7f100008;
		abc_menu_ctrl_shortcut_label = 0x7f100009;
		abc_menu_delete_shortcut_label = 0x7f10000a;
		abc_menu_enter_shortcut_label = 0x7f10000b;
		abc_menu_function_shortcut_label = 0x7f10000c;
		abc_menu_meta_shortcut_label = 0x7f10000d;
		abc_menu_shift_shortcut_label = 0x7f10000e;
		abc_menu_space_shortcut_label = 0x7f10000f;
		abc_menu_sym_shortcut_label = 0x7f100010;
		abc_prepend_shortcut_label = 0x7f100011;
		abc_searchview_description_search = 0x7f100015;
		abc_shareactionprovider_share_with = 0x7f100018;
		abc_shareactionprovider_share_with_application = 0x7f100019;
	}
}
