package com.dk.bpmonitor;

public final class R {
    public static final class anim {
        public static final int progress_anim=0x7f040007;
    }
    public static final class attr {
        public static final int camera_id=0x7f010012;
        public static final int dk_type=0x7f010010;
        /**  显示FPS信息<br>  
         */
        public static final int show_fps=0x7f010011;
    }
    public static final class color {
        public static final int dia=0x7f060003;
        public static final int pul=0x7f060004;
        public static final int resp=0x7f060005;
        public static final int sys=0x7f060002;
        public static final int h_dia=0x7f060007;
        public static final int h_pul=0x7f060008;
        public static final int h_resp=0x7f060009;
        public static final int h_sys=0x7f060006;
        public static final int frame_background=0x7f06000a;
        public static final int frame_circle=0x7f06000b;
        public static final int frame_progress=0x7f06000c;
    }
    public static final class dimen {
        public static final int title_height=0x7f080000;
        public static final int tab_height=0x7f080001;
        public static final int color_width=0x7f080002;
        public static final int color_left_margin=0x7f080003;
        public static final int item_first_and_last_margin=0x7f080004;
        public static final int item_margin=0x7f080005;
        public static final int label_font_size=0x7f080006;
        public static final int value_font_size=0x7f080007;
        public static final int demo_image_height=0x7f080008;
    }
    public static final class drawable {
        public static final int circle_cover=0x7f02001a;
        public static final int demo=0x7f020021;
        public static final int howto=0x7f020031;
        public static final int start=0x7f020050;
    }
    public static final class id {
        public static final int dia=0x7f070001;
        public static final int pul=0x7f070002;
        public static final int resp=0x7f070003;
        public static final int sys=0x7f070000;
        public static final int any=0x7f070004;
        public static final int back=0x7f070005;
        public static final int front=0x7f070006;
        public static final int java_surface_view=0x7f07000b;
        public static final int circle_progress=0x7f07000c;
        public static final int measure_start=0x7f07000d;
    }
    public static final class layout {
        public static final int camera_layout=0x7f030002;
    }
    public static final class raw {
        public static final int tip=0x7f050001;
    }
    public static final class string {
        public static final int app_name=0x7f090000;
        public static final int title=0x7f090001;
        public static final int sys=0x7f090002;
        public static final int dia=0x7f090003;
        public static final int pul=0x7f090004;
        public static final int resp=0x7f090005;
        public static final int no_camera=0x7f090006;
        public static final int front_camera=0x7f090007;
        public static final int back_camera=0x7f090008;
        public static final int no_network=0x7f090009;
        public static final int connnect_error=0x7f09000a;
        public static final int progress_processing=0x7f09000b;
        public static final int progress_tip=0x7f09000c;
        public static final int progress_title=0x7f09000d;
        public static final int tab_measure_str=0x7f09000e;
        public static final int tab_wave_str=0x7f09000f;
        public static final int tab_history_str=0x7f090010;
        public static final int tab_share_str=0x7f090011;
        public static final int tab_more_str=0x7f090012;
        public static final int unit_mmHg=0x7f090013;
        public static final int unit_BPM=0x7f090014;
        public static final int msg_no_records=0x7f090015;
        public static final int msg_no_records_share=0x7f090016;
        public static final int dialog_time=0x7f090017;
        public static final int dialog_sys=0x7f090018;
        public static final int dialog_dia=0x7f090019;
        public static final int dialog_pul=0x7f09001a;
        public static final int dialog_resp=0x7f09001b;
        public static final int help_title_1=0x7f09001c;
        public static final int help_title_2=0x7f09001d;
        public static final int help_title_3=0x7f09001e;
        public static final int help_title_4=0x7f09001f;
        public static final int help_content_1=0x7f090020;
        public static final int help_content_2=0x7f090021;
        public static final int help_content_3_1=0x7f090022;
        public static final int help_content_3_1_c=0x7f090023;
        public static final int help_content_3_2=0x7f090024;
        public static final int help_content_3_2_c=0x7f090025;
        public static final int help_content_3_3=0x7f090026;
        public static final int help_content_3_3_c=0x7f090027;
        public static final int help_content_4_1=0x7f090028;
        public static final int help_content_4_2=0x7f090029;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0a0000;
        public static final int AppTheme=0x7f0a0001;
        public static final int Dialog = 0x7f0a0002;
    }
    public static final class styleable {
        /** Attributes that can be used with a CameraBridgeViewBase.
           @see #CameraBridgeViewBase_camera_id
           @see #CameraBridgeViewBase_show_fps
         */
        public static final int[] CameraBridgeViewBase = {
            0x7f010011, 0x7f010012
        };
        public static final int CameraBridgeViewBase_camera_id = 1;
        /**
          <p>This symbol is the offset where the {@link com.dk.bpmonitor.R.attr#show_fps}
          attribute's value can be found in the {@link #CameraBridgeViewBase} array.
          
          @description 显示FPS信息<br>  
          @see #CameraBridgeViewBase
        */
        public static final int CameraBridgeViewBase_show_fps = 0;
        public static final int[] MeasureView = {
            0x7f010010
        };
        public static final int MeasureView_dk_type = 0;
    };
}
