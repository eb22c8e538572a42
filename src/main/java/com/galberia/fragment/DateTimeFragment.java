package com.galberia.fragment;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.ProfileFields;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date and time answer (type DT) to the card's profile field at the "INDEX" argument. Tapping the
 * answer opens a date picker and then a time picker; once both are set the answer, as
 * "yyyy-MM-dd HH:mm", is shown and reported. In edit mode the stored answer is shown again and the
 * pickers open on it. The host must implement OnAnswerUpdated.
 */
public class DateTimeFragment extends Fragment {

	protected static final String ANSWER_FORMAT = "yyyy-MM-dd HH:mm";

	protected OnAnswerUpdated answerListener;
	protected ProfileFields profileField;
	protected boolean inEditMode;
	protected TextView answerView;
	/**
	 * Date and time the pickers open on: now, or the stored answer in edit mode.
	 */
	protected Calendar selected = Calendar.getInstance();

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		answerListener = (OnAnswerUpdated) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_date_time, container, false);
		profileField = GalberiaApplication.getAppliation().getCurrentCard().getArrPrfileFields().get(getArguments().getInt("INDEX"));
		inEditMode = getArguments().getBoolean(getString(R.string.INTENT_Extra_inEditMode), false);

		answerView = (TextView) rootView.findViewById(R.id.date_time_answer);
		answerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickDate();
			}
		});

		// A stored answer in another format is ignored, leaving the question unanswered.
		if (inEditMode && profileField.getAnswers() != null) {
			try {
				selected.setTime(new SimpleDateFormat(ANSWER_FORMAT, Locale.US).parse(profileField.getAnswers()));
				showAnswer();
			} catch (ParseException e) {
				if (!GalberiaApplication.getAppliation().isRelease())
					e.printStackTrace();
			}
		}
		return rootView;
	}

	protected void pickDate() {
		new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				selected.set(year, month, dayOfMonth);
				pickTime();
			}
		}, selected.get(Calendar.YEAR), selected.get(Calendar.MONTH), selected.get(Calendar.DAY_OF_MONTH)).show();
	}

	protected void pickTime() {
		new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				selected.set(Calendar.HOUR_OF_DAY, hourOfDay);
				selected.set(Calendar.MINUTE, minute);
				showAnswer();
			}
		}, selected.get(Calendar.HOUR_OF_DAY), selected.get(Calendar.MINUTE), false).show();
	}

	/**
	 * Shows the chosen date and time and hands them to the host as the answer.
	 */
	protected void showAnswer() {
		String answer = new SimpleDateFormat(ANSWER_FORMAT, Locale.US).format(selected.getTime());
		answerView.setText(answer);
		answerListener.onListTimeSelected(answer);
	}
}
