/*
 * Billing stand-in for the Amazon in-app purchasing SDK: one page of the answer to
 * getPurchaseUpdates.
 */
package com.amazon.device.iap.model;

import java.util.List;

public class PurchaseUpdatesResponse {

	public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

	private final RequestId mRequestId;
	private final UserData mUserData;
	private final RequestStatus mStatus;
	private final List<Receipt> mReceipts;
	private final boolean mHasMore;

	/**
	 * Takes each field directly; the SDK builds this from a PurchaseUpdatesResponseBuilder.
	 */
	public PurchaseUpdatesResponse(RequestId requestId, UserData userData, RequestStatus status, List<Receipt> receipts, boolean hasMore) {
		mRequestId = requestId;
		mUserData = userData;
		mStatus = status;
		mReceipts = receipts;
		mHasMore = hasMore;
	}

	public RequestId getRequestId() {
		return mRequestId;
	}

	public UserData getUserData() {
		return mUserData;
	}

	public RequestStatus getRequestStatus() {
		return mStatus;
	}

	public List<Receipt> getReceipts() {
		return mReceipts;
	}

	public boolean hasMore() {
		return mHasMore;
	}
}
