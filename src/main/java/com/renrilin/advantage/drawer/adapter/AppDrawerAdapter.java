/*
 * Binds a list of AppInfo records to rows inflated from a layout the caller chooses, and fills in
 * the name, category, package name and decoded icon of each row. A row works in one of two ways.
 * It starts the app's package when tapped, or, if it has a visible checkbox, a clickable area and
 * a view model, it flips the record's shown flag and passes the record to MonitorViewModel. The
 * view model is fetched only for the two list layouts. Until setItems supplies a list, the adapter
 * reports no rows.
 */
package com.renrilin.advantage.drawer.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.drawer.data.model.AppInfo;
import com.renrilin.advantage.drawer.viewmodel.MonitorViewModel;
import com.renrilin.advantage.vams.R;

import java.util.List;

public class AppDrawerAdapter extends RecyclerView.Adapter<AppDrawerAdapter.AppItemViewHolder> {

    private final LayoutInflater inflater;
    /**
     * Null until setItems is first called, and getItemCount then reports zero rows.
     */
    private List<AppInfo> items;
    private int layoutId;
    /**
     * Set only for the two list layouts. For any other layout it stays null, so every row takes
     * the launch branch in onBindViewHolder.
     */
    private MonitorViewModel viewModel;

    public AppDrawerAdapter(Context context, int layoutId) {
        this.inflater = LayoutInflater.from(context);
        this.layoutId = layoutId;
        if (layoutId == R.layout.app_drawer_package_item_list
                || layoutId == R.layout.app_drawer_package_item_list_mini) {
            // Scoped to the activity rather than a fragment, so the cast throws ClassCastException
            // when the context is not a FragmentActivity.
            viewModel = ViewModelProviders.of((FragmentActivity) context).get(MonitorViewModel.class);
        }
    }

    /**
     * Looks up the row's views once per inflated item. An id that the layout lacks leaves its
     * field null, and a null clickableArea sends the row to the launch branch.
     */
    class AppItemViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView categoryView;
        private TextView packageNameView;
        private ImageView iconView;
        private CheckBox checkBox;
        private RelativeLayout clickableArea;

        public AppItemViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tvAppName);
            categoryView = itemView.findViewById(R.id.tvCategory);
            packageNameView = itemView.findViewById(R.id.tvPackageName);
            iconView = itemView.findViewById(R.id.imgAppIcon);
            checkBox = itemView.findViewById(R.id.checkboxShow);
            clickableArea = itemView.findViewById(R.id.layoutAppClickableAreaSettings);
        }
    }

    @Override
    public AppItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View item = inflater.inflate(layoutId, parent, false);
        return new AppItemViewHolder(item);
    }

    @Override
    public void onBindViewHolder(AppItemViewHolder holder, int position) {
        if (items != null) {
            final AppInfo item = items.get(position);
            holder.nameView.setText(item.getName());
            holder.categoryView.setText(item.getCategory());
            holder.packageNameView.setText(item.getPackageName());

            // Convert icon byte[] to Bitmap
            Bitmap bitmap = BitmapFactory.decodeByteArray(item.getIcon(), 0, item.getIcon().length);
            // decodeByteArray returns null when the bytes are not a decodable image, which leaves
            // the icon view blank.
            holder.iconView.setImageBitmap(bitmap);


            // If current fragment is not the setting section
            if (holder.checkBox.getVisibility() == View.GONE || viewModel == null || holder.clickableArea == null) {
                // Any missing part of the checkbox setup makes the whole row a launcher. For
                // example, the grid layout gives a null viewModel, so tapping a tile starts its
                // package.
                holder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        try {
                            // getLaunchIntentForPackage returns null when the package is missing
                            // or has no launch activity. Any failure to start it lands in the
                            // catch below.
                            Intent launchIntent = inflater.getContext().getPackageManager()
                                    .getLaunchIntentForPackage(item.getPackageName());
                            inflater.getContext().startActivity(launchIntent);
                        } catch (Exception e) {

                            // Show an error toast if the package can't be launched
                            Toast.makeText(inflater.getContext(),
                                    "Sorry package " + item.getPackageName() + " not found!",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                // The listener must be replaced before setChecked. On a recycled holder, the old
                // listener would otherwise copy this item's state into the previous item. The new
                // listener may fire here with the item's own value, and then writes nothing back:
                // an update would bring a new list and bind the rows again.
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (item.isShown() == isChecked) {
                            return;
                        }
                        // Example: an item with shown false is tapped, so isChecked is true and
                        // differs from the flag. The item becomes shown and is sent to the view
                        // model.
                        item.setShown(buttonView.isChecked());
                        viewModel.updateAppInfo(item);
                    }
                });
                holder.checkBox.setChecked(item.isShown());
                // A tap anywhere in the area flips the checkbox, and that change then goes through
                // the listener above just as a direct tap would.
                holder.clickableArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.checkBox.setChecked(!holder.checkBox.isChecked()); // Toggle checkbox
                    }
                });
            }
        } else {
            // Only the name is set here. The other views of a recycled holder keep what they last
            // showed.
            holder.nameView.setText("Empty");
        }
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    /**
     * The list is held by reference. notifyDataSetChanged rebinds every visible row, which also
     * replaces each row's listeners.
     */
    public void setItems(List<AppInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }
}
