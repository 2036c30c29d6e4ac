/*
 * Holds one terminal's selection flag and its account, retailer and terminal ids as strings,
 * through plain getters and setters that do no checks.
 */
package com.zenrolio.chitbox.dto;

public class Terminal {
	/**
	 * Package-private like the other fields, so code in this package can read it directly without
	 * the accessor.
	 */
	boolean isSelected;
	String accountId;
	String retailerId;
	String terminalId;
	public boolean isSelected() {
		return isSelected;
	}
	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	public String getAccountId() {
		return accountId;
	}
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
	public String getRetailerId() {
		return retailerId;
	}
	public void setRetailerId(String retailerId) {
		this.retailerId = retailerId;
	}
	public String getTerminalId() {
		return terminalId;
	}
	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}
	
	
}
