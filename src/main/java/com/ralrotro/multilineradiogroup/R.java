package com.ralrotro.multilineradiogroup;

public final class R {
    private R() {}

    public static final class attr {
        public static final int default_button = 0x7f0300cd;
        public static final int max_in_row = 0x7f0301d3;
        public static final int radio_buttons = 0x7f030202;

        private attr() {}
    }
    public static final class dimen {
        public static final int radio_button_text_size = 0x7f060375;

        private dimen() {}
    }
    public static final class id {
    	
    	public static final int multi_line_radio_group_default_table_layout = 0x7f0801a5;

    	public static final int multi_line_radio_group_default_table_row = 0x7f0801a6;

    	public static final int multi_line_radio_group_default_radio_button = 0x7f0801a4;

    	private id() {}
    }
    public static final class layout {
        public static final int radio_button = 0x7f0b009a;
        public static final int table_layout = 0x7f0b00a7;
        public static final int table_row = 0x7f0b00a8;

        private layout() {}
    }
    public static final class styleable {
        public static final int[] multi_line_radio_group = {
        	0x7f0300cd, 0x7f0301d3,
        	0x7f030202
        };
        public static final int multi_line_radio_group_default_button = 0;
        public static final int multi_line_radio_group_max_in_row = 1;
        public static final int multi_line_radio_group_radio_buttons = 2;

        private styleable() {}
    };
}
