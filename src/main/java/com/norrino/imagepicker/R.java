package com.norrino.imagepicker;

public final class R {
    private R() {}
}
