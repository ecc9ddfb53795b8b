/*
 * Converts a stored value into display text. The conversion mode is fixed when the converter is
 * constructed.
 */
package com.belnovo.diodos.design.preference;

public final class TextAdapter$Companion$String$1 {
    // 1 converts a port number, anything else passes the string through.
    public final int classId;

    public TextAdapter$Companion$String$1(int i) {
        this.classId = i;
    }

    public String from(Object obj) {
        switch (this.classId) {
            case 1:
                Integer num = (Integer) obj;
                if (num == null) {
                    return null;
                }
                // A null port yields null, and zero or a negative number yields an empty string.
                // For example, 8080 becomes "8080" while 0 becomes "".
                return num.intValue() > 0 ? num.toString() : "";
            default:
                // Modes 0 and 2, and any value other than 1, cast the input directly, so an input
                // that is not a String throws ClassCastException.
                return (String) obj;
        }
    }
}
