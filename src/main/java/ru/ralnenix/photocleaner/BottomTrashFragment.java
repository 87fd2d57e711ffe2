package ru.ralnenix.photocleaner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * The trash shown in the viewers' bottom sheet: its count and a grid of its groups. The text may
 * be set before the view exists, and rebuildTrash is called after each change of the trash.
 */
public class BottomTrashFragment extends Fragment {
    private String trashText = "";
    private TextView textView;
    private TrashListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bottom_trash, container, false);
        textView = view.findViewById(R.id.trash_text);
        textView.setText(trashText);
        int columns = Utils.calculateColumnsCount(requireActivity(), 100);
        RecyclerView recyclerView = view.findViewById(R.id.ignore_list);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), columns));
        adapter = new TrashListAdapter(new ArrayList<PhotoGroup>(), Statics.width / columns);
        recyclerView.setAdapter(adapter);
        rebuildTrash();
        return view;
    }

    public void setTrashText(String text) {
        trashText = text;
        if (textView != null) textView.setText(text);
    }

    public void rebuildTrash() {
        if (adapter == null) return;
        adapter.clear();
        for (PhotoGroup group : Statics.trashList)
            if (group.size() != 0)
                adapter.add(group);
        adapter.notifyDataSetChanged();
    }
}
