/*
 * Mutable holder of thirteen String properties, each with a plain getter and setter and no checks.
 * Amounts and limits such as cost, serviceComm, fxRate, fxMin and fxMax are kept as text, so
 * nothing here parses or validates them.
 */
package com.zenrolio.chitbox.mobile.model;

/**
 * One service from the web service or the local tables; in the cart, columnID is the cart row's _id.
 */
public class ServiceItem {

	/**
	 * Every property starts null, and a getter returns null for any value that was never set.
	 */
	private String serviceId, serviceName, proName, proId, proGroup, cost, mode, type;
	/**
	 * fxMin and fxMax are independent text values. Nothing here checks that either one is numeric
	 * or that fxMin is at most fxMax.
	 */
	private String serviceComm, fxRate, fxMin, fxMax, columnID;

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getProName() {
		return proName;
	}

	public void setProName(String proName) {
		this.proName = proName;
	}

	public String getProId() {
		return proId;
	}

	public void setProId(String proId) {
		this.proId = proId;
	}

	public String getProGroup() {
		return proGroup;
	}

	public void setProGroup(String proGroup) {
		this.proGroup = proGroup;
	}

	public String getCost() {
		return cost;
	}

	public void setCost(String cost) {
		this.cost = cost;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getServiceComm() {
		return serviceComm;
	}

	public void setServiceComm(String serviceComm) {
		this.serviceComm = serviceComm;
	}

	public String getFxRate() {
		return fxRate;
	}

	public void setFxRate(String fxRate) {
		this.fxRate = fxRate;
	}

	public String getFxMin() {
		return fxMin;
	}

	public void setFxMin(String fxMin) {
		this.fxMin = fxMin;
	}

	public String getFxMax() {
		return fxMax;
	}

	public void setFxMax(String fxMax) {
		this.fxMax = fxMax;
	}

	public String getColumnID() {
		return columnID;
	}

	public void setColumnID(String columnID) {
		this.columnID = columnID;
	}
}
