package com.torvivo.app;

public final class R {
    private R() {}

    public static final class color {
        public static int launcher_background = 0x7f020004;

        private color() {}
    }

    public static final class drawable {
        public static int garden_balcony_scene = 0x7f040000;
        public static int garden_coast_scene = 0x7f040001;
        public static int garden_orchard_scene = 0x7f040002;
        public static int garden_pond_scene = 0x7f040003;
        public static int garden_scene = 0x7f040004;
        public static int garden_snow_scene = 0x7f040005;
        public static int garden_wheat_scene = 0x7f040006;
        public static int habit_bike = 0x7f040007;
        public static int habit_book = 0x7f040008;
        public static int habit_camera = 0x7f040009;
        public static int habit_clean = 0x7f04000a;
        public static int habit_clock = 0x7f04000b;
        public static int habit_coffee = 0x7f04000c;
        public static int habit_fitness = 0x7f04000d;
        public static int habit_fruit = 0x7f04000e;
        public static int habit_gift = 0x7f04000f;
        public static int habit_leaf = 0x7f040010;
        public static int habit_meal = 0x7f040011;
        public static int habit_meditate = 0x7f040012;
        public static int habit_moon = 0x7f040013;
        public static int habit_move = 0x7f040014;
        public static int habit_paint = 0x7f040015;
        public static int habit_sun = 0x7f040016;
        public static int habit_travel = 0x7f040017;
        public static int habit_water = 0x7f040018;
        public static int ic_launcher = 0x7f04001f;
        public static int ic_launcher_artwork = 0x7f040020;
        public static int ic_launcher_bitmap = 0x7f040021;
        public static int ic_launcher_foreground = 0x7f040022;
        public static int ic_launcher_monochrome = 0x7f040023;
        public static int ic_notification = 0x7f040024;
        public static int ic_shortcut_add = 0x7f040025;
        public static int ic_shortcut_check = 0x7f040026;
        public static int ic_shortcut_timer = 0x7f040027;
        public static int ic_shortcut_today = 0x7f040028;
        public static int ic_widget_next = 0x7f040029;
        public static int ic_widget_previous = 0x7f04002a;
        public static int widget_action_background = 0x7f040038;
        public static int widget_background = 0x7f040039;
        public static int widget_plant_stage_0 = 0x7f04003a;
        public static int widget_plant_stage_1 = 0x7f04003b;
        public static int widget_plant_stage_2 = 0x7f04003c;
        public static int widget_plant_stage_3 = 0x7f04003d;
        public static int widget_plant_stage_4 = 0x7f04003e;

        private drawable() {}
    }

    public static final class id {
        public static int widget_add = 0x7f050057;
        public static int widget_check1 = 0x7f050058;
        public static int widget_check2 = 0x7f050059;
        public static int widget_compact_root = 0x7f05005a;
        public static int widget_empty = 0x7f05005b;
        public static int widget_header = 0x7f05005c;
        public static int widget_next = 0x7f05005d;
        public static int widget_page = 0x7f05005e;
        public static int widget_paging = 0x7f05005f;
        public static int widget_plant1 = 0x7f050060;
        public static int widget_plant2 = 0x7f050061;
        public static int widget_previous = 0x7f050062;
        public static int widget_progress1 = 0x7f050063;
        public static int widget_progress2 = 0x7f050064;
        public static int widget_row1 = 0x7f050065;
        public static int widget_row2 = 0x7f050066;
        public static int widget_row3 = 0x7f050067;
        public static int widget_subtitle = 0x7f050068;
        public static int widget_text1 = 0x7f050069;
        public static int widget_text2 = 0x7f05006a;
        public static int widget_title = 0x7f05006b;

        private id() {}
    }

    public static final class layout {
        public static int habit_widget = 0x7f070001;
        public static int habit_widget_compact = 0x7f070002;

        private layout() {}
    }

    public static final class string {
        public static int shortcut_add = 0x7f08004d;
        public static int shortcut_quick = 0x7f08004e;
        public static int shortcut_timer = 0x7f08004f;
        public static int shortcut_today = 0x7f080050;
        public static int widget_description = 0x7f08005a;
        public static int widget_increment = 0x7f08005b;
        public static int widget_preview_read = 0x7f08005c;
        public static int widget_preview_read_progress = 0x7f08005d;
        public static int widget_preview_subtitle = 0x7f08005e;
        public static int widget_preview_title = 0x7f08005f;
        public static int widget_preview_water = 0x7f080060;
        public static int widget_preview_water_progress = 0x7f080061;

        private string() {}
    }

    public static final class style {
        public static int Theme_Torvivo = 0x7f09000a;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0b0000;
        public static int habit_widget_info = 0x7f0b0001;
        public static int network_security_config = 0x7f0b0002;
        public static int share_paths = 0x7f0b0003;
        public static int shortcuts = 0x7f0b0004;

        private xml() {}
    }
}
