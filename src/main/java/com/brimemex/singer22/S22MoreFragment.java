/*
 * Shows an account and information menu as a list of rows, each built from an icon id, a title and
 * a key string. Tapping a row switches on its key to flip the stored shopping gender, open the
 * login or logout dialog, start a screen, open a web page or show a rating dialog. Rows with an
 * empty title are drawn as separators. The login, signup and recovery dialogs call customer
 * methods with a handler: onStart and onEnd toggle a progress bar and the buttons, and onComplete
 * closes the dialog and refreshes the list. The refresh redraws the account row from the
 * customer's current state.
 */
package com.brimemex.singer22;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Fragment that owns the list, its adapter and the three account dialogs, and remembers the last
 * username typed in the login dialog.
 */
public class S22MoreFragment extends Fragment {

    private static final String TAG = "S22MoreFragment";

    private View mRootView;
    private ListView mListView;

    /**
     * Kept as a field so the dialog callbacks can call notifyDataSetChanged after login, logout or
     * signup, which re-renders the account row.
     */
    private RowsDataAdapter mAdapter;

    /**
     * Last non-empty username submitted in the login dialog, or null. It is cleared on Cancel and
     * used to prefill the next login dialog.
     */
    private String mUserName;
    /**
     * Set to the last non-empty password on submit, or to null on Cancel or an empty field.
     */
    private String mPassword;


    /**
     * Fragments need a public no-argument constructor because the framework recreates them with
     * it.
     */
    public S22MoreFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_s22more, container, false);
        mListView = (ListView)mRootView.findViewById(R.id.listView);
        // Single choice mode lets the list mark one row at a time as chosen.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // The same list instance goes to the adapter and the click listener, so a click position
        // indexes the row the adapter drew there.
        final ArrayList<Item> items = generateData();
        mAdapter  = new RowsDataAdapter(getActivity(), items);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Separator rows have an empty detail that matches no case below, so tapping them
                // does nothing.
                Item item = items.get(position);

                // A switch on a String needs a non-null value; generateData always passes non-null
                // details.
                switch (item.getDetail()){

                    case "shoppingforsex":
                        // Flips the stored value: "M" becomes "W", and anything else, including
                        // "W", becomes "M".
                        S22Data.SaveShopSex(S22Data.ShopSex().equals("M") ? "W" : "M");
                        // Redraws the list so the shopping row's right icon follows the new value.
                        mAdapter.notifyDataSetChanged();
                        // Reads the value back after saving, so the toast names the new choice,
                        // for example MEN after a switch from "W" to "M".
                        Toast.makeText(S22Application.getActivity(),
                                S22Data.ShopSex().equals("M") ? "Shopping for MEN" : "Shopping for WOMEN",
                                Toast.LENGTH_LONG).show();

                        break;

                    case "authentication":
                        // The same row logs out when a customer is logged in and opens the login
                        // dialog otherwise.
                        if( S22Application.getCustomer().isLogin() ){
                            logoutDialog();
                        }else{
                            loginDialog();
                        }
                        break;

                    case "orders":
                        // Orders need a login; when logged out only the login dialog opens, and
                        // the user must tap the row again after logging in.
                        if( S22Application.getCustomer().isLogin() ){
                            startActivity(new Intent(S22Application.getAppContext(), S22OrdersActivity.class));
                        }else{
                            loginDialog();
                        }
                        break;

                    case "coupons":
                        // The application context only names the target component, and the
                        // fragment's startActivity launches it from the host activity.
                        startActivity(new Intent(S22Application.getAppContext(), S22CouponCodesActivity.class));
                        break;

                    case "referfriend":
                        startActivity(new Intent(S22Application.getAppContext(), S22ReferFriendActivity.class));
                        break;


                    case "aboutus":
                        startActivity(new Intent(S22Application.getAppContext(), S22AboutusActivity.class));
                        break;

                    case "contactus":
                        startActivity(new Intent(S22Application.getAppContext(), S22ContactusActivity.class));
                        break;

                    case "policies":
                        startActivity(new Intent(S22Application.getAppContext(), S22PoliciesActivity.class));
                        break;

                    case "sizechart":
                        startActivity(new Intent(S22Application.getAppContext(), S22SizechartActivity.class));
                        break;

                    case "blog":
                        // An ACTION_VIEW intent with a web address hands the page to whichever
                        // installed app handles links.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.storefront.example/blog/")));
                        break;



                    // The social rows below follow the blog pattern, each opening a fixed public
                    // page.
                    case "facebook":
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/storefrontshop")));
                        break;

                    case "instagram":
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/storefrontshop")));
                        break;

                    case "twitter":
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/storefrontshop")));
                        break;

                    case "pinterest":
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://pinterest.com/storefrontshop/")));
                        break;



                    case "reviewapp":
                        // Hands the host activity to the rating dialog helper.
                        RateThisApp.showRateDialog(getActivity());
                        break;


                }

            }
        });

        return mRootView;
    }



    /**
     * The order of adds fixes the row positions the click listener indexes: 16 rows, 3 of them
     * separators, at positions 3, 9 and 14.
     */
    private ArrayList<Item> generateData(){
        ArrayList<Item> items = new ArrayList<>();

        items.add(new Item(R.drawable.shop, "SHOPPING FOR", "shoppingforsex"));
        items.add(new Item(R.drawable.user, "MY ACCOUNT", "authentication"));
        items.add(new Item(R.drawable.order, "MY ORDERS", "orders"));

        // A separator has icon -1 and an empty title and key. The empty title selects separator
        // styling in getView, and the empty key matches no click case.
        items.add(new Item(-1, "", ""));

        items.add(new Item(R.drawable.discount, "COUPON CODES", "coupons"));
        items.add(new Item(R.drawable.info, "ABOUT US", "aboutus"));
        items.add(new Item(R.drawable.sms, "CONTACT US", "contactus"));
        items.add(new Item(R.drawable.lock, "POLICIES", "policies"));
        items.add(new Item(R.drawable.sizechart, "SIZE CHART", "sizechart"));

        items.add(new Item(-1, "", ""));

        items.add(new Item(R.drawable.fb, "FACEBOOK", "facebook"));
        items.add(new Item(R.drawable.instagram, "INSTAGRAM", "instagram"));
        items.add(new Item(R.drawable.tw, "TWITTER", "twitter"));
        items.add(new Item(R.drawable.pinterest, "PINTEREST", "pinterest"));

        items.add(new Item(-1, "", ""));

        items.add(new Item(R.drawable.star, "REVIEW APP", "reviewapp"));

        return items;
    }

    /**
     * Row data: an icon resource id, or -1 for none, a label, and a key that both selects the
     * click action and marks the account and shopping rows for special drawing.
     */
    class Item{
        private int resId;
        private String title;
        private String detail;

        public Item(int resId, String title, String detail) {
            this.resId = resId;
            this.title = title;
            this.detail = detail;
        }

        public int getResId() {
            return resId;
        }

        public String getTitle() {
            return title;
        }

        public String getDetail() {
            return detail;
        }
    }


    /**
     * Adapter over the fragment's item list. The constructor stores the passed list itself, so it
     * reads the same list the click listener uses.
     */
    public class RowsDataAdapter extends BaseAdapter {

        private final ArrayList<Item> list;
        private final LayoutInflater mInflater;

        public RowsDataAdapter(Context context, ArrayList<Item> results) {
            list = results;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id; ids are not stable across changes to the list.
            return position;
        }

        /**
         * A fresh row is inflated on every call without using convertView. Each row therefore
         * starts from layout defaults, and separator styling such as hidden views, background and
         * minimum height never carries over to a normal row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // With a null parent the row layout's root layout parameters are not applied; the lint
            // warning for this is suppressed.
            @SuppressLint("InflateParams") View view = mInflater.inflate(R.layout.s22more_row, null);
            TextView label = (TextView)view.findViewById(R.id.label);
            ImageView leftIcon = (ImageView)view.findViewById(R.id.lefticon);
            ImageView rightIcon = (ImageView)view.findViewById(R.id.righticon);

            String title = list.get(position).getTitle();
            String detail = list.get(position).getDetail();
            int resId = list.get(position).getResId();

            // An empty title is what marks a separator row.
            if( title.length() != 0 ) {
                if(detail.equals("authentication")){
                    // Login state and email are read at draw time, so notifyDataSetChanged is
                    // enough to switch the icon between logout and login and the label between the
                    // customer's email and "MY ACCOUNT".
                    rightIcon.setImageResource( S22Application.getCustomer().isLogin() ? R.drawable.logout : R.drawable.login) ;
                    if( S22Application.getCustomer().isLogin() ){title = S22Application.getCustomer().getEmail();}
                    label.setText(title);
                }else  if(detail.equals("shoppingforsex")){
                    // "M" shows the men icon; any other stored value shows the women icon.
                    rightIcon.setImageResource( S22Data.ShopSex().equals("M") ? R.drawable.shopmen : R.drawable.shopwomen) ;
                    label.setText(title);
                }else {
                    label.setText(title);
                }
                // A resId of -1 leaves the left icon as the layout defines it.
                if( resId != -1 ) { leftIcon.setImageResource(resId); }
            }else{
                // Empty entries act as separator rows
                view.setBackgroundColor(Color.parseColor("#f0f0f5"));

                view.findViewById(R.id.righticon).setVisibility(View.GONE);
                view.findViewById(R.id.lefticon).setVisibility(View.GONE);

                // setMinimumHeight takes pixels, so separators are at least 20 px tall whatever
                // the screen density.
                view.setMinimumHeight(20);
                label.setVisibility(View.GONE);
            }
            return view;
        }
    }


    //// LogIn
    private void logoutDialog(){
        // Asks for confirmation and shows the current customer's email as the message.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle("Logout ?");
        alert.setMessage(S22Application.getCustomer().getEmail());

        // A null listener makes No simply dismiss the dialog.
        alert.setNegativeButton("No",null);
        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Logs out first, then clears the cart and wish list with the email read after
                // logOut, then redraws the account row from the resulting state.
                S22Application.getCustomer().logOut();
                S22Application.getShoppigCart().clearList(S22Application.getCustomer().getEmail());
                S22Application.getWishList().clearList(S22Application.getCustomer().getEmail());
                mAdapter.notifyDataSetChanged();
            }
        });
        alert.show();
    }

    /**
     * Opens the account creation form. Its submit button belongs to the inflated layout rather
     * than the dialog, so the dialog stays open when validation fails, because AlertDialog's own
     * buttons dismiss it.
     */
    private void signupUserDialog(){
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getActivity());
        @SuppressLint("InflateParams") View prompt = layoutInflaterAndroid.inflate(R.layout.signup_dialog, null);
        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());

        ab.setTitle("CREATE AN ACCOUNT");
        ab.setView(prompt);
        ab.setNegativeButton("Cancel", null);

        // Views are looked up on the inflated prompt, so they can be wired after show.
        final AlertDialog signupAlertDialog = ab.create();
        signupAlertDialog.show();

        TextView privacyPolicyLink = (TextView) prompt.findViewById(R.id.signup_privacy_policy_link);
        // Underline styles the text as a link; the click listener below does the navigation.
        privacyPolicyLink.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        privacyPolicyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(S22Application.getAppContext(), S22PoliciesActivity.class);
                startActivity(intent);
            }
        });

        final ProgressBar signupProgressBar = (ProgressBar)prompt.findViewById(R.id.signup_progress_bar);

        final EditText signupUserText = (EditText)prompt.findViewById(R.id.signup_user_name);
        final EditText signupUserPasswordText = (EditText)prompt.findViewById(R.id.signup_user_password);
        final EditText signupUserRePasswordText = (EditText)prompt.findViewById(R.id.signup_user_repassword);

        final CheckBox signupSubscribeCheckBox = (CheckBox)prompt.findViewById(R.id.signup_subscribe_checkbox);

        final Button signupSubmitButton = (Button)prompt.findViewById(R.id.signup_button_submit);
        signupSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userName = signupUserText.getText().toString();
                String passw = signupUserPasswordText.getText().toString();
                String repassw = signupUserRePasswordText.getText().toString();
                // The subscribe flag is sent as "1" when checked and as an empty string otherwise.
                String subscribe = signupSubscribeCheckBox.isChecked() ? "1" : "";

                // Any empty field is rejected before the passwords are compared. For example "abc"
                // and "abd" reach the mismatch toast, while "abc" twice is sent.
                if (userName.length() == 0  || passw.length() == 0  || repassw.length() == 0) {
                    Toast.makeText(S22Application.getActivity(), "Email or Password is Empty", Toast.LENGTH_LONG).show();
                }else if(passw.equals(repassw)) {
                    // Both passwords are passed on even though they already match. Submit stays
                    // disabled between onStart and onEnd, so the form cannot be sent twice while a
                    // request runs.
                    S22Application.getCustomer().registrationAccount(userName, passw, repassw, subscribe, new S22Customer.S22CustomerHendler() {
                        @Override
                        public void onStart() {
                            signupProgressBar.setVisibility(View.VISIBLE);
                            signupSubmitButton.setEnabled(false);
                        }

                        @Override
                        public void onEnd() {
                            signupProgressBar.setVisibility(View.GONE);
                            signupSubmitButton.setEnabled(true);
                        }

                        @Override
                        public void onComplete() {
                            signupAlertDialog.dismiss();
                            // Refreshes the list so the account row shows whatever login state
                            // registration leaves.
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }else{
                    Toast.makeText(S22Application.getActivity(), "Password & Re-password not equal", Toast.LENGTH_LONG).show();
                }
            }

        });
    }

    /**
     * Asks for the account email and requests a password recovery for it, using the same handler
     * pattern as signup.
     */
    private void recoverPasswordDialog(){
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getActivity());
        @SuppressLint("InflateParams") View prompt = layoutInflaterAndroid.inflate(R.layout.recover_dialog, null);
        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());

        ab.setTitle("Your Password will be sent to your email");
        ab.setView(prompt);
        ab.setNegativeButton("Cancel", null);

        final AlertDialog recoverAlertDialog = ab.create();
        recoverAlertDialog.show();

        final ProgressBar recoverProgressBar = (ProgressBar)prompt.findViewById(R.id.recover_progress_bar);

        final EditText recoverUserText = (EditText)prompt.findViewById(R.id.recover_user_name);

        final Button recoverSubmitButton = (Button)prompt.findViewById(R.id.recover_button_submit);
        recoverSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userName = recoverUserText.getText().toString();

                // Only emptiness is checked; the text is sent as typed.
                if(userName.length() != 0) {
                    S22Application.getCustomer().recoverPassword(userName, new S22Customer.S22CustomerHendler() {
                        @Override
                        public void onStart() {
                            recoverProgressBar.setVisibility(View.VISIBLE);
                            recoverSubmitButton.setEnabled(false);
                        }

                        @Override
                        public void onEnd() {
                            recoverProgressBar.setVisibility(View.GONE);
                            recoverSubmitButton.setEnabled(true);
                        }

                        @Override
                        public void onComplete() {
                            // Closes the dialog on success; failure leaves it open with the submit
                            // button re-enabled by onEnd.
                            recoverAlertDialog.dismiss();
                        }
                    });
                }else {
                    Toast.makeText(S22Application.getActivity(), "Email is Empty", Toast.LENGTH_LONG).show();
                }
            }

        });
    }

    /**
     * Login form with links to signup and recovery. As with signup, its submit button is part of
     * the layout, so bad input keeps the dialog open.
     */
    private void loginDialog(){
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getActivity());
        @SuppressLint("InflateParams") View prompt = layoutInflaterAndroid.inflate(R.layout.login_dialog, null);
        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());

        ab.setTitle("AUTHORIZATION");
        ab.setView(prompt);
        // Cancel forgets the remembered credentials, so the next login dialog opens with an empty
        // username.
        ab.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                mUserName = null;
                mPassword = null;
            }
        });

        final AlertDialog alertDialog = ab.create();
        alertDialog.show();

        final ProgressBar progressBar = (ProgressBar)prompt.findViewById(R.id.progress_bar);

        final TextView createLabel = (TextView) prompt.findViewById(R.id.button_create);
        createLabel.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        createLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each link closes this dialog before opening the other one, so signup or recovery
                // do not return to the login dialog afterwards.
                alertDialog.dismiss();
                signupUserDialog();
            }
        });

        final TextView recoverLabel = (TextView) prompt.findViewById(R.id.button_recover);
        recoverLabel.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        recoverLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                recoverPasswordDialog();
            }
        });

        final EditText userText = (EditText)prompt.findViewById(R.id.user_name);
        // Prefills the username from the last submit if one was remembered.
        if(mUserName != null){
            userText.setText(mUserName);
        }

        final EditText passText = (EditText)prompt.findViewById(R.id.user_password);

        final Button submitButton = (Button)prompt.findViewById(R.id.button_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userName = userText.getText().toString();
                String password = passText.getText().toString();

                // Both fields must be non-empty before the request is sent.
                if(userName.length() != 0  && password.length() != 0) {

                    // onStart also disables both links, so the user cannot switch to another
                    // dialog while the login request runs.
                    S22Application.getCustomer().authorizationWithLoginPassword(userName, password, new S22Customer.S22CustomerHendler() {
                        @Override
                        public void onStart() {
                            progressBar.setVisibility(View.VISIBLE);
                            createLabel.setEnabled(false);
                            recoverLabel.setEnabled(false);
                            submitButton.setEnabled(false);
                        }

                        @Override
                        public void onEnd() {
                            progressBar.setVisibility(View.GONE);
                            createLabel.setEnabled(true);
                            recoverLabel.setEnabled(true);
                            submitButton.setEnabled(true);
                        }

                        @Override
                        public void onComplete() {

                            alertDialog.dismiss();
                            // After a successful login the cart and wish list are reloaded for the
                            // customer's email, then the list is redrawn so the account row shows
                            // that email.
                            S22Application.getShoppigCart().update(S22Application.getCustomer().getEmail());
                            S22Application.getWishList().update(S22Application.getCustomer().getEmail());
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }else{
                    Toast.makeText(S22Application.getActivity(), "Login or Password is Empty", Toast.LENGTH_LONG).show();
                }

                mUserName = userName.length() == 0 ? null : userName;
                mPassword = password.length() == 0 ? null : password;
            }
        });
    }

}
