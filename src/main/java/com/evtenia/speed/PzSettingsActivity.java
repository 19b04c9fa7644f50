/*
 * Builds a settings screen for a development server and a metrics collector entirely in code, with
 * no layout resource, and keeps its values in the private preference file returned by
 * getSharedPrefs. onCreate first builds the widgets, then fills them from preferences, then wires
 * the buttons. Cancel closes the screen without writing anything. Save writes every field in one
 * edit and closes the screen only if that write succeeds.
 */
package com.evtenia.speed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Space;
import android.widget.TextView;

public class PzSettingsActivity extends Activity {

	private CheckBox metricsIpCheckBox;
	private CheckBox devServerCheckBox;
	private CheckBox usePzCheckBox;
	private EditText metricsIpEdit;
	private EditText metricsPortEdit;
	private EditText devServerIpEdit;
	private EditText devPortEdit;
	/**
	 * One value serves both as the inner padding of the root layout and as the margin around each
	 * row.
	 */
	private int padding = 10;
	private Button cancelButton;
	private Button saveButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// buildContentView must run before loadSettings and before the listeners are set, because
		// it is what assigns the widget fields those steps use; reversing the order would hit null
		// fields.
		setContentView(buildContentView(), params);
		loadSettings();

		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A failed save leaves the screen open with the user's text intact, so a mistyped
				// port can be corrected.
				if (saveSettings()) {
					finish();
				}
			}
		});

	}
	
	private View buildContentView(){
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(padding,padding,padding,padding);

		TextView title = new TextView(this);
		String label = getAppLabel();
		title.setText(label + " - " + "PZ Settings");
		title.setTextSize(22f);

		LinearLayout devPortBox = new LinearLayout(this);
		devPortBox.setOrientation(LinearLayout.HORIZONTAL);

		// numeric keyboard with decimal point, for entering IP addresses and ports
		devServerIpEdit = new EditText(this);
		devServerIpEdit.setHint("pz dev server ip");
		devServerIpEdit.setSingleLine();
		devServerIpEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

		devPortEdit = new EditText(this);
		devPortEdit.setHint("port");
		devPortEdit.setSingleLine();
		devPortEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

		// Weight 1 on both the IP and port fields makes them split the row's width evenly. The
		// same params give each Space below its stretch.
		final LayoutParams expandedParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
		devPortBox.addView(devServerIpEdit, expandedParams);
		devPortBox.addView(devPortEdit, expandedParams);

		LinearLayout metricsBox = new LinearLayout(this);
		metricsBox.setOrientation(LinearLayout.HORIZONTAL);
		devPortBox.setOrientation(LinearLayout.HORIZONTAL);

		metricsIpEdit = new EditText(this);
		metricsIpEdit.setHint("metrics server ip");
		metricsIpEdit.setSingleLine();
		metricsIpEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		
		metricsPortEdit = new EditText(this);
		metricsPortEdit.setHint("port");
		metricsPortEdit.setSingleLine();
		metricsPortEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

		final LayoutParams metricsParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
		metricsBox.addView(metricsIpEdit, metricsParams);
		metricsBox.addView(metricsPortEdit, metricsParams);

		LinearLayout checkboxes = new LinearLayout(this);
		checkboxes.setOrientation(LinearLayout.HORIZONTAL);
		
		devServerCheckBox = new CheckBox(this);
		devServerCheckBox.setText("Use Dev Server");

		metricsIpCheckBox = new CheckBox(this);
		metricsIpCheckBox.setText("Use Metrics Ip");

		usePzCheckBox = new CheckBox(this);
		usePzCheckBox.setText("Use PZ");

		checkboxes.addView(devServerCheckBox);
		// The weighted Space soaks up the spare width, pushing the "Use PZ" box to the right edge.
		checkboxes.addView(new Space(this), expandedParams);
		checkboxes.addView(usePzCheckBox);

		LinearLayout buttons = new LinearLayout(this);
		buttons.setOrientation(LinearLayout.HORIZONTAL);

		cancelButton = new Button(this);
		cancelButton.setText("Cancel");

		saveButton = new Button(this);
		saveButton.setText("Save");


		buttons.addView(cancelButton);
		buttons.addView(new Space(this), expandedParams);
		buttons.addView(saveButton);

		final LayoutParams inputParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		inputParams.setMargins(padding, padding, padding, padding);

		content.addView(title, inputParams );

		content.addView(devPortBox, inputParams);

		content.addView(metricsBox, inputParams);

		content.addView(checkboxes, inputParams);

		// In the vertical root, this weighted Space absorbs the leftover height, so the button row
		// sits at the bottom.
		content.addView(new Space(this), expandedParams);

		content.addView(buttons, inputParams);
		return content;
	}
	
	private String getAppLabel() {
		String label;
		try {
			// Any failure while loading the label falls back to "N/A", so the title still renders,
			// e.g. "N/A - PZ Settings".
			label = this.getApplicationInfo().loadLabel(this.getPackageManager()).toString();
		} catch (Exception e) {
			label = "N/A";
		}
		return label;
	}
	
	private void loadSettings() {
		SharedPreferences prefs = getSharedPrefs(this);
		
		String devServerIp = prefs.getString("dev_server", null);
		// A missing or empty stored value leaves the field blank, so its hint stays visible.
		if (devServerIp != null && ! devServerIp.isEmpty()) {
			devServerIpEdit.setText(devServerIp);
		}
		
		// Ports are stored as longs and default when the key is absent; with nothing saved the
		// field shows "8811", and the metrics port below shows "56789".
		devPortEdit.setText("" + prefs.getLong("dev_port", 8811));
		
		String collectorIp = prefs.getString("dev_collector_ip", null);
		if (collectorIp != null && ! collectorIp.isEmpty()) {
			metricsIpEdit.setText(collectorIp);
		}

		metricsPortEdit.setText("" + prefs.getLong("dev_collector_port", 56789));
		
		boolean pzDev = prefs.getBoolean("dev_enabled", false);
		devServerCheckBox.setChecked(pzDev);
		
		boolean pzEnabled = prefs.getBoolean("use_pz", false);
		usePzCheckBox.setChecked(pzEnabled);
	}
	
	/**
	 * Cancel finishes without calling this, so edits persist only through Save.
	 * Returns false, storing nothing, when a port is not a number.
	 */
	final boolean saveSettings() {
		SharedPreferences prefs = getSharedPrefs(this);
		Editor editor = prefs.edit();
		try {
			String serverIp = devServerIpEdit.getText().toString();
			if (serverIp != null) {
				editor.putString("dev_server", serverIp);
			}
			
			// Integer.parseInt throws on an empty field, on "88.11" (the decimal keyboard allows a
			// dot), or on values above 2147483647; that jumps to the catch before commit runs. For
			// example, "8811" is stored as 8811L.
			editor.putLong("dev_port", Integer.parseInt(devPortEdit.getText().toString()));

			String collectorIp = metricsIpEdit.getText().toString();
			if (collectorIp != null) {
				editor.putString("dev_collector_ip", collectorIp);
			}
			editor.putLong("dev_collector_port", Integer.parseInt(metricsPortEdit.getText().toString()));
			editor.putBoolean("dev_enabled", devServerCheckBox.isChecked());
			editor.putBoolean("use_pz", usePzCheckBox.isChecked());
			// Only a whole edit is written, so a bad port leaves the stored settings as they were.
			return editor.commit();
		} catch (Exception e) {
			// The exception is only logged; returning false is what keeps the screen open.
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Load and save both go through this method, so they always use the same file name and mode;
	 * being static, it can be called with any Context.
	 */
	static SharedPreferences getSharedPrefs(Context c) {
		return c.getSharedPreferences(
				"EvteNiaClient", Context.MODE_PRIVATE);
	}
	
}
