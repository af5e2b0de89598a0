package com.galdara.taxi.common.utils;

/**
 * The flavour this build is made for.
 */
public class Flavour {
    public enum Type {
        SIMPLE, BLACK
    }

    public static Type getBuildType() {
        return Type.SIMPLE;
    }

    public static boolean isSimple() {
        return getBuildType() == Type.SIMPLE;
    }
}
