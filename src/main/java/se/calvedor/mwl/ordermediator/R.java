package se.calvedor.mwl.ordermediator;

public final class R {
    public static final class attr {
        /**  Style resource to use for MainMenu item.
             */
        public static final int velrivioMainMenuItemStyle=0x7f010001;
        /**  Style resource to use for MainMenu.
             */
        public static final int velrivioMainMenuPageStyle=0x7f010000;
    }
    public static final class bool {
        public static final int mwl_support_landscape=0x7f070000;
    }
    public static final class color {
        public static final int btn_bg_accepted=0x7f060004;
        public static final int btn_bg_add_picture=0x7f060005;
        public static final int btn_bg_complete=0x7f060006;
        public static final int btn_bg_continue=0x7f060007;
        public static final int btn_bg_new=0x7f060008;
        public static final int btn_bg_not_complete=0x7f060009;
        public static final int btn_bg_rejected=0x7f06000a;
        public static final int btn_bg_retake=0x7f06000b;
        public static final int btn_bg_rotate=0x7f06000c;
        public static final int btn_fg_accepted=0x7f06000d;
        public static final int btn_fg_add_picture=0x7f06000e;
        public static final int btn_fg_complete=0x7f06000f;
        public static final int btn_fg_continue=0x7f060010;
        public static final int btn_fg_new=0x7f060011;
        public static final int btn_fg_not_complete=0x7f060012;
        public static final int btn_fg_rejected=0x7f060013;
        public static final int btn_fg_retake=0x7f060014;
        public static final int btn_fg_rotate=0x7f060015;
        /**  Color of the tab text 
         */
        public static final int mwl_tab_text=0x7f060000;
        /**  Color of the selected tab text 
         */
        public static final int mwl_tab_text_selected=0x7f060001;
        public static final int lbl_bg_accepted=0x7f060018;
        public static final int lbl_bg_complete=0x7f060019;
        public static final int lbl_bg_new=0x7f06001a;
        public static final int lbl_bg_not_complete=0x7f06001b;
        public static final int lbl_bg_rejected=0x7f06001c;
        public static final int lbl_fg_accepted=0x7f06001d;
        public static final int lbl_fg_complete=0x7f06001e;
        public static final int lbl_fg_new=0x7f06001f;
        public static final int lbl_fg_not_complete=0x7f060020;
        public static final int lbl_fg_rejected=0x7f060021;
        public static final int mwl_background_gradient_end=0x7f060022;
        public static final int mwl_background_gradient_start=0x7f060023;
        public static final int mwl_background_solid=0x7f060024;
        public static final int mwl_black=0x7f060025;
        public static final int mwl_login_footer_gray=0x7f060026;
        public static final int mwl_main_menu_text_selector=0x7f060031;
        public static final int mwl_pmc_red=0x7f060027;
        public static final int mwl_pressed_mwlactionbar=0x7f060028;
        public static final int mwl_status_closed=0x7f060029;
        public static final int mwl_status_default=0x7f06002a;
        public static final int mwl_status_open=0x7f06002b;
        public static final int mwl_status_text=0x7f06002c;
        public static final int mwl_tab_text_selector=0x7f060032;
        /**  Default text colors.
         */
        public static final int mwl_text_color_primary=0x7f06002d;
        public static final int mwl_text_color_secondary=0x7f06002e;
        public static final int mwl_white=0x7f06002f;
        public static final int velrivio_default_backcolor=0x7f060030;
    }
    public static final class dimen {
        /**  Action bar
         */
        public static final int mwl_action_bar_title_size=0x7f080003;
        public static final int mwl_ceate_edit_status_spinner_margin_top=0x7f080004;
        public static final int mwl_details_status_spinner_margin_top=0x7f080005;
        public static final int mwl_dialog_button_text=0x7f080006;
        public static final int mwl_dialog_default_margin=0x7f080007;
        public static final int mwl_dialog_title_height=0x7f080008;
        public static final int mwl_dialog_title_text=0x7f080009;
        public static final int mwl_drop_down_item_height=0x7f08000a;
        public static final int mwl_header_height=0x7f08000b;
        public static final int mwl_header_padding_side=0x7f08000c;
        public static final int mwl_item_height=0x7f08000d;
        public static final int mwl_list_item_checkbox_margin_side=0x7f08000e;
        public static final int mwl_list_item_checkbox_margin_top=0x7f08000f;
        public static final int mwl_list_item_checkbox_padding_top=0x7f080010;
        public static final int mwl_list_item_description_text=0x7f080011;
        public static final int mwl_list_item_footer_item_drawable_padding=0x7f080012;
        public static final int mwl_list_item_footer_item_margin_side=0x7f080013;
        public static final int mwl_list_item_footer_item_margin_top=0x7f080014;
        public static final int mwl_list_item_footer_text=0x7f080015;
        public static final int mwl_list_item_header_text=0x7f080016;
        public static final int mwl_list_item_label_padding_top=0x7f080017;
        public static final int mwl_list_item_padding_sides=0x7f080018;
        public static final int mwl_list_item_padding_top_bottom=0x7f080019;
        public static final int mwl_list_item_status_margin_top=0x7f08001a;
        public static final int mwl_list_item_status_text=0x7f08001b;
        public static final int mwl_quantityPicker_height=0x7f08001c;
        /**  Height of the extended red title header
         */
        public static final int mwl_red_header_height=0x7f080000;
        public static final int mwl_section_margin=0x7f08001d;
        public static final int mwl_spinner_height=0x7f08001e;
        /**  Common texts known sizes
         */
        public static final int mwl_status_text=0x7f08001f;
        public static final int mwl_textSize_normal=0x7f080020;
        public static final int mwl_titleRow_description_drawable_padding=0x7f080021;
        public static final int mwl_titleRow_margin_sides=0x7f080022;
        public static final int mwl_titleRow_padding=0x7f080023;
        public static final int mwl_titleRow_spinner_margin=0x7f080024;
        /**  Common sizes
         */
        public static final int velrivio_actionbar_height=0x7f080025;
    }
    public static final class drawable {
        public static final int mwl_ab_bottom_solid_mwlactionbar=0x7f020010;
        public static final int mwl_ab_solid_mwlactionbar=0x7f020011;
        public static final int mwl_ab_stacked_solid_mwlactionbar=0x7f020012;
        public static final int mwl_ab_transparent_mwlactionbar=0x7f020013;
        public static final int mwl_bkg_carbon=0x7f020014;
        public static final int mwl_bkg_dialog=0x7f020015;
        public static final int mwl_bkg_gradient=0x7f020016;
        public static final int mwl_bkg_pattern=0x7f020017;
        public static final int mwl_bkg_pattern_tiled=0x7f020018;
        public static final int mwl_btn_check=0x7f020019;
        public static final int mwl_btn_check_off=0x7f02001a;
        public static final int mwl_btn_check_off_disabled=0x7f02001b;
        public static final int mwl_btn_check_off_disabled_focused=0x7f02001c;
        public static final int mwl_btn_check_off_focused=0x7f02001d;
        public static final int mwl_btn_check_off_pressed=0x7f02001e;
        public static final int mwl_btn_check_on=0x7f02001f;
        public static final int mwl_btn_check_on_disabled=0x7f020020;
        public static final int mwl_btn_check_on_disabled_focused=0x7f020021;
        public static final int mwl_btn_check_on_focused=0x7f020022;
        public static final int mwl_btn_check_on_pressed=0x7f020023;
        public static final int mwl_btn_default=0x7f020024;
        /**  default button states
         */
        public static final int mwl_btn_default_disabled=0x7f020025;
        public static final int mwl_btn_default_disabled_focused=0x7f020026;
        public static final int mwl_btn_default_focused=0x7f020027;
        public static final int mwl_btn_default_normal=0x7f020028;
        public static final int mwl_btn_default_pressed=0x7f020029;
        /**  MWL divider shapes
         */
        public static final int mwl_divider=0x7f02002a;
        public static final int mwl_divider_bottom=0x7f02002b;
        public static final int mwl_divider_red_bottom=0x7f02002c;
        public static final int mwl_divider_sides=0x7f02002d;
        public static final int mwl_divider_top=0x7f02002e;
        public static final int mwl_edittext=0x7f02002f;
        /**  default EditText states
         */
        public static final int mwl_edittext_activated=0x7f020030;
        public static final int mwl_edittext_default=0x7f020031;
        public static final int mwl_edittext_disabled=0x7f020032;
        public static final int mwl_edittext_disabled_focused=0x7f020033;
        public static final int mwl_edittext_focused=0x7f020034;
        public static final int mwl_ic_ab_assign_to_me=0x7f020035;
        public static final int mwl_ic_ab_copy=0x7f020036;
        public static final int mwl_ic_ab_create_and_begin=0x7f020037;
        public static final int mwl_ic_ab_delete=0x7f020038;
        public static final int mwl_ic_ab_edit=0x7f020039;
        public static final int mwl_ic_ab_info=0x7f02003a;
        public static final int mwl_ic_ab_map=0x7f02003b;
        public static final int mwl_ic_ab_new=0x7f02003c;
        public static final int mwl_ic_ab_position=0x7f02003d;
        public static final int mwl_ic_ab_save=0x7f02003e;
        public static final int mwl_ic_action_search=0x7f02003f;
        public static final int mwl_ic_arrow=0x7f020040;
        public static final int mwl_ic_calendar=0x7f020041;
        public static final int mwl_ic_calendar_trimmed=0x7f020042;
        public static final int mwl_ic_clock=0x7f020043;
        public static final int mwl_ic_clock_trimmed=0x7f020044;
        public static final int mwl_ic_filter=0x7f020045;
        public static final int mwl_ic_id=0x7f020046;
        public static final int mwl_ic_info=0x7f020047;
        public static final int mwl_ic_launcher=0x7f020048;
        public static final int mwl_ic_main_menu_logout=0x7f020049;
        public static final int mwl_ic_main_menu_logout_pressed=0x7f02004a;
        public static final int mwl_ic_main_menu_logout_selector=0x7f02004b;
        public static final int mwl_ic_main_menu_map=0x7f02004c;
        public static final int mwl_ic_main_menu_map_pressed=0x7f02004d;
        public static final int mwl_ic_main_menu_map_selector=0x7f02004e;
        public static final int mwl_ic_main_menu_order=0x7f02004f;
        public static final int mwl_ic_main_menu_order_pressed=0x7f020050;
        public static final int mwl_ic_main_menu_order_selector=0x7f020051;
        public static final int mwl_ic_main_menu_task=0x7f020052;
        public static final int mwl_ic_main_menu_task_pressed=0x7f020053;
        public static final int mwl_ic_main_menu_task_selector=0x7f020054;
        public static final int mwl_ic_main_menu_time_material=0x7f020055;
        public static final int mwl_ic_main_menu_time_material_pressed=0x7f020056;
        public static final int mwl_ic_main_menu_time_material_selector=0x7f020057;
        public static final int mwl_ic_map=0x7f020059;
        public static final int mwl_ic_minus=0x7f02005a;
        public static final int mwl_ic_person=0x7f02005b;
        public static final int mwl_ic_plus=0x7f02005c;
        public static final int mwl_ic_prio_trimmed=0x7f02005d;
        public static final int mwl_ic_quantity=0x7f02005e;
        public static final int mwl_ic_quantity_trimmed=0x7f02005f;
        public static final int mwl_ic_search=0x7f020060;
        public static final int mwl_ic_settings=0x7f020061;
        public static final int mwl_ic_tab_material_default=0x7f020062;
        public static final int mwl_ic_tab_material_selected=0x7f020063;
        public static final int mwl_ic_tab_material_selector=0x7f020064;
        public static final int mwl_ic_tab_order_info_default=0x7f020065;
        public static final int mwl_ic_tab_order_info_selected=0x7f020066;
        public static final int mwl_ic_tab_order_info_selector=0x7f020067;
        public static final int mwl_ic_tab_tasks_default=0x7f020068;
        public static final int mwl_ic_tab_tasks_selected=0x7f020069;
        public static final int mwl_ic_tab_tasks_selector=0x7f02006a;
        public static final int mwl_ic_tab_time_default=0x7f02006b;
        public static final int mwl_ic_tab_time_selected=0x7f02006c;
        public static final int mwl_ic_tab_time_selector=0x7f02006d;
        public static final int mwl_item_pressed=0x7f02006e;
        public static final int mwl_item_selector=0x7f02006f;
        public static final int mwl_item_selector_background_transition=0x7f020070;
        public static final int mwl_list_activated=0x7f020071;
        public static final int mwl_list_focused=0x7f020072;
        public static final int mwl_list_focused_mwlactionbar=0x7f020073;
        public static final int mwl_list_longpressed=0x7f020074;
        public static final int mwl_list_pressed=0x7f020075;
        public static final int mwl_list_selector=0x7f020076;
        public static final int mwl_list_selector_background_transition=0x7f020077;
        public static final int mwl_list_selector_disabled=0x7f020078;
        public static final int mwl_list_selector_disabled_holo_light=0x7f020079;
        public static final int mwl_logo_stacked=0x7f02007a;
        public static final int mwl_map_marker=0x7f02007b;
        public static final int mwl_map_marker_color_shape=0x7f02007c;
        public static final int mwl_menu_dropdown_panel_mwlactionbar=0x7f02007d;
        public static final int mwl_menu_hardkey_panel_mwlactionbar=0x7f02007e;
        public static final int mwl_pmc_logo=0x7f02007f;
        public static final int mwl_pressed_background_mwlactionbar=0x7f020080;
        public static final int mwl_progress_bg_mwlactionbar=0x7f020081;
        public static final int mwl_progress_horizontal_mwlactionbar=0x7f020082;
        public static final int mwl_progress_primary_mwlactionbar=0x7f020083;
        public static final int mwl_progress_secondary_mwlactionbar=0x7f020084;
        public static final int mwl_selectable_background_dropdown_list=0x7f020085;
        public static final int mwl_selectable_background_mwlactionbar=0x7f020086;
        public static final int mwl_selectable_item_focused=0x7f020087;
        public static final int mwl_selectable_item_pressed=0x7f020088;
        public static final int mwl_spinner_ab_default_mwlactionbar=0x7f020089;
        public static final int mwl_spinner_ab_disabled_mwlactionbar=0x7f02008a;
        public static final int mwl_spinner_ab_focused_mwlactionbar=0x7f02008b;
        public static final int mwl_spinner_ab_pressed_mwlactionbar=0x7f02008c;
        /**  Spinner definitions
         */
        public static final int mwl_spinner_background=0x7f02008d;
        public static final int mwl_spinner_background_ab_mwlactionbar=0x7f02008e;
        public static final int mwl_spinner_default=0x7f02008f;
        public static final int mwl_spinner_disabled=0x7f020090;
        public static final int mwl_spinner_focused=0x7f020091;
        public static final int mwl_spinner_item=0x7f020092;
        public static final int mwl_spinner_item_background=0x7f020093;
        public static final int mwl_spinner_item_pressed=0x7f020094;
        public static final int mwl_spinner_pressed=0x7f020095;
        public static final int mwl_tab_indicator_ab_mwlactionbar=0x7f020096;
        public static final int mwl_tab_selected_focused_mwlactionbar=0x7f020097;
        public static final int mwl_tab_selected_mwlactionbar=0x7f020098;
        public static final int mwl_tab_selected_pressed_mwlactionbar=0x7f020099;
        public static final int mwl_tab_unselected_focused_mwlactionbar=0x7f02009a;
        public static final int mwl_tab_unselected_pressed_mwlactionbar=0x7f02009b;
        /**  Application icons
         */
        public static final int velrivio_ic_actionbar_logo=0x7f0200a2;
        public static final int velrivio_ic_launcher=0x7f0200a3;
        /**  Notification icons
         */
        public static final int velrivio_ic_stat_notify_logged_in_com=0x7f0200a4;
        public static final int velrivio_ic_stat_notify_logged_in_no_com=0x7f0200a5;
    }
    public static final class id {
        public static final int actionbar=0x7f0a0075;
        public static final int amount_container=0x7f0a004d;
        public static final int btn_minus=0x7f0a004c;
        public static final int btn_plus=0x7f0a0050;
        public static final int dialog_buttonBar=0x7f0a0046;
        public static final int dialog_button_negative=0x7f0a0047;
        public static final int dialog_button_neutral=0x7f0a0048;
        public static final int dialog_button_positive=0x7f0a0049;
        public static final int dialog_content=0x7f0a0045;
        public static final int dialog_title=0x7f0a0044;
        public static final int mwl_dialog_edittext_input=0x7f0a0043;
        public static final int mwl_dialog_edittext_message=0x7f0a0042;
        public static final int mwl_map_marker_body=0x7f0a004b;
        public static final int mwl_map_marker_text=0x7f0a004a;
        public static final int velrivio_actionbar_home=0x7f0a0076;
        public static final int velrivio_actionbar_title=0x7f0a0077;
        public static final int velrivio_main_menu_dashboard=0x7f0a0000;
        public static final int velrivio_main_menu_txt_page_indicator=0x7f0a0079;
        public static final int velrivio_main_menu_viewpager=0x7f0a0078;
        public static final int velrivio_notification_communication_status=0x7f0a0001;
        public static final int velrivio_notification_remote_update=0x7f0a0002;
        public static final int status_dropdown_title=0x7f0a0051;
        public static final int status_title=0x7f0a0052;
        public static final int tv_quantity=0x7f0a004e;
        public static final int tv_unit=0x7f0a004f;
    }
    public static final class integer {
        public static final int velrivio_main_menu_default_items_per_page=0x7f0b0000;
    }
    public static final class layout {
        public static final int mwl_dialog_edittext_content=0x7f04000f;
        public static final int mwl_dialog_fragment=0x7f040010;
        public static final int mwl_dialog_title=0x7f040011;
        public static final int mwl_map_marker=0x7f040012;
        public static final int mwl_quantity_picker=0x7f040013;
        public static final int mwl_spinner_dropdown_item_right_aligned=0x7f040014;
        public static final int mwl_spinner_item_right_aligned=0x7f040015;
        public static final int mwl_spinner_status_dropdown_view=0x7f040016;
        public static final int mwl_spinner_status_view=0x7f040017;
        public static final int velrivio_actionbar=0x7f040023;
        public static final int velrivio_main_menu=0x7f040024;
    }
    public static final class string {
        public static final int add_quantity=0x7f0500a1;
        public static final int app_name=0x7f050094;
        public static final int cancel=0x7f0500a3;
        /**  MWL strings
         */
        public static final int mobile_workforce_library=0x7f0500a7;
        public static final int mwl_time_dialog_set=0x7f0500a8;
        public static final int ok=0x7f0500b1;
        public static final int velrivio_communication_connected=0x7f050095;
        public static final int velrivio_communication_connecting=0x7f050096;
        public static final int velrivio_communication_connection_error=0x7f050097;
        public static final int velrivio_communication_connection_failed=0x7f050098;
        public static final int velrivio_communication_disconnected=0x7f050099;
        public static final int velrivio_communication_forbidden_by_server=0x7f05009a;
        public static final int velrivio_communication_invalid_server_address=0x7f05009b;
        public static final int velrivio_communication_logged_in=0x7f05009c;
        public static final int velrivio_offline_login_user_blocked=0x7f05009d;
        public static final int velrivio_remote_update_notification_title=0x7f05009e;
        public static final int velrivio_remote_update_update_to_install=0x7f05009f;
        public static final int velrivio_remote_update_updates_to_install=0x7f0500a0;
        public static final int remove_quantity=0x7f0500d9;
    }
    public static final class style {
        /**  VelriVio styles 
         */
        public static final int ActionBar=0x7f090003;
        public static final int ActionBar_Logo=0x7f090004;
        public static final int ActionBar_Title=0x7f090005;
        public static final int MWL=0x7f09000c;
        public static final int MWL_ActionBar=0x7f09000d;
        public static final int MWL_ActionBar_DropDown=0x7f09000e;
        public static final int MWL_ActionBar_DropDown_DropDownNav=0x7f09000f;
        public static final int MWL_ActionBar_DropDownListView=0x7f090010;
        public static final int MWL_ActionBar_ListPoupupWindow=0x7f090011;
        public static final int MWL_ActionBar_ProgressBar=0x7f090012;
        public static final int MWL_ActionBar_Tab=0x7f090013;
        public static final int MWL_ActionBar_TabText=0x7f090014;
        public static final int MWL_ActionBar_Title=0x7f090015;
        public static final int MWL_Background=0x7f090016;
        public static final int MWL_Carbon=0x7f090017;
        public static final int MWL_Dark=0x7f090018;
        public static final int MWL_Dark_TextApperance=0x7f090019;
        public static final int MWL_Dark_TextApperance_Primary=0x7f09001a;
        public static final int MWL_Dialog=0x7f09001b;
        public static final int MWL_Dialog_Button=0x7f09001c;
        public static final int MWL_Dialog_Title=0x7f09001d;
        /**  MWL list header styles
         */
        public static final int MWL_Header=0x7f09001e;
        public static final int MWL_Header_Big=0x7f09001f;
        public static final int MWL_Header_Red=0x7f090020;
        public static final int MWL_Header_RedWrapper=0x7f090021;
        public static final int MWL_Header_Small=0x7f090022;
        public static final int MWL_SelectableItem=0x7f090023;
        public static final int MWL_SelectableItem_ImageView=0x7f090024;
        public static final int MWL_TextApperance=0x7f090025;
        public static final int MWL_TextApperance_List=0x7f090026;
        public static final int MWL_TextApperance_List_Text=0x7f090027;
        public static final int MWL_TextApperance_List_Text_Description=0x7f090028;
        public static final int MWL_TextApperance_List_Text_Footer=0x7f090029;
        public static final int MWL_TextApperance_List_Text_Header=0x7f09002a;
        public static final int MWL_TextApperance_List_Text_Status=0x7f09002b;
        public static final int MWL_TextApperance_Primary=0x7f09002c;
        public static final int MWL_TextApperance_Secondary=0x7f09002d;
        public static final int MWL_Theme=0x7f09002e;
        public static final int MWL_TitleRow=0x7f09002f;
        public static final int MWL_TitleRowDescription=0x7f090036;
        public static final int MWL_TitleRowDescriptionSpinner=0x7f09003a;
        public static final int MWL_TitleRowDescriptionTime=0x7f09003b;
        public static final int MWL_TitleRowDescriptionWrapper=0x7f09003c;
        public static final int MWL_TitleRowDescription_EditText=0x7f090037;
        public static final int MWL_TitleRowDescription_Left=0x7f090038;
        public static final int MWL_TitleRowDescription_Suffix=0x7f090039;
        public static final int MWL_TitleRowTitle=0x7f09003d;
        public static final int MWL_TitleRow_Horizontal=0x7f090030;
        public static final int MWL_TitleRow_Horizontal_DividerBottom=0x7f090031;
        public static final int MWL_TitleRow_Horizontal_DividerTop=0x7f090032;
        public static final int MWL_TitleRow_Vertical=0x7f090033;
        public static final int MWL_TitleRow_Vertical_DividerBottom=0x7f090034;
        public static final int MWL_TitleRow_Vertical_DividerTop=0x7f090035;
        /**  MWL widget styles
         */
        public static final int MWL_Widget=0x7f09003e;
        public static final int MWL_Widget_Button=0x7f09003f;
        public static final int MWL_Widget_CheckBox=0x7f090040;
        public static final int MWL_Widget_DropDowItem=0x7f090041;
        public static final int MWL_Widget_DropDowItem_RightAligned=0x7f090042;
        public static final int MWL_Widget_DropDown=0x7f090043;
        public static final int MWL_Widget_EditText=0x7f090044;
        public static final int MWL_Widget_SelectableItemText=0x7f090045;
        public static final int MWL_Widget_Spinner=0x7f090046;
        public static final int MWL_Widget_SpinnerItem=0x7f090047;
        public static final int MWL_Widget_SpinnerItem_LeftAligned=0x7f090048;
        public static final int MWL_Widget_SpinnerItem_RightAligned=0x7f090049;
        public static final int MWL_Widget_Status=0x7f09004a;
        public static final int MWL_Widget_Status_Spinner=0x7f09004b;
        public static final int MWL_Widget_Status_SpinnerItem=0x7f09004c;
        public static final int MWL_Widget_Status_SpinnerItem_Small=0x7f09004d;
        /**  Main menu related styles
         */
        public static final int VelriVioTheme=0x7f090001;
        public static final int VelriVioTheme_MainMenu=0x7f09004e;
        public static final int VelriVioTheme_MainMenu_Page=0x7f090002;
        public static final int VelriVioTheme_MainMenu_Page_Item=0x7f09004f;
        public static final int WindowTitleBackground=0x7f090053;
    }
    public static final class styleable {
        public static final int[] VelriVioTheme={
        0x7f010000, 0x7f010001
        };
        /**  Index of velrivioMainMenuItemStyle in VelriVioTheme
         */
        public static final int VelriVioTheme_velrivioMainMenuItemStyle = 1;
        /**  Index of velrivioMainMenuPageStyle in VelriVioTheme
         */
        public static final int VelriVioTheme_velrivioMainMenuPageStyle = 0;
    }
}
