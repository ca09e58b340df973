/*
 * Holds one row of a statistics table as up to six independent text columns, each a plain property
 * read through its getter and filled through its setter; the class is Serializable with a fixed
 * version id.
 */
package de.taldania.spgtm.webconf.beans;

import java.io.Serializable;

/**
 * One row of a statistics table: up to six text columns.
 */
public class TableData implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Columns that are never set stay null, so a row may carry fewer than six values.
	 */
	private String data1;
	private String data2;
	private String data3;
	private String data4;
	private String data5;
	private String data6;

	public String getData1() {
		return data1;
	}

	public void setData1(String data1) {
		this.data1 = data1;
	}

	public String getData2() {
		return data2;
	}

	public void setData2(String data2) {
		this.data2 = data2;
	}

	public String getData3() {
		return data3;
	}

	public void setData3(String data3) {
		this.data3 = data3;
	}

	public String getData4() {
		return data4;
	}

	public void setData4(String data4) {
		this.data4 = data4;
	}

	public String getData5() {
		return data5;
	}

	public void setData5(String data5) {
		this.data5 = data5;
	}

	public String getData6() {
		return data6;
	}

	public void setData6(String data6) {
		this.data6 = data6;
	}
}
