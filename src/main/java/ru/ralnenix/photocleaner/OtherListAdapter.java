/*
 * Shows a list of photo groups as cards, each with a title, a subtitle and a background cropped
 * from the group's first photo. Previews are built lazily. Binding an item that still needs one
 * clears the image and waits for the view's layout. The bitmap is then rendered on one background
 * thread and stored on the item. A rebind is requested on the main thread, and that rebind takes
 * the else branch. Because add() puts items at the front, positions shift, so a finished preview
 * looks its item up again.
 */
package ru.ralnenix.photocleaner;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class OtherListAdapter extends RecyclerView.Adapter<OtherListAdapter.ViewHolder> {
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView text;
        public TextView subText;
        public ImageView background;
        public ViewHolder(View v) {
            super(v);
            text = v.findViewById(R.id.text);
            subText = v.findViewById(R.id.subtext);
            background = v.findViewById(R.id.background);
        }
    }
    private List<OtherListItem> items = new ArrayList<>();
    private View.OnClickListener listener;

    /**
     * A single worker, so previews are rendered one at a time in the order their items were bound.
     */
    ExecutorService executor = Utils.newPool(1);

    /**
     * Keeps the caller's list itself, so clear(), add() and remove() change that same list; none
     * of them notify the adapter, so whoever calls them must.
     */
    public OtherListAdapter(List<OtherListItem> items) {
        this.items = items;
    }
    public void setOnItemClickListener(View.OnClickListener listener){
        this.listener=listener;
    }
    public OtherListItem get(int i){
        return items.get(i);
    }
    public void clear(){
        items.clear();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.other_card, parent, false);
        ViewHolder vh= new ViewHolder(v);
        // Each card gets the listener held at creation time, so cards created before
        // setOnItemClickListener keep the earlier value.
        v.setOnClickListener(listener);

        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {

        final OtherListItem current = items.get(position);
        holder.text.setText(current.getText());
        holder.subText.setText(current.getSubtext());
        // The flag is cleared before any work is queued, so a rebind while the preview is still
        // rendering does not queue the same item twice.
        if (current.isNeedPreview()) {
            holder.background.setImageBitmap(null);
            current.setNeedPreview(false);
            // Posting delays submission until the view has been laid out and has a size. The width
            // plus one is used as the target resolution, and the result is then cropped to the
            // exact width and height.
            holder.background.post(new Runnable() {
                @Override
                public void run() {
                    executor.submit(new Runnable() {
                        @Override
                        public void run() {
                            current.setBackground(
                                    PhotoUtils.crop(
                                            PhotoUtils.lessResolution(current.getGroup().get(0).getPath(),
                                                    holder.background.getWidth() + 1),
                                            holder.background.getWidth(), holder.background.getHeight()
                                    )
                            );
                            // notifyItemChanged must run on the main thread, so the result is
                            // posted back through the view. The item's index is read then, since
                            // add() may have moved it.
                            holder.background.post(new Runnable() {
                                @Override
                                public void run() {
                                    int index = items.indexOf(current);
                                    // An index of -1 means the item left the list while rendering,
                                    // and then nothing is redrawn.
                                    if (index >= 0) notifyItemChanged(index);

                                }
                            });

                        }
                    });

                }
            });
        } else if (current.getBackground() != null){
            holder.background.setImageBitmap(current.getBackground());
        }

    }

    @Override
    public int getItemCount() {

        return items.size();
    }
    public boolean add(OtherListItem item){
        items.add(0, item);
        return true;
    }
    public OtherListItem remove(int idx){
        return items.remove(idx);
    }
}
