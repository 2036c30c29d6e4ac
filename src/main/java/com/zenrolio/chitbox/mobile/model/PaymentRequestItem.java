/*
 * Carries one payment request as plain text fields: its id, the sender, payee and forwardee with
 * their account numbers, the amount, three comments, created and updated values, a status, a user
 * status and an access value. Each getter and setter stores or returns the value unchanged, with
 * no parsing or checks, so any field reads as null until it is set.
 */
package com.zenrolio.chitbox.mobile.model;

public class PaymentRequestItem {

	/**
	 * Each party name is paired with its own account-number field.
	 */
	private String requestId, sender, senderAcNo, payee, payeeAcNo;
	private String forwadee, forwardeeAcNo, amount, transComment, fwderComment,
			fwdeeComment, created, updated, status, userStatus, hasAccess;

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getSenderAcNo() {
		return senderAcNo;
	}

	public void setSenderAcNo(String senderAcNo) {
		this.senderAcNo = senderAcNo;
	}

	public String getPayee() {
		return payee;
	}

	public void setPayee(String payee) {
		this.payee = payee;
	}

	public String getPayeeAcNo() {
		return payeeAcNo;
	}

	public void setPayeeAcNo(String payeeAcNo) {
		this.payeeAcNo = payeeAcNo;
	}

	public String getForwadee() {
		return forwadee;
	}

	public void setForwadee(String forwadee) {
		this.forwadee = forwadee;
	}

	public String getForwardeeAcNo() {
		return forwardeeAcNo;
	}

	public void setForwardeeAcNo(String forwardeeAcNo) {
		this.forwardeeAcNo = forwardeeAcNo;
	}

	/**
	 * The amount is kept as text, so a caller that needs arithmetic has to parse it.
	 */
	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getTransComment() {
		return transComment;
	}

	public void setTransComment(String transComment) {
		this.transComment = transComment;
	}

	public String getFwderComment() {
		return fwderComment;
	}

	public void setFwderComment(String fwderComment) {
		this.fwderComment = fwderComment;
	}

	public String getFwdeeComment() {
		return fwdeeComment;
	}

	public void setFwdeeComment(String fwdeeComment) {
		this.fwdeeComment = fwdeeComment;
	}

	/**
	 * Created and updated are plain strings; no date parsing happens here.
	 */
	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public String getUpdated() {
		return updated;
	}

	public void setUpdated(String updated) {
		this.updated = updated;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}


	public String getUserStatus() {
		return userStatus;
	}

	public void setUserStatus(String userStatus) {
		this.userStatus = userStatus;
	}

	/**
	 * The access value is a String rather than a boolean, so callers compare text to read it.
	 */
	public String getHasAccess() {
		return hasAccess;
	}

	public void setHasAccess(String hasAccess) {
		this.hasAccess = hasAccess;
	}
}
