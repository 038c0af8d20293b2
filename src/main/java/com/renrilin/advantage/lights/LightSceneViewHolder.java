/*
 * Shows one light scene as a card with its name, the days and start time of its timer, a monitor
 * marker and a favourite star, or an empty slot when no scene is at the position. bind only
 * records the scene id; drawing happens in showScene. showScene is called by registerReceiver when
 * the holder is attached, by onClick after a click, and by a local broadcast receiver when a scene
 * changes. Every scene lookup runs under the AppState class lock. Clicks reach the SceneListener
 * with the holder's adapter position, and the tablet empty state decides whether a scene button
 * edits or activates.
 */
package com.renrilin.advantage.lights;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.ActiveFragmentHelper;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.DeviceUtils;
import com.renrilin.advantage.model.Scene;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Light scene view holder for RecyclerView.
 * Layout is shared by both phone and tablet.
 */
class LightSceneViewHolder extends BaseViewHolder {
    private static final String TAG = LightSceneViewHolder.class.getSimpleName();

    private final ImageView sceneImage;
    private final TextView mondayText;
    private final TextView tuesdayText;
    private final TextView wednesdayText;
    private final TextView thursdayText;
    private final TextView fridayText;
    private final TextView saturdayText;
    private final TextView sundayText;
    private final TextView startTimeText;
    private final TextView disabledLayoutText;

    // Scene on tablet
    private final Button sceneButton;

    // Scene on phone
    private final Button sceneButtonForPhone;
    private final Button fullSceneButton;
    private ImageView pencilImage;
    private LinearLayout rootLayout;
    private Button editSceneButton;
    private int activeDayColor;
    private int inactiveDayColor;
    /**
     * Created once per holder and reused, so unregisterReceiver removes the same object that
     * registerReceiver added.
     */
    private final SceneUpdateReceiver sceneUpdateReceiver = new SceneUpdateReceiver(this);

    private ImageView ecoSceneImage;
    private ImageView monitorSceneImage;

    private final LinearLayout daysAndTimeLayout;

    private ImageView favouriteImage;

    private View phoneDummySpacing;
    private View favouriteDummyPaddingStart;
    private View favouriteDummyPaddingEnd;
    /**
     * The id of the scene this card shows; null means the slot is empty. Every lookup in onClick
     * and registerReceiver starts from this id.
     */
    private String sceneId = null;

    // When the user clicks on a scene a message is sent
    // to the listener using this interface.
    interface SceneListener {
        /**
         * Each method receives getAdapterPosition(), which RecyclerView gives as NO_POSITION (-1)
         * when the holder has no current position, such as during removal.
         */
        void onEditScene(int pos);

        void onActivateScene(int pos);

        void onFavouriteToggle(int pos);
    }

    private SceneListener sceneListener;
    /**
     * Set on the tablet path of showEmptyState and cleared when a scene is shown. Decides whether
     * a scene button click edits or activates.
     */
    private boolean showingEmptyState = false;

    /**
     * Broadcast receiver for light scene updates.
     */
    private static class SceneUpdateReceiver extends BroadcastReceiver {
        /**
         * The weak reference lets the holder be collected while this receiver is still registered;
         * once the holder is gone, broadcasts are ignored.
         */
        private WeakReference<LightSceneViewHolder> holderRef;

        SceneUpdateReceiver(LightSceneViewHolder holder) {
            this.holderRef = new WeakReference<>(holder);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LightSceneViewHolder holder = holderRef.get();
            if (holder == null) {
                return;
            }
            final String action = intent.getAction();
            if (action == null) {
                Log.d(TAG, "Warning null intent.getAction");
                return;
            }
            switch (action) {
                case "com.renrilin.advantage.lightSceneUpdate":
                    // A broadcast with a missing or empty sceneID is dropped without touching the
                    // card.
                    final String id = intent.getStringExtra("sceneID");
                    if (id == null || id.isEmpty()) {
                        break;
                    }
                    synchronized (AppState.class) {
                        Scene scene = AppState.getInstance().stores.lightScenes.getScene(id);
                        if (scene != null) {
                            // Passing the broadcast's id makes showScene draw only when this card
                            // already holds that scene, so every registered card gets the same
                            // broadcast but only the matching one updates.
                            holder.showScene(scene, id);
                        }
                    }
                    break;
            }
        }
    }

    private void showEmptyState() {
        if (!DeviceUtils.isTablet(sceneImage.getContext())) {
            rootLayout.setVisibility(View.INVISIBLE);
            daysAndTimeLayout.setVisibility(View.GONE);
            if (phoneDummySpacing != null) {
                phoneDummySpacing.setVisibility(View.GONE);
            }
            return;
        }
        // On a tablet the card becomes an add slot: a plus image, no name and no edit controls.
        // fullSceneButton is made visible, and its clicks open the editor because
        // showingEmptyState is now true.
        ecoSceneImage.setImageResource(R.drawable.plus);
        sceneButton.setText("");
        sceneButton.setBackground(null);
        sceneButtonForPhone.setText("");
        pencilImage.setVisibility(View.GONE);
        editSceneButton.setVisibility(View.GONE);
        monitorSceneImage.setVisibility(View.GONE);
        showingEmptyState = true;
        disabledLayoutText.setVisibility(View.GONE);
        daysAndTimeLayout.setVisibility(View.INVISIBLE);
        favouriteImage.setVisibility(View.INVISIBLE);
        fullSceneButton.setVisibility(View.VISIBLE);
    }

    private String formatTime(int hour, int minute) {
        // Only the hour and minute are set on the current calendar, so the date part has no
        // effect. The "hh:mm a" pattern gives a 12-hour time with the default locale's AM/PM
        // marker.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat fmt = new SimpleDateFormat("hh:mm a");
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        return fmt.format(cal.getTime());
    }

    LightSceneViewHolder(View view, int viewType, int activeDayColor, int inactiveDayColor, SceneListener itemListener) {
        super(view);
        this.rootLayout = (LinearLayout) view;
        this.activeDayColor = activeDayColor;
        this.inactiveDayColor = inactiveDayColor;
        view.findViewById(R.id.image_pencil).setVisibility(View.GONE);
        view.findViewById(R.id.button_edit_scene).setVisibility(View.GONE);
        phoneDummySpacing = view.findViewById(R.id.phone_dummy_spacing);
        favouriteDummyPaddingEnd = view.findViewById(R.id.favourite_dummy_padding_end);
        favouriteDummyPaddingStart = view.findViewById(R.id.favourite_dummy_padding_start);
        sceneImage = view.findViewById(R.id.light_scene_image);
        sceneButton = view.findViewById(R.id.light_scene_button);
        // All clickable views share this holder as their listener, and onClick tells them apart by
        // view id.
        sceneButton.setOnClickListener(this);
        sceneButtonForPhone = view.findViewById(R.id.light_scene_button_for_phone);
        sceneButtonForPhone.setOnClickListener(this);
        fullSceneButton = view.findViewById(R.id.full_light_scene_button);
        fullSceneButton.setOnClickListener(this);

        // For editing scenes
        pencilImage = view.findViewById(R.id.image_pencil);
        pencilImage.setVisibility(View.VISIBLE);
        editSceneButton = view.findViewById(R.id.button_edit_scene);
        editSceneButton.setVisibility(View.VISIBLE);
        editSceneButton.setOnClickListener(this);

        ecoSceneImage = view.findViewById(R.id.my_eco_scene_image);
        monitorSceneImage = view.findViewById(R.id.monitor_in_scene_image);

        daysAndTimeLayout = view.findViewById(R.id.daysAndTimeLayout);
        mondayText = view.findViewById(R.id.Monday);
        tuesdayText = view.findViewById(R.id.Tuesday);
        wednesdayText = view.findViewById(R.id.Wednesday);
        thursdayText = view.findViewById(R.id.Thursday);
        fridayText = view.findViewById(R.id.Friday);
        saturdayText = view.findViewById(R.id.Saturday);
        sundayText = view.findViewById(R.id.Sunday);
        startTimeText = view.findViewById(R.id.txtProgramTime);
        disabledLayoutText = view.findViewById(R.id.disableLayout);

        favouriteImage = view.findViewById(R.id.favourite_image);
        favouriteImage.setOnClickListener(this);

        sceneListener = itemListener;
    }

    /**
     * Monitor data changes of a scene so we can update them
     * if they change while this thing is visible.
     */
    void registerReceiver() {
        // Removing first keeps a repeated attach from registering the same receiver twice.
        unregisterReceiver();

        Log.d(TAG, "registerBroadcasts");
        Context context = sceneImage.getContext();
        if (context != null) {
            IntentFilter filter = new IntentFilter("com.renrilin.advantage.lightSceneUpdate");
            LocalBroadcastManager.getInstance(context).registerReceiver(sceneUpdateReceiver, filter);
        }
        // Refresh screen immediately
        synchronized (AppState.class) {
            // When the store has no scene for this id, showScene gets null and draws the empty
            // state. The null sceneID argument skips the id match, so whatever scene is found is
            // drawn.
            Scene scene = AppState.getInstance().stores.lightScenes.getScene(sceneId);
            showScene(scene, null);
        }
    }

    void unregisterReceiver() {
        Log.d(TAG, "unregisterBroadcasts");
        Context context = sceneImage.getContext();
        try {
            // Any IllegalArgumentException from unregistering is logged rather than thrown.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(sceneUpdateReceiver);
        } catch (IllegalArgumentException ex) {
            AppUtils.logException(ex);
        }
    }

    @Override
    public void bind(int position) {
        synchronized (AppState.class) {
            // Only the id is stored here; the views are filled later through showScene.
            Scene scene = AppState.getInstance().stores.lightScenes.getSceneAtPosition(position);
            if (scene != null) {
                sceneId = scene.id;
            } else {
                sceneId = null;
            }
        }
    }

    /**
     * Called by system when a scene is clicked.
     *
     * @param view The view.
     */
    @Override
    public void onClick(View view) {
        Log.d(TAG, "onClick");
        synchronized (AppState.class) {
            Scene scene = AppState.getInstance().stores.lightScenes.getScene(sceneId);
            // The empty check uses the scene as found before the listener runs. The same value
            // also decides whether the card is redrawn after the switch.
            boolean isEmptyScene = (scene == null);
            switch (view.getId()) {
                case R.id.button_edit_scene:
                    Log.d(TAG, "edit scene button pressed");
                    // The edit button calls the listener whether or not a scene exists.
                    sceneListener.onEditScene(getAdapterPosition());
                    break;
                case R.id.favourite_image:
                    // A real scene is starred or un-starred; when the maximum is reached the
                    // listener tells the user.
                    if (!isEmptyScene && !ActiveFragmentHelper.toggleFavouriteScene(view.getContext(), sceneId)) {
                        sceneListener.onFavouriteToggle(getAdapterPosition());
                    }
                    break;
                case R.id.light_scene_button:
                case R.id.light_scene_button_for_phone:
                case R.id.full_light_scene_button:
                    Log.d(TAG, "light scene button pressed");
                    // Only the tablet empty state sets this flag. There, a scene button click
                    // opens the editor for the empty slot instead of activating a scene.
                    if (showingEmptyState) {
                        try {
                            // An exception from the listener is reported and logged, so it does
                            // not propagate out of the click handler.
                            sceneListener.onEditScene(getAdapterPosition());
                        } catch (Exception ex) {
                            AppUtils.reportException(ex);
                            Log.d(TAG, "onClick SceneListener.pleaseShowEditDialog(getAdapterPosition()): " + ex.getLocalizedMessage());
                            ex.printStackTrace();
                        }
                        break;
                    }
                    // Activate the scene
                    sceneListener.onActivateScene(getAdapterPosition());
                    break;
                default:
                    break;
            }
            if (!isEmptyScene) {
                // Redrawing with the scene's own id always passes the id check in showScene, which
                // refreshes the card and star after the listener has acted.
                showScene(scene, scene.id);
            }
        }
    }

    /**
     * Display the data for a scene.
     *
     * @param scene Scene object to display.
     * @param sceneID ID of the scene to be displayed, or null to use the ID of scene
     */
    private void showScene(Scene scene, String sceneID) {
        if (scene == null) {
            // sceneId is cleared after the empty state is shown, so the favourite block below is
            // skipped.
            showEmptyState();
            sceneId = null;
        }
        else
        {
            // A null sceneID always applies; otherwise the scene is drawn only when sceneID equals
            // the id this card already holds. For example, a card holding "a" ignores an update
            // for "b" but still refreshes its star below.
            if (sceneID == null || sceneID.equals(sceneId)) {
                Log.d(TAG, "Updating scene " + scene.id);
                sceneImage.setImageDrawable(null);
                sceneButton.setText(scene.name);
                sceneButtonForPhone.setText(scene.name);
                sceneId = scene.id;
                // A card that showed the empty slot becomes a scene card again.
                rootLayout.setVisibility(View.VISIBLE);
                showingEmptyState = false;
                ecoSceneImage.setImageDrawable(null);
                sceneButton.setBackgroundResource(R.drawable.round_dark_grey_button);
                fullSceneButton.setVisibility(View.GONE);
                pencilImage.setVisibility(View.VISIBLE);
                editSceneButton.setVisibility(View.VISIBLE);

                if (scene.activeDays != null) {
                    // activeDays is a bit mask with Sunday at 0x01 and Monday through Saturday at
                    // 0x02 to 0x40. For example, 0x03 colours Sunday and Monday as active and the
                    // other days as inactive. A null mask leaves the colours as they were.
                    if ((scene.activeDays & 0x02) == 0x02)
                        mondayText.setTextColor(activeDayColor);
                    else
                        mondayText.setTextColor(inactiveDayColor);
                    if ((scene.activeDays & 0x04) == 0x04)
                        tuesdayText.setTextColor(activeDayColor);
                    else
                        tuesdayText.setTextColor(inactiveDayColor);
                    if ((scene.activeDays & 0x08) == 0x08)
                        wednesdayText.setTextColor(activeDayColor);
                    else
                        wednesdayText.setTextColor(inactiveDayColor);
                    if ((scene.activeDays & 0x10) == 0x10)
                        thursdayText.setTextColor(activeDayColor);
                    else
                        thursdayText.setTextColor(inactiveDayColor);
                    if ((scene.activeDays & 0x20) == 0x20)
                        fridayText.setTextColor(activeDayColor);
                    else
                        fridayText.setTextColor(inactiveDayColor);
                    if ((scene.activeDays & 0x40) == 0x40)
                        saturdayText.setTextColor(activeDayColor);
                    else
                        saturdayText.setTextColor(inactiveDayColor);
                    if ((scene.activeDays & 0x01) == 0x01)
                        sundayText.setTextColor(activeDayColor);
                    else
                        sundayText.setTextColor(inactiveDayColor);
                }

                // A null timerEnabled counts as off, and invisible views keep their space in the
                // card.
                if ((scene.timerEnabled != null) && (scene.timerEnabled)) {
                    startTimeText.setVisibility(View.VISIBLE);
                    daysAndTimeLayout.setVisibility(View.VISIBLE);
                } else {
                    startTimeText.setVisibility(View.INVISIBLE);
                    daysAndTimeLayout.setVisibility(View.INVISIBLE);
                }

                if (scene.startTime != null) {
                    // startTime is split into hours and minutes: 750 gives hour 12 and minute 30,
                    // shown as 12:30 with the PM marker. A null startTime leaves the previous
                    // text.
                    String timeString = formatTime(scene.startTime / 60, scene.startTime % 60);
                    startTimeText.setText(timeString);
                }

                if (scene.monitors != null && scene.monitors.size() > 0) {
                    monitorSceneImage.setVisibility(View.VISIBLE);
                } else {
                    monitorSceneImage.setVisibility(View.INVISIBLE);
                }

                Context ctx = sceneImage.getContext();
                // This runs after the timer check, so on phones the days and time row depends only
                // on the screen width and not on the timer.
                if (!DeviceUtils.isTablet(ctx)) {
                    if (DeviceUtils.isWideScreen(ctx)) {
                        // Show days and time
                        daysAndTimeLayout.setVisibility(View.VISIBLE);
                    } else {
                        // Don't show days and time
                        daysAndTimeLayout.setVisibility(View.GONE);
                    }
                    if (phoneDummySpacing != null) {
                        phoneDummySpacing.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        // Has to be after sceneId set if not null
        if (sceneId != null) {
            boolean hideFavourite;
            synchronized (AppState.class) {
                AppState appState = AppState.getInstance();
                // The star is hidden when neither the things tab nor the lights tab is drawn. In
                // that case the two padding views become invisible placeholders, while with the
                // star shown they are removed from the layout.
                hideFavourite = !appState.data.system.drawThingsTab && !appState.data.system.drawLightsTab;
            }
            if (hideFavourite) {
                favouriteImage.setVisibility(View.GONE);
                favouriteDummyPaddingStart.setVisibility(View.INVISIBLE);
                favouriteDummyPaddingEnd.setVisibility(View.INVISIBLE);
            } else {
                favouriteImage.setVisibility(View.VISIBLE);
                favouriteDummyPaddingStart.setVisibility(View.GONE);
                favouriteDummyPaddingEnd.setVisibility(View.GONE);
                // The star image follows the favourite state that ActiveFragmentHelper reports for
                // this id.
                if (ActiveFragmentHelper.isFavouriteScene(favouriteImage.getContext(), sceneId)) {
                    Log.d(TAG, "star on for id " + sceneId);
                    favouriteImage.setImageResource(R.drawable.light_star_full);
                } else {
                    Log.d(TAG, "star off for id " + sceneId);
                    favouriteImage.setImageResource(R.drawable.light_star_empty);
                }
            }
        }
    }
}
