/*
 * Gives typed access to the views of the notification_voice layout: a LinearLayout root with four
 * ImageButtons and one TextView, the same set as NotificationVoiceBigBinding minus notifTitle.
 * inflate builds the tree and defers to bind, which looks up each view once and either returns a
 * filled instance or throws naming the first absent view.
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

public final class NotificationVoiceBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final ImageButton notifCopy;

  public final ImageButton notifLeave;

  public final ImageButton notifMic;

  public final ImageButton notifSound;

  public final TextView notifText;

  private NotificationVoiceBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton notifCopy, @NonNull ImageButton notifLeave,
      @NonNull ImageButton notifMic, @NonNull ImageButton notifSound,
      @NonNull TextView notifText) {
    this.rootView = rootView;
    this.notifCopy = notifCopy;
    this.notifLeave = notifLeave;
    this.notifMic = notifMic;
    this.notifSound = notifSound;
    this.notifText = notifText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotificationVoiceBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's layout attributes have no container to be resolved against,
    // and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationVoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed so the inflater returns the layout's own root rather than parent;
    // parent still lets the root's layout params be created.
    View root = inflater.inflate(R.layout.notification_voice, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationVoiceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Each lookup writes id first, and that value is the only thing that tells the code after
      // the labeled block which view was missing.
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

      // This cast throws ClassCastException when bind is given a root that is not a LinearLayout,
      // even though all five children were found.
      return new NotificationVoiceBinding((LinearLayout) rootView, notifCopy, notifLeave, notifMic,
          notifSound, notifText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
