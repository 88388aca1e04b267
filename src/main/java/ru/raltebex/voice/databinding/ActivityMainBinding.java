/*
 * Holds typed references to the views of the activity_main layout, so callers can reach them
 * without doing their own id lookups. A binding is made in one of two ways: inflate builds the
 * layout and hands the new tree to bind, or bind is called directly on a tree that already exists.
 * bind looks up each required child by id in a fixed order. It calls the private constructor only
 * once all of them are found, so every public field of a returned binding is non-null. If any view
 * is absent, bind returns nothing and throws a NullPointerException naming the first missing id.
 */
package ru.raltebex.voice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;

import ru.raltebex.voice.R;

/**
 * Each field is final and set once in the constructor. The view objects it points to stay live,
 * and callers may still change them.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The top-level view of the layout. bind casts it to LinearLayout, so the layout's root must be
   * of that type. It is exposed only through getRoot().
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton addTileBtn;

  @NonNull
  public final MaterialButton addWidgetBtn;

  @NonNull
  public final TextView appTitle;

  @NonNull
  public final BottomNavigationView bottomNav;

  @NonNull
  public final ImageView brandMark;

  @NonNull
  public final LinearLayout codeCard;

  @NonNull
  public final TextView codeCommand;

  @NonNull
  public final TextView codeValue;

  @NonNull
  public final MaterialButton connectBtn;

  @NonNull
  public final TextView consentText;

  @NonNull
  public final LinearLayout controlsRow;

  @NonNull
  public final MaterialButton copyAndPlayBtn;

  @NonNull
  public final MaterialButton copyCodeBtn;

  @NonNull
  public final MaterialButton fontFiveBtn;

  @NonNull
  public final LinearLayout fontRow;

  @NonNull
  public final MaterialButton fontSevenBtn;

  @NonNull
  public final MaterialButton fontSystemBtn;

  @NonNull
  public final MaterialButton fontTenBtn;

  @NonNull
  public final MaterialButton micBtn;

  @NonNull
  public final EditText nickInput;

  @NonNull
  public final MaterialButton openMinecraftBtn;

  @NonNull
  public final TextView participantsLabel;

  @NonNull
  public final LinearLayout participantsList;

  @NonNull
  public final LinearLayout quickCard;

  @NonNull
  public final LinearLayout safetyList;

  @NonNull
  public final TextView serverAddress;

  @NonNull
  public final TextView serverOnline;

  @NonNull
  public final TextView serverTitle;

  @NonNull
  public final TextView serversLabel;

  @NonNull
  public final TextView settingsAbout;

  @NonNull
  public final TextView settingsEmail;

  @NonNull
  public final MaterialButton settingsEmailBtn;

  @NonNull
  public final TextView settingsNick;

  @NonNull
  public final TextView settingsNickState;

  @NonNull
  public final ScrollView settingsScroll;

  @NonNull
  public final TextView settingsTitle;

  @NonNull
  public final LinearLayout shopHeader;

  @NonNull
  public final LinearLayout shopList;

  @NonNull
  public final LinearLayout shopPane;

  @NonNull
  public final ScrollView shopScroll;

  @NonNull
  public final LinearLayout socialList;

  @NonNull
  public final MaterialButton soundBtn;

  /**
   * Declared as a plain View, so its lookup in bind accepts a view of any class under this id.
   * Only the absence of the view fails.
   */
  @NonNull
  public final View statusDot;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final MaterialButton unbindAllBtn;

  @NonNull
  public final MaterialButton unbindHereBtn;

  @NonNull
  public final ScrollView voiceScroll;

  @NonNull
  public final LinearLayout voiceTelegramRow;

  /**
   * Private, so instances come only from bind, which passes the lookup results in this same
   * parameter order. It stores them without checks and relies on bind having already rejected
   * nulls.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton addTileBtn,
      @NonNull MaterialButton addWidgetBtn, @NonNull TextView appTitle,
      @NonNull BottomNavigationView bottomNav, @NonNull ImageView brandMark,
      @NonNull LinearLayout codeCard, @NonNull TextView codeCommand, @NonNull TextView codeValue,
      @NonNull MaterialButton connectBtn, @NonNull TextView consentText,
      @NonNull LinearLayout controlsRow, @NonNull MaterialButton copyAndPlayBtn,
      @NonNull MaterialButton copyCodeBtn, @NonNull MaterialButton fontFiveBtn,
      @NonNull LinearLayout fontRow, @NonNull MaterialButton fontSevenBtn,
      @NonNull MaterialButton fontSystemBtn, @NonNull MaterialButton fontTenBtn,
      @NonNull MaterialButton micBtn, @NonNull EditText nickInput,
      @NonNull MaterialButton openMinecraftBtn, @NonNull TextView participantsLabel,
      @NonNull LinearLayout participantsList, @NonNull LinearLayout quickCard,
      @NonNull LinearLayout safetyList, @NonNull TextView serverAddress,
      @NonNull TextView serverOnline, @NonNull TextView serverTitle, @NonNull TextView serversLabel,
      @NonNull TextView settingsAbout, @NonNull TextView settingsEmail,
      @NonNull MaterialButton settingsEmailBtn, @NonNull TextView settingsNick,
      @NonNull TextView settingsNickState, @NonNull ScrollView settingsScroll,
      @NonNull TextView settingsTitle, @NonNull LinearLayout shopHeader,
      @NonNull LinearLayout shopList, @NonNull LinearLayout shopPane,
      @NonNull ScrollView shopScroll, @NonNull LinearLayout socialList,
      @NonNull MaterialButton soundBtn, @NonNull View statusDot, @NonNull TextView statusText,
      @NonNull MaterialButton unbindAllBtn, @NonNull MaterialButton unbindHereBtn,
      @NonNull ScrollView voiceScroll, @NonNull LinearLayout voiceTelegramRow) {
    this.rootView = rootView;
    this.addTileBtn = addTileBtn;
    this.addWidgetBtn = addWidgetBtn;
    this.appTitle = appTitle;
    this.bottomNav = bottomNav;
    this.brandMark = brandMark;
    this.codeCard = codeCard;
    this.codeCommand = codeCommand;
    this.codeValue = codeValue;
    this.connectBtn = connectBtn;
    this.consentText = consentText;
    this.controlsRow = controlsRow;
    this.copyAndPlayBtn = copyAndPlayBtn;
    this.copyCodeBtn = copyCodeBtn;
    this.fontFiveBtn = fontFiveBtn;
    this.fontRow = fontRow;
    this.fontSevenBtn = fontSevenBtn;
    this.fontSystemBtn = fontSystemBtn;
    this.fontTenBtn = fontTenBtn;
    this.micBtn = micBtn;
    this.nickInput = nickInput;
    this.openMinecraftBtn = openMinecraftBtn;
    this.participantsLabel = participantsLabel;
    this.participantsList = participantsList;
    this.quickCard = quickCard;
    this.safetyList = safetyList;
    this.serverAddress = serverAddress;
    this.serverOnline = serverOnline;
    this.serverTitle = serverTitle;
    this.serversLabel = serversLabel;
    this.settingsAbout = settingsAbout;
    this.settingsEmail = settingsEmail;
    this.settingsEmailBtn = settingsEmailBtn;
    this.settingsNick = settingsNick;
    this.settingsNickState = settingsNickState;
    this.settingsScroll = settingsScroll;
    this.settingsTitle = settingsTitle;
    this.shopHeader = shopHeader;
    this.shopList = shopList;
    this.shopPane = shopPane;
    this.shopScroll = shopScroll;
    this.socialList = socialList;
    this.soundBtn = soundBtn;
    this.statusDot = statusDot;
    this.statusText = statusText;
    this.unbindAllBtn = unbindAllBtn;
    this.unbindHereBtn = unbindHereBtn;
    this.voiceScroll = voiceScroll;
    this.voiceTelegramRow = voiceTelegramRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout attributes are not resolved against any container and the
    // root is attached nowhere. The caller must place getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the root's layout_* attributes are resolved against it.
    // attachToRoot is false so that the inflater returns the layout's own root rather than parent,
    // and bind needs that root as its lookup base.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Attaching is done by hand after inflation. If attachToParent is true, parent must not be
    // null, or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the root is attached, so a failed lookup throws while the inflated tree is
    // already inside parent.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // On the first missing view, leaves the block with its id still in "id".
    int id;
    // The labeled block stands in for dozens of nested ifs. Each failed check jumps straight past
    // the constructor call to the code after the block, so a binding with a null field can never
    // be built.
    missingId: {
      id = R.id.addTileBtn;
      // The generic result is cast to the declared type at this assignment. A view with this id
      // that is not a MaterialButton raises a ClassCastException here, not the missing-view error.
      MaterialButton addTileBtn = ViewBindings.findChildViewById(rootView, id);
      if (addTileBtn == null) {
        break missingId;
      }

      id = R.id.addWidgetBtn;
      MaterialButton addWidgetBtn = ViewBindings.findChildViewById(rootView, id);
      if (addWidgetBtn == null) {
        break missingId;
      }

      id = R.id.appTitle;
      TextView appTitle = ViewBindings.findChildViewById(rootView, id);
      if (appTitle == null) {
        break missingId;
      }

      id = R.id.bottomNav;
      BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.brandMark;
      ImageView brandMark = ViewBindings.findChildViewById(rootView, id);
      if (brandMark == null) {
        break missingId;
      }

      // Example: if the layout has no codeCard, the five lookups above succeed and id is set to
      // R.id.codeCard. This call then returns null, and the break skips every later lookup, so the
      // exception names codeCard even if later ids are also missing.
      id = R.id.codeCard;
      LinearLayout codeCard = ViewBindings.findChildViewById(rootView, id);
      if (codeCard == null) {
        break missingId;
      }

      id = R.id.codeCommand;
      TextView codeCommand = ViewBindings.findChildViewById(rootView, id);
      if (codeCommand == null) {
        break missingId;
      }

      id = R.id.codeValue;
      TextView codeValue = ViewBindings.findChildViewById(rootView, id);
      if (codeValue == null) {
        break missingId;
      }

      id = R.id.connectBtn;
      MaterialButton connectBtn = ViewBindings.findChildViewById(rootView, id);
      if (connectBtn == null) {
        break missingId;
      }

      id = R.id.consentText;
      TextView consentText = ViewBindings.findChildViewById(rootView, id);
      if (consentText == null) {
        break missingId;
      }

      id = R.id.controlsRow;
      LinearLayout controlsRow = ViewBindings.findChildViewById(rootView, id);
      if (controlsRow == null) {
        break missingId;
      }

      id = R.id.copyAndPlayBtn;
      MaterialButton copyAndPlayBtn = ViewBindings.findChildViewById(rootView, id);
      if (copyAndPlayBtn == null) {
        break missingId;
      }

      id = R.id.copyCodeBtn;
      MaterialButton copyCodeBtn = ViewBindings.findChildViewById(rootView, id);
      if (copyCodeBtn == null) {
        break missingId;
      }

      id = R.id.fontFiveBtn;
      MaterialButton fontFiveBtn = ViewBindings.findChildViewById(rootView, id);
      if (fontFiveBtn == null) {
        break missingId;
      }

      id = R.id.fontRow;
      LinearLayout fontRow = ViewBindings.findChildViewById(rootView, id);
      if (fontRow == null) {
        break missingId;
      }

      id = R.id.fontSevenBtn;
      MaterialButton fontSevenBtn = ViewBindings.findChildViewById(rootView, id);
      if (fontSevenBtn == null) {
        break missingId;
      }

      id = R.id.fontSystemBtn;
      MaterialButton fontSystemBtn = ViewBindings.findChildViewById(rootView, id);
      if (fontSystemBtn == null) {
        break missingId;
      }

      id = R.id.fontTenBtn;
      MaterialButton fontTenBtn = ViewBindings.findChildViewById(rootView, id);
      if (fontTenBtn == null) {
        break missingId;
      }

      id = R.id.micBtn;
      MaterialButton micBtn = ViewBindings.findChildViewById(rootView, id);
      if (micBtn == null) {
        break missingId;
      }

      id = R.id.nickInput;
      // As with the buttons, the assignment requires the found view to be an EditText. Any other
      // class under this id fails with a ClassCastException before the remaining lookups run.
      EditText nickInput = ViewBindings.findChildViewById(rootView, id);
      if (nickInput == null) {
        break missingId;
      }

      id = R.id.openMinecraftBtn;
      MaterialButton openMinecraftBtn = ViewBindings.findChildViewById(rootView, id);
      if (openMinecraftBtn == null) {
        break missingId;
      }

      id = R.id.participantsLabel;
      TextView participantsLabel = ViewBindings.findChildViewById(rootView, id);
      if (participantsLabel == null) {
        break missingId;
      }

      id = R.id.participantsList;
      LinearLayout participantsList = ViewBindings.findChildViewById(rootView, id);
      if (participantsList == null) {
        break missingId;
      }

      id = R.id.quickCard;
      LinearLayout quickCard = ViewBindings.findChildViewById(rootView, id);
      if (quickCard == null) {
        break missingId;
      }

      id = R.id.safetyList;
      LinearLayout safetyList = ViewBindings.findChildViewById(rootView, id);
      if (safetyList == null) {
        break missingId;
      }

      id = R.id.serverAddress;
      TextView serverAddress = ViewBindings.findChildViewById(rootView, id);
      if (serverAddress == null) {
        break missingId;
      }

      id = R.id.serverOnline;
      TextView serverOnline = ViewBindings.findChildViewById(rootView, id);
      if (serverOnline == null) {
        break missingId;
      }

      id = R.id.serverTitle;
      TextView serverTitle = ViewBindings.findChildViewById(rootView, id);
      if (serverTitle == null) {
        break missingId;
      }

      id = R.id.serversLabel;
      TextView serversLabel = ViewBindings.findChildViewById(rootView, id);
      if (serversLabel == null) {
        break missingId;
      }

      id = R.id.settingsAbout;
      TextView settingsAbout = ViewBindings.findChildViewById(rootView, id);
      if (settingsAbout == null) {
        break missingId;
      }

      id = R.id.settingsEmail;
      TextView settingsEmail = ViewBindings.findChildViewById(rootView, id);
      if (settingsEmail == null) {
        break missingId;
      }

      id = R.id.settingsEmailBtn;
      MaterialButton settingsEmailBtn = ViewBindings.findChildViewById(rootView, id);
      if (settingsEmailBtn == null) {
        break missingId;
      }

      id = R.id.settingsNick;
      TextView settingsNick = ViewBindings.findChildViewById(rootView, id);
      if (settingsNick == null) {
        break missingId;
      }

      id = R.id.settingsNickState;
      TextView settingsNickState = ViewBindings.findChildViewById(rootView, id);
      if (settingsNickState == null) {
        break missingId;
      }

      id = R.id.settingsScroll;
      ScrollView settingsScroll = ViewBindings.findChildViewById(rootView, id);
      if (settingsScroll == null) {
        break missingId;
      }

      id = R.id.settingsTitle;
      TextView settingsTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsTitle == null) {
        break missingId;
      }

      id = R.id.shopHeader;
      LinearLayout shopHeader = ViewBindings.findChildViewById(rootView, id);
      if (shopHeader == null) {
        break missingId;
      }

      id = R.id.shopList;
      LinearLayout shopList = ViewBindings.findChildViewById(rootView, id);
      if (shopList == null) {
        break missingId;
      }

      id = R.id.shopPane;
      LinearLayout shopPane = ViewBindings.findChildViewById(rootView, id);
      if (shopPane == null) {
        break missingId;
      }

      id = R.id.shopScroll;
      ScrollView shopScroll = ViewBindings.findChildViewById(rootView, id);
      if (shopScroll == null) {
        break missingId;
      }

      id = R.id.socialList;
      LinearLayout socialList = ViewBindings.findChildViewById(rootView, id);
      if (socialList == null) {
        break missingId;
      }

      id = R.id.soundBtn;
      MaterialButton soundBtn = ViewBindings.findChildViewById(rootView, id);
      if (soundBtn == null) {
        break missingId;
      }

      id = R.id.statusDot;
      View statusDot = ViewBindings.findChildViewById(rootView, id);
      if (statusDot == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.unbindAllBtn;
      MaterialButton unbindAllBtn = ViewBindings.findChildViewById(rootView, id);
      if (unbindAllBtn == null) {
        break missingId;
      }

      id = R.id.unbindHereBtn;
      MaterialButton unbindHereBtn = ViewBindings.findChildViewById(rootView, id);
      if (unbindHereBtn == null) {
        break missingId;
      }

      id = R.id.voiceScroll;
      ScrollView voiceScroll = ViewBindings.findChildViewById(rootView, id);
      if (voiceScroll == null) {
        break missingId;
      }

      // This is the last lookup. Getting past its check means all 48 required views were found.
      id = R.id.voiceTelegramRow;
      LinearLayout voiceTelegramRow = ViewBindings.findChildViewById(rootView, id);
      if (voiceTelegramRow == null) {
        break missingId;
      }

      // The root is cast only here, after every lookup has passed. A root that is not a
      // LinearLayout throws a ClassCastException, so a missing child is always reported before a
      // wrong root type.
      return new ActivityMainBinding((LinearLayout) rootView, addTileBtn, addWidgetBtn, appTitle,
          bottomNav, brandMark, codeCard, codeCommand, codeValue, connectBtn, consentText,
          controlsRow, copyAndPlayBtn, copyCodeBtn, fontFiveBtn, fontRow, fontSevenBtn,
          fontSystemBtn, fontTenBtn, micBtn, nickInput, openMinecraftBtn, participantsLabel,
          participantsList, quickCard, safetyList, serverAddress, serverOnline, serverTitle,
          serversLabel, settingsAbout, settingsEmail, settingsEmailBtn, settingsNick,
          settingsNickState, settingsScroll, settingsTitle, shopHeader, shopList, shopPane,
          shopScroll, socialList, soundBtn, statusDot, statusText, unbindAllBtn, unbindHereBtn,
          voiceScroll, voiceTelegramRow);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full resource
    // name, of the form package:id/entry, so the message names the view, for example ending in
    // ":id/codeCard", rather than showing a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // bind throws instead of returning null, which keeps the @NonNull promise that bind and both
    // inflate methods make to their callers.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
