/*
 * Form for creating, editing or deleting one Contact through DiabeteDAL. onCreate takes the
 * contact id from the contactid extra on first launch or from saved state after recreation; a
 * negative id, or one DiabeteDAL cannot find, leaves originalContact null and the form in create
 * mode. OK saves and returns RESULT_OK with the id in lastEditedContactId so the caller refreshes.
 * Removal, through the button or the menu, asks for confirmation first.
 */
package com.renrabex.diabete.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.renrabex.diabete.R;
import com.renrabex.diabete.dal.DiabeteDAL;
import com.renrabex.diabete.models.Contact;

public class ContactAddActivity extends Activity implements View.OnClickListener {
	private static String LOG_TAG = "ContactAddActivity";
	/**
	 * Null in create mode; its presence picks update over create and shows the delete button and
	 * menu.
	 */
	private Contact originalContact; 
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contactadd);
		findViewById(R.id.buttonCancel).setOnClickListener(this);
		findViewById(R.id.buttonOK).setOnClickListener(this);
		findViewById(R.id.btnRemove).setOnClickListener(this);
		originalContact = null;
		int id = -1;
		
		// After recreation the saved id takes precedence over the intent extra; a new contact is
		// saved as -1 and so stays new.
		if (savedInstanceState == null) {
			if ((getIntent().getExtras() != null) &&
					(getIntent().getExtras().containsKey("contactid"))){
				id = getIntent().getExtras().getInt("contactid", -1);
			}
		} else {
			id = savedInstanceState.getInt("contactid",-1);
		}
		if (id>=0){
			Contact c = DiabeteDAL.getContact(id);
			if (c != null){
				originalContact = c;
				prefillFields(c);
			}
		}
		findViewById(R.id.btnRemove).setVisibility(
				originalContact==null?View.GONE:View.VISIBLE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Only the id is stored; onCreate reads it back under the same key.
		outState.putInt("contactid", originalContact==null ? -1 : originalContact.get_id());
	}
	
	@Override
    public void onClick(View src) {
		switch(src.getId()){
			case R.id.buttonOK:
				int resultId = saveContact();
				// A negative result means the name was empty or the update failed, so the activity
				// stays open for correction.
				if (resultId >= 0){
					getIntent().putExtra("lastEditedContactId",resultId); // ajout du contact
					// When hosted inside a parent activity, the result is set on the parent
					// instead.
					if (getParent() == null) {
 		                setResult(Activity.RESULT_OK, getIntent());
 		            } else {
 		                getParent().setResult(Activity.RESULT_OK, getIntent());
 		            }
					finish();
				}
				break;
			 case R.id.buttonCancel:
		            finish();
		            break;
			 case R.id.btnRemove:
				 confirmBeforeRemoval();
				 break;
			 default:
				 break;
		 }
	}

	/**
	 * Returns the id of the created or updated contact, or -1; the name only needs one character
	 * and is not trimmed, so a single space is accepted.
	 */
	private int saveContact(){
		
		EditText nameControl = (EditText)findViewById(R.id.edName);
		String name = nameControl.getText().toString();
		if (name.length()< 1){
			nameControl.requestFocus();
			return -1;
		}
		Log.i("ContactAdd", "Le nom doit avoir au moins 1 caractere");
		
		Contact c;
		
		if (originalContact != null){
			Log.i(LOG_TAG,"Modification objet");
			// A new object carrying the original id, filled only from the four form fields, so the
			// update targets the same record.
			c = new Contact(originalContact.get_id());
		}
		else{
			Log.i(LOG_TAG,"Creation nouvel objet");
			// Id 0 for a new record; the id returned by createContact becomes the result.
			c = new Contact(0);
		}
		c.setName(name);
		c.setPhone(((EditText)findViewById(R.id.edPhone)).getText().toString());
		c.setEmail(((EditText)findViewById(R.id.edEmail)).getText().toString());
		c.setNotes(((EditText)findViewById(R.id.edNotes)).getText().toString());
		
		if(originalContact==null){
			return DiabeteDAL.createContact(c);
		}
		else{
			if (DiabeteDAL.updateContact(c)) 
				return c.get_id();
			else
				return -1;
		}
		
	}
	
	private void prefillFields(Contact c){
		((EditText)findViewById(R.id.edName)).setText(c.getName());
		((EditText)findViewById(R.id.edPhone)).setText(c.getPhone());
		((EditText)findViewById(R.id.edEmail)).setText(c.getEmail());
		((EditText)findViewById(R.id.edNotes)).setText(c.getNotes());				
	}
	
	// menu edit entity buttons, popup menu
	@Override 
    public boolean onCreateOptionsMenu(Menu menu) { 
		// The delete menu is inflated only when an existing contact was loaded.
		if (originalContact != null)
		{
			MenuInflater inflater = getMenuInflater(); 
			inflater.inflate(R.menu.deleteentitymenu, menu);
			}
			return true; 
		} 

	/**
	 * The dialog cannot be dismissed with Back, so the user must pick yes or no; yes deletes and
	 * finishes with RESULT_OK, and if the deletion fails the screen stays open.
	 */
	private void confirmBeforeRemoval(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.confirm_delete))
 		       .setCancelable(false)
 		       .setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
 		           public void onClick(final DialogInterface dialog, final int id) {
 		        	  dialog.cancel(); 

					 if(DiabeteDAL.deleteContact(originalContact))
					 {
						 if (getParent() == null) {
 		                setResult(Activity.RESULT_OK, getIntent());
 		            } else {
 		                getParent().setResult(Activity.RESULT_OK, getIntent());
 		            }
 		            finish();
 		          }

 		           }
 		       })
 		       .setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
 		           public void onClick(final DialogInterface dialog, final int id) {
 		                dialog.cancel();
 		           }
 		       });
 		builder.create().show();	
	}
	
	@Override 
    public boolean onOptionsItemSelected( MenuItem item ) { 
		switch(item.getItemId()) { 
			case R.id.menuItemDelete: 
				confirmBeforeRemoval();
				return true; 
		} 
		return super.onOptionsItemSelected(item); 
	} 
	
}
