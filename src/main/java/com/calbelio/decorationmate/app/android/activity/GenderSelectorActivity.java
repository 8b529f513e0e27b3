/*
 * A two-choice picker. The incoming gender gets a check mark on its row, and tapping either row
 * returns at once with RESULT_OK. There is no save button, and leaving with back sets no result.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.restful.model.Gender;

import roboguice.inject.InjectView;

/**
 * Picks a gender. The current one ("gender", optional) is marked; a tap returns the chosen
 * Gender in "resultGender".
 */
public class GenderSelectorActivity extends ToolBarActivity implements View.OnClickListener {

    @InjectView(R.id.layMale)
    private View maleLayout;
    @InjectView(R.id.layFemale)
    private View femaleLayout;
    @InjectView(R.id.iv_male)
    private ImageView maleCheck;
    @InjectView(R.id.iv_female)
    private ImageView femaleCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gender_selector);
        showBackButton();
        setTitle("性别");

        // A missing extra gives null, which leaves both check marks invisible.
        Gender gender = (Gender) getIntent().getSerializableExtra("gender");
        // INVISIBLE rather than GONE keeps the check's space, so both rows keep the same layout
        // whichever one is marked.
        maleCheck.setVisibility(gender == Gender.male ? View.VISIBLE : View.INVISIBLE);
        femaleCheck.setVisibility(gender == Gender.famale ? View.VISIBLE : View.INVISIBLE);

        maleLayout.setOnClickListener(this);
        femaleLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the two rows have this listener, so any view that is not the male row is taken as
        // the female one.
        Gender gender = v == maleLayout ? Gender.male : Gender.famale;
        Intent data = new Intent();
        data.putExtra("resultGender", gender);
        setResult(RESULT_OK, data);
        finish();
    }
}
