/*
 * Builds a report dialog whose checkboxes come from the comma-separated "reportList" preference,
 * keeping only entries that contain "i:" and removing that marker. Each checkbox gets its index in
 * reportItems as its view id. The Send handler relies on this to read selections back with
 * findViewById. Checked labels and the typed text, encoded with ByteEncoder, go to sendLogReport
 * on a separately constructed MainActivity.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.evverio.R;
import com.evverio.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

import codec.ByteEncoder;

public class ReportDialogFragment extends DialogFragment {
    MainActivity mainActivity = new MainActivity();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<String> selectedItems = new ArrayList<>();
        final List<String> reportItems = new ArrayList<>();
        // An empty preference splits into one empty string, which holds no "i:" and so gives a
        // dialog with no checkboxes.
        final String[] input = MainActivity.prefs.getString("reportList", "").split(",");
        View v = LayoutInflater.from(MainActivity.currentActivity).inflate(R.layout.report_layout, null);


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomAlertDialog);
        builder.setView(v);

        for (int i = 0; i < input.length; i++) {
            if (input[i].contains("i:")) {
                // Removes every "i:" in the entry, so "i:Slow speed" becomes the label "Slow
                // speed".
                final String item = input[i].replace("i:", "");
                reportItems.add(item);
            }
        }

        // Placeholder that is replaced when an "others" entry exists; it is added to the layout
        // only in that case.
        CheckBox chk = new CheckBox(MainActivity.currentActivity);
        LinearLayout container = v.findViewById(R.id.checkbox_container);
        EditText reportText = v.findViewById(R.id.report_text);
        int pos = -1;
        for (int i = 0; i < reportItems.size(); i++) {
            CheckBox checkBox = new CheckBox(MainActivity.currentActivity);
            // The match ignores case, so "Others" and "OTHERS" are both held back to be shown
            // after the other options.
            if (String.valueOf(reportItems.get(i)).equalsIgnoreCase("others")) {
                chk = checkBox;
                pos = i;
            } else {
                checkBox.setText(String.valueOf(reportItems.get(i)));
                // The id is the list index, which is what the Send loop looks up to map a checkbox
                // back to its label.
                checkBox.setId(i);
                container.addView(checkBox);
            }
        }

        // The "others" entry is always added last
        if (pos != -1) {
            // Keeps its original index as id even though it is shown last, so the lookup by index
            // in Send still finds it.
            chk.setText(String.valueOf(reportItems.get(pos)));
            chk.setId(pos);
            container.addView(chk);
            chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                }
            });
        }

        builder.setTitle("Report")
                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        for (int j = 0; j < reportItems.size(); j++) {
                            final CheckBox checkBox = v.findViewById(j);
                            if (checkBox.isChecked()) {
                                selectedItems.add(reportItems.get(j));
                            }
                        }

                        // Sending stops only when nothing is checked and the text is empty or
                        // there is no network. A checked item, or typed text while online, is
                        // enough to send.
                        if (selectedItems.isEmpty() && (reportText.getText().toString().isEmpty() || !isNetworkAvailable())) {
                            // The offline message takes priority; otherwise the empty selection is
                            // reported.
                            if (!isNetworkAvailable())
                                Toast.makeText(MainActivity.currentActivity, "Please check your internet connection and try again.", Toast.LENGTH_LONG).show();
                            else if (selectedItems.isEmpty())
                                Toast.makeText(MainActivity.currentActivity, "Please select and try again.", Toast.LENGTH_LONG).show();
                            // The dialog still closes after the button click, so returning here
                            // only skips the send.
                            return;
                        }
                        // The text bytes use the platform default charset, and the encoded bytes
                        // are turned back into a String the same way.
                        mainActivity.sendLogReport(false, selectedItems, new String(ByteEncoder.encode(reportText.getText().toString().getBytes())));
                        Toast.makeText(MainActivity.currentActivity, "Sending Report.", Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        return builder.create();
    }

    /**
     * Returns false when there is no active network, because getActiveNetworkInfo then returns
     * null.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = ((ConnectivityManager) MainActivity.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }
}
