/*
 * Exercises Cocos2dxTextViewHelper on a text view it creates on AppActivity's frame layout. It
 * checks that layout, text, focus and setter calls change the view, and that each edit is reported
 * as a native call line. Those lines carry the tag and the text length in characters at the time
 * of the report. It also checks that a removed tag reads back as empty, and that executeCallable
 * runs work on a thread that ends.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.AppTestSupport;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class Cocos2dxTextViewHelperTest {
    private FrameLayout frame;
    private int tag;
    private Cocos2dxTextView view;

    @Before
    public void createTextView() {
        AppActivity activity = AppTestSupport.start().get();
        frame = (FrameLayout) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        tag = Cocos2dxTextViewHelper.createTextView();
        // The helper adds each new view as the frame's last child, so that child is the view
        // behind tag.
        view = (Cocos2dxTextView) frame.getChildAt(frame.getChildCount() - 1);
    }

    private String[] lastCall(String call) {
        java.util.List<String[]> calls = AppTestSupport.nativeCalls(call);
        // Only the latest line for a call is checked, since earlier edits in the same test also
        // report.
        return calls.get(calls.size() - 1);
    }

    @Test
    public void editsTextAtItsRectAndTellsNative() {
        Cocos2dxTextViewHelper.setTextViewRect(tag, 10, 20, 300, 40);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertArrayEquals(new int[] {10, 20, 300, 40}, new int[] {params.leftMargin, params.topMargin, params.width, params.height});

        byte[] text = "日記ab".getBytes(StandardCharsets.UTF_8);
        Cocos2dxTextViewHelper.setText(tag, text);
        assertArrayEquals(text, Cocos2dxTextViewHelper.getText(tag));
        // "日記ab" is eight UTF-8 bytes but four characters; getLength counts characters.
        assertEquals(4, Cocos2dxTextViewHelper.getLength(tag));
        // Setting the text from code is already reported as a change, carrying length 4.
        assertArrayEquals(new String[] {"Cocos2dxTextViewHelper.didChange", "" + tag, "4"}, lastCall("Cocos2dxTextViewHelper.didChange"));

        Cocos2dxTextViewHelper.setOnFocus(tag);
        assertTrue(view.hasFocus());
        // Taking focus reports the start of editing, carrying the current length.
        assertArrayEquals(new String[] {"Cocos2dxTextViewHelper.didBeginEditing", "" + tag, "4"}, lastCall("Cocos2dxTextViewHelper.didBeginEditing"));
        view.getText().append('c');
        // A direct edit of the view's text, with no helper call, still reports a change: 4 + 1
        // gives "5".
        assertArrayEquals(new String[] {"Cocos2dxTextViewHelper.didChange", "" + tag, "5"}, lastCall("Cocos2dxTextViewHelper.didChange"));
        Cocos2dxTextViewHelper.closeKeyboard(tag);
        // Closing the keyboard reports the end of editing, with the length after the typed 'c'.
        assertArrayEquals(new String[] {"Cocos2dxTextViewHelper.didEndEditing", "" + tag, "5"}, lastCall("Cocos2dxTextViewHelper.didEndEditing"));
    }

    @Test
    public void executeCallableReturnsTheResultAndLeavesNoThreadRunning() throws Exception {
        Thread[] worker = new Thread[1];
        assertEquals("done", Cocos2dxTextViewHelper.executeCallable(() -> {
            worker[0] = Thread.currentThread();
            return "done";
        }));
        // The worker thread is joined for up to five seconds before its liveness is checked.
        worker[0].join(5000);
        assertFalse(worker[0].isAlive());
    }

    @Test
    public void settersChangeTheViewAsTheHelperSays() {
        Cocos2dxTextViewHelper.setMaxLength(tag, 3);
        Cocos2dxTextViewHelper.setText(tag, "abcdef".getBytes(StandardCharsets.UTF_8));
        // The length limit applies to text set from code, so six characters are cut to three.
        assertEquals("abc", view.getText().toString());

        Cocos2dxTextViewHelper.setInputType(tag, 3);
        assertEquals(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER, view.getInputType());
        // Input types 3 and 7 both give decimal number input.
        Cocos2dxTextViewHelper.setInputType(tag, 7);
        assertEquals(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER, view.getInputType());

        Cocos2dxTextViewHelper.setAlignment(tag, 3, 2);
        assertEquals(Gravity.RIGHT | Gravity.CENTER_VERTICAL, view.getGravity());
        Cocos2dxTextViewHelper.setColor(tag, 255, 0, 0, 255);
        // The four numbers are read as red, green, blue and alpha: (255, 0, 0, 255) gives opaque
        // red, where alpha first would have given blue.
        assertEquals(Color.RED, view.getCurrentTextColor());

        Cocos2dxTextViewHelper.setReadOnly(tag);
        assertNull(view.getKeyListener());
        Cocos2dxTextViewHelper.hide(tag);
        // hide makes the view INVISIBLE, not GONE, so it keeps its place in the layout.
        assertEquals(View.INVISIBLE, view.getVisibility());
        Cocos2dxTextViewHelper.show(tag);
        assertEquals(View.VISIBLE, view.getVisibility());

        Cocos2dxTextViewHelper.removeTextView(tag);
        assertEquals(-1, frame.indexOfChild(view));
        // A removed tag reads back as a single zero byte and length 0, rather than failing.
        assertArrayEquals(new byte[] {0}, Cocos2dxTextViewHelper.getText(tag));
        assertEquals(0, Cocos2dxTextViewHelper.getLength(tag));
    }
}
