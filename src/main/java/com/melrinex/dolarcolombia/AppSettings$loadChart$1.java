package com.melrinex.dolarcolombia;

import com.google.gson.reflect.TypeToken;

/**
 * This subclass lets Gson read Grafica as the target type at runtime.
 */
public final class AppSettings$loadChart$1 extends TypeToken<Grafica> {
    AppSettings$loadChart$1()
    {
        super();
    }
}
