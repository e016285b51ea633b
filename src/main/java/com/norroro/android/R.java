package com.norroro.android;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int background_gradient_end=0x7f05001f;

    public static int background_gradient_start=0x7f050020;

    public static int black=0x7f050023;

    public static int blue=0x7f050024;

    public static int clear=0x7f05002f;

    public static int colorAccent=0x7f050030;

    public static int colorButtonDefault=0x7f050031;

    public static int colorPrimary=0x7f050032;

    public static int colorPrimaryDark=0x7f050033;

    public static int default_background=0x7f05003f;

    public static int green=0x7f050048;

    public static int ic_launcher_background=0x7f05004b;

    public static int red=0x7f050097;

    public static int selected_background=0x7f05009e;

    public static int white=0x7f0500a7;
  }

  public static final class drawable {
    private drawable() {}

    public static int banner_norroro=0x7f07004f;

    public static int button_selector=0x7f070058;

    public static int default_background=0x7f07006c;

    public static int flag_au=0x7f07006d;

    public static int flag_ca=0x7f07006e;

    public static int flag_cn=0x7f07006f;

    public static int flag_de=0x7f070070;

    public static int flag_eu=0x7f070071;

    public static int flag_fr=0x7f070072;

    public static int flag_gb=0x7f070073;

    public static int flag_hk=0x7f070074;

    public static int flag_il=0x7f070075;

    public static int flag_it=0x7f070076;

    public static int flag_jp=0x7f070077;

    public static int flag_kr=0x7f070078;

    public static int flag_mo=0x7f070079;

    public static int flag_nz=0x7f07007a;

    public static int flag_ru=0x7f07007b;

    public static int flag_se=0x7f07007c;

    public static int flag_sg=0x7f07007d;

    public static int flag_th=0x7f07007e;

    public static int flag_tw=0x7f07007f;

    public static int flag_us=0x7f070080;

    public static int flag_vg=0x7f070081;

    public static int flag_vn=0x7f070082;

    public static int flag_ww=0x7f070083;

    public static int ic_baseline_arrow_back_ios_24=0x7f070086;

    public static int ic_baseline_arrow_forward_ios_24=0x7f070087;

    public static int ic_baseline_check_24=0x7f070088;

    public static int ic_baseline_close_24=0x7f070089;

    public static int ic_baseline_exit_to_app_24=0x7f07008a;

    public static int ic_baseline_person_24=0x7f07008b;

    public static int ic_launcher_foreground=0x7f070092;

    public static int image_global=0x7f070093;

    public static int image_hokkaido=0x7f070094;

    public static int image_hongkong=0x7f070095;

    public static int image_japan=0x7f070096;

    public static int image_osaka=0x7f070097;

    public static int image_singapore=0x7f070098;

    public static int image_tokyo=0x7f070099;

    public static int image_usa=0x7f07009a;

    public static int list_item=0x7f0700cd;

    public static int logo_norroro=0x7f0700ce;

    public static int selector=0x7f0700dc;

    public static int text_link=0x7f0700de;
  }

  public static final class id {
    private id() {}

    public static int article_list_activity=0x7f09004a;

    public static int btn_about=0x7f090061;

    public static int btn_apk_download=0x7f090062;

    public static int btn_close_app=0x7f090063;

    public static int btn_connect=0x7f090064;

    public static int btn_dismiss_article=0x7f090065;

    public static int btn_login=0x7f090066;

    public static int btn_logout=0x7f090067;

    public static int btn_server=0x7f090068;

    public static int btn_servers=0x7f090069;

    public static int button_agree=0x7f09006c;

    public static int button_disagree=0x7f09006d;

    public static int button_dismiss=0x7f09006e;

    public static int connection_Info=0x7f090077;

    public static int download_progress_bar=0x7f090099;

    public static int download_progress_percent=0x7f09009a;

    public static int frame_container=0x7f0900a9;

    public static int input_password=0x7f0900d4;

    public static int input_username=0x7f0900d5;

    public static int item_server_checked=0x7f0900d8;

    public static int item_server_desc=0x7f0900d9;

    public static int item_server_name=0x7f0900da;

    public static int listview1=0x7f090103;

    public static int login_activity=0x7f090104;

    public static int new_version_description=0x7f09011b;

    public static int progress_bar=0x7f09012f;

    public static int server_flag=0x7f09014f;

    public static int server_image=0x7f090150;

    public static int server_name=0x7f090151;

    public static int server_status=0x7f090152;

    public static int sidebar=0x7f090157;

    public static int textView=0x7f090177;

    public static int text_content=0x7f090178;

    public static int tv_about_expiration=0x7f090186;

    public static int tv_about_plan=0x7f090187;

    public static int tv_about_username=0x7f090188;

    public static int tv_agreement=0x7f090189;

    public static int tv_app_info=0x7f09018a;

    public static int tv_connection_elapsed_time=0x7f09018b;

    public static int tv_connection_traffic=0x7f09018c;

    public static int tv_hot_article_label=0x7f09018d;

    public static int tv_hot_article_title=0x7f09018e;
  }

  public static final class layout {
    private layout() {}

    public static int activity_agreement=0x7f0c001c;

    public static int activity_login=0x7f0c001d;

    public static int activity_main=0x7f0c001e;

    public static int activity_not_support=0x7f0c001f;

    public static int activity_server=0x7f0c0020;

    public static int dialog_article=0x7f0c0022;

    public static int dialog_download=0x7f0c0023;

    public static int dialog_new_version=0x7f0c0024;

    public static int fragment_about=0x7f0c0025;

    public static int fragment_list=0x7f0c0026;

    public static int server_item=0x7f0c0077;

    public static int sidebar=0x7f0c0078;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0d0000;

    public static int logo_transparent=0x7f0d0001;
  }

  public static final class raw {
    private raw() {}

    public static int cacert=0x7f0e0000;

    public static int geo=0x7f0e0001;

    public static int site=0x7f0e0006;
  }

  public static final class string {
    private string() {}

    public static int action_agree=0x7f0f001b;

    public static int action_cancel=0x7f0f001c;

    public static int action_change_server=0x7f0f001d;

    public static int action_close_app=0x7f0f001e;

    public static int action_connect=0x7f0f001f;

    public static int action_disagree=0x7f0f0020;

    public static int action_disconnect=0x7f0f0021;

    public static int action_dismiss=0x7f0f0022;

    public static int action_download_new_version=0x7f0f0023;

    public static int action_no=0x7f0f0024;

    public static int action_sign_in=0x7f0f0025;

    public static int action_sign_out=0x7f0f0026;

    public static int action_yes=0x7f0f0027;

    public static int agreement_text=0x7f0f0028;

    public static int app_desc=0x7f0f002a;

    public static int app_name=0x7f0f002b;

    public static int app_version_format=0x7f0f002c;

    public static int blank=0x7f0f002d;

    public static int connection_elapsed_time_format=0x7f0f0047;

    public static int connection_traffic_format=0x7f0f0048;

    public static int elapsed_time=0x7f0f0049;

    public static int error_api_account_has_been_suspended=0x7f0f004a;

    public static int error_api_account_has_been_terminated=0x7f0f004b;

    public static int error_api_account_has_expired=0x7f0f004c;

    public static int error_api_auth_failed=0x7f0f004d;

    public static int error_api_no_respond=0x7f0f004e;

    public static int error_api_reached_bandwidth_limit=0x7f0f004f;

    public static int error_api_reached_simultaneous_limit=0x7f0f0050;

    public static int error_api_return_failure=0x7f0f0051;

    public static int error_api_service_is_unavailable_right_now=0x7f0f0052;

    public static int error_api_this_server_is_unavailable=0x7f0f0053;

    public static int error_assessment_failed=0x7f0f0054;

    public static int error_device_not_supported=0x7f0f0055;

    public static int error_generic=0x7f0f0056;

    public static int error_invalid_password=0x7f0f0057;

    public static int error_lookup_failed=0x7f0f0058;

    public static int error_no_internet=0x7f0f0059;

    public static int error_peer_auth_failed=0x7f0f005a;

    public static int error_unknown=0x7f0f005b;

    public static int error_unreachable=0x7f0f005c;

    public static int error_vpn_auth_failed=0x7f0f005d;

    public static int error_vpn_not_supported_during_lockdown=0x7f0f005e;

    public static int expiration=0x7f0f005f;

    public static int hint_input_password=0x7f0f0060;

    public static int hint_input_username=0x7f0f0061;

    public static int label_expiration=0x7f0f0062;

    public static int label_plan=0x7f0f0063;

    public static int label_username=0x7f0f0064;

    public static int msg_can_not_change_server_when_vpn_is_on=0x7f0f008b;

    public static int msg_disconnect_before_sign_out=0x7f0f008c;

    public static int msg_requesting=0x7f0f008d;

    public static int new_version_promotional_text=0x7f0f008e;

    public static int password=0x7f0f0090;

    public static int plan=0x7f0f0091;

    public static int server=0x7f0f0093;

    public static int sign_out_confirm=0x7f0f0094;

    public static int state_connected=0x7f0f0095;

    public static int state_connecting=0x7f0f0096;

    public static int state_disconnecting=0x7f0f0097;

    public static int title_about_app=0x7f0f0099;

    public static int title_about_user=0x7f0f009a;

    public static int title_activity_login=0x7f0f009b;

    public static int title_connection=0x7f0f009c;

    public static int title_current_version_is_outdated=0x7f0f009d;

    public static int title_downloading=0x7f0f009e;

    public static int title_news=0x7f0f009f;

    public static int title_sever_list=0x7f0f00a0;

    public static int traffic=0x7f0f00a1;

    public static int username=0x7f0f00a2;

    public static int vpn_password=0x7f0f00a3;

    public static int vpn_status=0x7f0f00a4;

    public static int vpn_username=0x7f0f00a5;
  }

  public static final class style {
    private style() {}

    public static int AppTheme=0x7f110005;
  }
}
