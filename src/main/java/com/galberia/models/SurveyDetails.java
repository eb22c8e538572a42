package com.galberia.models;

/**
 * The survey details answered by the survey details endpoint (see SurveyDetailRequest). No caller
 * reads any of its values yet, so it has no fields.
 */
public class SurveyDetails {
}
