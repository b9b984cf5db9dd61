/*
 * Billing stand-in for the Amazon in-app purchasing SDK: the answer to getUserData.
 */
package com.amazon.device.iap.model;

public class UserDataResponse {

	public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

	private final RequestId mRequestId;
	private final RequestStatus mStatus;
	private final UserData mUserData;

	/**
	 * Takes each field directly; the SDK builds this from a UserDataResponseBuilder.
	 */
	public UserDataResponse(RequestId requestId, RequestStatus status, UserData userData) {
		mRequestId = requestId;
		mStatus = status;
		mUserData = userData;
	}

	public RequestId getRequestId() {
		return mRequestId;
	}

	public RequestStatus getRequestStatus() {
		return mStatus;
	}

	public UserData getUserData() {
		return mUserData;
	}
}
