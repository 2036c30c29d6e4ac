/*
 * Lets the user pick one of the terminals held in DataHolder and register it with a password
 * against a remote terminal service. A tap on the grid clears every terminal's selected flag,
 * marks the tapped one and stores it as DataHolder's selected terminal; the row holder tints the
 * icon of whichever terminal is flagged. Register checks that a terminal is selected and the
 * password is non-empty, then callApi posts the terminal's account, retailer and terminal ids with
 * the password through AsyncNameValueAPI. On success those ids are saved to the "SETTINGS"
 * preferences and HomeActivity starts; on failure the returned description is toasted. The
 * selected flags and DataHolder's selected terminal are shared state that onStop resets.
 */
package com.zenrolio.chitbox.mobile.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrolio.chitbox.adapter.GenericArrayAdapter;
import com.zenrolio.chitbox.dto.Terminal;
import com.zenrolio.chitbox.interfaces.AsyncCompleteListener;
import com.zenrolio.chitbox.mobile.R;
import com.zenrolio.chitbox.mobile.activity.HomeActivity;
import com.zenrolio.chitbox.mobile.data.DataHolder;
import com.zenrolio.chitbox.mobile.utils.Utilities;
import com.zenrolio.chitbox.utils.ColorTransformation;
import com.zenrolio.chitbox.utils.ToastUtils;
import com.zenrolio.chitbox.webservice.AsyncNameValueAPI;
import com.squareup.picasso.Picasso;

import java.util.List;

public class TerminalsFragment extends Fragment {

    GridView gridTerminals;
    TerminalsAdapter terminalsAdapter;

    ProgressDialog progressDialog;

    EditText editPassword;
    Button btnRegister;

    /**
     * The arguments bundle is empty; nothing in this fragment reads it.
     */
    public static TerminalsFragment newInstance() {
        TerminalsFragment fragment = new TerminalsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_terminals, container, false);

        gridTerminals = (GridView) rootView.findViewById(R.id.grid_terminals);
        editPassword = (EditText) rootView.findViewById(R.id.edit_terminal_password);
        btnRegister = (Button) rootView.findViewById(R.id.btn_register);

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is checked before the password, so with neither set the user gets
                // the terminal toast rather than the field error.
                if (DataHolder.getInstance().getSelectedTerminal() != null) {

                    if (!TextUtils.isEmpty(editPassword.getText().toString())) {
                        callApi();
                    }

                    else {
                        // The error is shown on the password field itself and no request is sent.
                        editPassword.setError("Password cannot be empty!");
                    }

                } else {
                    ToastUtils.showShortToast(getActivity(), "Please select your Terminal");
                }
            }
        });

        // Rows come from DataHolder's terminal list; the tap handler and onStop change the
        // selected flag on the Terminal objects that loadData reads to choose the icon.
        terminalsAdapter = new TerminalsAdapter(getActivity(), R.layout.grid_row_terminal, DataHolder.getInstance().getTerminals());
        gridTerminals.setAdapter(terminalsAdapter);

        gridTerminals.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Clearing every flag first keeps at most one terminal marked: tapping row 2 after
                // row 0 unmarks row 0 before marking row 2.
                for (Terminal terminal : DataHolder.getInstance().getTerminals()) {
                    terminal.setIsSelected(false);
                }

                Terminal terminal = terminalsAdapter.getItem(position);
                terminal.setIsSelected(true);
                DataHolder.getInstance().setSelectedTerminal(terminal);
                // Setting the adapter again and notifying it makes the grid rebind its rows, so
                // loadData redraws the tinted and plain icons.
                gridTerminals.setAdapter(terminalsAdapter);
                terminalsAdapter.notifyDataSetChanged();
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The selection and its highlight are dropped whenever the fragment stops, so the user
        // must pick a terminal again when it comes back.
        DataHolder.getInstance().setSelectedTerminal(null);
        for (Terminal terminal : DataHolder.getInstance().getTerminals()) {
            terminal.setIsSelected(false);
        }
        // Lets visible rows drop the tint now that no terminal is flagged.
        terminalsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void callApi() {
        // Kept for the reply, since onStop drops the selection if the user leaves meanwhile.
        final Terminal selected = DataHolder.getInstance().getSelectedTerminal();
        // The two arrays line up by index: "account" goes with the account id, "terminal_password"
        // with the typed password, and so on.
        String[] name = {"account", "retailer_id", "terminal_id", "terminal_password"};
        // These reads need a selected terminal, which the Register handler checks before calling
        // callApi; the password is sent exactly as typed, without trimming.
        String[] values = {DataHolder.getInstance().getSelectedTerminal().getAccountId(), DataHolder.getInstance().getSelectedTerminal().getRetailerId(), DataHolder.getInstance().getSelectedTerminal().getTerminalId(), editPassword.getText().toString()};

        if(Utilities.getInstance().isConnectingToInternet(getActivity())) {
            // Both branches build the same request and callbacks; only the way the task is started
            // depends on the platform version.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                new AsyncNameValueAPI(new AsyncCompleteListener() {
                    @Override
                    public void onTaskStarted() { // before api starts
                        // The dialog cannot be cancelled with Back, so it stays up until the
                        // success or failure callback dismisses it.
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setMessage("Contacting ChitBox...");
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }

                    @Override
                    public void onTaskSuccess(String response_code, String result) {
                        progressDialog.dismiss();
                        // The saved ids come from the terminal selected when Register was
                        // tapped. commit() writes them before HomeActivity starts.
                        SharedPreferences userDetails = getActivity()
                                .getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = userDetails.edit();
                        editor.putString("chitbox_retailerid", selected.getRetailerId());
                        editor.putString("chitbox_accountid", selected.getAccountId());
                        editor.putString("chitbox_terminalid", selected.getTerminalId());
                        editor.commit();

                        // HomeActivity starts on top of the current screen, so the user can
                        // navigate back to the terminal list.
                        Intent intent = new Intent(getActivity(), HomeActivity.class);
                        startActivity(intent);
                    }

                    @Override
                    public void onTaskFailure(String response_code, String description) {
                        progressDialog.dismiss();
                        ToastUtils.showShortToast(getActivity(), description);
                    }
                }, "https://terminal-host.example/pos/desktop/terminal_service2.php", name, values, "POST").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            else
                new AsyncNameValueAPI(new AsyncCompleteListener() {
                    @Override
                    public void onTaskStarted() { // before api starts
                        // Same dialog, saving and navigation as the thread-pool branch, so a
                        // change to one set of callbacks needs the same change here.
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setMessage("Contacting ChitBox...");
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }

                    @Override
                    public void onTaskSuccess(String response_code, String result) {
                        progressDialog.dismiss();
                        SharedPreferences userDetails = getActivity()
                                .getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = userDetails.edit();
                        editor.putString("chitbox_retailerid", selected.getRetailerId());
                        editor.putString("chitbox_accountid", selected.getAccountId());
                        editor.putString("chitbox_terminalid", selected.getTerminalId());
                        editor.commit();

                        Intent intent = new Intent(getActivity(), HomeActivity.class);
                        startActivity(intent);
                    }

                    @Override
                    public void onTaskFailure(String response_code, String description) {
                        progressDialog.dismiss();
                        ToastUtils.showShortToast(getActivity(), description);
                    }
                }, "https://terminal-host.example/pos/desktop/terminal_service2.php", name, values, "POST").execute();
        }
        else
            Utilities.getInstance().showToastMessage(getActivity(), "No internet connection");
    }

    /**
     * Supplies TerminalViewHolder through newViewHolderInstance so GenericArrayAdapter can fill
     * grid rows with Terminal data.
     */
    public class TerminalsAdapter extends GenericArrayAdapter<Terminal> {

        public TerminalsAdapter(Context context, int layoutResourceId, List<Terminal> list) {
            super(context, layoutResourceId, list);
        }

        @Override
        public ViewHolder newViewHolderInstance() {
            return new TerminalViewHolder();
        }

        public class TerminalViewHolder extends ViewHolder {
            TextView txtAccountId;
            TextView txtTerminalId;
            TextView txtRetailerId;

            ImageView imgTerminal;

            @Override
            public void bindViews(View rowView) {
                // Stores the row's three text views and its icon in fields that loadData fills.
                txtAccountId = (TextView) rowView.findViewById(R.id.txt_account_id);
                txtTerminalId = (TextView) rowView.findViewById(R.id.txt_terminal_id);
                txtRetailerId = (TextView) rowView.findViewById(R.id.txt_retailer_id);

                imgTerminal = (ImageView) rowView.findViewById(R.id.img_terminal);
            }

            @Override
            public void loadData(Object data) {
                // The item must be a Terminal; any other object makes this cast throw.
                Terminal terminal = (Terminal) data;

                txtAccountId.setText("AccountID : " + terminal.getAccountId());
                txtRetailerId.setText("RetailerID : " + terminal.getRetailerId());
                txtTerminalId.setText("TerminalID : " + terminal.getTerminalId());

                // Only the flagged terminal's icon goes through Picasso with a ColorTransformation
                // of #ffffff00 (fully opaque, red and green full, no blue), while every other row
                // gets the plain drawable set directly.
                if (terminal.isSelected()) {
                    Picasso.with(getContext()).load(R.drawable.ic_monitor).transform(new ColorTransformation(Color.parseColor("#ffffff00"))).into(imgTerminal);
                } else {
                    imgTerminal.setImageResource(R.drawable.ic_monitor);
                }
            }

        }

    }

}
