/*
 * Drives Cocos2dxDatePickerHelper and Cocos2dxTimePickerHelper the way native code would. Each
 * test creates a picker by tag, opens its dialog, sets a value from native numbers and confirms
 * with the positive button. It then reads the didChange line the helper reports, and checks close
 * and removal. The date helper takes months 1 to 12, while the platform picker holds them as 0 to
 * 11.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.TimePicker;

import org.cocos2dx.cpp.AppTestSupport;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Cocos2dxPickerTest {

    @Before
    public void startApp() {
        AppTestSupport.start();
    }

    @Test
    public void datePickerOpensOnTodayAndSendsTheMonthAsOneToTwelve() {
        int tag = Cocos2dxDatePickerHelper.createDatePicker();
        // Tags are handed out consecutively, so the next create returns tag + 1.
        assertEquals(tag + 1, Cocos2dxDatePickerHelper.createDatePicker());
        assertFalse(Cocos2dxDatePickerHelper.isOpen(tag));

        Cocos2dxDatePickerHelper.open(tag);
        assertTrue(Cocos2dxDatePickerHelper.isOpen(tag));
        // The dialog is taken as Robolectric's latest, which is the one open just opened.
        Cocos2dxDatePicker dialog = (Cocos2dxDatePicker) ShadowDialog.getLatestDialog();
        DatePicker picker = dialog.getDatePicker();
        Calendar today = Calendar.getInstance();
        assertEquals(today.get(Calendar.YEAR), picker.getYear());
        assertEquals(today.get(Calendar.MONTH), picker.getMonth());
        assertEquals(today.get(Calendar.DAY_OF_MONTH), picker.getDayOfMonth());

        Cocos2dxDatePickerHelper.setDate(tag, 2024, 12, 31);
        // Native month 12 lands in the picker as 11, the platform's December.
        assertEquals(11, picker.getMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click result is delivered through the main looper, which must run before the
        // didChange line exists.
        shadowOf(Looper.getMainLooper()).idle();
        List<String[]> calls = AppTestSupport.nativeCalls("Cocos2dxDatePickerHelper.didChange");
        // The reported month goes back to 1-to-12 form, so December arrives as "12".
        assertArrayEquals(new String[] {"Cocos2dxDatePickerHelper.didChange", "" + tag, "2024", "12", "31"}, calls.get(0));

        Cocos2dxDatePickerHelper.open(tag);
        Cocos2dxDatePickerHelper.close(tag);
        assertFalse(Cocos2dxDatePickerHelper.isOpen(tag));

        Cocos2dxDatePickerHelper.removeDatePicker(tag);
        // After removal the tag is unknown to the helper, so open does nothing and isOpen stays
        // false.
        Cocos2dxDatePickerHelper.open(tag);
        assertFalse(Cocos2dxDatePickerHelper.isOpen(tag));
    }

    @Test
    public void timePickerOpensOnNowAndSendsTheTimeSet() {
        int tag = Cocos2dxTimePickerHelper.createTimePicker();
        assertEquals(tag + 1, Cocos2dxTimePickerHelper.createTimePicker());

        Cocos2dxTimePickerHelper.open(tag);
        assertTrue(Cocos2dxTimePickerHelper.isOpen(tag));
        Cocos2dxTimePicker dialog = (Cocos2dxTimePicker) ShadowDialog.getLatestDialog();
        // The time picker is looked up inside the dialog by the platform's own timePicker id.
        TimePicker picker = dialog.findViewById(dialog.getContext().getResources().getIdentifier("timePicker", "id", "android"));
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.HOUR_OF_DAY), picker.getHour());

        Cocos2dxTimePickerHelper.setTime(tag, 23, 45);
        // setTime takes a 24-hour value, so 23 appears unchanged as the picker's hour.
        assertEquals(23, picker.getHour());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String[]> calls = AppTestSupport.nativeCalls("Cocos2dxTimePickerHelper.didChange");
        assertArrayEquals(new String[] {"Cocos2dxTimePickerHelper.didChange", "" + tag, "23", "45"}, calls.get(0));

        Cocos2dxTimePickerHelper.open(tag);
        Cocos2dxTimePickerHelper.close(tag);
        assertFalse(Cocos2dxTimePickerHelper.isOpen(tag));

        Cocos2dxTimePickerHelper.removeTimePicker(tag);
        Cocos2dxTimePickerHelper.open(tag);
        assertFalse(Cocos2dxTimePickerHelper.isOpen(tag));
    }
}
