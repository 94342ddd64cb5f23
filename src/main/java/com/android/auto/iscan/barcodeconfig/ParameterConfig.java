/*
 * Screen for choosing which barcode options are on, held as one int bitmask where list row n is
 * bit n. The mask is loaded from Variable into the checkboxes and changed by row taps. On OK or
 * Default it is saved back and broadcast together with the previous mask.
 */
package com.android.auto.iscan.barcodeconfig;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.android.auto.iscan.R;
import com.android.iscan.auto.utility.Variable;

public class ParameterConfig extends Activity {

    private ListView list=null;
    /**
     * Default mask 0b110111111111 has bits 0 to 8, 10 and 11 set and bit 9 clear.
     */
    private int config_data=0b110111111111;
    /**
     * Holds the mask last loaded or broadcast; it is sent as the old value in the next broadcast.
     */
    private int oldconfig=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.parameterconfig);
        list = (ListView)findViewById(R.id.lv);
        adapter = new MyAdapter(this);
        list.setAdapter(adapter);
        LoadaddcheckedState();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
             @Override
             public void onItemClick(AdapterView<?> parent, View view,int position, long id)
             {

            	 MyAdapter.viewHolder holder = (MyAdapter.viewHolder)view.getTag();
            	 holder.cBox.toggle();
            	 MyAdapter.isSelected.put(position, holder.cBox.isChecked());
            	 // each list row maps to one bit of the config mask
            	 if(MyAdapter.isSelected.get(position))
            	 {
            		 // Tapping row 3 to checked sets bit 3 (adds 0b1000); unchecking a row clears
            		 // only that row's bit.
            		 config_data=config_data |(0b000000000001<<position);
            	 }
            	 else
            	 {
            		 config_data=config_data &(~(0b000000000001<<position));
            	 }
             }
        });

        Button buttoncode=(Button)findViewById(R.id.button1_ok);
        buttoncode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
            	Variable.getInstance(ParameterConfig.this).SetBarcodeNewConfig(config_data);
            	startService();
            }
        });

        Button buttondefault=(Button)findViewById(R.id.button_default);
        buttondefault.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0) {
            	// The default is reset, saved and broadcast first, then reloaded so the checkboxes
            	// show the stored value.
            	config_data=0b110111111111;
            	Variable.getInstance(ParameterConfig.this).SetBarcodeNewConfig(config_data);
            	startService();
            	LoadaddcheckedState();
                adapter.notifyDataSetChanged();
            }
        });
    }

    private MyAdapter adapter;
    public void LoadaddcheckedState()
    {
    	// The current mask is the fallback when nothing is stored, and both the old and the
    	// current mask take the loaded value.
    	int configdata=Variable.getInstance(this).GetBarcodeNewConfig(config_data);
    	oldconfig=configdata;
    	config_data=configdata;
    	// Only rows 0 to 10 are filled here; bit 11 stays in the mask but gets no checkbox state.
    	for (int i = 0; i < 11; i++) {
    		if((0b000000000001<<i & configdata)==(0b000000000001<<i))
    		{
				MyAdapter.isSelected.put(i, true);
    		}
    		else
    		{
    			MyAdapter.isSelected.put(i, false);
    		}
		}
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

	public void startService()
	{
		Intent intent = new Intent("com.android.auto.iscan.barcodeconfig");
		intent.putExtra("iscan_new_config", config_data);
		intent.putExtra("iscan_old_config", oldconfig);
		sendBroadcast(intent);
		// After sending, the sent mask becomes the old one, so a second OK press with no changes
		// sends equal old and new values.
		oldconfig=config_data;
	}
}
