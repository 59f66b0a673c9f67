/*
 * Plain data holder for a contact row: an id fixed at construction, plus name, title, phone, email
 * and notes with their getters and setters. display writes every field to the log on one line.
 */
package com.renrabex.diabete.models;

import android.util.Log;

/**
 * One contact of the app's own contact table.
 */
public class Contact
{
	int _id;
	String name;
	String title;
	String phone;
	String email;
	String notes;

	// Getters and Setters
	public int get_id()
	{
		return _id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getPhone()
	{
		return phone;
	}

	public void setPhone(String phone)
	{
		this.phone = phone;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public String getNotes()
	{
		return notes;
	}

	public void setNotes(String notes)
	{
		this.notes = notes;
	}

	// Constructors
	public Contact(int id)
	{
		// The id has no setter, so a contact keeps the id it was built with.
		this._id = id;
	}

	public void display()
	{
		// Fields that were never set print as "null".
		Log.i("Contact", "_id:" + this._id + " name:" + name + " title:" + title
				+ " phone:" + phone + " email:" + email + " notes:" + notes);
	}
}
