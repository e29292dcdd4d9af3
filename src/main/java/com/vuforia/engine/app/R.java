package com.vuforia.engine.app;

public final class R {
    private R() {
    }

    public static final class xml {
        private xml() {
        }

        public static final int filepaths = 2131820545;
    }

    public static final class string {
        private string() {
        }

        public static final int vuforia_share_chooser_title = 2131624293;
    }
}
