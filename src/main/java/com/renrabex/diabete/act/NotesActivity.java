/*
 * Edits a single free-text note stored under the key "notes" in the private "notes" preferences
 * file. The saved text is loaded into the field on start. OK and the back key both save the text
 * and finish, while Cancel finishes without saving.
 */
package com.renrabex.diabete.act;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.renrabex.diabete.R;

public class NotesActivity extends Activity implements View.OnClickListener {
	
	private SharedPreferences notePrefs;
	private EditText etNotes;
	Context mCtx;

	private static final String PREFKEY = "notes";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notes);
		
		mCtx = getApplicationContext();
		etNotes = (EditText) findViewById(R.id.edNotes);
		
		notePrefs = mCtx.getSharedPreferences(PREFKEY, Context.MODE_PRIVATE);
		this.findViewById(R.id.buttonOK).setOnClickListener(this);
		this.findViewById(R.id.buttonCancel).setOnClickListener(this);
		
		String currNotes = notePrefs.getString(PREFKEY, null);
		if (currNotes != null) {
			etNotes.setText(currNotes);
			// Places the cursor after the loaded text so typing continues at its end.
			etNotes.setSelection(currNotes.length());
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back saves the text rather than discarding it.
		saveAndFinish();
	}
	
	private void saveAndFinish() {
		String notesTxt = etNotes.getText().toString();

		SharedPreferences.Editor edit = notePrefs.edit();
		edit.putString(PREFKEY, notesTxt);
		// commit writes synchronously, so the text is stored before finish closes the screen.
		edit.commit();
		
		finish();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.buttonOK:
				saveAndFinish();
				break;
			case R.id.buttonCancel:
				finish();
				break;
		}
		
	}

}
