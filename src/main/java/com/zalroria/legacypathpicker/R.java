package com.zalroria.legacypathpicker;

/** Resource id names used by Legacy Path Picker. */
public final class R {
  private R() {}

  public static final class drawable {
    public static int outline_check = 2131230996;
    public static int outline_chevron_backward = 2131230997;
    public static int outline_create_new_folder = 2131230998;
    public static int outline_drive_folder_upload = 2131230999;
    public static int outline_folder_copy = 2131231000;
    public static int outline_sd = 2131231001;

    private drawable() {}
  }

  public static final class id {
    public static int lpp_app_settings = 2131362089;
    public static int lpp_create_folder = 2131362090;
    public static int lpp_entries = 2131362091;
    public static int lpp_exit = 2131362092;
    public static int lpp_locations = 2131362093;
    public static int lpp_open_path = 2131362094;
    public static int lpp_path = 2131362095;
    public static int lpp_permission_notice = 2131362096;
    public static int lpp_select = 2131362097;
    public static int lpp_status = 2131362098;
    public static int lpp_up = 2131362099;

    private id() {}
  }

  public static final class layout {
    public static int lpp_activity_picker = 2131558495;

    private layout() {}
  }

  public static final class string {
    public static int lpp_cancel = 2131951790;
    public static int lpp_create = 2131951791;
    public static int lpp_create_folder = 2131951792;
    public static int lpp_creating_folder = 2131951793;
    public static int lpp_exit = 2131951794;
    public static int lpp_folder_create_failed = 2131951795;
    public static int lpp_folder_created = 2131951796;
    public static int lpp_folder_exists = 2131951797;
    public static int lpp_folder_name = 2131951798;
    public static int lpp_folder_name_invalid = 2131951799;
    public static int lpp_folder_readonly = 2131951800;
    public static int lpp_go_up = 2131951801;
    public static int lpp_open = 2131951802;
    public static int lpp_select_folder = 2131951803;
    public static int lpp_storage_app_settings = 2131951804;
    public static int lpp_storage_empty_folder = 2131951805;
    public static int lpp_storage_file_unreadable = 2131951806;
    public static int lpp_storage_folder_unreadable = 2131951807;
    public static int lpp_storage_loading = 2131951808;
    public static int lpp_storage_locations = 2131951809;
    public static int lpp_storage_open_path = 2131951810;
    public static int lpp_storage_permission_required = 2131951811;
    public static int lpp_storage_write_required = 2131951812;

    private string() {}
  }
}
