package com.lannozo.plugins.firebase.db;

public final class R {
    private R() {}
}
