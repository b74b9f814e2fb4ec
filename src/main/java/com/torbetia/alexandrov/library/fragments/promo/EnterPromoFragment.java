/*
 * Takes a promo code from a field and hands it to the hosting PromotionActivity, with this
 * fragment as the listener for the result. The keyboard's Done action and the button both go
 * through enterCode. On success the previous screen is started and the promotion screen finishes.
 * On failure the field is focused with its text selected. The host is looked up on every call, so
 * a detached fragment ignores input and results.
 */
package com.torbetia.alexandrov.library.fragments.promo;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.LibraryDefines;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.PromotionActivity;
import com.torbetia.alexandrov.library.fragments.BaseFragment;
import com.torbetia.alexandrov.library.manager.StyleManager;

/**
 * A code field and a button that hands the code to PromotionActivity.enterCode, which checks it
 * against the database. Accepted, the app returns to the previous screen with the promotion on;
 * declined, the code stays for correcting.
 */
public class EnterPromoFragment extends BaseFragment implements PromotionActivity.IPromoListener
{
    /**
     * Set in onCreateView and still null before it, which is why onEnterCodeFail checks it.
     */
    private EditText etCode;

    public static EnterPromoFragment getInstance()
    {
        return new EnterPromoFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_promo_enter, container, false);

        // One form-field typeface is shared by the text, the field and the button.
        Typeface typeface = StyleManager.getInstance(inflater.getContext()).getTypeface(StyleManager.FONT_ID_FORM_FIELD);

        TextView tvText = (TextView) view.findViewById(R.id.tv_promo_enter_text);
        tvText.setTypeface(typeface);

        etCode = (EditText) view.findViewById(R.id.et_promo_code);
        etCode.setTypeface(typeface);
        etCode.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
            {
                if(actionId == EditorInfo.IME_ACTION_DONE)
                {
                    enterCode();
                    return true;
                }
                // Other editor actions are not consumed, so their default handling still runs.
                return false;
            }
        });

        Button btnEnter = (Button) view.findViewById(R.id.btn_promo_enter);
        btnEnter.setTypeface(typeface);
        btnEnter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                enterCode();
            }
        });

        return view;
    }

    private void enterCode()
    {
        PromotionActivity activity = getPromotionActivity();
        if(activity == null)
            return;

        activity.hideKeyboard();
        // An empty code goes to the check too and is declined there with the same message.
        String code = etCode.getText().toString().trim();
        // Passing this fragment as the listener routes the outcome to onEnterCodeSuccess or
        // onEnterCodeFail.
        activity.enterCode(code, this);
    }

    @Override
    public void onEnterCodeSuccess()
    {
        PromotionActivity activity = getPromotionActivity();
        if(activity == null)
            return;

        // Back to the screen the user came from, rebuilt with the promotion on.
        LibraryApplication.getInstance().startCommandActivity(activity, LibraryDefines.COMMAND_PREVIOUS);
        // Finishing after the start removes the promotion screen, so back does not return to it.
        activity.finish();
    }

    @Override
    public void onEnterCodeFail()
    {
        if(etCode != null)
        {
            etCode.requestFocus();
            // With the whole declined code selected, the next typing replaces it.
            etCode.selectAll();
        }
    }

    /**
     * Null when detached or hosted by another activity type, and every caller then returns.
     */
    private PromotionActivity getPromotionActivity()
    {
        return getActivity() instanceof PromotionActivity ? (PromotionActivity) getActivity() : null;
    }
}
