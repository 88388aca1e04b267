/*
 * Holds typed references to the eight views of the item_product layout. inflate builds the layout
 * and passes its root to bind. bind looks up each child by id in a fixed order and calls the
 * private constructor only if all eight are found. A missing view aborts with a
 * NullPointerException naming its id, so a returned binding has no null fields.
 */
package ru.raltebex.voice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.raltebex.voice.R;

public final class ItemProductBinding implements ViewBinding {
  /**
   * The root of the item. bind casts it to LinearLayout, so the layout's root must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView productBadge;

  @NonNull
  public final MaterialButton productBuy;

  @NonNull
  public final ImageView productImage;

  @NonNull
  public final TextView productOldPrice;

  @NonNull
  public final TextView productPrice;

  @NonNull
  public final TextView productState;

  @NonNull
  public final TextView productSubtitle;

  @NonNull
  public final TextView productTitle;

  /**
   * Called only from bind, with arguments in the same order as the lookups.
   */
  private ItemProductBinding(@NonNull LinearLayout rootView, @NonNull TextView productBadge,
      @NonNull MaterialButton productBuy, @NonNull ImageView productImage,
      @NonNull TextView productOldPrice, @NonNull TextView productPrice,
      @NonNull TextView productState, @NonNull TextView productSubtitle,
      @NonNull TextView productTitle) {
    this.rootView = rootView;
    this.productBadge = productBadge;
    this.productBuy = productBuy;
    this.productImage = productImage;
    this.productOldPrice = productOldPrice;
    this.productPrice = productPrice;
    this.productState = productState;
    this.productSubtitle = productSubtitle;
    this.productTitle = productTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemProductBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemProductBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here. With attachToParent true, a null parent makes
    // addView throw. Because attaching happens before bind, a failed bind leaves the item already
    // added to parent.
    View root = inflater.inflate(R.layout.item_product, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProductBinding bind(@NonNull View rootView) {
    // On the first missing view, leaves the block with its id still in "id".
    int id;
    missingId: {
      id = R.id.productBadge;
      // The assignment casts to TextView, so a view of another class under this id throws a
      // ClassCastException here.
      TextView productBadge = ViewBindings.findChildViewById(rootView, id);
      if (productBadge == null) {
        break missingId;
      }

      id = R.id.productBuy;
      MaterialButton productBuy = ViewBindings.findChildViewById(rootView, id);
      if (productBuy == null) {
        break missingId;
      }

      id = R.id.productImage;
      ImageView productImage = ViewBindings.findChildViewById(rootView, id);
      if (productImage == null) {
        break missingId;
      }

      id = R.id.productOldPrice;
      TextView productOldPrice = ViewBindings.findChildViewById(rootView, id);
      if (productOldPrice == null) {
        break missingId;
      }

      id = R.id.productPrice;
      TextView productPrice = ViewBindings.findChildViewById(rootView, id);
      if (productPrice == null) {
        break missingId;
      }

      id = R.id.productState;
      TextView productState = ViewBindings.findChildViewById(rootView, id);
      if (productState == null) {
        break missingId;
      }

      id = R.id.productSubtitle;
      TextView productSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (productSubtitle == null) {
        break missingId;
      }

      // Example: if productTitle is the only view missing, all seven earlier lookups succeed and
      // this one returns null. id still holds R.id.productTitle when the message is built.
      id = R.id.productTitle;
      TextView productTitle = ViewBindings.findChildViewById(rootView, id);
      if (productTitle == null) {
        break missingId;
      }

      // The root is cast only after all lookups pass, so a missing child is reported before a
      // wrong root type.
      return new ItemProductBinding((LinearLayout) rootView, productBadge, productBuy, productImage,
          productOldPrice, productPrice, productState, productSubtitle, productTitle);
    }
    // Converts the numeric id into its full resource name so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
