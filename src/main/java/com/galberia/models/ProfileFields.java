package com.galberia.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An additional profile question of the card, with the answer the user gives on the additional
 * profile screen. Answers are sent back keyed by code.
 */
public class ProfileFields implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The kind of answer a question takes: multiple choice with multiple or single answers, date
     * and time, rating, e-mail, multi-line text, single-line text, number and phone number.
     */
    public enum TypeOfQuestion {
        MCMA, MCSA, DT, RT, EMail, ML, SL, NU, PH
    }

    private String code;
    private String name;
    private TypeOfQuestion data_type;
    private boolean mandatory;
    private boolean updatable;
    /** The choices of a multiple choice question; null for other kinds. */
    private ArrayList<String> options;
    /** The user's answer; null while unanswered or skipped. */
    private String answers;

    public String getCode() {
        return code;
    }

    /**
     * @return the question text
     */
    public String getName() {
        return name;
    }

    public TypeOfQuestion getData_type() {
        return data_type;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    /**
     * @return whether the answer may be changed once given
     */
    public boolean isUpdatable() {
        return updatable;
    }

    public ArrayList<String> getOptions() {
        return options;
    }

    public String getAnswers() {
        return answers;
    }

    public void setAnswers(String answers) {
        this.answers = answers;
    }
}
