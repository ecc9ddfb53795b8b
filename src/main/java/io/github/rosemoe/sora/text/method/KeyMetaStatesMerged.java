/*
 * Tracks shift and alt meta state in its own Editable through MetaKeyKeyListener; both queries
 * read that Editable and count any non-zero state, pressed or locked, as on.
 */
package io.github.rosemoe.sora.text.method;

import android.text.Editable;
import android.text.method.MetaKeyKeyListener;

import com.belnovo.diodos.view.InsetCodeEditor;

/**
 * Keeps the meta key states (shift, alt) of the editor in a private {@link Editable}.
 */

public final class KeyMetaStatesMerged extends MetaKeyKeyListener {

    public final Editable dest = Editable.Factory.getInstance().newEditable("");
    public final InsetCodeEditor editor;

    public KeyMetaStatesMerged(InsetCodeEditor view) {
        editor = view;
    }


    public final boolean isAltPressed() {
        return getMetaState(dest, META_ALT_ON) != 0;
    }

    public final boolean isShiftPressed() {
        return getMetaState(dest, META_SHIFT_ON) != 0;
    }
}
