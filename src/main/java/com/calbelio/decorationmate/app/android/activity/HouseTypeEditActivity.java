/*
 * Fills five numeric fields from the house_type object inside the caller's project JSON. On save
 * it packs the fields into a new JSON object with the keys room, hall, kitchen, bathroom and
 * balcony, and returns it as a string. Only house_type is read from the project, and the result
 * holds nothing but the five counts.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * Edits a project's house type: the counts of rooms, halls, kitchens, bathrooms and balconies.
 * Starts from the project's "house_type" and returns the counts as JSON in "resultText".
 */
public class HouseTypeEditActivity extends ToolBarActivity {

    /**
     * Optional: without it the screen starts with empty fields.
     */
    @InjectExtra(value = "projectObject", optional = true)
    private String projectObject;

    @InjectView(R.id.txtRoom)
    private EditText roomEdit;
    @InjectView(R.id.txtHall)
    private EditText hallEdit;
    @InjectView(R.id.txtKitchen)
    private EditText kitchenEdit;
    @InjectView(R.id.txtBathroom)
    private EditText bathroomEdit;
    @InjectView(R.id.txtBalcony)
    private EditText balconyEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_house_type_edit);
        showBackButton();
        setTitle("户型");
        setRightText(getString(R.string.save));

        JSONObject houseType = null;
        try {
            // A missing extra is parsed as an empty object, so optJSONObject returns null and the
            // fields stay empty. Malformed text is printed and ends the same way.
            JSONObject project = new JSONObject(projectObject == null ? "{}" : projectObject);
            houseType = project.optJSONObject("house_type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (houseType != null) {
            // Each field shows what JsonUtils.optInt reads for its key, with 0 passed as the
            // fallback.
            roomEdit.setText(String.valueOf(JsonUtils.optInt(houseType, "room", 0)));
            hallEdit.setText(String.valueOf(JsonUtils.optInt(houseType, "hall", 0)));
            kitchenEdit.setText(String.valueOf(JsonUtils.optInt(houseType, "kitchen", 0)));
            bathroomEdit.setText(String.valueOf(JsonUtils.optInt(houseType, "bathroom", 0)));
            balconyEdit.setText(String.valueOf(JsonUtils.optInt(houseType, "balcony", 0)));
        }
    }

    /**
     * Reads one field as a count: blank or whitespace-only text counts as 0. For example, "" gives
     * 0 and " 2 " gives 2.
     */
    private int countOf(EditText edit) {
        String text = edit.getText().toString().trim();
        return text.equals("") ? 0 : Integer.parseInt(text);
    }

    @Override
    protected void onRightTextClicked() {
        super.onRightTextClicked();
        // A fresh object is built, so any keys of the original house_type other than these five
        // are not carried over.
        JSONObject houseType = new JSONObject();
        try {
            houseType.put("room", countOf(roomEdit));
            houseType.put("hall", countOf(hallEdit));
            houseType.put("kitchen", countOf(kitchenEdit));
            houseType.put("bathroom", countOf(bathroomEdit));
            houseType.put("balcony", countOf(balconyEdit));
        } catch (JSONException e) {
            e.printStackTrace();
            // If a put fails, the screen stays open and no result is set.
            return;
        }
        Intent data = new Intent();
        data.putExtra("resultText", houseType.toString());
        setResult(RESULT_OK, data);
        finish();
    }
}
