/*
 * Shows the bundled refer-a-friend form in a WebView and catches its submission instead of letting
 * it navigate. Every navigation is intercepted: the four fields are read from the URL's query and
 * the two emails are checked. Valid input goes to S22API.ReferMessage, whose handler shows
 * progress, then either thanks the user and closes the screen or shows the error. For a logged-in
 * customer the page is filled with the customer's email before loading.
 */
package com.brimemex.singer22;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * Refer a friend: the bundled referfriend.html form (a GET form) is read from the query of its
 * navigation and sent with S22API.ReferMessage.
 */
public class S22ReferFriendActivity extends ActionBarActivity
{
    private static final String TAG = "S22ReferFriendActivity";

    private ActionBar mActionBar;

    /**
     * Set only after the page is loaded; the request callbacks use it to block clicks while
     * sending.
     */
    private WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s22referfriend);

        // Add Bar Items
        ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#e0e0f0")));
            ab.setTitle(Html.fromHtml("<small><font color=#006655>REFER A FRIEND</font></small>"));
            mActionBar = ab;
        }

        // Add WebView
        WebView wv = (WebView)findViewById(R.id.webView);
        if(wv != null)
        {
            // Alpha below 1.0 marks the first load as pending, so onProgressChanged hides the
            // loading panel only once.
            wv.setAlpha(0.99f);
            wv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_INSET);

            WebChromeClient wvc = new WebChromeClient()
            {
                @Override
                public void onProgressChanged(WebView view, int newProgress)
                {
                    if (view.getAlpha() != 1.0f && newProgress == 100)
                    {
                        view.setAlpha(1.0f);
                        findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                    }
                }
            };
            wv.setWebChromeClient(wvc);

            // JavaScript
            wv.getSettings().setJavaScriptEnabled(true);

            WebViewClient wvc2 = new WebViewClient()
            {
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
                {
                    // Any certificate error cancels the load instead of proceeding.
                    handler.cancel();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    String msg = null;

                    // Navigations with no query, such as a plain link, have no user_email and so
                    // end with "Email is empty".
                    Uri uri = Uri.parse(url);

                    String name = uri.getQueryParameter("user_name");
                    String email = uri.getQueryParameter("user_email");
                    String referal = uri.getQueryParameter("referal_email");
                    String note = uri.getQueryParameter("referal_note");

                    // An email passes with an @, a dot and at least five characters, so four
                    // characters always fail. Checks stop at the first failure, own email before
                    // the friend's; name and note are not checked and may be null.
                    if(TextUtils.isEmpty(email))
                        msg = "Email is empty";
                    else
                        if(!email.contains("@") || !email.contains(".") || email.length() < 5)
                            msg = "Email is invalid";
                        else
                            if(TextUtils.isEmpty(referal))
                                msg = "Friend's email is empty";
                            else
                                if(!referal.contains("@") || !referal.contains(".") || referal.length() < 5)
                                    msg = "Friend's email is invalid";

                    if(msg == null)
                    {
                        // Sent only when every check passed; the handler's callbacks run the
                        // loading panel and report the result.
                        S22API.ReferMessage(name, email, referal, note,
                                new S22API.APIHendler()
                                {
                                    @Override
                                    public void onStart()
                                    {
                                        findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
                                        mWebView.setClickable(false);
                                    }

                                    @Override
                                    public void onEnd()
                                    {
                                        findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                                        mWebView.setClickable(true);
                                    }

                                    @Override
                                    public void onComplete(String source)
                                    {
                                        Toast.makeText(S22ReferFriendActivity.this,
                                                "Your invitation has been sent successfully",
                                                Toast.LENGTH_SHORT).show();
                                        // On success the screen closes, returning to the one that
                                        // opened it.
                                        finish();
                                    }

                                    @Override
                                    public void onError(String errorMsg)
                                    {
                                        // The store's answer names what is wrong; a failed call
                                        // has no answer to show.
                                        Toast.makeText(S22ReferFriendActivity.this,
                                                TextUtils.isEmpty(errorMsg) ? "Sorry, something went wrong. Please retry later." : errorMsg,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                    }
                    else
                    {
                        // Validation failures show a dialog, and the page stays as it was, since
                        // the navigation is cancelled.
                        AlertDialog.Builder alert = new AlertDialog.Builder(S22ReferFriendActivity.this);
                        alert.setTitle("Error");
                        alert.setMessage(msg);
                        alert.setPositiveButton("Ok", null);
                        alert.show();
                    }

                    // True for every URL, so the WebView never leaves the form.
                    return true;
                }
            };
            wv.setWebViewClient(wvc2);

            String tmp_contentString = S22Helper.ReadAssetContent("file:///android_asset/referfriend.html", this);
            // When ReadAssetContent returns null, no page is loaded.
            if(tmp_contentString != null)
            {
                S22Customer customer = S22Application.getCustomer();
                if(customer.isLogin())
                    tmp_contentString = tmp_contentString.replace("value=\"\"", "value=\"" + TextUtils.htmlEncode(customer.getEmail()) + "\"");

                // The asset base URL lets relative links in the page resolve to bundled files, and
                // the form's submit comes back through shouldOverrideUrlLoading.
                wv.loadDataWithBaseURL("file:///android_asset/", tmp_contentString, "text/html", "UTF-8", null);
            }

            mWebView = wv;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
