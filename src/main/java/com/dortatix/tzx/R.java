package com.dortatix.tzx;

public final class R {
	public static final class attr {
	}

	public static final class color {
		public static final int app_background = 0x7f050002;
		public static final int background = 0x7f050001;
		public static final int background_transparent = 0x7f05000e;
		public static final int black = 0x7f05000a;
		public static final int color_white = 0x7f050000;
		public static final int gold = 0x7f050003;
		public static final int grey = 0x7f05000c;
		public static final int orange = 0x7f050008;
		public static final int orangelabs = 0x7f050009;
		public static final int red = 0x7f050004;
		public static final int tab_text_selected = 0x7f050005;
		public static final int tab_text_unselected = 0x7f050006;
		public static final int turquoise = 0x7f05000d;
		public static final int white = 0x7f050007;
		public static final int yellow = 0x7f05000b;
	}

	public static final class dimen {
		public static final int searchTitleEditHeight = 0x7f070001;
		public static final int searchTitleEditWidth = 0x7f070000;
	}

	public static final class drawable {
		public static final int __tzxlogo = 0x7f020000;
		public static final int directory_icon = 0x7f020001;
		public static final int directory_up = 0x7f020002;
		public static final int download = 0x7f020003;
		public static final int excl = 0x7f020004;
		public static final int file_icon = 0x7f020005;
		public static final int gradient_lv = 0x7f020006;
		public static final int gradient_lv_hover = 0x7f020007;
		public static final int green_flag = 0x7f020008;
		public static final int ic_menu_info_details = 0x7f020009;
		public static final int ic_save = 0x7f02000a;
		public static final int ic_search = 0x7f02000b;
		public static final int icon = 0x7f02000c;
		public static final int image_bg = 0x7f02000d;
		public static final int lv_selector = 0x7f02000e;
		public static final int ques = 0x7f02000f;
		public static final int tick_nok = 0x7f020010;
		public static final int tick_ok = 0x7f020011;
		public static final int tzxlogo = 0x7f020012;
	}

	public static final class id {
		public static final int aboutscreen_text_version = 0x7f0a0001;
		public static final int aboutscreen_tzx_logo = 0x7f0a0000;
		public static final int alertview_textview = 0x7f0a0003;
		public static final int check_alertview = 0x7f0a0002;
		public static final int menu_param = 0x7f0a001d;
		public static final int quitter = 0x7f0a001e;
		public static final int searchEngineLinear = 0x7f0a0004;
		public static final int searchTitleEdit = 0x7f0a000d;
		public static final int splashscreen_text_lib_version = 0x7f0a0010;
		public static final int splashscreen_text_dortatix = 0x7f0a0011;
		public static final int splashscreen_text_version = 0x7f0a000f;
		public static final int splashscreen_tzx_logo = 0x7f0a000e;
		public static final int title_data_origin = 0x7f0a0019;
		public static final int title_data_protection = 0x7f0a001b;
		public static final int title_data_type = 0x7f0a0018;
		public static final int title_data_year = 0x7f0a001a;
		public static final int title_download = 0x7f0a001c;
		public static final int title_found_author = 0x7f0a000a;
		public static final int title_found_availability = 0x7f0a000b;
		public static final int title_found_machinetype = 0x7f0a000c;
		public static final int title_found_name = 0x7f0a0006;
		public static final int title_found_publisher = 0x7f0a0008;
		public static final int title_found_snapshot = 0x7f0a0005;
		public static final int title_found_type = 0x7f0a0009;
		public static final int title_found_year = 0x7f0a0007;
		public static final int title_name = 0x7f0a0013;
		public static final int title_publisher = 0x7f0a0016;
		public static final int title_ratingBar = 0x7f0a0015;
		public static final int title_snapshot = 0x7f0a0012;
		public static final int title_type = 0x7f0a0017;
		public static final int title_year = 0x7f0a0014;
	}

	public static final class layout {
		public static final int about_screen = 0x7f030000;
		public static final int alertview = 0x7f030001;
		public static final int found = 0x7f030002;
		public static final int search = 0x7f030003;
		public static final int splash_screen = 0x7f030004;
		public static final int title_listview = 0x7f030005;
		public static final int titledata_listview = 0x7f030006;
		public static final int tzx_tabhost = 0x7f030007;
	}

	public static final class menu {
		public static final int menuapp = 0x7f090000;
	}

	public static final class string {
		public static final int File_Select_Title = 0x7f08001a;
		public static final int MediaPlayer_Dialog_Delete_File_After_Convert = 0x7f080017;
		public static final int MediaPlayer_Dialog_Launch_Msg = 0x7f080019;
		public static final int MediaPlayer_Dialog_Launch_Title = 0x7f080018;
		public static final int Preference_General_Delete_File_Key = 0x7f080005;
		public static final int Preference_General_Infoseek_Api_Key = 0x7f080006;
		public static final int Preference_Request_Timeout_Key = 0x7f080004;
		public static final int Process_Dialog_Back_Msg = 0x7f080015;
		public static final int Process_Dialog_Back_Network_Msg = 0x7f080016;
		public static final int Process_Dialog_Back_Title = 0x7f080014;
		public static final int Process_Dialog_Btn_No = 0x7f080013;
		public static final int Process_Dialog_Btn_OK = 0x7f080011;
		public static final int Process_Dialog_Btn_Yes = 0x7f080012;
		public static final int Progress_Convert_Msg = 0x7f080010;
		public static final int Progress_Found_Msg = 0x7f08000e;
		public static final int Progress_Load_Msg = 0x7f08000f;
		public static final int Progress_Search_Msg = 0x7f08000d;
		public static final int Title_Data_Author = 0x7f08000a;
		public static final int Title_Data_Avail = 0x7f08000b;
		public static final int Title_Data_Hard = 0x7f08000c;
		public static final int Title_Data_Publisher = 0x7f080008;
		public static final int Title_Data_Type = 0x7f080009;
		public static final int Title_Data_Year = 0x7f080007;
		public static final int aboutPlay = 0x7f08001b;
		public static final int app_name = 0x7f080000;
		public static final int contact = 0x7f08001d;
		public static final int searchEditHint = 0x7f080001;
		public static final int site = 0x7f08001c;
		public static final int splashScreen_text_dortatix = 0x7f080003;
		public static final int splashscreen_tzx_logo_desc = 0x7f080002;
	}

	public static final class style {
		public static final int font_black = 0x7f060000;
		public static final int font_white = 0x7f060001;
	}

	public static final class xml {
		public static final int preferences = 0x7f040000;
	}
}
