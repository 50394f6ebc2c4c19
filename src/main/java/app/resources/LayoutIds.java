/*
 * Holds int identifiers for layout resources as public static final fields with no methods. Every
 * value has the upper 16 bits 0x7f0c and a lower 16-bit index that rises with the field's
 * alphabetical position. Fields with a value in their declaration are compile-time constants that
 * javac copies into callers. The blank ones are set once by the static initializer when the class
 * is initialized.
 */
package app.resources;

public final class LayoutIds {
    /**
     * Blank final, set to 0x7f0c0000 in the static block; index 0 makes it the lowest layout
     * identifier in this class.
     */
    public static final int abc_action_bar_title_item;
    public static final int abc_action_bar_up_container = 0x7f0c0001;
    public static final int abc_action_menu_item_layout;
    public static final int abc_action_menu_layout;
    public static final int abc_action_mode_bar = 0x7f0c0004;
    public static final int abc_action_mode_close_item_material;
    public static final int abc_activity_chooser_view;
    public static final int abc_activity_chooser_view_list_item;
    public static final int abc_alert_dialog_button_bar_material = 0x7f0c0008;
    public static final int abc_alert_dialog_material = 0x7f0c0009;
    public static final int abc_alert_dialog_title_material = 0x7f0c000a;
    public static final int abc_cascading_menu_item_layout;
    public static final int abc_dialog_title_material;
    public static final int abc_expanded_menu_layout;
    public static final int abc_list_menu_item_checkbox;
    public static final int abc_list_menu_item_icon;
    public static final int abc_list_menu_item_layout;
    public static final int abc_list_menu_item_radio;
    public static final int abc_popup_menu_header_item_layout;
    public static final int abc_popup_menu_item_layout;
    public static final int abc_screen_content_include = 0x7f0c0014;
    public static final int abc_screen_simple;
    public static final int abc_screen_simple_overlay_action_mode;
    public static final int abc_screen_toolbar;
    public static final int abc_search_dropdown_item_icons_2line;
    public static final int abc_search_view;
    public static final int abc_select_dialog_material = 0x7f0c001a;
    /**
     * Ends the contiguous run 0x00 to 0x1b, which gives the first 28 declarations one index each.
     */
    public static final int abc_tooltip;
    /**
     * After abc_tooltip at 0x1b the index jumps to 0x2c, and on the next line to 0x1a1; the
     * numbers in between have no field in this class.
     */
    public static final int custom_dialog = 0x7f0c002c;
    public static final int notification_action = 0x7f0c01a1;
    public static final int notification_action_tombstone = 0x7f0c01a2;
    public static final int notification_template_custom_big = 0x7f0c01a9;
    public static final int notification_template_icon_group = 0x7f0c01aa;
    public static final int notification_template_part_chronometer = 0x7f0c01ae;
    public static final int notification_template_part_time = 0x7f0c01af;
    public static final int select_dialog_item_material = 0x7f0c01b2;
    public static final int select_dialog_multichoice_material = 0x7f0c01b3;
    public static final int select_dialog_singlechoice_material = 0x7f0c01b4;
    /**
     * Declared last and also the highest value, 0x7f0c01b8, four above
     * select_dialog_singlechoice_material at 0x7f0c01b4; the static block supplies its value.
     */
    public static final int support_simple_spinner_dropdown_item;

    static {
        abc_action_bar_title_item = 0x7f0c0000;
        abc_action_menu_item_layout = 0x7f0c0002;
        abc_action_menu_layout = 0x7f0c0003;
        abc_action_mode_close_item_material = 0x7f0c0005;
        abc_activity_chooser_view = 0x7f0c0006;
        abc_activity_chooser_view_list_item = 0x7f0c0007;
        abc_cascading_menu_item_layout = 0x7f0c000b;
        abc_dialog_title_material = 0x7f0c000c;
        abc_expanded_menu_layout = 0x7f0c000d;
        abc_list_menu_item_checkbox = 0x7f0c000e;
        abc_list_menu_item_icon = 0x7f0c000f;
        abc_list_menu_item_layout = 0x7f0c0010;
        abc_list_menu_item_radio = 0x7f0c0011;
        abc_popup_menu_header_item_layout = 0x7f0c0012;
        abc_popup_menu_item_layout = 0x7f0c0013;
        abc_screen_simple = 0x7f0c0015;
        abc_screen_simple_overlay_action_mode = 0x7f0c0016;
        abc_screen_toolbar = 0x7f0c0017;
        abc_search_dropdown_item_icons_2line = 0x7f0c0018;
        abc_search_view = 0x7f0c0019;
        abc_tooltip = 0x7f0c001b;
        support_simple_spinner_dropdown_item = 0x7f0c01b8;
    }
}
