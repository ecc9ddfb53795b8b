/*
 * Provides two shared converters. Port uses mode 1, which turns positive integers into text, and
 * String uses mode 2, which passes strings through.
 */
package com.belnovo.diodos.design.preference;

public final class NullableTextAdapter$Companion {
    public static final TextAdapter$Companion$String$1 Port = new TextAdapter$Companion$String$1(1);
    public static final TextAdapter$Companion$String$1 String = new TextAdapter$Companion$String$1(2);
}
