package com.bralerix.rungame.resources;

public final class R {
    private R() {}
    public static final class xml {
        public static final int device_owner_receiver=0x7f080000;
        private xml() {}
    }
}
