package com.zenrolio.chitbox.mobile.data;

import com.zenrolio.chitbox.dto.Terminal;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps values handed from one screen to the next for as long as the app runs: the login's
 * terminals and the chosen one, the sign-up phone code, number and OTP, and the next screen's
 * title.
 */
public class DataHolder {
	private static DataHolder holder;

	private List<Terminal> terminals = new ArrayList<Terminal>();
	private Terminal selectedTerminal;
	private String phoneCode = "", phoneNumber = "", otp = "", title = "";

	private DataHolder() {
	}

	public static DataHolder getInstance() {
		if (holder == null) {
			holder = new DataHolder();
		}
		return holder;
	}

	public List<Terminal> getTerminals() {
		return terminals;
	}

	public void setTerminals(List<Terminal> terminals) {
		this.terminals = terminals;
	}

	public Terminal getSelectedTerminal() {
		return selectedTerminal;
	}

	public void setSelectedTerminal(Terminal selectedTerminal) {
		this.selectedTerminal = selectedTerminal;
	}

	public String getPhoneCode() {
		return phoneCode;
	}

	public void setPhoneCode(String phoneCode) {
		this.phoneCode = phoneCode;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getOtp() {
		return otp;
	}

	public void setOtp(String otp) {
		this.otp = otp;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
