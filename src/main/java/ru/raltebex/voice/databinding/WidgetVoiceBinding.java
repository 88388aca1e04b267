/*
 * Gives typed access to the views of the widget_voice layout: a LinearLayout root, one
 * LinearLayout container, three ImageButtons and two TextViews. inflate builds the tree and defers
 * to bind, which resolves each view once and either returns a filled instance or throws naming the
 * first view not found. Unlike the other bindings here, the background field is not looked up but
 * is the root itself.
 */
package ru.raltebex.voice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.raltebex.voice.R;

public final class WidgetVoiceBinding implements ViewBinding {
  private final LinearLayout rootView;

  /**
   * Same object as rootView; bind casts the root rather than searching for it.
   */
  public final LinearLayout background;

  public final LinearLayout widgetInfo;

  public final ImageButton widgetMain;

  public final ImageButton widgetMic;

  public final ImageButton widgetSound;

  public final TextView widgetStatus;

  public final TextView widgetTitle;

  private WidgetVoiceBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout background,
      @NonNull LinearLayout widgetInfo, @NonNull ImageButton widgetMain,
      @NonNull ImageButton widgetMic, @NonNull ImageButton widgetSound,
      @NonNull TextView widgetStatus, @NonNull TextView widgetTitle) {
    this.rootView = rootView;
    this.background = background;
    this.widgetInfo = widgetInfo;
    this.widgetMain = widgetMain;
    this.widgetMic = widgetMic;
    this.widgetSound = widgetSound;
    this.widgetStatus = widgetStatus;
    this.widgetTitle = widgetTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetVoiceBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so nothing is attached and the root's layout params are not resolved
    // against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetVoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, so root is always the layout's LinearLayout and not
    // parent.
    View root = inflater.inflate(R.layout.widget_voice, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetVoiceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The root itself supplies background, so it needs no null check and never sets id. A root
      // that is not a LinearLayout throws ClassCastException here, before any lookup.
      LinearLayout background = (LinearLayout) rootView;

      id = R.id.widgetInfo;
      LinearLayout widgetInfo = ViewBindings.findChildViewById(rootView, id);
      if (widgetInfo == null) {
        break missingId;
      }

      id = R.id.widgetMain;
      ImageButton widgetMain = ViewBindings.findChildViewById(rootView, id);
      if (widgetMain == null) {
        break missingId;
      }

      id = R.id.widgetMic;
      ImageButton widgetMic = ViewBindings.findChildViewById(rootView, id);
      if (widgetMic == null) {
        break missingId;
      }

      id = R.id.widgetSound;
      ImageButton widgetSound = ViewBindings.findChildViewById(rootView, id);
      if (widgetSound == null) {
        break missingId;
      }

      id = R.id.widgetStatus;
      TextView widgetStatus = ViewBindings.findChildViewById(rootView, id);
      if (widgetStatus == null) {
        break missingId;
      }

      id = R.id.widgetTitle;
      TextView widgetTitle = ViewBindings.findChildViewById(rootView, id);
      if (widgetTitle == null) {
        break missingId;
      }

      // rootView is in effect passed twice, once as the root and once as background.
      return new WidgetVoiceBinding((LinearLayout) rootView, background, widgetInfo, widgetMain,
          widgetMic, widgetSound, widgetStatus, widgetTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
