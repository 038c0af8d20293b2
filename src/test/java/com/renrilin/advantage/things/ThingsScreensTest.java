/*
 * Drives the app's things screens through their views as a user would, then checks the outcome in
 * two places: the hub's JSON document, read through part(), and the views themselves. Each test
 * reaches a screen with launch and show, acts by clicks and dialog answers, and polls the hub with
 * waitFor before asserting. idle lets queued UI work run between steps. Drags call the list's
 * ThingDragCallback directly, fetched by reflection from ItemTouchHelper. The rename tests share
 * openRename, which taps the row whose position listed() finds.
 */
package com.renrilin.advantage.things;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.renrilin.advantage.ActiveFragmentHelper;
import com.renrilin.advantage.AppTestBase;
import com.renrilin.advantage.vams.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The things summary, setup, rename and drag screens, used as a user does against the hub stand-in. */
public class ThingsScreensTest extends AppTestBase {

    /** The summary's garage door goes up on the hub; its buttons and the things grid follow. */
    @Test
    public void garageDoorUpFromSummary() throws Exception {
        launch();
        assertEquals(View.VISIBLE, view(R.id.garage_door_button_layout).getVisibility());
        Button up = view(R.id.garage_button_up_look);
        Button down = view(R.id.garage_button_down_look);
        int white = activity.getColor(R.color.white);
        // Before the tap the down look is white; afterwards it turns dark grey while the up look
        // is white.
        assertEquals(white, down.getCurrentTextColor());
        // The click goes to garage_button_up, while colours are read from the separate _look
        // buttons found above.
        click(R.id.garage_button_up);
        // Garage door t1 at value 100 is the hub's record of the door having gone up.
        waitFor(() -> thing("t1").get("value").getAsInt() == 100, 10);
        // The hub changes first, so the views are given time to redraw before their colours and
        // selection are read.
        idle(300);
        assertEquals(white, up.getCurrentTextColor());
        assertEquals(activity.getColor(R.color.darkgrey), down.getCurrentTextColor());
        ThingViewHolder row = row(view(R.id.my_recycler_view), "Garage door");
        assertTrue(row.itemView.findViewById(R.id.thing_item_button_high).isSelected());
        assertFalse(row.itemView.findViewById(R.id.thing_item_button_low).isSelected());
        // The grid row labels its low button "Down" and its high button "Up", and after going up
        // only the high one is selected.
        assertEquals("Down Up", ((Button) row.itemView.findViewById(R.id.thing_item_button_low)).getText() + " "
                + ((Button) row.itemView.findViewById(R.id.thing_item_button_high)).getText());
    }

    /** Favourites: a starred scene fills a summary card by name, drawn inside the card over its button, and a tap runs it on the hub. */
    @Test
    public void favouriteSceneSlotRunsScene() throws Exception {
        // The scene is starred before launch so the summary finds it when it first builds its
        // cards.
        ActiveFragmentHelper.toggleFavouriteScene(org.robolectric.RuntimeEnvironment.getApplication(), "s10001");
        launch();
        View slot = view(R.id.light_scene_1);
        assertEquals(View.VISIBLE, slot.getVisibility());
        assertEquals("Movie night", ((TextView) slot.findViewById(R.id.light_scene_name)).getText().toString());
        // The card is 96 dp converted to pixels and rounded, for example 192 px at density 2.
        assertEquals(Math.round(96 * activity.getResources().getDisplayMetrics().density), slot.getHeight());
        // The button must not sit above the name in z order, or it would draw over the scene's
        // name.
        assertTrue(slot.findViewById(R.id.light_scene_button).getZ() <= slot.findViewById(R.id.light_scene_name).getZ());
        slot.findViewById(R.id.light_scene_button).performClick();
        // l1 reaching value 20 is the sign on the hub that scene s10001 ran.
        waitFor(() -> light("l1").get("value").getAsInt() == 20, 10);
    }

    /** The setup menu shows the dealer, opens the rename list, renames a group, and the logo PIN opens advanced setup. */
    @Test
    public void setupMenu() throws Exception {
        // The PIN is set on the hub before launch, and the same "4321" is typed into the logo
        // dialog further down.
        hubSet(hub, "setSystem", "{\"myPlaceLogoPIN\":\"4321\",\"myPlaceDealerPhoneNumber\":\"0299990000\"}");
        launch();
        show("FragmentThingsSetup");
        TextView phone = view(R.id.setup_dealer_phone);
        assertEquals(View.VISIBLE, phone.getVisibility());
        assertTrue(phone.getText().toString().contains("0299990000"));
        click(R.id.rename_things);
        // Opening the rename list leaves setup, so setup is shown again before the next button is
        // used.
        assertEquals("FragmentThingsRename", screen());
        show("FragmentThingsSetup");
        click(R.id.group_things_rename);
        assertEquals("FragmentThingsGroupsRename", screen());
        ((ListView) view(R.id.scr_list)).performItemClick(null, 0, 0);
        answerDialog("Gates");
        waitFor(() -> hubGroup("m1").get("name").getAsString().equals("Gates"), 10);
        show("FragmentThingsSetup");
        click(R.id.setup_logo);
        answerDialog("4321");
        // After the correct PIN, the advanced setup screen needs a moment to become current.
        idle(300);
        assertEquals("FragmentAdvancedSetup", screen());
    }

    /** A thing renamed and put in a new group; the hub holds both and the list shows them. */
    @Test
    public void renameThingIntoNewGroup() throws Exception {
        launch();
        openRename("Living blind");
        ((EditText) view(R.id.editName)).setText("Blind L");
        EditText group = view(R.id.editGroup);
        // Focus goes to the group field before its text is set, as when a user types there.
        group.requestFocus();
        group.setText("Windows");
        click(R.id.btnSave);
        // Both the new name and a groupId other than m1 are awaited. The new group's id is not
        // known in advance, so it is read from the thing only afterwards.
        waitFor(() -> "Blind L".equals(str(thing("t2"), "name")) && !"m1".equals(str(thing("t2"), "groupId")), 10);
        String groupId = thing("t2").get("groupId").getAsString();
        assertEquals("Windows", hubGroup(groupId).get("name").getAsString());
        assertEquals("FragmentThingsRename", screen());
        // A group is listed above its things, so the new group's header comes before the renamed
        // blind.
        assertTrue(listed("Windows") < listed("Blind L"));
    }

    /** Rename branches: a sensor is renamed (and shown so), cancel sends nothing, a dip-8 button look is saved, a group-only move needs no button look. */
    @Test
    public void renameSensorButtonLookAndGroupOnly() throws Exception {
        launch();
        openRename("Hallway");
        // A sensor's rename screen hides the group choice.
        assertEquals(View.GONE, view(R.id.thing_rename_group_layout).getVisibility());
        ((EditText) view(R.id.editName)).setText("Hall sensor");
        click(R.id.btnSave);
        waitFor(() -> "Hall sensor".equals(str(part("mySensors", "sensors", "ms1"), "name")), 10);
        assertTrue(listed("Hall sensor") >= 0);

        openRename("Garage door");
        ((EditText) view(R.id.editName)).setText("Changed");
        // Cancel returns to the rename list; the final assertion of this test proves that
        // "Changed" never reached the hub.
        click(R.id.btnCancel);
        assertEquals("FragmentThingsRename", screen());

        openRename("Living blind");
        // The blind's rename screen offers the button look choice, whereas the garage door's keeps
        // it invisible further down.
        assertEquals(View.VISIBLE, view(R.id.thing_choose_button_look_layout).getVisibility());
        click(R.id.button_layout_close_open);
        click(R.id.btnSave);
        waitFor(() -> "openClose".equals(str(thing("t2"), "buttonType")), 10);

        openRename("Garage door");
        assertEquals(View.INVISIBLE, view(R.id.thing_choose_button_look_layout).getVisibility());
        // Focusing the group field without typing, then saving, moves t1 into a new group that the
        // hub names "Group 2". The name stays "Garage door" because the cancelled edit was never
        // sent.
        view(R.id.editGroup).requestFocus();
        click(R.id.btnSave);
        waitFor(() -> !"m1".equals(str(thing("t1"), "groupId")), 10);
        assertEquals("Group 2", hubGroup(thing("t1").get("groupId").getAsString()).get("name").getAsString());
        assertEquals("Garage door", str(thing("t1"), "name"));
        assertFalse(hub.requested("Changed"));
    }

    /** A group row and a thing in no group open from the rename list and are renamed like a grouped thing. */
    @Test
    public void renameGroupRowAndThingInNoGroup() throws Exception {
        // t3 is added before launch and has no groupId, so it lists outside any group.
        useSystem(doc -> {
            JsonObject porch = new JsonObject();
            porch.addProperty("id", "t3");
            porch.addProperty("name", "Porch gate");
            porch.addProperty("value", 0);
            porch.addProperty("type", 2);
            porch.addProperty("channelDipState", 3);
            doc.getAsJsonObject("myThings").getAsJsonObject("things").add("t3", porch);
        });
        launch();
        openRename("Doors and blinds");
        // A group row opens the same rename screen, but with the group choice hidden, and saving
        // renames group m1.
        assertEquals(View.GONE, view(R.id.thing_rename_group_layout).getVisibility());
        ((EditText) view(R.id.editName)).setText("Entry");
        click(R.id.btnSave);
        waitFor(() -> "Entry".equals(str(hubGroup("m1"), "name")), 10);
        assertEquals("FragmentThingsRename", screen());

        openRename("Porch gate");
        ((EditText) view(R.id.editName)).setText("Side gate");
        click(R.id.btnSave);
        waitFor(() -> "Side gate".equals(str(thing("t3"), "name")), 10);
        assertEquals("FragmentThingsRename", screen());
        // str gives null for both an absent and a JSON-null groupId, so this holds either way.
        assertEquals(null, str(thing("t3"), "groupId"));
    }

    /** A thing dragged above another in its group; the hub takes the new order and the list keeps it. */
    @Test
    public void dragReordersThings() throws Exception {
        launch();
        show("FragmentThings");
        RecyclerView list = view(R.id.scr_recycler);
        ThingDragCallback drag = dragCallback(list);
        // Position 0 is the group header, and its movement flags of 0 mean it cannot be dragged.
        assertEquals(0, drag.getMovementFlags(list, list.findViewHolderForAdapterPosition(0)));
        ThingViewHolder blind = row(list, "Living blind");
        assertTrue(drag.getMovementFlags(list, blind) != 0);
        // From the order header, Garage door, Living blind, one step to position 1 puts the blind
        // above the garage door.
        drag(list, drag, blind, 1);
        waitFor(() -> hubGroup("m1").get("itemsOrder").toString().equals("[\"t2\",\"t1\"]"), 10);
        idle(500);
        // After the drop the header is still at 0, the blind at 1 and the garage door at 2.
        assertEquals(1, row(list, "Living blind").getAdapterPosition());
        assertEquals(2, row(list, "Garage door").getAdapterPosition());
    }

    /** The drag rule: a thing dragged under another group's header moves to that group, first in it. */
    @Test
    public void dragIntoAnotherGroup() throws Exception {
        // Group m2 "Gates" is created on the hub before launch, so the list opens with a second
        // header after m1's things.
        hubQuery("setNewGroupThingName", "id=m2&name=Gates");
        launch();
        show("FragmentThings");
        RecyclerView list = view(R.id.scr_recycler);
        ThingDragCallback drag = dragCallback(list);
        ThingViewHolder garage = row(list, "Garage door");
        // The garage door starts at 1. The step to 2 passes the blind, and the step to 3 passes
        // the Gates header, landing first in m2.
        drag(list, drag, garage, 2, 3);
        waitFor(() -> "m2".equals(str(thing("t1"), "groupId")), 10);
        assertEquals("[\"t1\"]", hubGroup("m2").get("itemsOrder").toString());
        assertEquals("[\"t2\"]", hubGroup("m1").get("itemsOrder").toString());
    }

    // ---- helpers ----

    /** Drags the holder step by step to each position, as ItemTouchHelper reports a drag, then drops it. */
    private void drag(RecyclerView list, ThingDragCallback drag, ThingViewHolder holder, int... positions) {
        // Marks the start of a drag the way ItemTouchHelper does, before any move.
        drag.onSelectedChanged(holder, ItemTouchHelper.ACTION_STATE_DRAG);
        for (int to : positions) {
            // Each move targets the holder currently at that position, one step at a time, and
            // idle lets the adapter's change settle before the next step looks holders up.
            drag.onMove(list, holder, list.findViewHolderForAdapterPosition(to));
            idle(100);
        }
        // Ends the drag in ItemTouchHelper's order: the selection is cleared, then clearView is
        // called on the dragged holder.
        drag.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE);
        drag.clearView(list, holder);
        idle(100);
    }

    /**
     * ItemTouchHelper attaches itself as an item decoration, so decoration 0 is taken to be it.
     * Its private mCallback field is read; a renamed field or another decoration at index 0 makes
     * this throw.
     */
    private ThingDragCallback dragCallback(RecyclerView list) throws Exception {
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        return (ThingDragCallback) callback.get(list.getItemDecorationAt(0));
    }

    /**
     * Only laid-out children are searched, so a row scrolled out of view is not found and the test
     * fails with an AssertionError.
     */
    private ThingViewHolder row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof ThingViewHolder && name.equals(((ThingViewHolder) holder).name)) {
                return (ThingViewHolder) holder;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Position of the text in the rename list shown now, or -1. */
    private int listed(String text) {
        ListView list = view(R.id.scr_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared with equals, so only a String item equal to the text matches.
            if (text.equals(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    private void openRename(String name) {
        // The rename list is shown only when another screen is current, so calls made while
        // already on it keep that screen.
        if (!"FragmentThingsRename".equals(screen())) {
            show("FragmentThingsRename");
        }
        int position = listed(name);
        assertTrue("not listed: " + name, position >= 0);
        ((ListView) view(R.id.scr_list)).performItemClick(null, position, position);
        // The single-thing screen must be current within 5 before the fields are used, and idle
        // then lets it finish laying out.
        waitFor(() -> "FragmentThingsRenameSingleThing".equals(screen()), 5);
        idle(300);
    }

    private void answerDialog(String text) {
        // idle first lets the dialog appear; then ShadowDialog's latest dialog is cast to
        // AlertDialog, which throws if it is some other dialog.
        idle(200);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first EditText found anywhere in the dialog's window takes the answer, and the
        // positive button submits it.
        editText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
    }

    /**
     * Depth-first search that returns the first EditText met, or null when the tree holds none;
     * answerDialog would then fail on setText.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void hubQuery(String command, String query) throws Exception {
        // The query goes into the URL as given, with no encoding here, and only a 200 status is
        // checked. For example, "setNewGroupThingName" with "id=m2&name=Gates" creates group m2.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + hub.port + "/" + command + "?" + query).openConnection();
        assertEquals(200, connection.getResponseCode());
    }

    private JsonObject thing(String id) {
        return part("myThings", "things", id);
    }

    private JsonObject hubGroup(String id) {
        return part("myThings", "groups", id);
    }

    private JsonObject light(String id) {
        return part("myLights", "lights", id);
    }

    private JsonObject part(String part, String items, String id) {
        // A missing part or items object yields null from getAsJsonObject, and the next call then
        // throws, which surfaces as an AssertionError. A missing id at the last step just returns
        // null.
        try {
            return hub.document().getAsJsonObject(part).getAsJsonObject(items).getAsJsonObject(id);
        } catch (Exception e) {
            // Wrapping every exception lets callers use this inside waitFor lambdas without
            // declaring checked exceptions.
            throw new AssertionError(e);
        }
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }
}
