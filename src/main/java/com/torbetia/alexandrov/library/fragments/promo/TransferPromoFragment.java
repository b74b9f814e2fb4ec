/*
 * Displays a promo code passed in through the fragment's arguments, plus a close button that
 * finishes the host activity.
 */
package com.torbetia.alexandrov.library.fragments.promo;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.fragments.BaseFragment;
import com.torbetia.alexandrov.library.manager.StyleManager;

/**
 * Shows the promo code registered for this device, so the user can carry it to another device.
 */
public class TransferPromoFragment extends BaseFragment
{
    /**
     * Key shared by getInstance, which writes the code, and onCreateView, which reads it.
     */
    private static final String ARG_CODE = "code";

    /**
     * The code goes into the arguments bundle rather than a field, because the framework restores
     * arguments when it recreates the fragment.
     */
    public static TransferPromoFragment getInstance(String code)
    {
        Bundle args = new Bundle();
        args.putString(ARG_CODE, code);

        TransferPromoFragment fragment = new TransferPromoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_promo_transfer, container, false);

        Typeface typeface = StyleManager.getInstance(inflater.getContext()).getTypeface(StyleManager.FONT_ID_FORM_FIELD);

        TextView tvText = (TextView) view.findViewById(R.id.tv_promo_transfer_text);
        tvText.setTypeface(typeface);

        // With no arguments or no code, the code text is left empty.
        String code = getArguments() != null ? getArguments().getString(ARG_CODE) : null;
        TextView tvCode = (TextView) view.findViewById(R.id.tv_promo_code);
        tvCode.setTypeface(typeface);
        tvCode.setText(code != null ? code : "");

        Button btnClose = (Button) view.findViewById(R.id.btn_promo_transfer_close);
        btnClose.setTypeface(typeface);
        btnClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A detached fragment has no activity to finish, and the tap does nothing.
                if(getActivity() != null)
                    getActivity().finish();
            }
        });

        return view;
    }
}
