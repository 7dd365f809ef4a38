/*
 * Robolectric tests that start TimezoneActivity with a title and an initial zone in its intent,
 * type into the search box and check the list rows, the selection and the result the activity
 * finishes with. open builds the activity through setup and takes its data binding from the
 * content view's first child. It then calls layout, and each test calls layout again after every
 * search change so the list is filtered and laid out before rows are read.
 */
package tw.com.telnotor.smartwatch.ui.timezone;

import android.app.Activity;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import tw.com.telnotor.smartwatch.binding.ActivityTimezoneBinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The zone picker as the clock tab opens it: search, pick and apply gives the zone; cancel gives nothing. */
@RunWith(RobolectricTestRunner.class)
public class TimezoneActivityTest {
    TimezoneActivity activity;
    ActivityTimezoneBinding binding;

    void open(String zone) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TimezoneActivity.class)
                .putExtra("title", "Home time zone").putExtra("timezone", zone);
        activity = Robolectric.buildActivity(TimezoneActivity.class, intent).setup().get();
        // getBinding returns the binding already attached to that root view, so the test drives
        // the same views the activity set up.
        binding = DataBindingUtil.getBinding(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        layout();
    }

    static void layout() {
        // Advances the main looper's clock by 500 ms and runs every task due by then, including
        // tasks posted with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void searchPickAndApplyReturnTheZone() {
        open("Asia/Tokyo");
        assertEquals("Home time zone", binding.titleText.getText().toString());
        // Lower-case words with a space still find Europe/Paris, and it is the only row.
        binding.searchInput.setText("europe paris");
        layout();
        assertEquals(1, binding.locationsList.getAdapter().getItemCount());
        TextView row = binding.locationsList.getChildAt(0).findViewById(android.R.id.text1);
        // Each row shows the offset first, then the zone id.
        assertEquals("(GMT+1:00) Europe/Paris", row.getText().toString());
        binding.locationsList.getChildAt(0).performClick();
        binding.searchInput.setText("europe pari"); // a tap before the new list is laid out is dropped
        binding.locationsList.getChildAt(0).performClick();
        layout();
        // The result is Europe/Paris from the first tap, since the second tap was dropped.
        binding.applyButton.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Europe/Paris", shadowOf(activity).getResultIntent().getStringExtra("timezone"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void givenZoneIsSelectedAndCancelReturnsNothing() {
        open("America/St_Johns");
        binding.searchInput.setText("st johns");
        layout();
        TextView row = binding.locationsList.getChildAt(0).findViewById(android.R.id.text1);
        assertEquals("(GMT-3:30) America/St_Johns", row.getText().toString());
        // The zone passed in through the intent is already selected when its row appears.
        assertTrue(binding.locationsList.getChildAt(0).isSelected());
        binding.cancelButton.performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Cancel sets RESULT_CANCELED and no result intent, unlike apply.
        assertNull(shadowOf(activity).getResultIntent());
        assertTrue(activity.isFinishing());
    }
}
