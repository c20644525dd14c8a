/*
 * Adapter that draws each row with the data-binding layout the row itself names, and binds the row
 * object to that layout's model variable.
 */
package com.domain;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.fenbetec.BR;

import java.util.List;

/**
 * RecyclerView adapter over Binder rows: each row inflates its own layout (the layout id is the
 * view type) and is set as that layout's "model" variable.
 */
public class BaseRecyclerView<T extends Binder> extends RecyclerView.Adapter<BaseRecyclerView.BindingHolder> {

    /**
     * Held by reference, not copied: later changes to the list need the matching notify call.
     */
    private final List<T> list;

    public BaseRecyclerView(List<T> list) {
        this.list = list;
    }

    @Override
    public int getItemViewType(int position) {
        // With the layout id as the view type, recycled holders are reused only by rows of the
        // same layout.
        return list.get(position).getLayoutRes();
    }

    @NonNull
    @Override
    public BindingHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewDataBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), viewType, parent, false);
        return new BindingHolder(binding);
    }

    @Override
    public void onBindViewHolder(@NonNull BindingHolder holder, int position) {
        // Every row layout needs a variable named model for the row's data to appear.
        holder.binding.setVariable(BR.model, list.get(position));
        // Applies the bindings now rather than on the next frame, so a recycled row never draws
        // with the previous row's data.
        holder.binding.executePendingBindings();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class BindingHolder extends RecyclerView.ViewHolder {
        final ViewDataBinding binding;

        BindingHolder(ViewDataBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
