package com.renrilin.advantage.config;

import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.renrilin.advantage.AppTestBase;
import com.renrilin.advantage.vams.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TechSetupDimOffsetFragmentTest extends AppTestBase {

    /** A dimmer's offset set with the slider reaches the hub; picking the dimmer again shows it read back. */
    @Test
    public void dimOffsetReachesHubAndIsShownAgain() throws Exception {
        launch();
        show("FragmentTechSetupDMDimOffset");
        RecyclerView list = view(R.id.scr_recycler);
        SeekBar bar = view(R.id.scr_seek);
        // Row 1 is light l1, which the text below calls "Ceiling".
        pick(list, 1);
        assertTrue(bar.isEnabled());
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.isSelected());
        bar.setProgress(20);
        // setProgress does not call onStopTrackingTouch, so the test calls the listener itself;
        // the value is sent only on that call.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        waitFor(() -> light("l1").has("dimOffset") && light("l1").get("dimOffset").getAsInt() == 20, 10);
        assertEquals("Ceiling: offset 20%", ((TextView) view(R.id.scr_text)).getText().toString());
        idle(500);
        // Choosing row 4 moves the selection off row 1 and resets the slider to 0, so reading 20
        // when row 1 is chosen again proves the value came back from stored data.
        pick(list, 4);
        assertEquals(0, bar.getProgress());
        assertTrue(!list.findViewHolderForAdapterPosition(1).itemView.isSelected());
        pick(list, 1);
        assertEquals(20, bar.getProgress());
    }

    /**
     * Clicks the item view of the holder at this adapter position, which must already be bound,
     * then idles so the selection takes effect.
     */
    private void pick(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(300);
    }

    private JsonObject light(String id) {
        try {
            return hub.document().getAsJsonObject("myLights").getAsJsonObject("lights").getAsJsonObject(id);
        } catch (Exception e) {
            // A read failure ends the test as an assertion error, so callers need no checked
            // exception.
            throw new AssertionError(e);
        }
    }
}
