/*
 * Edits the name of a single thing, group or sensor. For items that are not sensors it also edits
 * the item's group, and when channelDipState equals 8 it edits the button look. onResume reads the
 * item id from ActivityMain.fragmentArgument, and loadItem fills the views. The focus, click and
 * checked listeners then keep the name previews, the group toggles and the new-group field
 * consistent through the shared fields itemId, groupId and buttonType; a groupId of "new" stands
 * for a group that is still to be created. saveName writes the changes into the thing store and
 * sends rename, update and group commands, then shows FragmentThingsRename. Every read of the
 * store is done under the AppState class lock.
 */
package com.renrilin.advantage.things;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.model.DataStore;
import com.renrilin.advantage.model.DataThing;
import com.renrilin.advantage.model.GroupInfo;
import com.renrilin.advantage.model.MotionSensor;
import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

public class ThingsRenameFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, View.OnFocusChangeListener {
    private static final String TAG = ThingsRenameFragment.class.getSimpleName();

    /**
     * The receiver holds this fragment only weakly, so keeping it registered does not keep a
     * discarded fragment reachable.
     */
    private final ThingGroupReceiver receiver = new ThingGroupReceiver(this);

    /**
     * Order matters: the button at index i shows group number i from getGroupByNumber, and index 9
     * is the slot that bindGroups hides when group number 9 does not exist.
     */
    private static final int[] GROUP_IDS = {
            R.id.group1, R.id.group2, R.id.group3,
            R.id.group4, R.id.group5, R.id.group6,
            R.id.group7, R.id.group8, R.id.group9,
            R.id.group10};

    private EditText nameEdit;
    private EditText groupEdit;
    private View groupLayout;
    private final ArrayList<ToggleButton> groupButtons = new ArrayList<ToggleButton>(10);
    private LinearLayout newGroupLayout;
    private LinearLayout chooseButtonLookLayout;
    private String buttonType;
    private LinearLayout buttonLookLayout;
    private TextView downUpThingName;
    private View downUpBackground;
    private TextView offOnThingName;
    private View offOnBackground;
    private TextView closeOpenThingName;
    private View closeOpenBackground;
    private View dividerChooseGroup;
    private TextView titleChooseGroup;
    private TextView titleButtonName;
    private TextView titlePage;

    /**
     * The selected group: an id from the store, "new" for a group to create, or whatever
     * getGroupIdOfItem returned. onPause clears it.
     */
    private String groupId = "";
    /**
     * Set by loadItem; onFocusChange and saveName look the item up again in the store by this id
     * rather than keeping a reference to it.
     */
    private String itemId = "";

    /**
     * The name at load time. An empty entry falls back to it in onClick and in the Done action.
     */
    private String originalName = "";

    /**
     * Set from the item type in loadItem. It chooses between a sensor rename and a thing update in
     * saveName, and decides whether onResume registers the group receiver.
     */
    private boolean isSensor = false;

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // nameEdit stays null until onCreateView binds it, and its window token is needed to hide
        // the keyboard.
        if (nameEdit != null) {
            imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
        }
    }

    private void saveName() {
        // Trimming means a name made only of spaces counts as empty.
        String name = nameEdit.getText().toString().trim();
        String groupName = groupEdit.getText().toString().trim();
        synchronized (AppState.class) {
            final AppState appState = AppState.getInstance();
            SceneItem dataStoreItem = appState.stores.thingStore.getItem(itemId);
            // The item can disappear from the store after loadItem ran; in that case the screen is
            // left without saving.
            if (dataStoreItem == null) {
                Log.d(TAG, "Asked to save thing/sensor or group " + itemId + " but is doesn't exist");
                if (AppUtils.isReady()) {
                    AppUtils.showFragment(getActivity(), "FragmentThingsRename", 0);
                }
                return;
            }
            if (name.isEmpty()) {
                // revert to original name
                Log.d(TAG, "Asked to save thing/sensor " + itemId + " but name is empty - reverting name");
                name = dataStoreItem.name;
            }
            if (isSensor) {
                // save to app store
                dataStoreItem.name = name;
                // The rename command gets a new MotionSensor that carries only the sensor id and
                // the new name. The stored item is renamed directly, and doUpdate is then called
                // on it.
                MotionSensor sensor = new MotionSensor();
                sensor.id = dataStoreItem.sensor.id;
                sensor.name = name;
                CommandSender.getInstance().sendSensorRename(getActivity(), sensor);
                dataStoreItem.doUpdate(getActivity());
            } else {
                Log.d(TAG, " Saving thing/group " + itemId + " as " + name + " in group " + groupId);
                // Objects.equals tolerates a null buttonType on either side. An update is sent
                // only when the name or the look actually changed.
                if (!dataStoreItem.name.equals(name) || !Objects.equals(dataStoreItem.buttonType, this.buttonType)) {
                    // The look is kept on the stored item only when channelDipState equals 8,
                    // which is the only case in which loadItem shows the look picker.
                    if (dataStoreItem.channelDipState.equals(8)) {
                        dataStoreItem.buttonType = buttonType;
                    } else {
                        dataStoreItem.buttonType = null;
                    }
                    saveRename(getActivity(), dataStoreItem, name, this.buttonType);
                }
                // save group
                String itemGroupId = appState.stores.thingStore.getGroupIdOfItem(itemId);
                // Picking a new group with an empty name gives it the default name, for example
                // "Group 4" when three groups exist.
                if ("new".equals(groupId) && groupName.isEmpty()) {
                    groupName = nextGroupName(appState);
                }
                // The item is moved only when the store returns a group id for it that differs
                // from the chosen one. The value 100 is passed on unchanged as the position.
                if (itemGroupId != null && !itemGroupId.equals(groupId)) {
                    moveToGroup(getActivity(), dataStoreItem, groupId, 100, groupName);
                }
            }
        }
        // done
        AppUtils.showFragment(getActivity(), "FragmentThingsRename", 0);
    }


// ----------------------------------------------------------------------------------------------
// Main/Parent overrides
// ----------------------------------------------------------------------------------------------

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard before the screen goes away.
        hideKeyboard();
        // Clearing the ids keeps a stale selection from being reused; onResume loads the item
        // again.
        itemId = "";
        groupId = "";
        // Any error from unregistering is logged rather than thrown, since onResume registers the
        // receiver only for items that are not sensors.
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        synchronized (AppState.class) {
            // Turns off update blocking in the thing store each time this screen appears.
            AppState.getInstance().stores.thingStore.setBlockItemUpdates(getContext(), false);
        }
        // nameEdit is null only if onCreateView did not bind the views; in that case the screen is
        // left instead of loading an item.
        if (nameEdit != null) {
            String id = ActivityMain.fragmentArgument.get();
            loadItem(id);
        } else {
            AppUtils.showFragment(getActivity(), "FragmentThingsRename", 0);
        }
        // This must run after loadItem, which sets isSensor. Only the thing and group screen shows
        // group buttons, so only it listens for group updates.
        if (null != titlePage) {
            if (!isSensor) {
                IntentFilter thingGroupFilter = new IntentFilter("com.renrilin.advantage.thingGroupUpdate");
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, thingGroupFilter);
                titlePage.setText("rename button");
            } else {
                titlePage.setText("rename sensor");
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecks are ignored, including those caused by the setChecked(false) calls below, so
        // only a newly checked button changes the selection.
        if (!isChecked) {
            return;
        }
        synchronized (AppState.class) {
            final AppState appState = AppState.getInstance();
            int index = 0;
            // index walks the buttons in GROUP_IDS order, which matches getGroupByNumber(index).
            for (ToggleButton button : groupButtons) {
                SceneItem groupItem = appState.stores.thingStore.getGroupByNumber(index);
                if (buttonView.equals(button)) {
                    // radio selected this group
                    button.setClickable(false);
                    if (groupItem == null) {
                        // is "New"
                        groupId = "new";
                    } else {
                        groupId = groupItem.id;

                    }
                } else {
                    // Only a button that was checked needs resetting. It becomes clickable again
                    // and gets its label back: the group name, or "New" for a slot with no group.
                    if (button.isChecked()) {
                        button.setChecked(false);
                        button.setClickable(true);
                        if (groupItem == null) {
                            setButtonLabel(button, "New");
                        } else {
                            setButtonLabel(button, groupItem.name);
                        }
                    }
                }
                index++;
            }
        }
        // Choosing a group button throws away any typed new-group name and gives the field back
        // the normal look that onFocusChange replaced.
        groupEdit.setText("");
        groupEdit.setBackgroundResource(R.drawable.round_button);
        nameEdit.requestFocus();
    }

    @Override
    public void onClick(View v) {
        String  name = nameEdit.getText().toString().trim();
        // Every click first restores an empty name to originalName and copies the name into the
        // three look previews; the switch then picks the action.
        if (name.isEmpty()) {
            name = originalName;
            nameEdit.setText(name);
        }
        downUpThingName.setText(name);
        offOnThingName.setText(name);
        closeOpenThingName.setText(name);
        switch (v.getId()) {
            case R.id.btnSave:
                saveName();
                break;
            case R.id.btnCancel:
                AppUtils.showFragment(getActivity(), "FragmentThingsRename", R.anim.slide_out_left);
                break;
            // Each look choice stores its buttonType and shows only that preview's background.
            // saveName sends the choice later.
            case R.id.button_layout_down_up:
                buttonType = "upDown";
                showButtonLayout(buttonType);
                break;
            case R.id.button_layout_off_on:
                buttonType = "onOff";
                showButtonLayout(buttonType);
                break;
            case R.id.button_layout_close_open:
                buttonType = "openClose";
                showButtonLayout(buttonType);
                break;
            // The group selection itself happens in onCheckedChanged; the click only closes the
            // keyboard.
            case R.id.group1:
            case R.id.group2:
            case R.id.group3:
            case R.id.group4:
            case R.id.group5:
            case R.id.group6:
            case R.id.group7:
            case R.id.group8:
            case R.id.group9:
            case R.id.group10:
                hideKeyboard();
                break;
            default:
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        synchronized (AppState.class) {
            final AppState appState = AppState.getInstance();
            SceneItem dataStoreItem = appState.stores.thingStore.getItem(itemId);
            // With no item found for itemId, focus changes have no effect.
            if (dataStoreItem == null) {
                Log.d(TAG, "onFocusChange - dataStoreItem is null!");
                return;
            }
            switch (v.getId()) {
                case R.id.editName:
                    // Leaving the name field reverts an empty entry to the stored item name (not
                    // to originalName) and refreshes the previews.
                    if (!hasFocus) {
                        String name = nameEdit.getText().toString().trim();
                        if (name.isEmpty()) {
                            // reset name
                            name = dataStoreItem.name;
                            nameEdit.setText(name);
                        }
                        downUpThingName.setText(name);
                        offOnThingName.setText(name);
                        closeOpenThingName.setText(name);
                    }
                    break;
                case R.id.editGroup:
                    // Focusing the new-group field switches the selection to a new group. Every
                    // toggle is unchecked and made clickable again, groupId becomes "new", and an
                    // empty field is filled with the next default name and selected.
                    if (hasFocus) {
                        for (ToggleButton button : groupButtons) {
                            if (button.isChecked()) {
                                button.setChecked(false);
                            }
                            if (!button.isClickable()) {
                                button.setClickable(true);
                            }
                        }
                        v.setBackgroundResource(R.drawable.round_button_purple_pressed);
                        ((EditText) v).setTextColor(getResources().getColor(R.color.white));
                        groupId = "new";
                        String name = groupEdit.getText().toString();
                        if (name.isEmpty()) {
                            name = nextGroupName(appState);
                            groupEdit.setText(name);
                        }
                        groupEdit.selectAll();
                    } else {
                        // On losing focus, the field keeps its highlight while it holds text; only
                        // an empty field goes back to the normal look.
                        if (groupEdit.getText().toString().isEmpty()) {
                            v.setBackgroundResource(R.drawable.round_button);
                            ((EditText) v).setTextColor(getResources().getColor(R.color.darkgrey));
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void loadItem(String id) {
        synchronized (AppState.class) {
            final AppState appState = AppState.getInstance();
            SceneItem dataStoreItem = appState.stores.thingStore.getItem(id);
            // An unknown id returns before any field changes, so itemId and isSensor keep their
            // earlier values.
            if (dataStoreItem == null) {
                return;
            }
            if (dataStoreItem.itemType == SceneItem.ITEM_SENSOR) {
                isSensor = true;
            } else {
                isSensor = false;
            }
            nameEdit.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            // Focus is requested first so that the keyboard attaches to the name field.
            imm.showSoftInput(nameEdit, InputMethodManager.SHOW_IMPLICIT);
            itemId = id;
            // A sensor uses the sensor's own name and hides the group and look controls. INVISIBLE
            // on the look layouts still reserves their space.
            if (isSensor) {
                nameEdit.setText(dataStoreItem.sensor.name);
                originalName = dataStoreItem.sensor.name;
                groupLayout.setVisibility( View.GONE );
                newGroupLayout.setVisibility( View.GONE );
                dividerChooseGroup.setVisibility( View.GONE );
                titleChooseGroup.setVisibility( View.GONE );
                titleButtonName.setText( "Enter the sensor name:  ");
                chooseButtonLookLayout.setVisibility( View.INVISIBLE );
                buttonLookLayout.setVisibility( View.INVISIBLE );
            } else {
                // An item of the group type gets no group picker; other things do.
                if (dataStoreItem.type == DataThing.TYPE_GROUP) {
                    groupLayout.setVisibility( View.GONE );
                } else {
                    groupLayout.setVisibility( View.VISIBLE );
                }
                nameEdit.setText(dataStoreItem.name);
                downUpThingName.setText(dataStoreItem.name);
                offOnThingName.setText(dataStoreItem.name);
                closeOpenThingName.setText(dataStoreItem.name);
                originalName = dataStoreItem.name;
                groupEdit.setText("");
                // Done on the new-group field only closes the keyboard. Returning false leaves the
                // default IME handling in place.
                groupEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            hideKeyboard();
                        }
                        return false;
                    }
                });
                groupEdit.setOnFocusChangeListener(this);
                // bindGroups needs the itemId set above to find the item's current group.
                bindGroups(appState.stores);
                // Starts from the stored look, so saveName sees no change unless the user picks a
                // different one.
                buttonType = dataStoreItem.buttonType;
                if (dataStoreItem.channelDipState.equals(8)) {
                    chooseButtonLookLayout.setVisibility(View.VISIBLE);
                    buttonLookLayout.setVisibility(View.VISIBLE);
                    showButtonLayout(buttonType);
                } else {
                    chooseButtonLookLayout.setVisibility(View.INVISIBLE);
                    buttonLookLayout.setVisibility(View.INVISIBLE);
                }
            }
            nameEdit.selectAll();
            // Done on the name field works like onClick: it closes the keyboard, reverts an empty
            // name to originalName and refreshes the previews.
            nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        hideKeyboard();
                        // fix entry
                        String name  = nameEdit.getText().toString().trim();
                        if (name.isEmpty()) {
                            name = originalName;
                            nameEdit.setText(originalName);
                        }
                        downUpThingName.setText(name);
                        offOnThingName.setText(name);
                        closeOpenThingName.setText(name);
                    }
                    return false;
                }
            });
            nameEdit.setOnFocusChangeListener(this);
        }
    }

    private void showButtonLayout( String buttonLook) {
        // Shows exactly one of the three look backgrounds; any other value leaves them as they
        // are.
        if ( buttonLook.equals( "onOff")) {
            this.offOnBackground.setVisibility( View.VISIBLE );
            this.downUpBackground.setVisibility( View.INVISIBLE );
            this.closeOpenBackground.setVisibility( View.INVISIBLE );
        } else if ( buttonLook.equals( "openClose")) {
            this.offOnBackground.setVisibility( View.INVISIBLE );
            this.downUpBackground.setVisibility( View.INVISIBLE );
            this.closeOpenBackground.setVisibility( View.VISIBLE );
        } else if ( buttonLook.equals( "upDown")) {
            this.offOnBackground.setVisibility( View.INVISIBLE );
            this.downUpBackground.setVisibility( View.VISIBLE );
            this.closeOpenBackground.setVisibility( View.INVISIBLE );
        }
    }

// ----------------------------------------------------------------------------------------------
// Helpers
// ----------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_things_rename_single_thing, container, false);
        // A view missing from the layout raises NullPointerException, which is logged. Fields not
        // yet bound stay null, and onResume then leaves the screen if nameEdit is one of them.
        try {
            nameEdit = rootView.findViewById(R.id.editName);
            nameEdit.setOnClickListener(this);
            nameEdit.setSelectAllOnFocus(true);
            groupEdit = rootView.findViewById(R.id.editGroup);
            groupEdit.setOnClickListener(this);
            groupEdit.setSelectAllOnFocus(true);
            rootView.findViewById(R.id.btnSave).setOnClickListener(this);
            rootView.findViewById(R.id.btnCancel).setOnClickListener(this);
            groupLayout = rootView.findViewById(R.id.thing_rename_group_layout);
            dividerChooseGroup = rootView.findViewById(R.id.dividerChooseGroup);
            titleChooseGroup = rootView.findViewById(R.id.titleChooseGroup);
            titleButtonName = rootView.findViewById(R.id.titleButtonName);
            titlePage = rootView.findViewById(R.id.titlePage);
            // The list is cleared first because the fragment can outlive its view. Otherwise new
            // buttons would be appended after the old ten, and indexes would no longer match group
            // numbers.
            groupButtons.clear();
            for (int id : GROUP_IDS) {
                ToggleButton button = rootView.findViewById(id);
                button.setOnCheckedChangeListener(this);
                button.setOnClickListener(this);
                // Appending at the current size keeps the list in GROUP_IDS order.
                groupButtons.add(groupButtons.size(), button);
            }
            newGroupLayout = rootView.findViewById(R.id.thing_rename_new_group);
            chooseButtonLookLayout = rootView.findViewById(R.id.thing_choose_button_look_layout);
            buttonLookLayout = rootView.findViewById(R.id.button_look_layout);
            rootView.findViewById(R.id.button_layout_down_up).setOnClickListener(this);
            rootView.findViewById(R.id.button_layout_off_on).setOnClickListener(this);
            rootView.findViewById(R.id.button_layout_close_open).setOnClickListener(this);
            // The three look previews reuse the same inner ids, so thing_name and
            // background_image_outer are looked up inside each preview container.
            ConstraintLayout layout = rootView.findViewById(R.id.button_look_down_up);
            downUpThingName = layout.findViewById(R.id.thing_name);
            downUpBackground = layout.findViewById(R.id.background_image_outer);
            layout = rootView.findViewById(R.id.button_look_off_on);
            offOnThingName = layout.findViewById(R.id.thing_name);
            offOnBackground = layout.findViewById(R.id.background_image_outer);
            layout = rootView.findViewById(R.id.button_look_close_open);
            closeOpenThingName = layout.findViewById(R.id.thing_name);
            closeOpenBackground = layout.findViewById(R.id.background_image_outer);
        } catch (NullPointerException e) {
            AppUtils.logError(e);
        }
        return rootView;
    }

    private String nextGroupName(AppState appState) {
        // The count comes from the store at call time, so three groups give "Group 4".
        return "Group " + ( appState.stores.thingStore.numberOfGroups() + 1);
    }

    private void bindGroups(DataStore dataStore) {
        // Starts from the item's current group. Checking its button below fires onCheckedChanged,
        // which sets groupId again and unchecks any other button.
        this.groupId = dataStore.thingStore.getGroupIdOfItem(itemId);
        // re-show all groups
        int number = 0;
        for (ToggleButton button : groupButtons) {
            SceneItem groupItem = dataStore.thingStore.getGroupByNumber(number);
            // An empty slot stays INVISIBLE, keeping its place, as long as its row of three is not
            // past the row that holds the index equal to the group count; slots in later rows are
            // GONE. With 4 groups, 4/3 is 1, so slots 4 and 5 are invisible and slots 6 to 9 are
            // gone.
            if (groupItem == null) {
                // allow for group for new group when we reach number of groups rounded up to
                // then next 3.
                if ( (number / 3) > (dataStore.thingStore.numberOfGroups() / 3)) {
                    // hide
                    button.setVisibility(View.GONE);
                } else {
                    button.setVisibility(View.INVISIBLE);
                }
            } else {
                button.setVisibility(View.VISIBLE);
                setButtonLabel(button, groupItem.name);
                if (groupItem.id.equals(groupId)) {
                    button.setChecked(true);
                }
            }
            number++;
        }
        // While group number 9 does not exist, the tenth button is hidden and the free-text
        // new-group field is offered instead.
        if (dataStore.thingStore.getGroupByNumber(9) == null) {
            groupButtons.get(9).setVisibility(View.GONE);
            newGroupLayout.setVisibility( View.VISIBLE );
        } else {
            newGroupLayout.setVisibility( View.GONE );
        }
    }

    /**
     * Setting the same text for the plain, on and off states keeps the label unchanged when the
     * toggle is checked or unchecked.
     */
    private void setButtonLabel(ToggleButton button, String label) {
        button.setText(label);
        button.setTextOff(label);
        button.setTextOn(label);
    }

    private static class ThingGroupReceiver extends BroadcastReceiver {

        /**
         * A weak reference, so a registered receiver does not keep the fragment alive; once the
         * fragment is collected, onReceive does nothing.
         */
        private final WeakReference<ThingsRenameFragment> fragmentRef;

        ThingGroupReceiver(ThingsRenameFragment fragment) {
            fragmentRef = new WeakReference<ThingsRenameFragment>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ThingsRenameFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            synchronized (AppState.class) {
                final AppState appState = AppState.getInstance();
                String action = intent.getAction();
                if (action != null) {
                    switch (action) {
                        case "com.renrilin.advantage.thingGroupUpdate":
                            // Rebuilds the group buttons so that groups added or renamed elsewhere
                            // show up while this screen is open.
                            fragment.bindGroups(appState.stores);
                            break;
                    }
                } else {
                    Log.d(TAG, "Warning null intent.getAction");
                }
            }
        }
    }

    private void saveRename(Context context, SceneItem item, String name, String buttonType) {
        // Changes the stored item in place, sets its state and value to null, and sends the whole
        // item through CommandSender.
        item.name = name;
        item.state = null;
        item.value = null;
        item.buttonType = buttonType;
        CommandSender.getInstance().sendItemUpdate(context, item);
    }

    private void moveToGroup(Context context, SceneItem item, String groupId, int position, String groupName) {
        // eventToSend stays null unless a group has to be created, and that decides whether the
        // create command is sent.
        String eventToSend = null;
        String eventText = null;
        String eventMoveText;
        synchronized (AppState.class) {
            final AppState appState = AppState.getInstance();
            // A new group gets an id from CommandSender.nextId("m") and is added to the store
            // together with the item before any command is sent. Reassigning groupId makes the
            // move text use that new id.
            if (groupId.equals("new")) {
                // need to add group first
                GroupInfo groupInfo = new GroupInfo();
                groupId = CommandSender.getInstance().nextId("m");
                groupInfo.id = groupId;
                groupInfo.name = groupName;
                appState.stores.thingStore.addGroup(new SceneItem( groupInfo));
                appState.stores.thingStore.addItemToGroup(item.id, groupId);
                // send command to create group
                eventToSend = "setNewGroupThingName";
                eventText = "id=" + groupId + "&name=" + groupName;
            }
            // send command to set group details
            eventMoveText = "id=" + item.id + "&groupId=" + groupId + "&position=" + position;
        }
        // Both commands are sent after the lock is released: the create command first, then
        // setThingToGroupThing with text such as "id=<item id>&groupId=<group id>&position=100".
        if ( null != eventToSend) {
            // send command to create group
            Log.d(TAG, eventToSend + "?" + eventText);
            AppUtils.sendCommand(context, eventToSend, eventText);
        }
        Log.d(TAG, "setThingToGroupThing?" + eventMoveText);
        AppUtils.sendCommand(context, "setThingToGroupThing", eventMoveText);
    }
}
