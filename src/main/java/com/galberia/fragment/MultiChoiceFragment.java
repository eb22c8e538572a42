package com.galberia.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.ProfileFields;
import com.galberia.models.ProfileFields.TypeOfQuestion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Choice answer to the card's profile field at the "INDEX" argument: one option for MCSA, any
 * number for MCMA. The answer is the chosen option, or the chosen options joined by "," in list
 * order; choosing nothing leaves the question unanswered. In edit mode the stored answer is
 * checked again. The host must implement OnAnswerUpdated.
 */
public class MultiChoiceFragment extends Fragment {

	protected static final String SEPARATOR = ",";

	protected OnAnswerUpdated answerListener;
	protected ProfileFields profileField;
	protected boolean inEditMode;
	protected ListView optionsList;
	protected ArrayList<String> options;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		answerListener = (OnAnswerUpdated) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_multi_choice, container, false);
		profileField = GalberiaApplication.getAppliation().getCurrentCard().getArrPrfileFields().get(getArguments().getInt("INDEX"));
		inEditMode = getArguments().getBoolean(getString(R.string.INTENT_Extra_inEditMode), false);
		options = profileField.getOptions() != null ? profileField.getOptions() : new ArrayList<String>();

		boolean multipleAnswers = profileField.getData_type() == TypeOfQuestion.MCMA;
		optionsList = (ListView) rootView.findViewById(R.id.multi_choice_list);
		optionsList.setChoiceMode(multipleAnswers ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
		optionsList.setAdapter(new ArrayAdapter<String>(inflater.getContext(),
				multipleAnswers ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_single_choice,
				options));
		optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				reportAnswer();
			}
		});

		if (inEditMode && profileField.getAnswers() != null) {
			List<String> stored = multipleAnswers ? Arrays.asList(profileField.getAnswers().split(SEPARATOR)) : Arrays.asList(profileField.getAnswers());
			for (int i = 0; i < options.size(); i++) {
				if (stored.contains(options.get(i)))
					optionsList.setItemChecked(i, true);
			}
			reportAnswer();
		}
		return rootView;
	}

	/**
	 * Hands the checked options to the host, or tells it nothing is chosen.
	 */
	protected void reportAnswer() {
		StringBuilder answer = new StringBuilder();
		SparseBooleanArray checked = optionsList.getCheckedItemPositions();
		for (int i = 0; i < options.size(); i++) {
			if (checked != null && checked.get(i)) {
				if (answer.length() > 0)
					answer.append(SEPARATOR);
				answer.append(options.get(i));
			}
		}
		if (answer.length() > 0)
			answerListener.onListTimeSelected(answer.toString());
		else
			answerListener.onListItemUnselected();
	}
}
