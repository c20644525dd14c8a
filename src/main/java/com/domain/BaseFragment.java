package com.domain;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.Fragment;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.JobKt;

/**
 * Fragment over a data-binding layout: inflates getLayoutResId() and hands the binding to
 * onFragmentReady once the view exists. The fragment is also the coroutine scope of its work, on
 * the main thread; what is still running when the view goes is cancelled.
 */
public abstract class BaseFragment<T extends ViewDataBinding> extends Fragment implements CoroutineScope {

    private final CoroutineScope scope = CoroutineScopeKt.MainScope();
    private T binding;

    protected abstract int getLayoutResId();

    protected abstract void onFragmentReady(@Nullable Bundle instanceState, @NonNull T binding);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, getLayoutResId(), container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onFragmentReady(savedInstanceState, binding);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        JobKt.cancelChildren(scope.getCoroutineContext(), (CancellationException) null);
    }

    @NonNull
    @Override
    public CoroutineContext getCoroutineContext() {
        return scope.getCoroutineContext();
    }
}
