package com.galberia.services;

import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.config.AppSpecificConstatnts;

/**
 * Full URLs of the loyalty API: the server's end point followed by the path held in the API_*
 * string resources (the same resources the requests sign with GalberiaApplication.getEndPoint).
 */
public class ApiHandler {

	private static final String API_SURVEY_RESPONSES = "responses";

	private static ApiHandler instance;

	private ApiHandler() {
	}

	public static synchronized ApiHandler getInstance() {
		if (instance == null)
			instance = new ApiHandler();
		return instance;
	}

	private static String endPoint(int apiResId) {
		return GalberiaApplication.getAppliation().getEndPoint(apiResId);
	}

	public String getApiUser() {
		return endPoint(R.string.API_User);
	}

	public String getApiUserSighUp() {
		return endPoint(R.string.API_User_SignUp);
	}

	public String getApiUserSignIn() {
		return endPoint(R.string.API_User_SignIn);
	}

	public String getApiUserUpdate() {
		return endPoint(R.string.API_User_SignIn_Update);
	}

	public String getApiUserForgotPassword() {
		return endPoint(R.string.API_User_ForgotPassword);
	}

	public String getApiUserCheckins() {
		return endPoint(R.string.API_User_Checkins);
	}

	/**
	 * Friends referred through a check-in: check-ins path, "/", the id, then the referral path.
	 */
	public String getApiReferFriend(String checkinId) {
		return GalberiaApplication.getAppliation().getEndPoint(
				AppSpecificConstatnts.API_User_Checkins + "/" + checkinId + AppSpecificConstatnts.API_Refferal_friends);
	}

	public String getApiUserFeedback() {
		return endPoint(R.string.API_Feedback);
	}

	public String getApiUserNews() {
		return endPoint(R.string.API_User_News);
	}

	public String getApiUserNotifications() {
		return endPoint(R.string.API_User_Notifications);
	}

	public String getApiUserNotificationsAndRewards() {
		return endPoint(R.string.API_User_Notifications_And_Rewards);
	}

	public String getApiUserOffers() {
		return endPoint(R.string.API_User_Rewards);
	}

	public String getApiRedemptionsCreate() {
		return endPoint(R.string.API_Redemptions_create);
	}

	public String getApiSurveyDetails() {
		return endPoint(R.string.API_Surveys_Details);
	}

	/**
	 * The surveys collection (the same path as the survey details); a survey's answers go to
	 * getApiSurvey() + "/" + survey id + "/" + getApiSurveyResponses().
	 */
	public String getApiSurvey() {
		return endPoint(R.string.API_Surveys_Details);
	}

	/**
	 * Path segment below one survey, no end point.
	 */
	public String getApiSurveyResponses() {
		return API_SURVEY_RESPONSES;
	}

	public String getGameAchievementApi() {
		return endPoint(R.string.API_Gaming_Achievements);
	}

	public String getApiPasscodeGenerate() {
		return endPoint(R.string.API_Passcode_Generate);
	}

	public String getApiPasscodeForgot() {
		return endPoint(R.string.API_Passcode_Forgot);
	}

	public String getApiGiftAGiftCard() {
		return endPoint(R.string.API_Gift_A_Gift_Card);
	}

	public String getApiListGiftCards() {
		return endPoint(R.string.API_List_Gift_Cards_Of_User);
	}

	public String getApiTransferCard() {
		return endPoint(R.string.API_Transfer_A_Card);
	}

	public String getApiPaymentNonceUpdate() {
		return endPoint(R.string.API_Payment_Nonce);
	}

	/**
	 * The payment processor's card tokenization URL (a full URL of its own, not below the loyalty
	 * end point).
	 */
	public String getApiHeartlandToken() {
		return GalberiaApplication.getAppliation().getString(R.string.API_Heartland_Token);
	}
}
