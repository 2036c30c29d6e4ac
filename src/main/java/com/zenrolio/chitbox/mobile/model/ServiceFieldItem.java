/*
 * Plain bean of four String properties with getters and setters. Nothing is checked or converted,
 * and each value is null until it is set.
 */
package com.zenrolio.chitbox.mobile.model;

/**
 * One input field of a service form.
 */
public class ServiceFieldItem {

	private String fieldID, fieldName, fieldChar, fieldType;

	public String getFieldID() {
		return fieldID;
	}

	public void setFieldID(String fieldID) {
		this.fieldID = fieldID;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldChar() {
		return fieldChar;
	}

	public void setFieldChar(String fieldChar) {
		this.fieldChar = fieldChar;
	}

	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}
}
