package jp.dorbenia.strCalendar2;

import java.io.Serializable;

/**
 * One skin slot, written to and read from the skin files by strCalendarSetActivity.
 * int01 to int11 are the colours in COLOR_ order, int21 to int26 and bln01 to bln04 the view
 * options; version 3000 and later carry int26, the scale type.
 */
public class strSetting implements Serializable {
	public String title;
	public int version;
	public int int01;
	public int int02;
	public int int03;
	public int int04;
	public int int05;
	public int int06;
	public int int07;
	public int int08;
	public int int09;
	public int int10;
	public int int11;
	public int int21;
	public int int22;
	public int int23;
	public int int24;
	public int int25;
	public int int26;
	public boolean bln01;
	public boolean bln02;
	public boolean bln03;
	public boolean bln04;
}
