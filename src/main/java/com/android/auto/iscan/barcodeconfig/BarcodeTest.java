/*
 * Displays the barcodetest layout and wires its button so that a tap empties the editable text
 * field, leaving it ready for new input.
 */
package com.android.auto.iscan.barcodeconfig;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.auto.iscan.R;

public class BarcodeTest extends Activity
{
	public EditText barcodeText;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);			
		setContentView(R.layout.barcodetest);	
		 // Kept in a field so the click listener can reach the text view after onCreate returns.
		 barcodeText = (EditText) findViewById(R.id.lv);
		 Button buttonclr = (Button) findViewById(R.id.btn_disable);
		 buttonclr.setOnClickListener(new View.OnClickListener() 
		 {
			@Override
			public void onClick(View v)
			{
				barcodeText.setText("");
			}
		 });
		
	}

}
