/*
 * Builds the contact flow. A chooser dialog offers email or a social link, and the email choice
 * opens a second dialog that collects a subject and a message. Sending hands them to an email app
 * through a chooser intent. Each dialog is shown before its views are styled and wired, and
 * picking an option dismisses the dialog that offered it.
 */
package com.torbetia.alexandrov.library.utils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.BaseActivity;
import com.torbetia.alexandrov.library.manager.StyleManager;

public class ContactUtils {

    public static void showContactDialog(final BaseActivity activity, final String uriContact){
        // Uses the default chooser layout and title; a custom layout passed to the other form
        // needs the same view ids.
        showContactDialog(activity, uriContact, R.layout.dialog_choose_mail, activity.getString(R.string.dialog_contact_title));
    }

    public static void showContactDialog(final BaseActivity activity, final String uriContact, @LayoutRes int layoutId, String title){

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // A null title leaves the dialog without one.
        if (title != null)builder.setTitle(title);
        View view = activity.getLayoutInflater().inflate(layoutId, null);
        builder.setView(view);

        final AlertDialog dialog = builder.create();
        dialog.show();

        // The layout must contain dialog_mail_text, dialog_vk_text, email_layout and vk_layout,
        // since each is cast and used without a null check.
        Typeface typeface = StyleManager.getInstance(activity).getTypeface(StyleManager.FONT_ID_FORM_FIELD);
        ((TextView)view.findViewById(R.id.dialog_mail_text)).setTypeface(typeface);
        ((TextView)view.findViewById(R.id.dialog_vk_text)).setTypeface(typeface);

        ((LinearLayout)view.findViewById(R.id.email_layout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address comes from the email_contact string resource, not from a parameter.
                ContactUtils.writeEmail(activity, activity.getResources().getString(R.string.email_contact));
                if( dialog != null)dialog.dismiss();
            }
        });

        ((LinearLayout)view.findViewById(R.id.vk_layout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactUtils.contactSocial(activity, uriContact);
                if( dialog != null)dialog.dismiss();
            }
        });
    }

    public static void writeEmail(final BaseActivity activity, final String emailContact){

        // dialog_write_mail must provide the subject and message labels and fields, plus
        // dialog_send_btn.
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_write_mail, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);

        final AlertDialog dialog = builder.create();
        // Shown before the lookups, so the typeface and listener setup below run on the dialog's
        // own view.
        dialog.show();

        Typeface typeface = StyleManager.getInstance(activity).getTypeface(StyleManager.FONT_ID_FORM_FIELD);

        ((TextView)view.findViewById(R.id.dialog_mes_sub_text)).setTypeface(typeface);
        ((TextView)view.findViewById(R.id.dialog_mes_mes_text)).setTypeface(typeface);

        final EditText sub = (EditText)view.findViewById(R.id.dialog_mes_sub_edit); sub.setTypeface(typeface);
        final EditText mes = (EditText)view.findViewById(R.id.dialog_mes_mes_edit); mes.setTypeface(typeface);

        Button btn = (Button) view.findViewById(R.id.dialog_send_btn);
        btn.setTypeface(typeface);

        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only fields that are exactly empty or a single space are rejected; two spaces,
                // for example, pass. On rejection a toast appears and the dialog stays open so the
                // user can edit.
                if(sub.getText().toString().equals("") || sub.getText().toString().equals(" ") || mes.getText().toString().equals("") || mes.getText().toString().equals(" ")) Toast.makeText(activity, R.string.error_email_fields_empty, Toast.LENGTH_SHORT).show();
                else{
                    ContactUtils.sendEmail(activity, new String[]{emailContact}, sub.getText().toString(), mes.getText().toString());
                    if( dialog != null)dialog.dismiss();
                }
            }
        });
    }

    public static void sendEmail(Context context, String[] addressees, String subject, String message){
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type makes the chooser offer apps that handle email.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, addressees);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);

        try {
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.message_email_starting)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, R.string.error_email_client_absent, Toast.LENGTH_SHORT).show();
        }
    }

    public static void contactSocial(BaseActivity activity, String uri){
        // Passes the uri unchanged to SoftUtils.openUri.
        SoftUtils.openUri(activity,uri);
    }
}
