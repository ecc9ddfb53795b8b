/*
 * Receives clicks from OnClickListener, with sourceId naming the clicked view.
 */
package com.belnovo.diodos.generated.callback;

public interface OnClickListener$Listener {
    void _internalCallbackOnClick(int sourceId);
}
