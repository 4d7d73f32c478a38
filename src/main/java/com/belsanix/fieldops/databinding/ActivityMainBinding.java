/*
 * Binds the activity_main layout's views into typed fields, so callers reach the offline panel,
 * progress bar, retry button, refresh wrapper and web view without looking them up. Both inflate
 * overloads build the view tree and pass it to bind. bind looks up each child by ID and returns a
 * binding, or throws naming the first ID it cannot find. The root FrameLayout is held twice:
 * privately for getRoot and in the public root field.
 */
package com.belsanix.fieldops.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belsanix.fieldops.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout offline;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final Button retry;

  @NonNull
  public final FrameLayout root;

  @NonNull
  public final SwipeRefreshLayout swipe;

  @NonNull
  public final WebView web;

  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout offline,
      @NonNull ProgressBar progress, @NonNull Button retry, @NonNull FrameLayout root,
      @NonNull SwipeRefreshLayout swipe, @NonNull WebView web) {
    this.rootView = rootView;
    this.offline = offline;
    this.progress = progress;
    this.retry = retry;
    this.root = root;
    this.swipe = swipe;
    this.web = web;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated tree is returned detached from any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches to the parent itself; the view is added afterwards, so the result
    // is always the inflated layout. parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the ID that was not found.
    int id;
    // The labeled block sends every failed lookup to the one error path below, with id still
    // holding the ID that failed.
    missingId: {
      id = R.id.offline;
      LinearLayout offline = ViewBindings.findChildViewById(rootView, id);
      if (offline == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.retry;
      Button retry = ViewBindings.findChildViewById(rootView, id);
      if (retry == null) {
        break missingId;
      }

      // The root needs no lookup; the cast throws ClassCastException if bind gets a view that is
      // not a FrameLayout.
      FrameLayout root = (FrameLayout) rootView;

      id = R.id.swipe;
      SwipeRefreshLayout swipe = ViewBindings.findChildViewById(rootView, id);
      if (swipe == null) {
        break missingId;
      }

      id = R.id.web;
      WebView web = ViewBindings.findChildViewById(rootView, id);
      if (web == null) {
        break missingId;
      }

      return new ActivityMainBinding((FrameLayout) rootView, offline, progress, retry, root, swipe,
          web);
    }
    // For example, if retry is absent, id is R.id.retry and the message carries that ID's full
    // resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
