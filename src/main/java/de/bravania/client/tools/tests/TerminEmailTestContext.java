/*
 * Holds the values of one calendar-appointment mail test case as plain mutable state: each setter
 * stores its argument and each getter returns it unchanged, with no checks or derived values.
 * Unset fields stay null, and nextSequence starts at 0.
 */
package de.bravania.client.tools.tests;

import java.util.Date;

class TerminEmailTestContext {
	private String organizerName;
	private String organizerMail;
	private String receiverName;
	private String receiverMail;
	private String title;
	private String description;
	private Date startDate;
	/**
	 * Kept apart from startDate; the class stores both side by side and never copies one into the
	 * other.
	 */
	private Date previousStartDate;
	private String uid;
	/**
	 * Plain int with no bounds, so a negative value is kept as given.
	 */
	private int nextSequence;
	
	public String getDescription() {
		return description;
	}
	public int getNextSequence() {
		return nextSequence;
	}
	public String getOrganizerMail() {
		return organizerMail;
	}
	public String getOrganizerName() {
		return organizerName;
	}
	public Date getPreviousStartDate() {
		return previousStartDate;
	}
	public String getReceiverMail() {
		return receiverMail;
	}
	public String getReceiverName() {
		return receiverName;
	}
	public Date getStartDate() {
		return startDate;
	}
	public String getTitle() {
		return title;
	}
	public String getUid() {
		return uid;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setNextSequence(int sequence) {
		this.nextSequence = sequence;
	}
	public void setOrganizerMail(String organizerMail) {
		this.organizerMail = organizerMail;
	}
	public void setOrganizerName(String organizerName) {
		this.organizerName = organizerName;
	}
	public void setPreviousStartDate(Date moveDate) {
		this.previousStartDate = moveDate;
	}
	public void setReceiverMail(String email) {
		this.receiverMail = email;
	}
	public void setReceiverName(String receiverName) {
		this.receiverName = receiverName;
	}
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
}
