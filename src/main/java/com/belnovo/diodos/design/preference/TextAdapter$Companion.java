/*
 * Holds the default string converter, mode 0, which returns its input cast to String.
 */
package com.belnovo.diodos.design.preference;

public final class TextAdapter$Companion {
    public static final TextAdapter$Companion$String$1 String = new TextAdapter$Companion$String$1(0);
}
