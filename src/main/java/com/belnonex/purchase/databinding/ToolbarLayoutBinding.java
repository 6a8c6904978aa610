/*
 * Binds the toolbar layout's views to typed fields, so callers reach them without repeated
 * lookups. The inflate methods build the view tree from the layout resource and can attach it to a
 * parent. They then hand the root to bind, which looks up each required child by id. The binding
 * is built only when every child is found. The root is itself the Toolbar, exposed both through
 * getRoot and as projectToolbar.
 */
package com.belnonex.purchase.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belnonex.purchase.R;

public final class ToolbarLayoutBinding implements ViewBinding {
  /**
   * Holds the same object as projectToolbar, since both come from casting the view passed to bind.
   */
  @NonNull
  private final Toolbar rootView;

  @NonNull
  public final Toolbar projectToolbar;

  @NonNull
  public final RelativeLayout toolbarLeftClick;

  @NonNull
  public final ImageView toolbarLeftImg;

  @NonNull
  public final View toolbarLine;

  @NonNull
  public final ImageView toolbarRightImg;

  @NonNull
  public final ImageView toolbarRightImgLeft;

  @NonNull
  public final TextView toolbarRightText;

  @NonNull
  public final TextView toolbarTitle;

  private ToolbarLayoutBinding(@NonNull Toolbar rootView, @NonNull Toolbar projectToolbar,
      @NonNull RelativeLayout toolbarLeftClick, @NonNull ImageView toolbarLeftImg,
      @NonNull View toolbarLine, @NonNull ImageView toolbarRightImg,
      @NonNull ImageView toolbarRightImgLeft, @NonNull TextView toolbarRightText,
      @NonNull TextView toolbarTitle) {
    this.rootView = rootView;
    this.projectToolbar = projectToolbar;
    this.toolbarLeftClick = toolbarLeftClick;
    this.toolbarLeftImg = toolbarLeftImg;
    this.toolbarLine = toolbarLine;
    this.toolbarRightImg = toolbarRightImg;
    this.toolbarRightImgLeft = toolbarRightImgLeft;
    this.toolbarRightText = toolbarRightText;
    this.toolbarTitle = toolbarTitle;
  }

  @Override
  @NonNull
  public Toolbar getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing no parent and no attach means the root gets no layout parameters from a parent, and
    // the caller must add it to a hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolbarLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is always inflated unattached and added by hand afterwards, while a non-null parent
    // still supplies layout parameters. If attachToParent is true, parent must be non-null, or
    // addView throws.
    View root = inflater.inflate(R.layout.toolbar_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolbarLayoutBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which is reported below.
    int id;
    missingId: {
      // The root is cast rather than looked up, so bind throws ClassCastException when given a
      // view that is not a Toolbar.
      Toolbar projectToolbar = (Toolbar) rootView;

      // Ids are tried in a fixed order, and id always holds the last one tried, so the exception
      // names the first missing view.
      id = R.id.toolbar_left_click;
      RelativeLayout toolbarLeftClick = ViewBindings.findChildViewById(rootView, id);
      if (toolbarLeftClick == null) {
        break missingId;
      }

      id = R.id.toolbar_left_img;
      ImageView toolbarLeftImg = ViewBindings.findChildViewById(rootView, id);
      if (toolbarLeftImg == null) {
        break missingId;
      }

      id = R.id.toolbar_line;
      View toolbarLine = ViewBindings.findChildViewById(rootView, id);
      if (toolbarLine == null) {
        break missingId;
      }

      id = R.id.toolbar_right_img;
      ImageView toolbarRightImg = ViewBindings.findChildViewById(rootView, id);
      if (toolbarRightImg == null) {
        break missingId;
      }

      id = R.id.toolbar_right_img_left;
      ImageView toolbarRightImgLeft = ViewBindings.findChildViewById(rootView, id);
      if (toolbarRightImgLeft == null) {
        break missingId;
      }

      id = R.id.toolbar_right_text;
      TextView toolbarRightText = ViewBindings.findChildViewById(rootView, id);
      if (toolbarRightText == null) {
        break missingId;
      }

      id = R.id.toolbar_title;
      TextView toolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarTitle == null) {
        break missingId;
      }

      return new ToolbarLayoutBinding((Toolbar) rootView, projectToolbar, toolbarLeftClick,
          toolbarLeftImg, toolbarLine, toolbarRightImg, toolbarRightImgLeft, toolbarRightText,
          toolbarTitle);
    }
    // getResourceName turns the numeric id into its readable package:type/name form for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
