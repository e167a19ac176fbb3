package se.velrivio.ui;

/**
 * VelriVio UI standard group of resources.
 *
 */
public final class R {

	public static final class layout {
		public static final int velrivio_actionbar = 2130968611;
		public static final int velrivio_main_menu = 2130968612;
	}
	
	public static final class integer {		
		public static final int velrivio_main_menu_default_items_per_page = 2131427328;
	}
	
	public static final class attr {
		public static final int velrivioMainMenuPageStyle = 2130771968;
		public static final int velrivioMainMenuItemStyle = 2130771969;
	}

	public static final class style {
		public static final int WindowTitleBackground = 2131296339;
 		public static final int VelriVioTheme = 2131296257;
		public static final int ActionBar = 2131296259;
		public static final int ActionBar_Logo = 2131296260;
		public static final int ActionBar_Title = 2131296261;
		public static final int VelriVioTheme_MainMenu_Page = 2131296258;
		public static final int VelriVioTheme_MainMenu_Page_Item = 2131296335;
		public static final int VelriVioTheme_MainMenu = 2131296334;
	}
	
	public static final class string {
		public static final int velrivio_communication_disconnected = 2131034265;
		public static final int velrivio_communication_logged_in = 2131034268;
		public static final int velrivio_communication_invalid_server_address = 2131034267;
		public static final int velrivio_communication_connecting = 2131034262;
		public static final int velrivio_communication_forbidden_by_server = 2131034266;
		public static final int velrivio_communication_connected = 2131034261;
		public static final int velrivio_communication_connection_error = 2131034263;
		public static final int velrivio_communication_connection_failed = 2131034264;
		public static final int velrivio_offline_login_user_blocked = 2131034269;
		public static final int velrivio_remote_update_update_to_install = 2131034271;
		public static final int velrivio_remote_update_updates_to_install = 2131034272;
		public static final int app_name = 2131034260;
		public static final int velrivio_remote_update_notification_title = 2131034270;
	}
	
	public static final class drawable {
		public static final int velrivio_ic_stat_notify_logged_in_no_com = 2130837669;
		public static final int velrivio_ic_launcher = 2130837667;
		public static final int velrivio_ic_stat_notify_logged_in_com = 2130837668;
		public static final int velrivio_ic_actionbar_logo = 2130837666;
	}
	
	public static final class dimen {
		public static final int velrivio_actionbar_height = 2131230757;
	}
	
	public static final class color {
		public static final int velrivio_default_backcolor = 2131099696;
	}
	
	public static final class id {
		public static final int velrivio_actionbar_title = 2131361911;
		public static final int velrivio_notification_communication_status = 2131361793;
		public static final int velrivio_main_menu_dashboard = 2131361792;
		public static final int velrivio_notification_remote_update = 2131361794;
		public static final int velrivio_main_menu_viewpager = 2131361912;
		public static final int velrivio_actionbar_home = 2131361910;
		public static final int velrivio_main_menu_txt_page_indicator = 2131361913;
		public static final int actionbar = 2131361909;
	}
	
	public static final class styleable {
		public static final int[] VelriVioTheme = { 0x7f010000, 0x7f010001, };
		public static final int VelriVioTheme_velrivioMainMenuPageStyle = 0;
		public static final int VelriVioTheme_velrivioMainMenuItemStyle = 1;
	}
}
