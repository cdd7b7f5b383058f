/*
 * Mutable pair of a title string and an integer option, defaulting to empty and zero.
 */
package jp.dorbenia.strCalendar2;

public class strCalendarListItem {
	public String title = "";
	public int option = 0;
}
