package com.melrinex.dolarcolombia;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * This subclass keeps the full List<? extends Dolar> type through erasure so it can be
 * deserialized.
 */
public final class AppSettings$loadDollars$1 extends TypeToken<List<? extends Dolar>> {
    AppSettings$loadDollars$1()
    {
        super();
    }
}
