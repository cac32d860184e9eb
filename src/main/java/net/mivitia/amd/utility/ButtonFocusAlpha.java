package net.mivitia.amd.utility;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import net.mivitia.amd.R;

public class ButtonFocusAlpha {

    public static View.OnFocusChangeListener AppCompaButtonHandler =new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            AppCompatButton textView = (AppCompatButton) v;
            boolean add = hasFocus;
            //Add or remove focus
            if(add) {
                GradientDrawable myGrad =(GradientDrawable)v.getResources().getDrawable(R.drawable.image_view_display_highlighted,null);
                textView.setBackground(myGrad);
            } else {
                textView.setBackground(v.getResources().getDrawable(R.drawable.button_view_display,null));
            }
        }
    };

    public static View.OnFocusChangeListener TextViewHandlerCategories =new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            TextView textView = (TextView)  v;
            boolean add = hasFocus;
            //Add or remove focus
            if(add) {
                GradientDrawable myGrad =(GradientDrawable)v.getResources().getDrawable(R.drawable.mediaitemcategory_view_display_highlighted,null);
                textView.setBackground(myGrad);
            } else {
                GradientDrawable myGrad =(GradientDrawable)v.getResources().getDrawable(R.drawable.mediaitemcategory_view_display,null);
                textView.setBackground(myGrad);
            }
        }
    };
}
