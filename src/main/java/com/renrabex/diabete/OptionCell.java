/*
 * Holds one row of the options list: a picture resource, a title, a subtitle, whether the row
 * reacts to taps, and a section number. None of these fields changes after construction.
 */
package com.renrabex.diabete;

/**
 * One row of the options list. A negative section means the row has no section header.
 */
public class OptionCell
{
	int section;
	int pictoId;
	String title;
	String subtitle;
	boolean clickable;

	public OptionCell(int section, int pictoId, String title, String subtitle, boolean clickable)
	{
		this.section = section;
		this.pictoId = pictoId;
		this.title = title;
		this.subtitle = subtitle;
		this.clickable = clickable;
	}

	public OptionCell(int pictoId, String title, String subtitle, boolean clickable)
	{
		// The short form uses section -1, which gives a row without a header.
		this(-1, pictoId, title, subtitle, clickable);
	}

	public int getSection()
	{
		return section;
	}

	public int getPictoId()
	{
		return pictoId;
	}

	public String getTitle()
	{
		return title;
	}

	public String getSubtitle()
	{
		return subtitle;
	}

	public boolean isClickable()
	{
		return clickable;
	}
}
