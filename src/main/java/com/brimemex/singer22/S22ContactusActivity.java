/*
 * Shows a contact form from a bundled HTML asset in a WebView and sends what the user submits as a
 * support message. onCreate styles the action bar and installs two clients on the WebView. A
 * progress listener hides the loading panel the first time the page finishes loading. A navigation
 * interceptor reads the form's query parameters, checks them, and then either shows an error
 * dialog or calls S22API.SupportMessage. The API callbacks reuse the loading panel and mWebView,
 * which is assigned at the end of onCreate. For a logged-in customer, the stored email is written
 * into the page before it is loaded.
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

public class S22ContactusActivity extends ActionBarActivity
{
    private static final String TAG = "S22ContactusActivity";
    private static final String BRIDGE_KEY = "Bridge" + TAG;

    private ActionBar mActionBar;

    /**
     * Set only when the layout contains the WebView; the support-message callbacks use it to block
     * and restore taps while a request runs.
     */
    private WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s22contactus);

        // Add Bar Items
        ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#e0e0f0")));
            ab.setTitle(Html.fromHtml("<small><font color=#006655>CONTACT US</font></small>"));
            mActionBar = ab;
        }

        // Add WebView
        WebView wv = (WebView)findViewById(R.id.webView);
        if(wv != null)
        {
            // Any alpha below 1 marks the page as not yet loaded; the progress listener checks
            // this marker and then clears it.
            wv.setAlpha(0.99f);
            wv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_INSET);

            WebChromeClient webChromeClient = new WebChromeClient()
            {
                @Override
                public void onProgressChanged(WebView view, int newProgress)
                {
                    // Acts only on the first load that reaches 100: it sets alpha to exactly 1.0,
                    // so later loads that reach 100 no longer touch the loading panel.
                    if (view.getAlpha() != 1.0f && newProgress == 100)
                    {
                        view.setAlpha(1.0f);
                        findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                    }
                }
            };
            wv.setWebChromeClient(webChromeClient);

            // JavaScript
            wv.getSettings().setJavaScriptEnabled(true);

            WebViewClient webViewClient = new WebViewClient()
            {
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
                {
                    // Any certificate error cancels the request, so the page load stops instead of
                    // going on.
                    handler.cancel();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    String msg = null;

                    Uri uri = Uri.parse(url);

                    String email = uri.getQueryParameter("custmsg_email");
                    String body = uri.getQueryParameter("custmsg_body");
                    String subject = uri.getQueryParameter("custmsg_subject");

                    if(email.length() == 0)
                        msg = "Email is empty";
                    else
                        if(!email.contains("@") || !email.contains(".") || email.length() < 5)
                            msg = "Email is invalid";
                        else
                            if(subject == null || subject.length() == 0)
                                msg = "Subject is empty";
                            else
                                if(body.length() == 0)
                                    msg = "Message is empty";

                    // A null message means every check passed, so the request is sent; otherwise
                    // the else branch shows the message in a dialog.
                    if(msg == null)
                    {
                        S22API.SupportMessage(email, subject, body,
                                new S22API.APIHendler()
                                {
                                    @Override
                                    public void onStart()
                                    {
                                        // While the request runs, the loading panel covers the
                                        // page and the WebView ignores clicks; onEnd undoes both.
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
                                        Toast.makeText(S22ContactusActivity.this,
                                                "Message has been sent successfully",
                                                Toast.LENGTH_SHORT).show();
                                        // After a successful send the screen closes and the user
                                        // returns to the previous activity.
                                        finish();
                                    }

                                    @Override
                                    public void onError(String errorMsg)
                                    {
                                        // Shows a generic text rather than errorMsg and keeps the
                                        // screen open, so the form can be sent again.
                                        Toast.makeText(S22ContactusActivity.this,
                                                "Sorry, something went wrong. Please retry later.",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                    }
                    else
                    {
                        AlertDialog.Builder alert = new AlertDialog.Builder(S22ContactusActivity.this);
                        alert.setTitle("Error");
                        alert.setMessage(msg);
                        alert.setPositiveButton("Ok", null);
                        alert.show();
                    }

                    // Returning true for every URL keeps the WebView on the form, whether or not
                    // the input was valid.
                    return true;
                }
            };
            wv.setWebViewClient(webViewClient);

            // If the asset can't be read, nothing is loaded into the WebView.
            String content = S22Helper.ReadAssetContent("file:///android_asset/contactus.html", this);
            if(content != null)
            {
                S22Customer customer = S22Application.getCustomer();
                if(customer.isLogin())
                    content = content.replace("value=\"\"", "value=\"" + TextUtils.htmlEncode(customer.getEmail()) + "\"");

                // The asset base URL lets relative links in the page, such as scripts or images,
                // resolve against the app's assets.
                wv.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "UTF-8", null);
            }

            mWebView = wv;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The Up arrow closes this screen; the item is still passed to the superclass.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
