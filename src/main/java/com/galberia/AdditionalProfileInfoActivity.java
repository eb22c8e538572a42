/*
 * Walks the user through the current card's profile fields one at a time and then sends all
 * collected answers to the server in one PUT request. For each field it shows the field's name and
 * puts an input fragment, picked by the field's data type, into the container. The fragments
 * report edits back through the OnAnswerUpdated callbacks. These store the answer on the field at
 * currentIndex and switch the next button between Skip, Next and Done, enabling or disabling it.
 * currentIndex is the shared cursor that every method reads; it is kept across recreation through
 * the saved instance state. After a successful response the returned user is saved and the
 * onProfileUpdated hook runs.
 */
package com.galberia;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.galberia.application.MyVolley;
import com.galberia.application.GalberiaApplication;
import com.galberia.config.AppSpecificConstatnts;
import com.galberia.fragment.DateTimeFragment;
import com.galberia.fragment.InputTextFragment;
import com.galberia.fragment.MultiChoiceFragment;
import com.galberia.fragment.OnAnswerUpdated;
import com.galberia.fragment.RatingsFragment;
import com.galberia.models.ProfileFields;
import com.galberia.models.ProfileFields.TypeOfQuestion;
import com.galberia.models.User;
import com.galberia.requests.CustomVolleyError;
import com.galberia.services.Validator;
import com.galberia.utilities.Util;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h1><b>Description</b></h1> This class takes answers to questions and redirect
 * </p>
 */
public class AdditionalProfileInfoActivity extends BaseActivity implements OnAnswerUpdated {

    // views
    protected Button nextButton;
    protected TextView questionView;
    protected FragmentTransaction fragmentTransaction;
    /**
     * Zero-based position in profileFields of the question on screen. moveToNextQuestion keeps it
     * within range, and onSaveInstanceState stores it under "CURRENT_INDEX".
     */
    protected int currentIndex = 0;
    /**
     * Taken from the application's current card in setUpViews. Every answer callback writes onto
     * the entry at currentIndex, and sendProfileUpdate reads the answers back from here.
     */
    protected ArrayList<ProfileFields> profileFields = null;
    /**
     * Read from the intent extra. When true, fields whose isUpdatable() is false are stepped over
     * and never shown.
     */
    protected boolean inEditMode = false;

    /**
     * This method sets up the question (the tag, the part that will answer, etc)
     */
    private void setUpQuestionPart() {
        // The last question shows "Done" and every other one shows "Skip", since nothing is
        // entered yet. For example, with 3 fields, index 2 shows "Done" and indexes 0 and 1 show
        // "Skip". The answer callbacks later change "Skip" to "Next".
        if (currentIndex == profileFields.size() - 1) {
            nextButton.setText("Done");
        } else {
            nextButton.setText("Skip");
        }
        questionView.setText(profileFields.get(currentIndex).getName());
        // A mandatory question starts with the button disabled. Only onAddedTextInInput or
        // onListTimeSelected enables it, once the fragment reports an answer.
        if (profileFields.get(currentIndex).isMandatory()) {
            nextButton.setEnabled(false);
        } else {
            nextButton.setEnabled(true);
        }
        // The fragment gets the question's index under "INDEX" and the edit-mode flag, so it can
        // tell which field it serves.
        Bundle bundle = new Bundle();
        bundle.putInt("INDEX", currentIndex);
        bundle.putBoolean(getString(R.string.INTENT_Extra_inEditMode), inEditMode);
        // MCMA and MCSA both get MultiChoiceFragment, DT gets DateTimeFragment and RT gets
        // RatingsFragment. EMail, ML, SL, NU and PH all get InputTextFragment. A type matching
        // none of these commits no transaction, so the previous fragment stays in the container.
        if (profileFields.get(currentIndex).getData_type() == TypeOfQuestion.MCMA) {
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new MultiChoiceFragment();
            fragment.setArguments(bundle);
            // replace removes whatever fragment the previous question put into fragment_container.
            fragmentTransaction.replace(R.id.fragment_container, fragment);
            fragmentTransaction.commit();
        } else if (profileFields.get(currentIndex).getData_type() == TypeOfQuestion.MCSA) {
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new MultiChoiceFragment();
            fragment.setArguments(bundle);
            fragmentTransaction.replace(R.id.fragment_container, fragment);
            fragmentTransaction.commit();

        } else if (profileFields.get(currentIndex).getData_type() == TypeOfQuestion.DT) {
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new DateTimeFragment();
            fragment.setArguments(bundle);
            fragmentTransaction.replace(R.id.fragment_container, fragment);
            fragmentTransaction.commit();
        } else if (profileFields.get(currentIndex).getData_type() == TypeOfQuestion.RT) {
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new RatingsFragment();
            fragment.setArguments(bundle);
            fragmentTransaction.replace(R.id.fragment_container, fragment);
            fragmentTransaction.commit();
        } else if (profileFields.get(currentIndex).getData_type() == TypeOfQuestion.EMail) {
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new InputTextFragment();
            fragment.setArguments(bundle);
            fragmentTransaction.replace(R.id.fragment_container, fragment);
            fragmentTransaction.commit();
        } else if (profileFields.get(currentIndex).getData_type() == TypeOfQuestion.ML) {
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new InputTextFragment();
            fragment.setArguments(bundle);
            fragmentTransaction.replace(R.id.fragment_container, fragment);
            fragmentTransaction.commit();
        } else if (profileFields.get(currentIndex).getData_type() == TypeOfQuestion.SL) {
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new InputTextFragment();
            fragment.setArguments(bundle);
            fragmentTransaction.replace(R.id.fragment_container, fragment);
            fragmentTransaction.commit();
        } else if (profileFields.get(currentIndex).getData_type() == TypeOfQuestion.NU) {
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new InputTextFragment();
            fragment.setArguments(bundle);
            fragmentTransaction.replace(R.id.fragment_container, fragment);
            fragmentTransaction.commit();
        } else if (profileFields.get(currentIndex).getData_type() == TypeOfQuestion.PH) {
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new InputTextFragment();
            fragment.setArguments(bundle);
            fragmentTransaction.replace(R.id.fragment_container, fragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * This method is called as a soon as the next button is clicked. Before moving
     * to the next question, it validates the currentAnswer.
     */
    protected void validateAndAdvance() {

        // A null answer means nothing was entered or the input was cleared, so the question is
        // skipped without validation. A non-null answer must pass validateCurrentAnswer. If it
        // fails, the user stays on the question with an error dialog shown.
        if (profileFields.get(currentIndex).getAnswers() != null) {
            if (validateCurrentAnswer()) {
                moveToNextQuestion();
            }
        } else
            moveToNextQuestion();
    }

    @Override
    protected View addBottomBar() {
        // This screen has no bottom bar, so the hook returns null.
        return null;
    }

    protected void setUpViews(Bundle savedInstanceState) {

        // Nothing is set up if the layout has no fragment_container.
        if (findViewById(R.id.fragment_container) != null) {

            // When the activity is recreated from saved state, the question index is restored and
            // that question is set up again.
            if (savedInstanceState != null) {
                currentIndex = savedInstanceState.getInt("CURRENT_INDEX", currentIndex);
            }
            // Edit mode defaults to false when the intent carries no extra.
            inEditMode = getIntent().getBooleanExtra(getString(R.string.INTENT_Extra_inEditMode), false);
            profileFields = GalberiaApplication.getAppliation().getCurrentCard().getArrPrfileFields();
            questionView = (TextView) findViewById(R.id.question);
            nextButton = (Button) findViewById(R.id.btnNext_additional_profile);
            // On a fresh start in edit mode, if the first field cannot be updated,
            // moveToNextQuestion steps forward until it finds one it can show. After recreation,
            // the restored question is set up directly.
            if (savedInstanceState == null && inEditMode && !profileFields.get(currentIndex).isUpdatable()) {
                moveToNextQuestion();
            } else {
                setUpQuestionPart();
            }
            nextButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    validateAndAdvance();
                }
            });
        }
    }

    /**
     * This method moves the questions to next one. If no more questions, it submits
     * the answers.
     */
    protected void moveToNextQuestion() {
        // The index is incremented first and checked afterwards. For example, with 3 fields at
        // index 2, it becomes 3, which is not less than 3. It is then decremented back to 2 and
        // the answers are submitted, so currentIndex still points at a real field for later
        // callbacks and saved state.
        currentIndex++;
        if (currentIndex < profileFields.size()) {
            // In edit mode, a field that cannot be updated is skipped by calling this method
            // again, which increments once more.
            if (!inEditMode || (inEditMode && profileFields.get(currentIndex).isUpdatable())) {
                setUpQuestionPart();
            } else {
                moveToNextQuestion();
            }
        } else {
            currentIndex--;
            submitAnswers();
        }
    }

    /**
     * This method will inform the subclasses that questions for profile are updated
     */
    protected void onProfileUpdated() {

    }

    /**
     * This function is called to submit answers to the server in case there are
     * questions to be answered
     */
    protected void submitAnswers() {
        sendProfileUpdate();
    }

    /**
     * This method sends the answered profile fields to the server and saves the
     * updated user from the response.
     */
    protected void sendProfileUpdate() {
        showProgressDialog("", getString(R.string.updating_profile), false);
        // Answers are keyed by each field's code, and fields with a null answer are left out. For
        // example, one answered field with code "age" and answer "30" gives {"age":"30"}. This is
        // then wrapped as {"profile_field_answers":{"age":"30"}}.
        JSONObject profile_field_answers = new JSONObject();
        for (int counter = 0; counter < profileFields.size(); counter++) {
            if (profileFields.get(counter).getAnswers() != null)
                try {
                    profile_field_answers.put(profileFields.get(counter).getCode(), profileFields.get(counter).getAnswers());
                } catch (JSONException e) {
                    // A field whose put throws is left out of the request; the trace is printed
                    // only outside release builds.
                    if (!GalberiaApplication.getAppliation().isRelease())
                        e.printStackTrace();
                }
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("profile_field_answers", profile_field_answers);
        } catch (JSONException e) {
            if (!GalberiaApplication.getAppliation().isRelease())
                e.printStackTrace();
        }
        // PUT to the base API URL joined with the API_User string resource. The listeners run when
        // Volley delivers the response.
        JsonObjectRequest request = new JsonObjectRequest(Method.PUT,
                AppSpecificConstatnts.getBaseApi() + getString(R.string.API_User), obj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject obj) {
                        System.out.println(obj);
                        try {
                            // initialize new user and put it in application
                            User updatedUser = new Gson().fromJson(obj.toString(), User.class);
                            User.saveUpdatedUser(updatedUser);
                        } catch (JsonSyntaxException e) {
                            if (!GalberiaApplication.getAppliation().isRelease())
                                e.printStackTrace();
                        }
                        dismissProgressDialog();
                        onProfileUpdated();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The dialog is dismissed before any message is shown. The server's message goes
                // through CustomVolleyError and getErrorMsg, and any exception along that path
                // falls back to the generic technical-issue text.
                dismissProgressDialog();
                try {
                    CustomVolleyError customVolleyError = new CustomVolleyError(error);
                    String errorMessage = customVolleyError.getErrorMessage();
                    showInfoDialog("Error", getErrorMsg(errorMessage));
                } catch (Exception e) {
                    if (!GalberiaApplication.getAppliation().isRelease())
                        e.printStackTrace();
                    showInfoDialog("Error", getString(R.string.str_TechnicalIssue));
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Headers start from the analytic header map, add the JSON content type, and add
                // Authorization only when the application holds a non-null token.
                Map<String, String> params = Util.addAnalyticHeader(null);
                params.put("Content-Type", "application/json");
                if (GalberiaApplication.getAppliation().getAuthToken() != null)
                    params.put("Authorization", GalberiaApplication.getAppliation().getAuthToken());
                return params;
            }
        };
        MyVolley.getRequestQueue().add(request);
    }

    /**
     * This method validates the currentAnswer. Currently, it checks for valid phone
     * number and the valid Email.
     *
     * @return true if answer valid otherwise false
     */
    protected boolean validateCurrentAnswer() {
        // Only phone and email answers are checked; every other type passes. A phone answer needs
        // at least 10 characters, so "555123456" (9 characters) is rejected. The caller only
        // reaches this with a non-null answer.
        if (profileFields.get(currentIndex).getData_type() == TypeOfQuestion.PH) {
            if (profileFields.get(currentIndex).getAnswers().length() < 10) {
                showInfoDialog("Error", "Please enter a valid phone number.");
                return false;
            }
        } else if (profileFields.get(currentIndex).getData_type() == TypeOfQuestion.EMail) {
            if (!Validator.isValidEmail(profileFields.get(currentIndex).getAnswers())) {
                showInfoDialog("Error", getString(R.string.str_login_valid_email));
                return false;
            }
        }
        return true;
    }

    /**
     * this method is triggared when the user types an edit text. It makes the next
     * button enabled regardless of the length of edit text. Then it saves the answer
     * to the user profile question
     *
     * @param answer
     */
    @Override
    public void onAddedTextInInput(String answer) {
        // Any reported text enables the button, including for mandatory questions. The label
        // changes to "Next" except on the last question, which keeps "Done".
        if (!nextButton.isEnabled()) {
            nextButton.setEnabled(true);
        }
        if (currentIndex != profileFields.size() - 1) {
            nextButton.setText("Next");
        }
        profileFields.get(currentIndex).setAnswers(answer);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before setUpViews, because that method looks up the container,
        // question and button views in it.
        setContentView(R.layout.activity_additional_profile_info);
        setUpViews(savedInstanceState);
        new Validator();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in setUpViews so the same question is shown again after recreation.
        outState.putInt("CURRENT_INDEX", currentIndex);
    }

    /**
     * This method is triggered when the user remove all the text from the edit text.
     */
    @Override
    public void onInputTextRemoved() {
        // Clearing the input resets the label to "Skip" only for a non-mandatory question that is
        // not the last one. A mandatory question disables the button again.
        if (!profileFields.get(currentIndex).isMandatory() && currentIndex != profileFields.size() - 1) {
            nextButton.setText("Skip");
        }
        // Clearing the input disables the button again on a mandatory question, and the answer
        // becomes null so validateAndAdvance skips validation.
        if (profileFields.get(currentIndex).isMandatory()) {
            nextButton.setEnabled(false);
        }
        profileFields.get(currentIndex).setAnswers(null);
    }

    /**
     * This method is triggered when the user unselects a selected item in a list
     */
    @Override
    public void onListItemUnselected() {
        // Unselecting resets the label like a text clear does, but it leaves the button's enabled
        // state as it is.
        if (!profileFields.get(currentIndex).isMandatory() && currentIndex != profileFields.size() - 1) {
            nextButton.setText("Skip");
        }
        profileFields.get(currentIndex).setAnswers(null);
    }

    /**
     * This method is triggered when the user finishes editing and submits a valid
     * time.
     */
    @Override
    public void onListTimeSelected(String timeAnswer) {
        // Works like onAddedTextInInput: the button is enabled, the label becomes "Next" unless
        // this is the last question, and the time string becomes the answer.
        if (!nextButton.isEnabled()) {
            nextButton.setEnabled(true);
        }
        if (currentIndex != profileFields.size() - 1) {
            nextButton.setText("Next");
        }
        profileFields.get(currentIndex).setAnswers(timeAnswer);
    }
}
