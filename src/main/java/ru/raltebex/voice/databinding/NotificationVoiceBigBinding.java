/*
 * Gives typed access to the views of the notification_voice_big layout: a LinearLayout root
 * holding four ImageButtons and two TextViews. Both inflate methods build the view tree and pass
 * its root to bind, which can also be called on a tree inflated elsewhere. bind resolves every
 * view once and either returns an instance whose public fields are all filled or throws.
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

public final class NotificationVoiceBigBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final ImageButton notifCopy;

  public final ImageButton notifLeave;

  public final ImageButton notifMic;

  public final ImageButton notifSound;

  public final TextView notifText;

  public final TextView notifTitle;

  private NotificationVoiceBigBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton notifCopy, @NonNull ImageButton notifLeave,
      @NonNull ImageButton notifMic, @NonNull ImageButton notifSound,
      @NonNull TextView notifText, @NonNull TextView notifTitle) {
    this.rootView = rootView;
    this.notifCopy = notifCopy;
    this.notifLeave = notifLeave;
    this.notifMic = notifMic;
    this.notifSound = notifSound;
    this.notifText = notifText;
    this.notifTitle = notifTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotificationVoiceBigBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationVoiceBigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never told to attach. parent only supplies layout params for the root, and
    // adding the view by hand below keeps root pointing at the inflated layout, which is what bind
    // needs.
    View root = inflater.inflate(R.layout.notification_voice_big, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must not be null, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationVoiceBigBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // id is reassigned before each lookup so that, after a break, it holds the first ID not
      // found in this order; if notifMic and notifTitle are both absent, the message names
      // notifMic.
      id = R.id.notifCopy;
      ImageButton notifCopy = ViewBindings.findChildViewById(rootView, id);
      if (notifCopy == null) {
        break missingId;
      }

      id = R.id.notifLeave;
      ImageButton notifLeave = ViewBindings.findChildViewById(rootView, id);
      if (notifLeave == null) {
        break missingId;
      }

      id = R.id.notifMic;
      ImageButton notifMic = ViewBindings.findChildViewById(rootView, id);
      if (notifMic == null) {
        break missingId;
      }

      id = R.id.notifSound;
      ImageButton notifSound = ViewBindings.findChildViewById(rootView, id);
      if (notifSound == null) {
        break missingId;
      }

      id = R.id.notifText;
      TextView notifText = ViewBindings.findChildViewById(rootView, id);
      if (notifText == null) {
        break missingId;
      }

      id = R.id.notifTitle;
      TextView notifTitle = ViewBindings.findChildViewById(rootView, id);
      if (notifTitle == null) {
        break missingId;
      }

      return new NotificationVoiceBigBinding((LinearLayout) rootView, notifCopy, notifLeave,
          notifMic, notifSound, notifText, notifTitle);
    }
    // The full resource name makes the message name the missing view instead of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
