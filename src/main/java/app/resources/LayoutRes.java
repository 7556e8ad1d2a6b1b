/*
 * Holds integer identifiers for layout resources as public compile-time constants, in the same
 * pattern as the drawable constants: the numbers rise in declaration order from 2131427328 to
 * 2131427425, with no repeats.
 */
package app.resources;

public final class LayoutRes {

  /**
   * The first 28 fields run without gaps, from this value up to abc_tooltip at 2131427328 + 27 =
   * 2131427355.
   */
  public static final int abc_action_bar_title_item = 2131427328;

  public static final int abc_action_bar_up_container = 2131427329;

  public static final int abc_action_menu_item_layout = 2131427330;

  public static final int abc_action_menu_layout = 2131427331;

  public static final int abc_action_mode_bar = 2131427332;

  public static final int abc_action_mode_close_item_material = 2131427333;

  public static final int abc_activity_chooser_view = 2131427334;

  public static final int abc_activity_chooser_view_list_item = 2131427335;

  public static final int abc_alert_dialog_button_bar_material = 2131427336;

  public static final int abc_alert_dialog_material = 2131427337;

  public static final int abc_alert_dialog_title_material = 2131427338;

  public static final int abc_cascading_menu_item_layout = 2131427339;

  public static final int abc_dialog_title_material = 2131427340;

  public static final int abc_expanded_menu_layout = 2131427341;

  public static final int abc_list_menu_item_checkbox = 2131427342;

  public static final int abc_list_menu_item_icon = 2131427343;

  public static final int abc_list_menu_item_layout = 2131427344;

  public static final int abc_list_menu_item_radio = 2131427345;

  public static final int abc_popup_menu_header_item_layout = 2131427346;

  public static final int abc_popup_menu_item_layout = 2131427347;

  public static final int abc_screen_content_include = 2131427348;

  public static final int abc_screen_simple = 2131427349;

  public static final int abc_screen_simple_overlay_action_mode = 2131427350;

  public static final int abc_screen_toolbar = 2131427351;

  public static final int abc_search_dropdown_item_icons_2line = 2131427352;

  public static final int abc_search_view = 2131427353;

  public static final int abc_select_dialog_material = 2131427354;

  public static final int abc_tooltip = 2131427355;

  /**
   * This value is four above abc_tooltip, and notification_action then jumps to 2131427407, so
   * neighbouring constants here cannot be derived from each other by adding one.
   */
  public static final int custom_dialog = 2131427359;

  public static final int notification_action = 2131427407;

  public static final int notification_action_tombstone = 2131427408;

  /**
   * After notification_action_tombstone at 2131427408 the value steps by seven to 2131427415. The
   * next field is 2131427416, after which the values skip to 2131427420, and the last six fields
   * then run consecutively up to 2131427425.
   */
  public static final int notification_template_custom_big = 2131427415;

  public static final int notification_template_icon_group = 2131427416;

  public static final int notification_template_part_chronometer = 2131427420;

  public static final int notification_template_part_time = 2131427421;

  public static final int select_dialog_item_material = 2131427422;

  public static final int select_dialog_multichoice_material = 2131427423;

  public static final int select_dialog_singlechoice_material = 2131427424;

  public static final int support_simple_spinner_dropdown_item = 2131427425;
}
