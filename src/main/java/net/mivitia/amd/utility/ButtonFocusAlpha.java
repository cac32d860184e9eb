/*
 * Shared focus listeners that swap a view's background between a highlighted and a normal drawable
 * as the view gains or loses focus. Each listener acts only on the view passed to it, so one
 * static instance can serve any number of views.
 */
package net.mivitia.amd.utility;

import android.view.View;

import net.mivitia.amd.R;

public class ButtonFocusAlpha {

    public static View.OnFocusChangeListener AppCompatButtonHandler =new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            //Add or remove focus
            if(hasFocus) {
                v.setBackground(v.getResources().getDrawable(R.drawable.image_view_display_highlighted,null));
            } else {
                v.setBackground(v.getResources().getDrawable(R.drawable.button_view_display,null));
            }
        }
    };

    /**
     * Used by the category grid labels in MediaItemCategoriesAdapter, with category-specific
     * drawables.
     */
    public static View.OnFocusChangeListener TextViewHandlerCategories =new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            //Add or remove focus
            if(hasFocus) {
                v.setBackground(v.getResources().getDrawable(R.drawable.mediaitemcategory_view_display_highlighted,null));
            } else {
                v.setBackground(v.getResources().getDrawable(R.drawable.mediaitemcategory_view_display,null));
            }
        }
    };
}
