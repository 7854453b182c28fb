package com.brametor.player;

public final class R {
	private R() {}

	public static final class drawable {
		private drawable() {}

		public static final int ic_launcher = 2131165316;
	}

	public static final class string {
		private string() {}

		public static final int app_name = 2131492926;
		public static final int warning_live_pause_not_enough_disk_space = 2131493140;
		public static final int warning_low_bandwidth = 2131493141;
		public static final int warning_streamer_down = 2131493142;
		public static final int warning_switch_bandwidth_down = 2131493143;
		public static final int warning_switch_bandwidth_up = 2131493144;
	}
}
