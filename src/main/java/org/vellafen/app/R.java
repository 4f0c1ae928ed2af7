package org.vellafen.app;

/** Resource ids, one int per resource. */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_foreground = 0x7f040006;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f080000;
  }

  public static final class color {
    private color() {}
    public static int ic_launcher_background = 0x7f020004;
  }

  public static final class style {
    private style() {}
    public static int Theme_VellaFen = 0x7f0a0009;
  }

  public static final class string {
    private string() {}
    public static int about_buy = 0x7f090000;
    public static int about_buy_url = 0x7f090001;
    public static int about_copyright = 0x7f090002;
    public static int about_copyright_full = 0x7f090003;
    public static int about_email = 0x7f090004;
    public static int about_err_open = 0x7f090005;
    public static int about_license = 0x7f090006;
    public static int about_license_expired = 0x7f090007;
    public static int about_license_registered = 0x7f090008;
    public static int about_license_tampered = 0x7f090009;
    public static int about_license_trial = 0x7f09000a;
    public static int about_mailto = 0x7f09000b;
    public static int about_privacy = 0x7f09000c;
    public static int about_privacy_value = 0x7f09000d;
    public static int about_url = 0x7f09000e;
    public static int about_website = 0x7f09000f;
    public static int app_name = 0x7f090013;
    public static int backup_busy = 0x7f090014;
    public static int backup_desc = 0x7f090015;
    public static int backup_done = 0x7f090016;
    public static int backup_err_apply = 0x7f090017;
    public static int backup_err_corrupt = 0x7f090018;
    public static int backup_err_not_backup = 0x7f090019;
    public static int backup_err_read = 0x7f09001a;
    public static int backup_err_version = 0x7f09001b;
    public static int backup_err_write = 0x7f09001c;
    public static int backup_header = 0x7f09001d;
    public static int btn_about = 0x7f09001e;
    public static int btn_backup = 0x7f09001f;
    public static int btn_browse = 0x7f090020;
    public static int btn_cancel = 0x7f090021;
    public static int btn_close = 0x7f090022;
    public static int btn_del = 0x7f090023;
    public static int btn_edit = 0x7f090024;
    public static int btn_ok = 0x7f090025;
    public static int btn_restore = 0x7f090026;
    public static int btn_setting = 0x7f090027;
    public static int chk_save = 0x7f09002f;
    public static int cmd_err_body = 0x7f090032;
    public static int cmd_err_name = 0x7f090033;
    public static int cmd_lbl_body = 0x7f090034;
    public static int cmd_lbl_example = 0x7f090035;
    public static int cmd_lbl_name = 0x7f090036;
    public static int conn_auth_key = 0x7f090037;
    public static int conn_auth_password = 0x7f090038;
    public static int conn_err_host = 0x7f090039;
    public static int conn_err_keyfile_missing = 0x7f09003a;
    public static int conn_err_keyfile_required = 0x7f09003b;
    public static int conn_err_name = 0x7f09003c;
    public static int conn_err_port = 0x7f09003d;
    public static int conn_err_user = 0x7f09003e;
    public static int conn_lbl_auth = 0x7f09003f;
    public static int conn_lbl_host = 0x7f090040;
    public static int conn_lbl_keyfile = 0x7f090041;
    public static int conn_lbl_keypass = 0x7f090042;
    public static int conn_lbl_name = 0x7f090043;
    public static int conn_lbl_password = 0x7f090044;
    public static int conn_lbl_port = 0x7f090045;
    public static int conn_lbl_user = 0x7f090046;
    public static int license_btn_activate = 0x7f09004c;
    public static int license_btn_buy = 0x7f09004d;
    public static int license_btn_copy = 0x7f09004e;
    public static int license_btn_exit = 0x7f09004f;
    public static int license_copied = 0x7f090050;
    public static int license_err_empty = 0x7f090051;
    public static int license_err_invalid = 0x7f090052;
    public static int license_err_mismatch = 0x7f090053;
    public static int license_hint_code = 0x7f090054;
    public static int license_hint_machine = 0x7f090055;
    public static int license_lbl_code = 0x7f090056;
    public static int license_lbl_machine = 0x7f090057;
    public static int license_msg_expired = 0x7f090058;
    public static int license_msg_ok = 0x7f090059;
    public static int license_msg_tampered = 0x7f09005a;
    public static int license_ok_title = 0x7f09005b;
    public static int license_title = 0x7f09005c;
    public static int load_filter_empty = 0x7f09005d;
    public static int load_filter_hint = 0x7f09005e;
    public static int main_btn_clear = 0x7f0900a1;
    public static int main_btn_load = 0x7f0900a2;
    public static int main_btn_run = 0x7f0900a3;
    public static int main_btn_save_as = 0x7f0900a4;
    public static int main_btn_stop = 0x7f0900a5;
    public static int main_btn_switch_conn = 0x7f0900a6;
    public static int main_cmd_hint = 0x7f0900a7;
    public static int main_conn_name = 0x7f0900a8;
    public static int main_conn_none = 0x7f0900a9;
    public static int main_msg_empty = 0x7f0900aa;
    public static int main_msg_loaded = 0x7f0900ab;
    public static int main_msg_saved_as = 0x7f0900ac;
    public static int main_result_label = 0x7f0900ad;
    public static int main_status_auth_failed = 0x7f0900ae;
    public static int main_status_connect_failed = 0x7f0900af;
    public static int main_status_connecting = 0x7f0900b0;
    public static int main_status_done = 0x7f0900b1;
    public static int main_status_no_conn = 0x7f0900b2;
    public static int main_status_running = 0x7f0900b3;
    public static int main_status_stopped = 0x7f0900b4;
    public static int manage_cmd_empty = 0x7f0900b5;
    public static int manage_cmd_header = 0x7f0900b6;
    public static int manage_cmd_new = 0x7f0900b7;
    public static int manage_conn_empty = 0x7f0900b8;
    public static int manage_conn_header = 0x7f0900b9;
    public static int manage_conn_new = 0x7f0900ba;
    public static int manage_delete_confirm = 0x7f0900bb;
    public static int proto_title = 0x7f0900be;
    public static int restore_conflict_label = 0x7f0900c1;
    public static int restore_conflict_overwrite = 0x7f0900c2;
    public static int restore_conflict_skip = 0x7f0900c3;
    public static int restore_done = 0x7f0900c4;
    public static int restore_mode_label = 0x7f0900c5;
    public static int restore_mode_merge = 0x7f0900c6;
    public static int restore_mode_merge_note = 0x7f0900c7;
    public static int restore_mode_replace = 0x7f0900c8;
    public static int restore_mode_replace_note = 0x7f0900c9;
    public static int restore_summary = 0x7f0900ca;
    public static int restore_title = 0x7f0900cb;
    public static int screen_back = 0x7f0900cc;
    public static int screen_cmd_edit_title = 0x7f0900cd;
    public static int screen_conn_edit_title = 0x7f0900ce;
    public static int screen_load_cmd_title = 0x7f0900cf;
    public static int screen_manage_title = 0x7f0900d0;
    public static int screen_skeleton_note = 0x7f0900d1;
    public static int screen_switch_conn_title = 0x7f0900d2;
    public static int screen_trust_title = 0x7f0900d3;
    public static int set_keepalive_label = 0x7f0900d5;
    public static int set_keepalive_value = 0x7f0900d6;
    public static int set_wrap_label = 0x7f0900d7;
  }
}
