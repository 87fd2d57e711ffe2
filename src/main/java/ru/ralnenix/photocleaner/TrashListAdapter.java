/*
 * Binds each trash group to a grid tile that shows the group's item count and a preview bitmap.
 * Previews are decoded on a thread pool sized to the CPU count. Each result is handed back to the
 * main thread through a Handler, which refreshes the group's row. The list passed to the
 * constructor is used directly, so callers that add or remove must notify the adapter themselves.
 * clear is the one method that notifies on its own.
 */
package ru.ralnenix.photocleaner;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class TrashListAdapter extends RecyclerView.Adapter<TrashListAdapter.ViewHolder>{
    private View.OnClickListener listener;
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView background;
        public TextView count;

        public ViewHolder(View itemView) {
            super(itemView);
            count = itemView.findViewById(R.id.count);
            background = itemView.findViewById(R.id.background);
        }
    }

    private List<PhotoGroup> items = new ArrayList<PhotoGroup>();

    private int bitmapWidth;
    private ExecutorService bitmapLoader;
    private Handler handler;

    public TrashListAdapter(List<PhotoGroup> items, int bitmapWidth){
        this.items = items;
        this.bitmapWidth = bitmapWidth;
        bitmapLoader = Utils.newPool(Runtime.getRuntime().availableProcessors());
        // A no-argument Handler binds to the constructing thread's looper, so the adapter must be
        // created on the main thread for posted refreshes to touch views.
        handler = new Handler();
    }

    public void setOnItemClickListener(View.OnClickListener listener)
    {
        this.listener = listener;
    }

    public PhotoGroup get(int position){
        return items.get(position);
    }

    public void clear(){
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public TrashListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ignore_list_item, parent, false);
        TrashListAdapter.ViewHolder viewHolder = new TrashListAdapter.ViewHolder(v);
        // Every tile gets the same listener. The activity works out which tile was tapped from the
        // view's layout position.
        v.setOnClickListener(listener);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final TrashListAdapter.ViewHolder holder, int position) {
        final PhotoGroup item = items.get(position);
        holder.count.setText(item.size() + "");
        if (item.hasPreview())
            holder.background.setImageBitmap(item.getPreview());
        else if (item.isNeedPreview()){
            // The flag is cleared before submitting, so rebinding while the decode runs does not
            // queue a second load for the same group.
            item.setNeedPreview(false);
            bitmapLoader.submit(new Runnable() {
                @Override
                public void run() {
                    // Decodes the group's first photo at the tile width, so the group must be
                    // non-empty when its preview is needed.
                    item.setPreview(PhotoUtils.lessResolution(item.getItems().get(0).getFile().getPath(), bitmapWidth));
                    // The holder may show another group by now, so the group's own row is rebound.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // If the group left the list in the meantime, indexOf returns -1 and
                            // no row is refreshed.
                            int index = items.indexOf(item);
                            if (index >= 0) notifyItemChanged(index);
                        }
                    });
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public boolean add(PhotoGroup group) {
        // Does not notify. The caller batches its adds and then calls notifyDataSetChanged.
        items.add(group);
        return true;
    }

    public PhotoGroup remove(int index) {
        return items.remove(index);
    }
}
