/*
 * Checks three helpers directly, with no screen involved: CalcCore's label-to-message lookup, the
 * spinner adapter that shows label/value pairs, and RetryPolicy's growing timeout and retry count.
 * Each test builds its own object, so none depends on another's state.
 */
package com.renmevel.ashley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renmevel.ashley.adapter.general.SingleChoiceSpinnerAdapter;
import com.renmevel.ashley.calccore.CalcCore;
import com.renmevel.ashley.utility.RetryPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The public helpers that no screen calls yet do what they promise.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicHelpersTest {

    @Test
    public void calcCoreMessagesDescribeDisplayLabelsWithTheLastEntryWinning() {
        CalcCore core = new CalcCore();
        // A known label maps to its message, an unknown label comes back unchanged, and null gives
        // null rather than an exception.
        assertEquals("Rent vs. Buy", core.getMessage("5VG"));
        assertEquals("no such label", core.getMessage("no such label"));
        assertNull(core.getMessage(null));
    }

    @Test
    public void theSpinnerAdapterShowsItsOptionsOnceGiven() {
        SingleChoiceSpinnerAdapter<Integer> adapter = new SingleChoiceSpinnerAdapter<>();
        // Before setData the adapter has no rows.
        assertEquals(0, adapter.getCount());

        adapter.setData(Arrays.asList(new Pair<>("Monthly", 12), new Pair<>("Bi-weekly", 26)));
        // The parent only supplies a context for the row views. getView and getDropDownView both
        // show a pair's first element, while getItem returns the whole pair.
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        assertEquals(2, adapter.getCount());
        assertEquals(Integer.valueOf(26), adapter.getItem(1).second);
        assertEquals("Monthly", ((TextView) adapter.getView(0, null, parent)).getText().toString());
        assertEquals("Bi-weekly", ((TextView) adapter.getDropDownView(1, null, parent)).getText().toString());
    }

    @Test
    public void aRetryPolicyGrowsItsTimeoutByTheStepAndByDefaultRetriesOnce() {
        // The default policy starts at 0 ms. The first retry adds 2500 and is allowed; the second
        // adds another 2500 to reach 5000 but returns false, so the default allows a single retry.
        RetryPolicy policy = RetryPolicy.defaultPolicy();
        assertEquals(0, policy.getCurrentTimeoutMS());
        assertTrue(policy.retry());
        assertEquals(2500, policy.getCurrentTimeoutMS());
        assertFalse(policy.retry());
        assertEquals(5000, policy.getCurrentTimeoutMS());

        // With the arguments 1000, 3 and 2f, two retries reach 4000 ms.
        RetryPolicy doubled = new RetryPolicy(1000, 3, 2f);
        doubled.retry();
        doubled.retry();
        assertEquals(4000, doubled.getCurrentTimeoutMS());
    }
}
