/*
 * Shows two kinds of AlertDialog: a cancelable error message with one OK button, and a dialog
 * built from a caller's layout. In the second, optional title and button views are found by fixed
 * ids and routed to a ShowDialogListener. In both, the dialog dismisses itself before the caller's
 * callback runs.
 */
package com.torbetia.alexandrov.library.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.manager.StyleManager;

public class DialogUtils {

    public static void showErrorMessage(Context context, String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);

        // Dismisses first, then forwards to clickListener if one was given; both listeners are
        // optional.
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                if(clickListener!=null)clickListener.onClick(dialogInterface, i);
            }
        });

        // Cancelling the dialog, such as with the back button, lands here; the OK button path
        // never calls cancelListener.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
                if(cancelListener!=null)cancelListener.onCancel(dialogInterface);
            }
        });

        builder.setCancelable(true);

        builder.create().show();
    }

    public static void showDialog(Activity activity, @LayoutRes int layoutId, boolean cancelable,  final ShowDialogListener listener){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = activity.getLayoutInflater().inflate(layoutId, null);

        builder.setView(view);
        // When cancelable is false, the back button cannot cancel, so listener.onCancel does not
        // fire from it.
        builder.setCancelable(cancelable);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
                listener.onCancel();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();

        // initLayout runs after show, so the view is already attached when the caller fills it in;
        // listener must be non-null here and in every callback.
        listener.initLayout(view);

        Typeface typeface = StyleManager.getInstance(activity).getTypeface(StyleManager.FONT_ID_FORM_FIELD);

        // tv_title, btn_positive, btn_negative and btn_neutral are each optional; a layout without
        // one gets no styling or handler for it.
        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        if(tv_title!=null)tv_title.setTypeface(typeface);

        Button btn_positive = (Button) view.findViewById(R.id.btn_positive);
        if(btn_positive!=null){
            btn_positive.setTypeface(typeface);
            btn_positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing through a button does not count as a cancel, so onCancel is not
                    // also called.
                    dialog.dismiss();
                    listener.onClickPositiveButton();
                }
            });
        }

        Button btn_negative = (Button) view.findViewById(R.id.btn_negative);
        if(btn_negative!=null){
            btn_negative.setTypeface(typeface);
            btn_negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    listener.onClickNegativeButton();
                }
            });
        }

        Button btn_neutral = (Button) view.findViewById(R.id.btn_neutral);
        if(btn_neutral!=null) {
            btn_neutral.setTypeface(typeface);
            btn_neutral.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    listener.onClickNeutralButton();
                }
            });
        }

    }

    /**
     * Callback set for showDialog; every method has an empty default, so a caller overrides only
     * the events it handles.
     */
    abstract public static class ShowDialogListener {
        public void initLayout(View view){};
        public void onClickPositiveButton(){};
        public void onClickNegativeButton(){};
        public void onClickNeutralButton(){};
        public void onCancel(){};
    }
}
