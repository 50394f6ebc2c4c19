/*
 * Holds int identifiers for drawable resources as public static final fields, one per name, with
 * no methods and no mutable state. Every value has the upper 16 bits 0x7f08 and a lower 16-bit
 * index that rises with the field's alphabetical position. For example, abc_btn_check_material is
 * 0x7f08006d: prefix 0x7f08 plus index 0x006d. Some fields get their value in the declaration. The
 * rest are declared blank and set in the static initializer, which runs once when the class is
 * first initialized and before any of those fields can be read.
 */
package app.resources;

/**
 * Declaration order and numeric order agree: reading the fields top to bottom, with the static
 * block's values filled in, gives strictly increasing identifiers with no duplicates.
 */
public final class DrawableIds {
	/**
	 * Declared without a value, so it is not a compile-time constant: other classes read this
	 * field at run time after class initialization, and it cannot serve as a switch case label.
	 * Its value, 0x7f08006a, is set in the static block.
	 */
	public static final int abc_ab_share_pack_mtrl_alpha;
	/**
	 * Initialized in place with a constant expression, so javac copies 0x7f08006b into every class
	 * that reads it; a changed number here reaches already-compiled callers only when they are
	 * recompiled.
	 */
	public static final int abc_action_bar_item_background_material = 0x7f08006b;
	public static final int abc_btn_borderless_material;
	public static final int abc_btn_check_material;
	public static final int abc_btn_check_material_anim;
	/**
	 * These inline values, 0x6f and 0x70, sit between abc_btn_check_material_anim at 0x6e and
	 * abc_btn_colored_material at 0x71, both of which are set in the static block, so the two ways
	 * of assigning share one numbering.
	 */
	public static final int abc_btn_check_to_on_mtrl_000 = 0x7f08006f;
	public static final int abc_btn_check_to_on_mtrl_015 = 0x7f080070;
	public static final int abc_btn_colored_material;
	public static final int abc_btn_default_mtrl_shape;
	public static final int abc_btn_radio_material;
	public static final int abc_btn_radio_material_anim;
	public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f080075;
	public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f080076;
	public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f080077;
	public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f080078;
	public static final int abc_cab_background_internal_bg;
	public static final int abc_cab_background_top_material;
	public static final int abc_cab_background_top_mtrl_alpha;
	public static final int abc_control_background_material = 0x7f08007c;
	public static final int abc_dialog_material_background;
	public static final int abc_edit_text_material;
	public static final int abc_ic_ab_back_material;
	public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f080080;
	public static final int abc_ic_clear_material = 0x7f080081;
	public static final int abc_ic_commit_search_api_mtrl_alpha;
	public static final int abc_ic_go_search_api_material = 0x7f080083;
	public static final int abc_ic_menu_copy_mtrl_am_alpha;
	public static final int abc_ic_menu_cut_mtrl_alpha;
	public static final int abc_ic_menu_overflow_material = 0x7f080086;
	public static final int abc_ic_menu_paste_mtrl_am_alpha;
	public static final int abc_ic_menu_selectall_mtrl_alpha;
	public static final int abc_ic_menu_share_mtrl_alpha;
	public static final int abc_ic_search_api_material = 0x7f08008a;
	public static final int abc_ic_voice_search_api_material = 0x7f08008b;
	public static final int abc_item_background_holo_dark = 0x7f08008c;
	public static final int abc_item_background_holo_light = 0x7f08008d;
	public static final int abc_list_divider_material = 0x7f08008e;
	public static final int abc_list_divider_mtrl_alpha;
	public static final int abc_list_focused_holo = 0x7f080090;
	public static final int abc_list_longpressed_holo = 0x7f080091;
	public static final int abc_list_pressed_holo_dark = 0x7f080092;
	public static final int abc_list_pressed_holo_light = 0x7f080093;
	public static final int abc_list_selector_background_transition_holo_dark = 0x7f080094;
	public static final int abc_list_selector_background_transition_holo_light = 0x7f080095;
	public static final int abc_list_selector_disabled_holo_dark = 0x7f080096;
	public static final int abc_list_selector_disabled_holo_light = 0x7f080097;
	public static final int abc_list_selector_holo_dark = 0x7f080098;
	public static final int abc_list_selector_holo_light = 0x7f080099;
	public static final int abc_menu_hardkey_panel_mtrl_mult;
	public static final int abc_popup_background_mtrl_mult;
	public static final int abc_ratingbar_indicator_material;
	public static final int abc_ratingbar_material;
	public static final int abc_ratingbar_small_material;
	public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f08009f;
	public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f0800a0;
	public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f0800a1;
	public static final int abc_scrubber_primary_mtrl_alpha = 0x7f0800a2;
	public static final int abc_scrubber_track_mtrl_alpha = 0x7f0800a3;
	public static final int abc_seekbar_thumb_material;
	public static final int abc_seekbar_tick_mark_material;
	public static final int abc_seekbar_track_material;
	public static final int abc_spinner_mtrl_am_alpha;
	public static final int abc_spinner_textfield_background_material;
	public static final int abc_star_black_48dp;
	public static final int abc_star_half_black_48dp;
	public static final int abc_switch_thumb_material;
	public static final int abc_switch_track_mtrl_alpha;
	public static final int abc_tab_indicator_material;
	public static final int abc_tab_indicator_mtrl_alpha = 0x7f0800ae;
	public static final int abc_text_cursor_material;
	public static final int abc_text_select_handle_left_mtrl;
	public static final int abc_text_select_handle_middle_mtrl;
	public static final int abc_text_select_handle_right_mtrl;
	public static final int abc_textfield_activated_mtrl_alpha;
	public static final int abc_textfield_default_mtrl_alpha;
	public static final int abc_textfield_search_activated_mtrl_alpha;
	public static final int abc_textfield_search_default_mtrl_alpha;
	public static final int abc_textfield_search_material;
	/**
	 * Closes a contiguous run from 0x6a to 0xb8: 0xb8 − 0x6a + 1 = 79 fields, one per declaration
	 * from abc_ab_share_pack_mtrl_alpha down to here, with no index skipped.
	 */
	public static final int abc_vector_test = 0x7f0800b8;
	/**
	 * The index jumps here from 0xb8 to 0xf0, so 0xb9 through 0xef have no field in this class;
	 * the next eight fields take the contiguous indexes 0xf0 to 0xf7.
	 */
	public static final int btn_checkbox_checked_mtrl = 0x7f0800f0;
	public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f0800f1;
	public static final int btn_checkbox_unchecked_mtrl = 0x7f0800f2;
	public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f0800f3;
	public static final int btn_radio_off_mtrl = 0x7f0800f4;
	public static final int btn_radio_off_to_on_mtrl_animation = 0x7f0800f5;
	public static final int btn_radio_on_mtrl = 0x7f0800f6;
	public static final int btn_radio_on_to_off_mtrl_animation = 0x7f0800f7;
	/**
	 * Another jump, from 0xf7 to 0xaa8; this field through notify_panel_notification_icon_bg take
	 * the twelve contiguous indexes 0xaa8 to 0xab3.
	 */
	public static final int notification_action_background = 0x7f080aa8;
	public static final int notification_bg = 0x7f080aa9;
	public static final int notification_bg_low = 0x7f080aaa;
	public static final int notification_bg_low_normal = 0x7f080aab;
	public static final int notification_bg_low_pressed = 0x7f080aac;
	public static final int notification_bg_normal = 0x7f080aad;
	public static final int notification_bg_normal_pressed = 0x7f080aae;
	public static final int notification_icon_background = 0x7f080aaf;
	public static final int notification_template_icon_bg = 0x7f080ab0;
	public static final int notification_template_icon_low_bg = 0x7f080ab1;
	public static final int notification_tile_bg = 0x7f080ab2;
	public static final int notify_panel_notification_icon_bg = 0x7f080ab3;
	/**
	 * The last two fields take 0xaf3 and 0xaf4, the highest indexes in this class.
	 */
	public static final int tooltip_frame_dark = 0x7f080af3;
	public static final int tooltip_frame_light = 0x7f080af4;

	static {
		// The first field gets 0x7f08006a, one below abc_action_bar_item_background_material at
		// 0x7f08006b, which keeps the numbering in declaration order.
		abc_ab_share_pack_mtrl_alpha = 0x7f08006a;
		abc_btn_borderless_material = 0x7f08006c;
		abc_btn_check_material = 0x7f08006d;
		abc_btn_check_material_anim = 0x7f08006e;
		abc_btn_colored_material = 0x7f080071;
		abc_btn_default_mtrl_shape = 0x7f080072;
		abc_btn_radio_material = 0x7f080073;
		abc_btn_radio_material_anim = 0x7f080074;
		abc_cab_background_internal_bg = 0x7f080079;
		abc_cab_background_top_material = 0x7f08007a;
		abc_cab_background_top_mtrl_alpha = 0x7f08007b;
		abc_dialog_material_background = 0x7f08007d;
		abc_edit_text_material = 0x7f08007e;
		abc_ic_ab_back_material = 0x7f08007f;
		abc_ic_commit_search_api_mtrl_alpha = 0x7f080082;
		abc_ic_menu_copy_mtrl_am_alpha = 0x7f080084;
		abc_ic_menu_cut_mtrl_alpha = 0x7f080085;
		abc_ic_menu_paste_mtrl_am_alpha = 0x7f080087;
		abc_ic_menu_selectall_mtrl_alpha = 0x7f080088;
		abc_ic_menu_share_mtrl_alpha = 0x7f080089;
		abc_list_divider_mtrl_alpha = 0x7f08008f;
		abc_menu_hardkey_panel_mtrl_mult = 0x7f08009a;
		abc_popup_background_mtrl_mult = 0x7f08009b;
		abc_ratingbar_indicator_material = 0x7f08009c;
		abc_ratingbar_material = 0x7f08009d;
		abc_ratingbar_small_material = 0x7f08009e;
		abc_seekbar_thumb_material = 0x7f0800a4;
		abc_seekbar_tick_mark_material = 0x7f0800a5;
		abc_seekbar_track_material = 0x7f0800a6;
		abc_spinner_mtrl_am_alpha = 0x7f0800a7;
		abc_spinner_textfield_background_material = 0x7f0800a8;
		abc_star_black_48dp = 0x7f0800a9;
		abc_star_half_black_48dp = 0x7f0800aa;
		abc_switch_thumb_material = 0x7f0800ab;
		abc_switch_track_mtrl_alpha = 0x7f0800ac;
		abc_tab_indicator_material = 0x7f0800ad;
		abc_text_cursor_material = 0x7f0800af;
		abc_text_select_handle_left_mtrl = 0x7f0800b0;
		abc_text_select_handle_middle_mtrl = 0x7f0800b1;
		abc_text_select_handle_right_mtrl = 0x7f0800b2;
		abc_textfield_activated_mtrl_alpha = 0x7f0800b3;
		abc_textfield_default_mtrl_alpha = 0x7f0800b4;
		abc_textfield_search_activated_mtrl_alpha = 0x7f0800b5;
		abc_textfield_search_default_mtrl_alpha = 0x7f0800b6;
		// The final assignment, 0x7f0800b7, sits just below abc_vector_test at 0x7f0800b8, the end
		// of the contiguous run.
		abc_textfield_search_material = 0x7f0800b7;
	}
}
