package com.fenvoro.wxlib;

public final class R {
	private R() {}

	public static final class layout {
		private layout() {}

		public static final int activity_main = 0x7f0b001e;
	}
}
