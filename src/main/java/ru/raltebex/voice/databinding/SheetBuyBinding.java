/*
 * Gives typed access to the views of the sheet_buy layout: a NestedScrollView root holding 22
 * named views, made up of EditTexts, TextViews, MaterialButtons and LinearLayout containers.
 * inflate builds the tree from the layout and defers to bind, and bind can also be called on a
 * tree inflated elsewhere. bind looks up every view in a fixed order, stops at the first one not
 * found and throws with its resource name, so callers get either an instance whose fields all
 * refer to found views or no instance at all.
 */
package ru.raltebex.voice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.raltebex.voice.R;

public final class SheetBuyBinding implements ViewBinding {
  /**
   * Kept as NestedScrollView so getRoot can return that type directly instead of a plain View.
   */
  private final NestedScrollView rootView;

  public final EditText buyAmount;

  public final LinearLayout buyAmountBox;

  public final TextView buyAmountHint;

  public final LinearLayout buyAmountPresets;

  public final EditText buyEmail;

  public final LinearLayout buyEmailConfirm;

  public final MaterialButton buyEmailOther;

  public final MaterialButton buyEmailPick;

  public final TextView buyEmailText;

  public final TextView buyFor;

  public final TextView buyLegal;

  public final TextView buyNote;

  public final TextView buyOldTotal;

  public final MaterialButton buyPay;

  public final EditText buyPromo;

  public final MaterialButton buyPromoApply;

  public final LinearLayout buyPromoBox;

  public final TextView buyPromoState;

  public final TextView buyTitle;

  public final TextView buyTotal;

  public final LinearLayout buyVariants;

  public final LinearLayout buyVariantsBox;

  /**
   * Private, so an instance only comes from bind, after every argument has passed its null check.
   */
  private SheetBuyBinding(@NonNull NestedScrollView rootView, @NonNull EditText buyAmount,
      @NonNull LinearLayout buyAmountBox, @NonNull TextView buyAmountHint,
      @NonNull LinearLayout buyAmountPresets, @NonNull EditText buyEmail,
      @NonNull LinearLayout buyEmailConfirm, @NonNull MaterialButton buyEmailOther,
      @NonNull MaterialButton buyEmailPick, @NonNull TextView buyEmailText,
      @NonNull TextView buyFor, @NonNull TextView buyLegal, @NonNull TextView buyNote,
      @NonNull TextView buyOldTotal, @NonNull MaterialButton buyPay, @NonNull EditText buyPromo,
      @NonNull MaterialButton buyPromoApply, @NonNull LinearLayout buyPromoBox,
      @NonNull TextView buyPromoState, @NonNull TextView buyTitle, @NonNull TextView buyTotal,
      @NonNull LinearLayout buyVariants, @NonNull LinearLayout buyVariantsBox) {
    this.rootView = rootView;
    this.buyAmount = buyAmount;
    this.buyAmountBox = buyAmountBox;
    this.buyAmountHint = buyAmountHint;
    this.buyAmountPresets = buyAmountPresets;
    this.buyEmail = buyEmail;
    this.buyEmailConfirm = buyEmailConfirm;
    this.buyEmailOther = buyEmailOther;
    this.buyEmailPick = buyEmailPick;
    this.buyEmailText = buyEmailText;
    this.buyFor = buyFor;
    this.buyLegal = buyLegal;
    this.buyNote = buyNote;
    this.buyOldTotal = buyOldTotal;
    this.buyPay = buyPay;
    this.buyPromo = buyPromo;
    this.buyPromoApply = buyPromoApply;
    this.buyPromoBox = buyPromoBox;
    this.buyPromoState = buyPromoState;
    this.buyTitle = buyTitle;
    this.buyTotal = buyTotal;
    this.buyVariants = buyVariants;
    this.buyVariantsBox = buyVariantsBox;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetBuyBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given: the root is inflated on its own and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetBuyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded because an attaching inflate would return parent, not the
    // NestedScrollView root that bind must receive; parent is still passed so layout params for
    // the root can be built.
    View root = inflater.inflate(R.layout.sheet_buy, parent, false);
    if (attachToParent) {
      // Precondition: attachToParent set to true with a null parent throws NullPointerException
      // here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetBuyBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // id is reassigned before each of the 22 lookups so that, when a break leaves the block, it
      // holds the ID that was not found.
      id = R.id.buyAmount;
      // findChildViewById is generic, so the cast to EditText happens on assignment. A view with
      // this ID but another class throws ClassCastException rather than reaching the null check.
      EditText buyAmount = ViewBindings.findChildViewById(rootView, id);
      if (buyAmount == null) {
        break missingId;
      }

      id = R.id.buyAmountBox;
      LinearLayout buyAmountBox = ViewBindings.findChildViewById(rootView, id);
      if (buyAmountBox == null) {
        break missingId;
      }

      id = R.id.buyAmountHint;
      TextView buyAmountHint = ViewBindings.findChildViewById(rootView, id);
      if (buyAmountHint == null) {
        break missingId;
      }

      id = R.id.buyAmountPresets;
      LinearLayout buyAmountPresets = ViewBindings.findChildViewById(rootView, id);
      if (buyAmountPresets == null) {
        break missingId;
      }

      id = R.id.buyEmail;
      EditText buyEmail = ViewBindings.findChildViewById(rootView, id);
      if (buyEmail == null) {
        break missingId;
      }

      id = R.id.buyEmailConfirm;
      LinearLayout buyEmailConfirm = ViewBindings.findChildViewById(rootView, id);
      if (buyEmailConfirm == null) {
        break missingId;
      }

      id = R.id.buyEmailOther;
      // MaterialButton is checked exactly: a plain Button carrying this ID fails the implicit
      // cast, even though both are TextViews.
      MaterialButton buyEmailOther = ViewBindings.findChildViewById(rootView, id);
      if (buyEmailOther == null) {
        break missingId;
      }

      id = R.id.buyEmailPick;
      MaterialButton buyEmailPick = ViewBindings.findChildViewById(rootView, id);
      if (buyEmailPick == null) {
        break missingId;
      }

      id = R.id.buyEmailText;
      TextView buyEmailText = ViewBindings.findChildViewById(rootView, id);
      if (buyEmailText == null) {
        break missingId;
      }

      id = R.id.buyFor;
      TextView buyFor = ViewBindings.findChildViewById(rootView, id);
      if (buyFor == null) {
        break missingId;
      }

      id = R.id.buyLegal;
      TextView buyLegal = ViewBindings.findChildViewById(rootView, id);
      if (buyLegal == null) {
        break missingId;
      }

      id = R.id.buyNote;
      TextView buyNote = ViewBindings.findChildViewById(rootView, id);
      if (buyNote == null) {
        break missingId;
      }

      id = R.id.buyOldTotal;
      TextView buyOldTotal = ViewBindings.findChildViewById(rootView, id);
      if (buyOldTotal == null) {
        break missingId;
      }

      id = R.id.buyPay;
      MaterialButton buyPay = ViewBindings.findChildViewById(rootView, id);
      if (buyPay == null) {
        break missingId;
      }

      // Lookups follow this fixed order, so with buyPromo and buyTotal both absent, the exception
      // names buyPromo and buyTotal is never searched for.
      id = R.id.buyPromo;
      EditText buyPromo = ViewBindings.findChildViewById(rootView, id);
      if (buyPromo == null) {
        break missingId;
      }

      id = R.id.buyPromoApply;
      MaterialButton buyPromoApply = ViewBindings.findChildViewById(rootView, id);
      if (buyPromoApply == null) {
        break missingId;
      }

      id = R.id.buyPromoBox;
      LinearLayout buyPromoBox = ViewBindings.findChildViewById(rootView, id);
      if (buyPromoBox == null) {
        break missingId;
      }

      id = R.id.buyPromoState;
      TextView buyPromoState = ViewBindings.findChildViewById(rootView, id);
      if (buyPromoState == null) {
        break missingId;
      }

      id = R.id.buyTitle;
      TextView buyTitle = ViewBindings.findChildViewById(rootView, id);
      if (buyTitle == null) {
        break missingId;
      }

      id = R.id.buyTotal;
      TextView buyTotal = ViewBindings.findChildViewById(rootView, id);
      if (buyTotal == null) {
        break missingId;
      }

      id = R.id.buyVariants;
      LinearLayout buyVariants = ViewBindings.findChildViewById(rootView, id);
      if (buyVariants == null) {
        break missingId;
      }

      // This is the last lookup; getting past it means all 22 views were found.
      id = R.id.buyVariantsBox;
      LinearLayout buyVariantsBox = ViewBindings.findChildViewById(rootView, id);
      if (buyVariantsBox == null) {
        break missingId;
      }

      // The root is cast only once all children are found; a root that is not a NestedScrollView
      // then throws ClassCastException instead of the missing-view exception.
      return new SheetBuyBinding((NestedScrollView) rootView, buyAmount, buyAmountBox, buyAmountHint,
          buyAmountPresets, buyEmail, buyEmailConfirm, buyEmailOther, buyEmailPick, buyEmailText,
          buyFor, buyLegal, buyNote, buyOldTotal, buyPay, buyPromo, buyPromoApply, buyPromoBox,
          buyPromoState, buyTitle, buyTotal, buyVariants, buyVariantsBox);
    }
    // Reached only by a break. getResourceName gives the full name of the absent view's ID for the
    // message, for example naming buyPay when that view is the first missing one.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
