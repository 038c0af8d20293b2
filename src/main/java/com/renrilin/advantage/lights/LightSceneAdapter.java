/*
 * Feeds the scene card list from the light scene store, counting one card per real scene plus a
 * trailing empty slot. It tracks which cards are on screen in attached. Only between
 * registerReceivers and unregisterReceivers do those cards register their own receivers, and cards
 * attached or rebound in that time register too. A separate count receiver redraws the whole list
 * when the number of scenes changes.
 */
package com.renrilin.advantage.lights;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import java.util.HashSet;
import java.util.Set;

/**
 * The custom scene cards: one per scene and one empty slot after them for a new scene. The
 * attached cards listen for their scene's updates while the receivers are registered, and the
 * list is redrawn when the number of scenes changes.
 */
public class LightSceneAdapter extends RecyclerView.Adapter<LightSceneViewHolder> {

    private final int activeDayColor;
    private final int inactiveDayColor;
    private final LightSceneViewHolder.SceneListener listener;
    /**
     * Holders currently attached to the window; only these are told to register, and a card leaves
     * the set and unregisters as soon as it detaches.
     */
    private final Set<LightSceneViewHolder> attached = new HashSet<>();
    /**
     * Set by registerReceivers and cleared by unregisterReceivers; it decides whether newly
     * attached or rebound cards register.
     */
    private boolean receiversRegistered = false;
    /**
     * Known only once the adapter is attached to a RecyclerView; until then the count receiver
     * can't be registered.
     */
    private Context context;

    private final BroadcastReceiver countReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // A change in the count moves the empty slot and shifts positions, so the whole list
            // is redrawn rather than a single item.
            notifyDataSetChanged();
        }
    };

    /** Days in the scene are drawn in darkgrey, the others in lightgrey (the days row is on white). */
    public LightSceneAdapter(int white, int darkgrey, int lightgrey, LightSceneViewHolder.SceneListener listener) {
        this.activeDayColor = darkgrey;
        this.inactiveDayColor = lightgrey;
        this.listener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        context = recyclerView.getContext();
    }

    @Override
    public LightSceneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_light_scene_card, parent, false);
        return new LightSceneViewHolder(view, viewType, activeDayColor, inactiveDayColor, listener);
    }

    @Override
    public void onBindViewHolder(LightSceneViewHolder holder, int position) {
        holder.bind(position);
        // A card can be rebound while it stays attached, for example after notifyDataSetChanged,
        // so it registers again after the new bind.
        if (receiversRegistered && attached.contains(holder)) {
            holder.registerReceiver();
        }
    }

    /** The empty slot has its own type, so a card that showed it is never reused for a scene. */
    @Override
    public int getItemViewType(int position) {
        // With 3 scenes the count is 4, so positions 0 to 2 are type 0 and position 3 is type 1;
        // with no scenes, position 0 is the empty slot.
        return position < getItemCount() - 1 ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        synchronized (AppState.class) {
            return AppState.getInstance().stores.lightScenes.numberOfRealScenes() + 1;
        }
    }

    @Override
    public void onViewAttachedToWindow(LightSceneViewHolder holder) {
        attached.add(holder);
        if (receiversRegistered) {
            holder.registerReceiver();
        }
    }

    @Override
    public void onViewDetachedFromWindow(LightSceneViewHolder holder) {
        attached.remove(holder);
        holder.unregisterReceiver();
    }

    public void registerReceivers() {
        receiversRegistered = true;
        for (LightSceneViewHolder holder : attached) {
            holder.registerReceiver();
        }
        // Needs onAttachedToRecyclerView to have run first; if this is called before that, the
        // count receiver stays unregistered.
        if (context != null) {
            LocalBroadcastManager.getInstance(context).registerReceiver(countReceiver,
                    new IntentFilter("com.renrilin.advantage.numberOfLightSceneUpdate"));
        }
        // Redraws everything to catch up on changes missed while unregistered.
        notifyDataSetChanged();
    }

    public void unregisterReceivers() {
        receiversRegistered = false;
        for (LightSceneViewHolder holder : attached) {
            holder.unregisterReceiver();
        }
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(countReceiver);
        }
    }
}
