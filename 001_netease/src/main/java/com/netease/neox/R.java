package com.netease.neox;

public final class R {
	private R() {
	}

	public static final class string {
		private string() {
		}

		public static final int app_name = 0x7f0b002c;
		public static final int neox_root = 0x7f0b0090;
	}
}
