package com.galberia.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.ProfileFields;
import com.galberia.models.ProfileFields.TypeOfQuestion;

/**
 * Free-text answer to a profile question of type EMail, ML (several lines), SL (one line), NU
 * (number) or PH (phone). The question is the card's profile field at the "INDEX" argument; in edit
 * mode the field's stored answer is shown again. The host must implement OnAnswerUpdated.
 */
public class InputTextFragment extends Fragment {

	protected OnAnswerUpdated answerListener;
	protected ProfileFields profileField;
	protected boolean inEditMode;
	protected EditText answerView;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		answerListener = (OnAnswerUpdated) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_input_text, container, false);
		profileField = GalberiaApplication.getAppliation().getCurrentCard().getArrPrfileFields().get(getArguments().getInt("INDEX"));
		inEditMode = getArguments().getBoolean(getString(R.string.INTENT_Extra_inEditMode), false);

		answerView = (EditText) rootView.findViewById(R.id.input_text_answer);
		answerView.setInputType(getInputType(profileField.getData_type()));
		answerView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0)
					answerListener.onAddedTextInInput(s.toString());
				else
					answerListener.onInputTextRemoved();
			}
		});

		// Set after the watcher, so a stored answer is reported to the host like typed text.
		if (inEditMode && profileField.getAnswers() != null)
			answerView.setText(profileField.getAnswers());
		return rootView;
	}

	protected int getInputType(TypeOfQuestion type) {
		if (type == TypeOfQuestion.EMail)
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
		if (type == TypeOfQuestion.ML)
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
		if (type == TypeOfQuestion.NU)
			return InputType.TYPE_CLASS_NUMBER;
		if (type == TypeOfQuestion.PH)
			return InputType.TYPE_CLASS_PHONE;
		return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
	}
}
