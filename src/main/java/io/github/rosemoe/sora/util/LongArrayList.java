/*
 * Every method casts the untyped data field to the type its role needs, so calling a method meant
 * for another role throws ClassCastException. The long, char and list roles use length as a size
 * or cursor. The dialog role builds an AlertDialog from stored params. The handle role moves the
 * selection from a touch point. In handle mode, applyPosition can rewrite length and swap the
 * handler's leftHandle and rightHandle references when the handles cross.
 */
package io.github.rosemoe.sora.util;

import android.content.Context;
import android.graphics.RectF;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertController$AlertParams;
import androidx.appcompat.app.AlertController$AlertParams$3;
import androidx.appcompat.app.AlertController$CheckedItemAdapter;
import androidx.appcompat.app.AlertController$RecycleListView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.accessibility.AccessibilityViewCommand;

import com.belnovo.diodos.view.InsetCodeEditor;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.zxing.qrcode.decoder.Version$ECB;

import io.github.rosemoe.sora.event.Event;
import io.github.rosemoe.sora.widget.EditorTouchEventHandler;
import io.github.rosemoe.sora.widget.style.SelectionHandleStyle$HandleDescriptor;

import java.util.ArrayList;
import java.util.Arrays;

import kotlin.Unit;
import kotlin.collections.ArrayDeque;

import kotlinx.serialization.json.internal.ArrayPoolsKt;
import kotlinx.serialization.json.internal.CharArrayPool;

/**
 * Multi-purpose holder; {@code kind} selects the role of {@code data} and {@code length}
 * (long list, char array writer, dialog builder, selection handle, ...).
 */
@SuppressWarnings({"unused", "UnusedReturnValue"})
public class LongArrayList implements AccessibilityViewCommand {
    // Selection handle types used by applyPosition
    private static final int LEFT = 1;
    private static final int RIGHT = 2;

    // Only toString reads kind, and only 9 changes its output; the constructors set 0, 1, 4 and
    // 10.
    public int kind;
    public Object data;
    // Means the logical size in the long and char roles, the theme id in the dialog role, the read
    // cursor for hasNext, the target state for perform, and the dragged handle for applyPosition
    // (0 insert, 1 left, 2 right).
    public int length;

    // Starts with room for 64 longs but a length of 0, so get throws until length is raised.
    public LongArrayList() {
        this.kind = 0;
        data = new long[64];
    }

    public LongArrayList(int length, int kind, Object data) {
        this.kind = kind;
        this.data = data;
        this.length = length;
    }

    public LongArrayList(int length, int kind, Object[] data) {
        this.kind = kind;
        this.length = length;
        this.data = data;
    }

    public LongArrayList(Version$ECB a, Version$ECB b) {
        kind = 4;
        data = new Version$ECB[]{a, b};
        length = 0b111110;
    }

    // Keeps the single block in data and its count in length.
    public LongArrayList(int numBlocks, Version$ECB theECBlock) {
        kind = 4;
        data = new Version$ECB[]{theECBlock};
        length = numBlocks;
    }

    public long get(int index) {
        // The bounds come from length, not from the array size, so allocated slots past length
        // stay unreachable.
        if (index >= length || index < 0) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return ((long[]) data)[index];
    }

    public boolean hasNext() {
        // length acts as the index of the next element, so a length of 2 on a 3-element list gives
        // true and a length of 3 gives false.
        return length < ((ArrayList<?>) data).size();
    }

    public LongArrayList(int kind) {
        this.kind = kind;
    }

    //CharArrayWriter:
    public void ensureTotalCapacity(int n, int estimate) {
        // Grows when the needed size reaches or passes the capacity, to twice n or the needed
        // size, whichever is larger. For example, a capacity of 16 with n 10 and estimate 8 needs
        // 18 and grows to 20; n 4 with estimate 30 needs 34 and grows to 34.
        final int estimated = n + estimate;
        if (((char[]) data).length <= estimated) {
            int newCapacity = 2 * n;
            if (estimated >= newCapacity) {
                newCapacity = estimated;
            }
            char[] copyOf = Arrays.copyOf((char[]) data, newCapacity);
            this.data = copyOf;
        }
    }

    public void write(String str) {
        int length = str.length();
        if (length == 0) return;
        // Growing first lets getChars copy straight to offset this.length; the local length
        // shadows the field, which is why the field is written with this.
        ensureTotalCapacity(this.length, length);
        str.getChars(0, str.length(), (char[]) data, this.length);
        this.length += length;
    }

    @NonNull
    @Override
    public String toString() {
        switch (kind) {
            case 9:
                // Only the first length chars form the text, and the spare capacity after them is
                // ignored.
                return new String(((char[]) data), 0, length);
            default:
                return super.toString();
        }
    }

    public void release() {
        // The pool keeps its running char total in mInterceptTargets and its arrays in the mEditor
        // deque; the lock makes the check and the add one step for all threads.
        Event pool = CharArrayPool.INSTANCE;
        char[] array = ((char[]) data);
        synchronized (pool) {
            int total = pool.mInterceptTargets;
            // An array is pooled only when the current total plus its length stays under
            // MAX_CHARS_IN_POOL; otherwise it is dropped and the total is unchanged.
            if (array.length + total < ArrayPoolsKt.MAX_CHARS_IN_POOL) {
                pool.mInterceptTargets = total + array.length;
                ((ArrayDeque<char[]>) pool.mEditor).addLast(array);
            }
            Unit unit = Unit.INSTANCE;
        }
    }

    //AlertDialog
    public LongArrayList(Context context) {
        // Passing 0 lets the dialog theme be resolved from the context.
        this(context, AlertDialog.resolveDialogTheme(context, 0));
    }

    public LongArrayList(Context context, int themeResId) {
        kind = 1;
        // The params context is wrapped with the resolved theme, while length keeps the raw id
        // that create later passes to the AlertDialog constructor.
        data = new AlertController$AlertParams(
                new ContextThemeWrapper(context, AlertDialog.resolveDialogTheme(context, themeResId)));
        length = themeResId;
    }

    public AlertDialog create() {
        // Copies each parameter that is set into the dialog's controller; null fields keep the
        // controller's defaults.
        AlertController$AlertParams p = (AlertController$AlertParams) data;
        final AlertDialog dialog = new AlertDialog(p.mContext, length);
        // A custom title view wins, and title text and icon are copied only when none is set.
        if (p.mCustomTitleView != null) {
            dialog.mAlert.mCustomTitleView = p.mCustomTitleView;
        } else {
            if (p.mTitle != null) {
                dialog.mAlert.mTitle = p.mTitle;
                // The title is always stored on the controller and is pushed to the title view
                // only if that view already exists.
                if (dialog.mAlert.mTitleView != null) {
                    dialog.mAlert.mTitleView.setText(p.mTitle);
                }
            }
            if (p.mIcon != null) {
                dialog.mAlert.mIcon = p.mIcon;
                if (dialog.mAlert.mIconView != null) {
                    // The icon view is made visible before its drawable is set.
                    dialog.mAlert.mIconView.setVisibility(View.VISIBLE);
                    dialog.mAlert.mIconView.setImageDrawable(p.mIcon);
                }
            }
        }
        if (p.mMessage != null) {
            dialog.mAlert.mMessage = p.mMessage;
            if (dialog.mAlert.mMessageView != null) {
                dialog.mAlert.mMessageView.setText(p.mMessage);
            }
        }
        if (p.mPositiveButtonText != null) {
            dialog.mAlert.setButton(AlertDialog.BUTTON_POSITIVE,
                    p.mPositiveButtonText, p.mPositiveButtonListener);
        }
        if (p.mNegativeButtonText != null) {
            dialog.mAlert.setButton(AlertDialog.BUTTON_NEGATIVE,
                    p.mNegativeButtonText, p.mNegativeButtonListener);
        }
        if (p.mAdapter != null) {
            // Inflates the controller's list layout; the item layout chosen below depends on
            // single-choice mode.
            final AlertController$RecycleListView listView = (AlertController$RecycleListView) p.mInflater.inflate(dialog.
                    mAlert.mListLayout, null);
            final int layout;
            if (p.mIsSingleChoice) {
                layout = dialog.mAlert.mSingleChoiceItemLayout;
            } else {
                layout = dialog.mAlert.mListItemLayout;
            }
            dialog.mAlert.mAdapter = p.mAdapter == null ? new AlertController$CheckedItemAdapter(
                    p.mContext, layout, android.R.id.text1, null) : (ListAdapter) p.mAdapter;
            dialog.mAlert.mCheckedItem = p.mCheckedItem;
            if (p.mOnClickListener != null) {
                // Item clicks are wired only when a click listener was given.
                listView.setOnItemClickListener(new AlertController$AlertParams$3(p, dialog.mAlert));
            }
            if (p.mIsSingleChoice) {
                listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            }
            dialog.mAlert.mListView = listView;
        }
        if (p.mView != null) {
            dialog.mAlert.mView = p.mView;
            dialog.mAlert.mViewSpacingSpecified = false;
        }
        dialog.setCancelable(p.mCancelable);
        // Cancel on outside touch is switched on only for cancelable dialogs; other dialogs keep
        // the dialog's default.
        if (p.mCancelable) {
            dialog.setCanceledOnTouchOutside(true);
        }
        // Cancel and dismiss listeners are taken from the params.
        dialog.setOnCancelListener(p.mOnCancelListener);
        dialog.setOnDismissListener(p.mOnDismissListener);
        if (p.mOnKeyListener != null) {
            dialog.setOnKeyListener(p.mOnKeyListener);
        }
        return dialog;
    }

    public LongArrayList(ArrayList<?> data) {
        kind = 10;
        this.data = data;
    }

    // Moves the bottom sheet held in data to the state stored in length and always reports the
    // command as handled.
    @Override
    public boolean perform(View view) {
        ((BottomSheetBehavior<?>) data).setState(length);
        return true;
    }

    // Maps a drag event to a text position for the handle this object stands for and updates the
    // selection, swapping handle roles when a selection handle crosses the other end.
    public void applyPosition(MotionEvent event) {
        SelectionHandleStyle$HandleDescriptor descriptor;
        // length picks the dragged handle: 1 is left, 2 is right, and any other value is the
        // insert handle.
        switch (length) {
            case 1:
                descriptor = ((EditorTouchEventHandler) data).editor.getLeftHandleDescriptor();
                break;
            case 2:
                descriptor = ((EditorTouchEventHandler) data).editor.getRightHandleDescriptor();
                break;
            default:
                descriptor = ((EditorTouchEventHandler) data).editor.getInsertHandleDescriptor();
        }
        SelectionHandleStyle$HandleDescriptor descriptor2;
        // descriptor2 is the opposite handle, and its rectangle is checked for overlap before the
        // handles swap roles.
        if (length == 1) {
            descriptor2 = ((EditorTouchEventHandler) data).editor.getRightHandleDescriptor();
        } else {
            descriptor2 = ((EditorTouchEventHandler) data).editor.getLeftHandleDescriptor();
        }
        InsetCodeEditor editor = ((EditorTouchEventHandler) data).editor;
        // Converts the touch into content coordinates. For example, x 100 with scroll 50 and a
        // 20-wide handle of alignment 1 gives 150 + 20 = 170.
        float adjX = event.getX() + ((EditorTouchEventHandler) data).scroller.scroller.getCurrX();
        int side = descriptor.alignment;
        RectF position = descriptor.position;
        // Alignment 0 adds no offset, alignment 1 adds the handle width, and any other alignment
        // subtracts it.
        float width = (side == 0 ? 0 : position.width());
        adjX += width * (descriptor.alignment == 1 ? 1 : -1);
        float adjY = event.getY() + ((EditorTouchEventHandler) data).scroller.scroller.getCurrY();
        // Raises the tested point by one handle height so it sits above the touch.
        adjY -= position.height();
        // getPointPosition packs the line in the upper 32 bits and the column in the lower 32, so
        // an x of 0 is enough to get the line.
        int line = (int) (editor.getPointPosition(0, adjY) >> 32);
        // Drags above the first line or below the last are ignored.
        if (line < 0 || line >= editor.getLineCount()) {
            return;
        }
        int column = (int) (editor.getPointPosition(adjX, adjY) & 0xffffffffL);
        // The left values hold the dragged handle's current end and the right values hold the
        // fixed end; for the right handle (length 2), they are read from the opposite selection
        // sides.
        int leftLine = length == 2 ? ((EditorTouchEventHandler) data).editor.getCursor().rightSel.line : ((EditorTouchEventHandler) data).editor.getCursor().leftSel.line;
        int leftColumn = length == 2 ? ((EditorTouchEventHandler) data).editor.getCursor().rightSel.column : ((EditorTouchEventHandler) data).editor.getCursor().leftSel.column;
        int rightLine = length != 2 ? ((EditorTouchEventHandler) data).editor.getCursor().rightSel.line : ((EditorTouchEventHandler) data).editor.getCursor().leftSel.line;
        int rightColumn = length != 2 ? ((EditorTouchEventHandler) data).editor.getCursor().rightSel.column : ((EditorTouchEventHandler) data).editor.getCursor().leftSel.column;
        // Returns when the point has not moved, or when a selection handle would land on the fixed
        // end and leave the selection empty; the insert handle skips that second test.
        if ((line == leftLine && column == leftColumn) || (length != 0 && line == rightLine && column == rightColumn)) {
            return;
        }
        switch (length) {
            // The insert handle only moves the caret, and lastMakeVisible is stamped first.
            case 0:
                ((EditorTouchEventHandler) data).editor.lastMakeVisible = System.currentTimeMillis();
                ((EditorTouchEventHandler) data).editor.setSelection(line, column, 2, false);
                break;
            case 1: {
                // Dragging the left handle past the fixed end turns it into the right handle. For
                // example, with the fixed end at 3:5 and a drop at 3:8, the region becomes 3:5 to
                // 3:8.
                if (rightLine < line || (rightLine == line && rightColumn < column)) {
                    // When the rectangles overlap, the drag is ignored. Otherwise the old handle
                    // type is reported inactive before selHandleType changes, and the new type is
                    // then reported active.
                    if (RectF.intersects(position, descriptor2.position)) {
                        return;
                    }
                    ((EditorTouchEventHandler) data).dispatchHandleStateChange(((EditorTouchEventHandler) data).selHandleType, false);
                    ((EditorTouchEventHandler) data).selHandleType = RIGHT;
                    ((EditorTouchEventHandler) data).dispatchHandleStateChange(RIGHT, true);
                    // This object now acts as the right handle and the other as the left, and
                    // swapping the handler's references keeps leftHandle and rightHandle matching
                    // those roles.
                    length = RIGHT;
                    ((EditorTouchEventHandler) data).rightHandle.length = LEFT;

                    LongArrayList h = ((EditorTouchEventHandler) data).leftHandle;
                    ((EditorTouchEventHandler) data).leftHandle = ((EditorTouchEventHandler) data).rightHandle;
                    ((EditorTouchEventHandler) data).rightHandle = h;
                    ((EditorTouchEventHandler) data).editor.setSelectionRegion(rightLine, rightColumn, line, column, false, 2);
                } else {
                    ((EditorTouchEventHandler) data).editor.setSelectionRegion(line, column, rightLine, rightColumn, false, 2);
                }
                break;
            }
            case 2: {
                // The right handle stays right while the point is at or after the fixed end; the
                // equal case already returned above.
                if (rightLine < line || (rightLine == line && rightColumn <= column)) {
                    ((EditorTouchEventHandler) data).editor.setSelectionRegion(rightLine, rightColumn, line, column, false, 2);
                } else if (!RectF.intersects(position, descriptor2.position)) {
                    ((EditorTouchEventHandler) data).dispatchHandleStateChange(((EditorTouchEventHandler) data).selHandleType, false);
                    ((EditorTouchEventHandler) data).selHandleType = LEFT;
                    ((EditorTouchEventHandler) data).dispatchHandleStateChange(LEFT, true);
                    // Moving before the fixed end flips this handle to left, mirroring case 1;
                    // with overlapping rectangles neither branch runs and the selection stays as
                    // it is.
                    length = LEFT;
                    ((EditorTouchEventHandler) data).leftHandle.length = RIGHT;
                    final LongArrayList handle = ((EditorTouchEventHandler) data).leftHandle;
                    ((EditorTouchEventHandler) data).leftHandle = ((EditorTouchEventHandler) data).rightHandle;
                    ((EditorTouchEventHandler) data).rightHandle = handle;
                    ((EditorTouchEventHandler) data).editor.setSelectionRegion(line, column, rightLine, rightColumn, false, 2);
                }
                break;
            }
        }
    }
}
