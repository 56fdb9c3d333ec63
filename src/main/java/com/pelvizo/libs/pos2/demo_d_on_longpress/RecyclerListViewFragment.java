package com.pelvizo.libs.pos2.demo_d_on_longpress;

import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.pelvizo.libs.pos2.Base;
import com.pelvizo.libs.pos2.R;
import com.pelvizo.libs.pos2.models.Products;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The library as one list to reorder: each category followed by its products, then the products
 * outside any category. The adapter saves each tile's position as its ordinal_number, which keeps
 * the order of the categories and of each category's products as the sale screen reads them.
 */
public class RecyclerListViewFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recycler_list_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The map keeps one tile for each category and product.
        LinkedHashMap<Long, Products> items = new LinkedHashMap<>();
        for (Products category : Base.getAllCategories()) {
            items.put(category.getId(), category);
            for (Products product : Base.getAllSubProducts(category.getIds())) {
                items.put(product.getId(), product);
            }
        }
        for (Products product : Base.getAllSubProducts(0)) {
            items.put(product.getId(), product);
        }

        // drag & drop manager
        RecyclerViewDragDropManager dragDropManager = new RecyclerViewDragDropManager();
        dragDropManager.setDraggingItemShadowDrawable(
                (NinePatchDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.material_shadow_z3));

        // Start dragging after long press
        dragDropManager.setInitiateOnLongPress(true);
        dragDropManager.setInitiateOnMove(false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new MyDraggableItemAdapter(new ArrayList<>(items.values()), getActivity()));
        dragDropManager.attachRecyclerView(recyclerView);
    }
}
